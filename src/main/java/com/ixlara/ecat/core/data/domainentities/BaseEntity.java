/*
 * Base class for persisted entities. It holds the generated int id, an indexed guid, created and
 * modified times stored as epoch milliseconds, a soft-delete flag, an unstored selection flag and
 * a nullable synchronizable column. The accessors wrap these fields, turning the millis into Joda
 * DateTime on read and back into millis on write. equals and hashCode both use the id and the
 * guid, plus the user guid for entities that have one, so the two stay consistent. clearCache is
 * an empty hook for subclasses.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcelable;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithGuid;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.joda.time.DateTime;

import unnamed.AnnotationMatchers;
import unnamed.HashUtils;
import unnamed.NullSafeEquality;

public abstract class BaseEntity extends EditableEntity implements Parcelable, IEntityWithGuid, ISelectable, ISynchronizable,
        Serializable
{
    private static final long serialVersionUID = 4259081420053656372L;

    /**
     * The database assigns the id on insert; until then it is 0, so two unsaved entities of one
     * class with equal guids compare equal.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(index = true)
    public String guid;
    @DatabaseField
    private long timeStamp;
    @DatabaseField
    @AnnotationMatchers.Include
    private long localTimeStamp;
    @DatabaseField(index = true)
    @AnnotationMatchers.Include
    public boolean isDeleted = false;
    /**
     * Has no DatabaseField, so selection is held in memory only, and equals ignores it.
     */
    @AnnotationMatchers.Include
    public boolean isSelected = false;
    /**
     * Boxed so the column can hold null; setSynchronizable only ever writes null or FALSE, never
     * TRUE.
     */
    @DatabaseField(canBeNull = true, index = true)
    @AnnotationMatchers.Include
    private Boolean synchronizable;


    @Override
    public final int getId()
    {
        return id;
    }

    @Override
    public final void setId(int id)
    {
        this.id = id;
    }

    @Override
    public final String getGuid()
    {
        return guid;
    }

    @Override
    public final void setGuid(String guid)
    {
        this.guid = guid;
    }

    @Override
    public final DateTime getCreated()
    {
        // A timestamp that was never set stays 0, which yields the epoch instant rather than null.
        return new DateTime(timeStamp);
    }

    @Override
    public final void setCreated(DateTime createdTimestamp)
    {
        // Only the epoch millis are kept, so the DateTime's time zone is not stored, and a null
        // argument throws NullPointerException.
        this.timeStamp = createdTimestamp.getMillis();
    }

    @Override
    public final DateTime getModified()
    {
        return new DateTime(localTimeStamp);
    }

    @Override
    public final void setModified(DateTime modifiedTimestamp)
    {
        this.localTimeStamp = modifiedTimestamp.getMillis();
    }

    @Override
    public final boolean isSelected()
    {
        return isSelected;
    }

    @Override
    public final void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    // A null value marks the entity as synchronizable
    @Override
    public final boolean isSynchronized()
    {
        return synchronizable == null;
    }

    public final void setSynchronizable(boolean synchronizable)
    {
        // The mapping is inverted: true clears the column to null and false stores FALSE, so
        // isSynchronized returns true only after setSynchronizable(true) or when the column was
        // never written.
        this.synchronizable = synchronizable ? null : Boolean.valueOf(false);
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if (other != null)
        {
            if (this == other)
            {
                result = true;
            }
            else
            {
                // Requires the exact same class, not instanceof, so a subclass instance never
                // equals a parent-class instance with the same id.
                if (this.getClass() == other.getClass())
                {
                    BaseEntity that = (BaseEntity) other;
                    result = (long) this.id == (long) that.id;
                    // BaseEntity itself implements IEntityWithGuid, so this branch always runs and
                    // the guids, compared null-safely, must also match.
                    if (this instanceof IEntityWithGuid)
                    {
                        result &= NullSafeEquality.equalsNullSafe(this.getGuid(), ((IEntityWithGuid) other).getGuid());
                    }
                    // Only subclasses that implement IEntityWithUserGuid, such as BaseBusiness,
                    // also require equal user guids.
                    if (this instanceof IEntityWithUserGuid)
                    {
                        result &= NullSafeEquality.equalsNullSafe(((IEntityWithUserGuid) this).getUserGuid(), ((IEntityWithUserGuid) that).getUserGuid());
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        final int seed = 37;
        // For example, seed 37 times 23 is 851, so id 5 starts at 856 before the guid and user
        // guid are mixed in through HashUtils.combineHash; this uses the same fields that equals
        // compares.
        int result = seed * 23 + id;
        if (this instanceof IEntityWithGuid)
        {
            result = HashUtils.combineHash(result, this.getGuid());
        }
        if (this instanceof IEntityWithUserGuid)
        {
            result = HashUtils.combineHash(result, ((IEntityWithUserGuid) this).getUserGuid());
        }
        return result;
    }

    /**
     * Drops the values parsed from serialized columns, so the next read parses them again.
     * Entities that keep such values override it.
     */
    public void clearCache() {
    }
}
