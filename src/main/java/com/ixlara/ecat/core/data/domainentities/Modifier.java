/*
 * Holds a named modifier with an amount, a selection flag, and a parameter map from
 * ParamsContainerBase whose keys come from ParamType. Parcels carry the name, the amount and the
 * params as JSON, which the private constructor reads back in that order. getParent provides
 * default values: visible to the guest role, and an amount that is not a percentage of price.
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

/**
 * Represents a modifier which contains amount.
 */
public class Modifier extends ParamsContainerBase implements Parcelable, IEntityWithName, ISelectable {
	/**
	 * These rules are created once at class load from application strings. An amount must be
	 * non-empty and contain only digits, dots and commas, so "1,50" and "2.5" pass while "-1"
	 * fails.
	 */
	public static class Validators {
		/**
		 * Validation rules for the name field.
		 */
		public static Validator[] nameValidators = {
			new EmptyValidator(
				AppInitializer.getApplication().getString(R.string.empty_field_error_message)
			),
			new RegexpValidator(
				AppInitializer.getApplication().getString(R.string.invalid_characters_error_message),
				"\\p{Print}*"
			),
			new RegexpValidator(
				String.format(
					AppInitializer.getApplication().getString(R.string.field_too_long_error_message),
					"25"
				),
				"\\p{Print}{0,25}"
			)
		};
		/**
		 * Validation rules for the amount field.
		 */
		public static Validator[] amountValidators = {
			new EmptyValidator(
				AppInitializer.getApplication().getString(R.string.empty_field_error_message)
			),
			new RegexpValidator(
				AppInitializer.getApplication().getString(R.string.invalid_characters_error_message),
				"([0-9]|[\\.\\,])*"
			)
		};
	}

	public enum ParamType implements ParamsContainerBase.IParam {
		VISIBLE_FOR_GUEST_ROLE(1),
		AMOUNT_IS_PERCENTAGE_OF_PRICE(2);
		private final int mCodeValue;

		ParamType(int codeValue) {
			mCodeValue = codeValue;
		}

		/**
		 * @see IParam#getKey()
		 */
		@Override
		public final String getKey() {
			// The numeric code, not the enum name, becomes the key: VISIBLE_FOR_GUEST_ROLE gives
			// "1" and AMOUNT_IS_PERCENTAGE_OF_PRICE gives "2". Renaming a constant therefore
			// leaves its key unchanged, but changing its code changes the key.
			return String.valueOf(mCodeValue);
		}
	}

	@AnnotationMatchers.Include
	public boolean isSelected = false;

	public String name;
	public float amount;

	public Modifier() {
		super();
	}


	/**
	 * @see IEntityWithName#getName()
	 */
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * @see IEntityWithName#setName(String)
	 */
	@Override
	public final void setName(String name) {
		this.name = name;
	}

	// Parcelable implementation start
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(name);
		out.writeFloat(amount);
		// isSelected is not written, so after unparceling the flag starts false.
		out.writeString(JsonHelper.toJson((Object) getParams()));
	}

	public static final Parcelable.Creator<Modifier> CREATOR = new Creator<Modifier>() {

		@Override
		public Modifier createFromParcel(Parcel source) {
			return new Modifier(source);
		}

		@Override
		public Modifier[] newArray(int size) {
			return new Modifier[size];
		}
	};

	private Modifier(Parcel in) {
		name = in.readString();
		amount = in.readFloat();
		// Parses the JSON into a plain HashMap that is stored directly in the inherited params
		// field.
		params = JsonHelper.fromJson(new HashMap<Object, Object>().getClass(), in.readString());
	}
	// Parcelable implementation end

	@Override
	protected final ParamsContainerBase getParent() {
		// Each call builds a new container, so changes made to the returned object do not carry
		// over to the next call.
		ParamsContainerBase result = new ParamsContainerBase();
		// default param values
		result.putParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE, true);
		result.putParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE, false);
		return result;
	}

	@Override
	public final boolean isSelected() {
		return isSelected;
	}

	@Override
	public final void setSelected(boolean selected) {
		isSelected = selected;
	}
}
