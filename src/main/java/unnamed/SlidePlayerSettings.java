package unnamed;

/**
 * SlidePlayerSettings business helper
 */
public final class SlidePlayerSettings extends BusinessHelper {
}
