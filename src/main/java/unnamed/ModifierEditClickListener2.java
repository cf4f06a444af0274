package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixlara.ecat.activity.ModifierListActivity;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.ArrayList;

public final class ModifierEditClickListener2 implements View.OnClickListener {
    final ItemEditor editor;
    final FragmentActivity activity;

    public ModifierEditClickListener2(
            final ItemEditor editor, final FragmentActivity activity) {

        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        final Product product = (Product) v.getTag();
        // Null modifiers become an empty list before launching, so the modifier screen always
        // receives a list. The 517 result replaces it.
        if (editor.modifiers == null) {
            editor.modifiers = new ArrayList<Modifier>();
        }

        activity.startActivityForResult(
                ModifierListActivity.createIntent(
                        activity, editor.modifiers, product),
                517);
    }
}
