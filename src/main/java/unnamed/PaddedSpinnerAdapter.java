/*
 * Spinner adapter that styles both the closed spinner's view and each drop-down row the same way:
 * 10-pixel padding on all sides and 16 sp text, using the platform spinner item and drop-down item
 * layouts. Each getter styles the row first, then lets ArrayAdapter fill in its text.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class PaddedSpinnerAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater inflater;

    public PaddedSpinnerAdapter(Context context, T[] objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        // getContext() is read after super, which stores the context passed in.
        this.inflater = LayoutInflater.from(getContext());
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(android.R.layout.simple_spinner_item, null);
        }
        // Unit 2 below is TypedValue.COMPLEX_UNIT_SP, so the text scales with the user's font
        // size; the styling runs for recycled views too.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextSize(2, 16.0f);
        return super.getView(position, view, viewGroup);
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        // Same styling as getView; super reuses this non-null view, so the row keeps the padding
        // and size.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextSize(2, 16.0f);
        return super.getDropDownView(position, view, parent);
    }
}
