/*
 * Holds a range of item indices given by a start and a length, where the end is inclusive.
 */
package unnamed;

public final class WheelRange {
  public int start;
  public int length;

  public WheelRange() {
      start = 0;
      length = 0;
  }

  public WheelRange(int start, int length) {
      this.start = start;
      this.length = length;
  }

  /**
   * Example: start 3 and length 4 give an end of 6. Length 0 gives start - 1, an empty range.
   */
  public int getEnd() {
      return start + length - 1;
  }
}
