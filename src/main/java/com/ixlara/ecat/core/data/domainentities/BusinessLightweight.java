/*
 * Persists a reduced business row. It has summary columns (a serialized licenses string, a
 * distance, and plain image URLs in place of foreign image rows) and adds no validation rules and
 * no DTO class.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class BusinessLightweight extends BaseBusiness {
    private static final long serialVersionUID = -147490951635587138L;

    public BusinessLightweight() {
    }

    @DatabaseField
    private String licensesSerialized;

    @DatabaseField
    private double distance;

    @DatabaseField
    private String iconImageUrl;

    @DatabaseField
    private String bgImageUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id is parcelled, so the columns declared here are lost in a parcel round trip. The
     * constructor below must read in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<BusinessLightweight> CREATOR = new Creator<BusinessLightweight>() {  
        @Override  
        public BusinessLightweight createFromParcel(Parcel source)  
        {  
            BusinessLightweight reObj = new BusinessLightweight(source);  
            return reObj;  
        }  
  
        @Override  
        public BusinessLightweight[] newArray(int size)  
        {  
            return new BusinessLightweight[size];  
        }  
    };  
    
    private BusinessLightweight(Parcel in) {
        this.id = in.readInt();
    }

    @Override
    public final boolean isValid() {
        final List<String> validationErrors = getValidationErrors();
        return validationErrors.size() == 0;
    }

    /**
     * Always empty, so isValid is always true for this type.
     */
    @Override
    public final List<String> getValidationErrors() {
        final List<String> validationErrors = new ArrayList<String>();
        return validationErrors;
    }

    /**
     * Returns null: no DTO type is given for this entity.
     */
    @Override
    public final Class< ? extends IDto< ? extends BaseEntity >> getDtoClass() {
        return null;
    }
}
