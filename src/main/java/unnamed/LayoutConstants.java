/*
 * Holds layout sizes read once at class load from the tablet-layout flag: 180 on tablets, 420
 * otherwise.
 */
package unnamed;

public class LayoutConstants extends LegacyBase {

	public static final int primarySize = AppInitializer.getAppConfig().isTabletLayout() ? 180 : 420;
	public static final int secondarySize = !AppInitializer.getAppConfig().isTabletLayout() ? 420 : 180;
	public static final Integer DEFAULT_CODE = 76;

}
