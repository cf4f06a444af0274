/*
 * Spinner adapter whose drop-down rows use the platform drop-down row layout with 10-pixel padding
 * and 16 sp text; the closed spinner keeps ArrayAdapter's default view from the platform spinner
 * item layout.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class PaddedDropDownAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater inflater;

    public PaddedDropDownAdapter(Context context, T[] objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        initInflater();
    }

    public PaddedDropDownAdapter(Context context, List<T> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        initInflater();
    }

    /**
     * Runs after super in both constructors, so getContext() returns the context given to the
     * constructor.
     */
    private void initInflater() {
        this.inflater = LayoutInflater.from(getContext());
    }

    @Override // android.widget.ArrayAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        // Padding and size are set on every call, so recycled rows get them too; super then reuses
        // this non-null view and only fills in its text.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextSize(2, 16.0f);
        return super.getDropDownView(position, view, parent);
    }
}
