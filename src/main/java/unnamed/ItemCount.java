/*
 * Mutable count with an optional tag id, which the one-argument constructor leaves null.
 */
package unnamed;

public class ItemCount {
    public int count;
    public Integer tagId;

    public ItemCount(int count) {
        this(count, null);
    }

    public ItemCount(int count, Integer tagId2) {
        this.count = count;
        this.tagId = tagId2;
    }
}
