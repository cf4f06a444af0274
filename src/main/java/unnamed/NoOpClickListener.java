package unnamed;

import android.view.View;

/**
 * Click handler that ignores every click.
 */
final class NoOpClickListener implements View.OnClickListener
{

    public void onClick(View v) {}
}
