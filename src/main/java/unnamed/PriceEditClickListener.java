/*
 * Starts the price list screen for the Product held in the clicked view's tag and hands it the
 * editor's current price list. It uses request code 516, from which ItemEditor.handleResult reads
 * the edited list back.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixlara.ecat.activity.PriceListActivity;
import com.ixlara.ecat.core.data.domainentities.Product;

public final class PriceEditClickListener implements View.OnClickListener {
    final ItemEditor editor;
    final FragmentActivity activity;

    public PriceEditClickListener(
            final ItemEditor editor, final FragmentActivity activity) {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Product product = (Product) v.getTag();
        // Unlike ModifierEditClickListener, a null price list is passed on as is.
        activity.startActivityForResult(
                PriceListActivity.newIntent(
                        activity, editor.prices, product),
                516);
    }
}
