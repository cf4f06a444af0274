package unnamed;

import android.view.View;

/**
 * Click handler that ignores every click. It replaces the picker's plus handler.
 */
final class NoOpClickListener implements View.OnClickListener
{

    public void onClick(View v) {}
}
