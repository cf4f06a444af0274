/*
 * Holds an int value together with a list of integers that starts empty.
 */
package unnamed;

import java.util.ArrayList;

public final class ValueList
{
    public int value;
    public ArrayList<Integer> items;

    public ValueList(int value)
    {
        this.value = value;
        this.items = new ArrayList<>();
    }
}
