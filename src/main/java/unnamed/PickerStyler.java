/*
 * Adds no members; static calls through this name resolve to DisplayUtils.
 */
package unnamed;

public final class PickerStyler extends DisplayUtils
{
}
