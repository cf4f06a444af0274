/*
 * Holds a label, icon and intent for one menu row.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public final class IntentMenuItem {

	public CharSequence label;

	public Drawable icon;

	public Intent intent;
}
