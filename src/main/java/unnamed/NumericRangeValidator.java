/*
 * Form validator that accepts text parsing as a float between -2147483 and 2147483 inclusive;
 * unparsable text, including an empty field, fails.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.Validator;

import android.widget.EditText;

public final class NumericRangeValidator extends Validator{
    private int minValue = -2147483;
    private int maxValue = 2147483;

    public NumericRangeValidator(String errMsg) {
        super(errMsg);
    }

    @Override
    public boolean isValid(EditText editText) {
        boolean result = false;

        // A parse failure falls through to the return with result still false.
        try {
            float value = Float.parseFloat(editText.getText().toString());
            if ((value >= minValue) && (value <= maxValue)) {
                result = true;
            }
        } catch (NumberFormatException e) {
        }

        return result;
    }
}
