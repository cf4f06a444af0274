/*
 * Enables or disables the views DialogHelper.applyToTree visits under the editor's enableTarget so
 * they follow the checked state of the compound button this listens to.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

public final class EnableTargetCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ItemEditor editor;

    public EnableTargetCheckedListener(
            final ItemEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onCheckedChanged(
            CompoundButton buttonView, final boolean isChecked) {
        DialogHelper.applyToTree(editor.views.enableTarget, new DialogHelper.ViewVisitor() {
            @Override
            public final void visit(View viewNode) {
                // isChecked is declared final so this anonymous visitor can capture it.
                viewNode.setEnabled(isChecked);
            }
        });
    }
}
