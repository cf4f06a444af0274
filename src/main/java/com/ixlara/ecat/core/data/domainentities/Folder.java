/*
 * Defines a persisted catalog folder. ORMLite maps its public fields and its two foreign
 * references, the parent folder and the image, to a table, and nested Validators supply form rules
 * for the name, description and filtering tags. Status is stored as an int code and translated
 * through FolderStatus. Extra settings are kept as JSON in paramsSerialized and read through
 * getParams, which caches the parsed CategoryParamsDTO in a transient field until setParams
 * replaces it or cancelEdit clears it.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.FolderDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.EntityRepository;
import unnamed.JsonHelper;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import unnamed.Titled;
import com.andreabaccega.formedittextvalidator.Validator;

/**
 * A catalog folder. A folder may have another Folder as its parent, which
 * results in a hierarchical structure of folders.
 */
@DatabaseTable
public class Folder extends BaseEntity implements ICatalogItem {

	/**
	 * Each array is built once, when this class first loads, and reads its messages from
	 * application resources at that moment, so the application must already be available. In Java,
	 * \p{Print} covers only printable ASCII, so a name with an accented letter fails the second
	 * rule even when it is short. Descriptions may contain line breaks, which count toward the 200
	 * limit. For filtering tags, "red, blue,green" passes, while eight tags, or a single tag of
	 * eleven characters, fails.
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
		/**
		 * Validation rules for filtering tags field.
		 */
		public static Validator[] filteringTagsValidators = {
			new RegexpValidator(
				AppInitializer.getApplication().getString(
					R.string.invalid_filtering_tags_error_message
				),
				// up to 7 tags of 1-10 characters separated by commas; the last tag may go without a following comma
				" *([a-zA-Z0-9_\\-]{1,10}( *, *){1}){0,6}([a-zA-Z0-9_\\-]{1,10}( *, *)?)? *"
			)
		};
	}

	/**
	 * UNDEFINED uses -1, so it never collides with the stored states 0 and 1.
	 */
	public enum FolderStatus implements Titled {
		UNDEFINED(-1),
		AVAILABLE(0),
		UNAVAILABLE(1);
		/**
		 * Declared before the static block, so it is non-null when the block fills it after all
		 * constants exist.
		 */
		private static SparseArray<FolderStatus> codeValueMap = new SparseArray<>(values().length);
		static {
			for (FolderStatus folderStatus : values()) {
				codeValueMap.put(folderStatus.mCodeValue, folderStatus);
			}
		}
		int mCodeValue;
		FolderStatus(int codeValue) {
			mCodeValue = codeValue;
		}

		/**
		 * 0 gives AVAILABLE and -1 gives UNDEFINED, but a code with no constant, such as 5, gives
		 * null from the SparseArray, so callers must handle null.
		 */
		public static FolderStatus fromCodeValue(int codeValue) {
			return codeValueMap.get(codeValue);
		}

		@Override
		public final int getTitleResId() {
			switch (this) {
				case UNDEFINED:
					return R.string.undefined;
				case AVAILABLE:
					return R.string.available;
				case UNAVAILABLE:
					return R.string.unavailable;
				default:
					return -2;
			}
		}
	}

	private static final long serialVersionUID = -179565232115902361L;

	@DatabaseField
	public
	String description;
	@DatabaseField(index = true)
	public
	String name;
	/**
	 * Holds a FolderStatus code rather than the enum; setStatus writes it and fromCodeValue reads
	 * it back.
	 */
	@DatabaseField
	public
	int status;

	/**
	 * To which category (i.e. Folder) this category is belongs.
	 */
	@DatabaseField(foreign = true, canBeNull = true)
	private Folder parent;

	@DatabaseField
	public int iconImageColor;
	@DatabaseField
	public int iconImageType;

	@DatabaseField
	public String filteringTags;
	@DatabaseField
	public boolean includeTaggedItems;

	/**
	 * Image to display for this folder.
	 */
	@DatabaseField(foreign = true, canBeNull = true)
	private EntityImage image;

	@DatabaseField
	public String allowOrdering;

	@DatabaseField
	public int customOrdering;

	/**
	 * Serialized form of the folder's CategoryParamsDTO.
	 */
	@DatabaseField
	public String paramsSerialized;

	/**
	 * Visibility state of the folder.
	 */
	@DatabaseField
	public String visible;


	public Folder(byte type) {
		this();
		// Runs after the no-arg constructor, so it overrides any id the base constructor assigned.
		id = -1;
	}

	public Folder() {
		super();
	}

	@Override
	public final void cancelEdit() {
		super.cancelEdit();
		// Clearing the cache after the base cancel makes the next getParams parse paramsSerialized
		// again instead of returning the DTO that was being edited.
		mParamsCached = null;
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
	public final String getDescription() {
		return description;
	}

	@Override
	public final String getVisible() {
		return visible;
	}

	@Override
	public final void setVisible(String visible) {
		this.visible = visible;
	}

	@Override
	public final String getAllowOrdering() {
		return allowOrdering;
	}

	public final void setStatus(FolderStatus status) {
		this.status = status.mCodeValue;
	}

	@Override
	public final int getIconImageColor() {
		return iconImageColor;
	}

	@Override
	public final void setIconImageColor(int iconImageColor) {
		this.iconImageColor = iconImageColor;
	}

	/**
	 * @see ICatalogItem#getIconImageType()
	 */
	@Override
	public final int getIconImageType() {
		return iconImageType;
	}

	/**
	 * @see ICatalogItem#setIconImageType(int)
	 */
	@Override
	public final void setIconImageType(int iconImageType) {
		this.iconImageType = iconImageType;
	}

	/**
	 * @see ICatalogItem#getImage()
	 */
	@Override
	public final EntityImage getImage() {
		// The stored reference is passed through EntityRepository.refreshEntity before it is
		// returned.
		return EntityRepository.refreshEntity(image);
	}

	/**
	 * @see ICatalogItem#setImage(EntityImage)
	 */
	@Override
	public final void setImage(EntityImage image) {
		// The image goes to the repository cache before the field is set; a non-null image that is
		// not an EditableEntity throws ClassCastException here.
		EntityRepository.cacheEntity((EditableEntity) image);
		this.image = image;
	}

	@Override
	public final Folder getFolder() {
		return EntityRepository.refreshEntity(parent);
	}

	public final void setParent(Folder parent) {
		// Mirrors setImage, including the EditableEntity cast; the column allows null for a folder
		// without a parent.
		EntityRepository.cacheEntity((EditableEntity) parent);
		this.parent = parent;
	}

	/**
	 * A user-friendly representation of this object.
	 */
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
		// Only the id is written, and the private Parcel constructor reads just that int, so every
		// other field on the receiving side keeps its default.
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<Folder> CREATOR = new Creator<Folder>() {

		@Override
		public Folder createFromParcel(Parcel source) {
			return new Folder(source);
		}

		@Override
		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};

	public transient CategoryParamsDTO mParamsCached;

	private Folder(Parcel in) {
		this.id = in.readInt();
	}// Parcelable implementation end

	public final CategoryParamsDTO getParams() {
		if (mParamsCached == null) {
			// The JSON string is parsed only when no cached object exists; later calls reuse the
			// cache.
			mParamsCached = JsonHelper.fromJson(CategoryParamsDTO.class, paramsSerialized);
		}
		if (mParamsCached == null) {
			// When JsonHelper yields null, a fresh DTO is installed and also serialized, so this
			// method never returns null.
			setParams(new CategoryParamsDTO());
		}
		return mParamsCached;
	}

	public final void setParams(CategoryParamsDTO params) {
		// Changes made directly to an object returned by getParams reach paramsSerialized only
		// when that object is passed back here.
		mParamsCached = params;
		paramsSerialized = JsonHelper.toJson(params);
	}

	@Override
	public final boolean isValid() {
		return getValidationErrors().size() == 0;
	}

	@Override
	public final List<String> getValidationErrors() {
		// No rule adds an error, so the list is always empty and isValid returns true for every
		// folder.
		List<String> result = new ArrayList<>();
		AppInitializer.getApplication();
		return result;
	}

	@Override
	public final Class<? extends IDto<? extends BaseEntity>> getDtoClass() {
		return (Class) FolderDTO.class;
	}
}
