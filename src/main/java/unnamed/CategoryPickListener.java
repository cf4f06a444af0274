/*
 * Opens the catalog browser in selector mode, starting at the editor's current category and
 * filtered to categories, when the listened view is clicked.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;

public final class CategoryPickListener implements View.OnClickListener {
    final ItemEditor editor;
    final FragmentActivity activity;

    public CategoryPickListener(
            final ItemEditor editor, final FragmentActivity activity) {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = CatalogBrowserFragmentActivity.createIntent(
                activity, editor.category, null,
                CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR, MenuManager.ItemListFilter.CATEGORIES);
        // Request code 514 is the code ItemEditor.handleResult matches to read the chosen Folder
        // from the result extras and update the category label.
        activity.startActivityForResult(intent, 514);
    }
}
