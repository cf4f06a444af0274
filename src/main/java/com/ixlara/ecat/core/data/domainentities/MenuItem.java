/*
 * Persists the placement of a product on a menu, optionally inside a folder. ORMLite maps the two
 * foreign references and a serialized price-list string. Validation requires only a product, and
 * parcels carry just the id.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.dtos.MenuItemDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;

/**
 * Represents a product on menu.
 */
@DatabaseTable
public class MenuItem extends BaseEntity {

	private static final long serialVersionUID = -7159171241898114632L;

	@DatabaseField(foreign = true, canBeNull = true)
	private Folder folder; // in which folder to put product
	@DatabaseField(foreign = true, canBeNull = true)
	private Product product; // product to place on menu
	@DatabaseField
	private String priceListSerialized;

	public MenuItem() {
		super();
	}

	// Parcelable implementation start
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<MenuItem> CREATOR = new Creator<MenuItem>() {

		@Override
		public MenuItem createFromParcel(Parcel source) {
			return new MenuItem(source);
		}

		@Override
		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};

	private MenuItem(Parcel in) {
		// Reads back the single int written by writeToParcel; the folder, the product and the
		// price list stay null.
		this.id = in.readInt();
	}
	// Parcelable implementation end

	@Override
	public final boolean isValid() {
		return getValidationErrors().size() == 0;
	}

	@Override
	public final List<String> getValidationErrors() {
		List<String> result = new ArrayList<>();
		Context context = AppInitializer.getApplication();
		// A missing product is the only rule, so an item with a product but no folder is valid.
		if (product == null) {
			result.add(context.getString(R.string.product_is_missing));
		}
		return result;
	}

	@Override
	public final Class<? extends IDto<? extends BaseEntity>> getDtoClass() {
		return (Class) MenuItemDTO.class;
	}
}
