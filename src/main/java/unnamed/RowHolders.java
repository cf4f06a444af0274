package unnamed;

import android.view.View;
import android.widget.CheckBox;

/**
 * View holders of the edit forms that pair a row of text fields with a check box.
 */
public final class RowHolders {

    private RowHolders() {
    }

    /**
     * The order-location form: name and description (from the base holder), the "unavailable"
     * check box and the rows of its two image editors.
     */
    public static final class CheckRowHolder extends ViewHolders.SortableRowHolder {
        public CheckBox checkBox2;
        public View smallImageLayout;
        public View largeImageLayout;
    }
}
