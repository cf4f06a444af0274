package unnamed;

/**
 * Told when the user changes which entries of a list are selected (ModifierAdapter's modifiers).
 */
public interface SelectionListener {
    void onSelectionChanged();
}
