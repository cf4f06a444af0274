/*
 * Holds a named modifier with an amount and a quantity, plus a parameter map inherited from
 * ParamsContainerBase, and passes through Android parcels by value. writeToParcel writes the name,
 * the amount, the params as JSON and then the quantity. The private Parcel constructor reads them
 * back in that same order, so the two must change together. getParent supplies a container whose
 * only default marks the amount as not a percentage of price.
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
import com.andreabaccega.formedittextvalidator.NumericValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;

/**
 * Represents a modifier which has amount and quantity.
 */
public class ItemModifier extends ParamsContainerBase implements Parcelable, IEntityWithName, ISelectable {
	/**
	 * These rules are built once at class load from application strings, so the application must
	 * exist first. Names are limited to 25 printable ASCII characters and must not be empty.
	 * Amount and quantity must be numeric.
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
			new NumericValidator(AppInitializer.getApplication().getString(R.string.invalid_characters_error_message))
		};
		/**
		 * Validation rules for the quantity field.
		 */
		public static Validator[] quantityValidators = {
			new NumericValidator(AppInitializer.getApplication().getString(R.string.invalid_characters_error_message))
		};
	}

	public String name;
	public float amount;
	public float quantity;

	@AnnotationMatchers.Include
	private boolean isSelected = false;

	public ItemModifier() {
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
		// The params map travels as a JSON string. The selection flag is not written, so an
		// unparceled modifier starts unselected.
		out.writeString(JsonHelper.toJson((Object) getParams()));
		out.writeFloat(quantity);
	}

	public static final Parcelable.Creator<ItemModifier> CREATOR = new Creator<ItemModifier>() {

		@Override
		public ItemModifier createFromParcel(Parcel source) {
			return new ItemModifier(source);
		}

		@Override
		public ItemModifier[] newArray(int size) {
			return new ItemModifier[size];
		}
	};

	private ItemModifier(Parcel in) {
		name = in.readString();
		amount = in.readFloat();
		// Parses the JSON back into a plain HashMap assigned straight to the inherited params
		// field; this read must stay third to match the write order.
		params = JsonHelper.fromJson(new HashMap<Object, Object>().getClass(), in.readString());
		quantity = in.readFloat();
	}
	// Parcelable implementation end

	@Override
	protected final ParamsContainerBase getParent() {
		// Builds a new container on every call that holds AMOUNT_IS_PERCENTAGE_OF_PRICE as false;
		// unlike Modifier, it sets no VISIBLE_FOR_GUEST_ROLE default.
		ParamsContainerBase result = new ParamsContainerBase();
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
