/*
 * Describes one named price: an amount, a name, a selection flag, a parameter map and an array of
 * PriceDiscount entries. getParent supplies false as the default for the guest-and-anonymous
 * visibility parameter, and getParams copies it in while the price's own map is smaller than the
 * parent's. A Parcel carries name, amount, parameters as JSON and discounts as JSON, in that
 * order. isSelected is not written, so it is false after unparcelling.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;

import java.util.HashMap;

import unnamed.AnnotationMatchers;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.JsonHelper;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;

public class Price extends ParamsContainerBase implements
        Parcelable,
        IEntityWithName,
        ISelectable
{
    public float amount;

    public String name;

    @AnnotationMatchers.Include
    public boolean isSelected = false;

    @Override
    public final boolean isSelected() {
        return isSelected;
    }

    @Override
    public final void setSelected(boolean selected) {
        isSelected = selected;
    }

    public enum ParamType implements ParamsContainerBase.IParam {

        /**
         * getKey returns the code as a string, so this parameter is stored under the key "1".
         */
        VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES(1);

        @Override
        public final String getKey() {
            return String.valueOf(mCodeValue);
        }

        private final int mCodeValue;

        ParamType(int codeValue) {
            mCodeValue = codeValue;
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final ParamsContainerBase getParent() {
        // A new parent holding one entry is built on every call. A Price with an empty map
        // therefore gains "1" = false on its first getParams call, while a map already holding an
        // entry gets nothing from the parent.
        ParamsContainerBase parent = new ParamsContainerBase();
        parent.putParam(ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES, false);
        return parent;
    }

    public final PriceDiscount[] getPriceDiscounts() {
        // Replaces a null array with an empty one and keeps it, so writeToParcel and other callers
        // never receive null.
        if (pDA == null) {
            pDA = new PriceDiscount[0];
        }
        return pDA;
    }

    public PriceDiscount[] pDA;

    public static class Validators {

        /**
         * Names must be non-empty, contain printable ASCII characters only, and be at most 25
         * characters long.
         */
        public static Validator[] nameValidators = new Validator[]
                {
                        new EmptyValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.empty_field_error_message)
                        ),
                        new RegexpValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.invalid_characters_error_message),
                                "\\p{Print}*"
                        ),  // contains only printable characters
                        new RegexpValidator(
                                String.format(
                                        AppInitializer.getApplication()
                                                .getString(
                                                        R.string.field_too_long_error_message
                                                ),
                                        "25"
                                ),
                                "\\p{Print}{0,25}"
                        )

                };

        /**
         * These checks look at the characters only, which may be digits, dots and commas. So
         * "12,50" passes and "-3" fails, but "1.2.3" also passes.
         */
        public static Validator[] amountValidators = new Validator[]
                {
                        new EmptyValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.empty_field_error_message)
                        ),
                        new RegexpValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.invalid_characters_error_message),
                                "([0-9]|[\\.\\,])*"
                        )
                };
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(amount);
        // Calling getParams here also fills in the parent default before the map is written.
        dest.writeString(JsonHelper.toJson((Object) getParams()));
        dest.writeString(JsonHelper.toJson(getPriceDiscounts()));
    }

    public static final Creator<Price> CREATOR = new Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel source) {
            return new Price(source);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    private Price(Parcel parcel) {
        // Reads must follow the write order in writeToParcel: name, amount, params JSON, discounts
        // JSON.
        this.name = parcel.readString();
        this.amount = parcel.readFloat();
        this.params = JsonHelper.fromJson(new HashMap<String, Object>().getClass(), parcel.readString());
        this.pDA = JsonHelper.fromJson(PriceDiscount[].class, parcel.readString());
    }

    public Price() {

    }
}
