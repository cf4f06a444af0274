package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Theme colours applied to views: the text colour of a theme, set on every text of a view tree.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static int getThemeTextColor(Context context) {
        return DrawableTints.getThemeTextColor(context);
    }

    /** Sets the colour on the view and on every TextView inside it; a null view is skipped. */
    public static void applyTextColor(View view, final int color) {
        if (view == null) {
            return;
        }
        DialogHelper.applyToTree(view, new DialogHelper.ViewVisitor() {
            @Override
            public void visit(View v) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(color);
                }
            }
        });
    }

    public static int getAppTheme() {
        return DialogHelper.getAppTheme();
    }
}
