/*
 * Persists a user-owned menu with a name and a description, keeps several deprecated tax and
 * display columns mapped, and validates itself against the repository and the current session.
 * getValidationErrors collects localized messages, and isValid only checks that this list is
 * empty, so a rule added there affects both. Only the id crosses a parcel.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.MenuDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithNameDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession;
import unnamed.EntityRepository;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;

@DatabaseTable
public class Menu extends SynchronizableEntity implements IEntityWithNameDescription, IEntityWithUserGuid {

	/**
	 * Messages are read from application resources once, when this class loads. A name must be
	 * non-empty and at most 100 printable ASCII characters. A description allows 200 characters,
	 * tabs and line breaks included.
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
					"100"
				),
				"\\p{Print}{0,100}"
			)
		};
		/**
		 * Validation rules for the description field.
		 */
		public static Validator[] descriptionValidators = {
			new RegexpValidator(
				AppInitializer.getApplication().getString(R.string.invalid_characters_error_message),
				"(.|[\\t\\n\\r])*"
			),
			new RegexpValidator(
				String.format(
					AppInitializer.getApplication().getString(R.string.field_too_long_error_message),
					"200"
				),
				"(.|[\\t\\n\\r]){0,200}"
			)
		};
	}

	private static final long serialVersionUID = -5248858578166862348L;

	/**
	 * A guid which ties this menu with user account, this menu belongs to.
	 */
	@DatabaseField
	public String userGuid;
	@DatabaseField
	public String name;
	@DatabaseField
	public
	String description;
	@DatabaseField
	@Deprecated
	private String nameToShow;
	@DatabaseField
	@Deprecated
	private String currencyFormat;
	@DatabaseField
	@Deprecated
	private boolean applyTax = false;
	@DatabaseField
	@Deprecated
	private boolean showTax = false;
	@DatabaseField
	@Deprecated
	private boolean isPublic = false;

	@DatabaseField
	@Deprecated
	private String taxArraySerialized;

	/**
	 * Transient, so Java serialization skips it, and it has no database column.
	 */
	@Deprecated
	private transient List<Tax> taxListCached;

	@Override
	public final String getUserGuid() {
		return userGuid;
	}

	@Override
	public final void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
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

	@Override
	public final String getDescription() {
		return description;
	}

	public Menu() {
		super();
	}

	@Override
	public String toString() {
		return name;
	}

	// Parcelable implementation start
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		// The receiver gets a Menu whose name, description and userGuid are null until it is
		// reloaded by this id.
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<Menu> CREATOR = new Creator<Menu>() {

		@Override
		public Menu createFromParcel(Parcel source) {
			return new Menu(source);
		}

		@Override
		public Menu[] newArray(int size) {
			return new Menu[size];
		}
	};

	private Menu(Parcel in) {
		this.id = in.readInt();
	}// Parcelable implementation end

	@Override
	public final boolean isValid() {
		return getValidationErrors().size() == 0;
	}

	@Override
	public final List<String> getValidationErrors() {
		List<String> result = new ArrayList<>();
		Context context = AppInitializer.getApplication();
		// The duplicate-name check is delegated to the repository, which receives the whole menu.
		if (EntityRepository.nameExists(this)) {
			result.add(context.getString(R.string.name_already_exists));
		}
		// A user must be chosen only when the device is tied to one. If the device userGuid is
		// non-empty and the menu userGuid is null or empty, the error is added. If the device has
		// no userGuid, the check is skipped. TextUtils.isEmpty treats null and "" alike.
		if (!TextUtils.isEmpty(AppSession.getInstance().getDevice().userGuid) && TextUtils.isEmpty(this.userGuid)) {
			result.add(context.getString(R.string.no_user_is_selected));
		}
		return result;
	}

	@Override
	public final Class<? extends IDto<? extends BaseEntity>> getDtoClass() {
		return (Class) MenuDTO.class;
	}
}
