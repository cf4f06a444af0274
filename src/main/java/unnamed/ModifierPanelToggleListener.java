/*
 * Toggles the editor's modifier panel between visible and gone on each click. When it shows the
 * panel, it also scrolls the lyt_body ScrollView under the root view to the bottom so the panel
 * comes into view.
 */
package unnamed;

import android.view.View;
import android.widget.ScrollView;

public final class ModifierPanelToggleListener implements View.OnClickListener {
    final ItemEditor editor;
    final View rootView;

    public ModifierPanelToggleListener(
            final ItemEditor editor, final View rootView) {
        this.editor = editor;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View v) {
        if (editor.views.modifierPanel.getVisibility() == View.VISIBLE) {
            editor.views.modifierPanel.setVisibility(View.GONE);
        } else {
            editor.views.modifierPanel.setVisibility(View.VISIBLE);

            final ScrollView scrollView = ((ScrollView) rootView
                    .findViewById(R.id.lyt_body));
            // The scroll is posted 100 ms later so it runs after the newly visible panel has been
            // laid out; scrolling at once would measure the old content height.
            scrollView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100L);
        }
    }
}
