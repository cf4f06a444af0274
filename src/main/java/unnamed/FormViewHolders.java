/*
 * Groups plain holder classes that keep references to the child views of list rows, headers, edit
 * screens, time wheels and detail panels, so that a view is looked up once and its widgets are
 * then reused. Some holders create their nested sub-holders when they are constructed, so callers
 * fill in the fields of the nested holder instead of allocating it. Other code fills these
 * objects; the holders themselves only store references.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.widget.wheel.WheelView;

public final class FormViewHolders extends ViewHolders {

    /**
     * Each header holder owns a TitleHolder created with it, so callers fill its text field
     * directly.
     */
    public static final class HeaderHolder extends SortableRowHolder {
        public TextView text;
        public TitleHolder titleHolder = new TitleHolder();
    }

    public static final class TitleHolder extends SortableRowHolder {
        public TextView text;
    }

    /**
     * Generic row with up to three text views, an embedded title holder and an optional divider
     * view.
     */
    public static final class RowHolder extends SortableRowHolder {
        public View view;
        public TextView text1;
        public TextView text2;
        public TextView text3;
        public TitleHolder titleHolder = new TitleHolder();
        public View divider;
    }

    /**
     * Row with an icon, two generic child views and a check box.
     */
    public static final class CheckRowHolder extends SortableRowHolder {
        public ImageView icon;
        public View view1;
        public View view2;
        public CheckBox checkBox;
    }

    /**
     * Unlike the other row holders, this one does not extend SortableRowHolder.
     */
    public static final class IconRowHolder {
        public ImageView icon;
        public TextView text;
        public View view1;
        public View view2;
    }

    /**
     * All four sub-holders are allocated when the holder is constructed, so none of them is null
     * even before any view is bound.
     */
    public static final class EditScreenHolder extends SortableRowHolder {
        public TextView label;
        public FormFieldsHolder formFields = new FormFieldsHolder();
        public EmptyHolder emptyHolder = new EmptyHolder();
        public UpperSectionHolder upperSection = new UpperSectionHolder();
        public LowerSectionHolder lowerSection = new LowerSectionHolder();
    }

    /**
     * Has no fields; it only gives EditScreenHolder a non-null slot.
     */
    public static final class EmptyHolder {
    }

    /**
     * Number-format inputs: currency symbol, decimal separator, decimal digits spinner and
     * thousands separator; FormatsAndTaxesFragment fills and reads these.
     */
    public static final class FormFieldsHolder {
        public FormEditText currencyField;
        public FormEditText decimalField;
        public Spinner digitsSpinner;
        public FormEditText thousandsField;
    }

    public static final class UpperSectionHolder extends SectionHolderBase {
        public UpperSectionHolder() {
        }
    }

    public static final class LowerSectionHolder extends SectionHolderBase {
        public LowerSectionHolder() {
        }
    }

    /**
     * The private constructor lets only classes nested in FormViewHolders, such as the upper and
     * lower section holders, extend or create this base.
     */
    static class SectionHolderBase {
        private SectionHolderBase() {
        }
    }

    /**
     * Hour and minute wheels together with three radio options, their labels, a free input and top
     * and bottom views.
     */
    public static final class WheelHolder {
        public TextView caption;
        public WheelView wheelHours;
        public WheelView wheelMinutes;
        public CheckBox checkBox;
        public RadioButton radioOne;
        public TextView label1;
        public RadioButton radioTwo;
        public TextView label2;
        public RadioButton radioThree;
        public TextView label3;
        public EditText input;
        public TextView label4;
        public View topView;
        public View bottomView;
    }

    /**
     * Detail panel views; the wheel holder is allocated with it, and the remaining fields stay
     * null until bound.
     */
    public static final class DetailHolder {
        public WheelHolder wheel = new WheelHolder();
        public TextView date;
        public TextView title;
        public TextView subtitle;
        public TextView hint;
        public View border;
        public EditText input;
        public TextView amount;
        public TextView total;
        public TextView footer;
        public TextView statusText;
        public View divider;
    }

    /**
     * A labelled value with left and right sub-panels inside a container layout.
     */
    public static final class SectionHolder {
        public LinearLayout panel;
        public TextView label;
        public TextView value;
        public LinearLayout leftPanel;
        public LinearLayout rightPanel;
    }
}
