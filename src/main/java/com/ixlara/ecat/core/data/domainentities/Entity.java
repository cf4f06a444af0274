/*
 * Plain in-memory entity holding an id, a name and a description; it is parcelled in full and is
 * always valid.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKeyNameDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IValidator;

import java.util.List;

public class Entity implements Parcelable, IEntityWithKeyNameDescription, IValidator {

    private String name;

    private String description;

    private int id;
    
    public Entity() {
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final void setId(int id) {
        this.id = id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }
    
    /**
     * There is no setter for the description, so it is only filled by the Parcel constructor.
     */
    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, then description. The Parcel constructor reads them in that order, so the
     * two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<Entity> CREATOR = new Creator<Entity>() {  
        @Override  
        public Entity createFromParcel(Parcel source)  
        {  
                Entity reObj = new Entity(source);  
            return reObj;  
        }  
  
        @Override  
        public Entity[] newArray(int size)  
        {  
            return new Entity[size];  
        }  
    };  
    
    private Entity(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    /**
     * Returns null, not an empty list, so callers must check before using the result.
     */
    @Override
    public final List<String> getValidationErrors() {
        final List<String> validationErrors = null;
        return validationErrors;
    }
}
