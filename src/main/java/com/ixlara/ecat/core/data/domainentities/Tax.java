/*
 * Holds a named tax rate as a plain Parcelable object, not an ORMLite entity, with a selection
 * flag for lists and form Validators for its fields. Parceling writes the name and then the value,
 * and the private constructor reads them in that same order.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;

import unnamed.AnnotationMatchers;
import unnamed.AppInitializer;
import unnamed.R;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;

public class Tax
        implements Parcelable, IEntityWithName, ISelectable
{
    public String name;
    public float value;

    /**
     * Neither isDefault nor isSelected is parceled, so both are false on an instance rebuilt by
     * CREATOR.
     */
    public boolean isDefault= false;

    @AnnotationMatchers.Include
    private boolean isSelected= false;


    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void setName(String name)
    {
        this.name = name;
    }

    @Override
    public final boolean isSelected()
    {
        return isSelected;
    }

    @Override
    public final void setSelected(boolean val)
    {
        this.isSelected= val;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Order matters: the private Parcel constructor reads a String and then a float, so any new
     * field must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.name);
        out.writeFloat(this.value);
    }

    public static final Parcelable.Creator<Tax> CREATOR
            = new Parcelable.Creator<Tax>()
    {
        public Tax createFromParcel(Parcel in)
        {
            return new Tax(in);
        }

        public Tax[] newArray(int size)
        {
            return new Tax[size];
        }
    };

    private Tax(Parcel in)
    {
        this.name= in.readString();
        this.value= in.readFloat();
    }

    public Tax()
    {

    }

    /**
     * Static arrays, so messages come from the application once, when this class is first used.
     */
    public static class Validators
    {
        /**
         * Required, printable ASCII, at most 15 characters.
         */
        public static Validator[] nameValidators= new Validator[]
                {
                        new EmptyValidator(AppInitializer.getApplication()
                                .getString(R.string.empty_field_error_message)),
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "\\p{Print}*"),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "15")
                                , "\\p{Print}{0,15}"),
                };

        /**
         * Checks characters only: digits, dots and commas in any number and order, so both 7.5 and
         * 7,5 pass. Nothing here parses the text into value.
         */
        public static Validator[] valueValidators= new Validator[]
                {
                        new EmptyValidator(AppInitializer.getApplication()
                                .getString(R.string.empty_field_error_message)),
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "([0-9]|[\\.\\,])*"),
                };
    }
}
