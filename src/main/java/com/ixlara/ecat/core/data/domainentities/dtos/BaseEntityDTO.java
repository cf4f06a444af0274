/*
 * Abstract base for flat copies of entities. fromEntity copies the guid, the created time as epoch
 * milliseconds and the deleted flag as 0 or 1, and toEntity2 reverses this on a fresh instance
 * from createEntity. The IEntity-typed methods cast to, or delegate to, the typed ones.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import org.joda.time.DateTime;

import unnamed.AnnotationMatchers;

public abstract class BaseEntityDTO<T extends BaseEntity> implements IDto
{
    @AnnotationMatchers.Exclude
    protected String guid;

    protected int isDeleted;

    @AnnotationMatchers.Exclude
    protected long timeStamp;

    @AnnotationMatchers.Include
    private T entitySource;


    public final String getGuid()
    {
        return guid;
    }

    /**
     * The cast is unchecked; at runtime only the BaseEntity bound of T is checked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void fromEntity(IEntity entity, boolean fullCopy)
    {
        fromEntity((T) entity, fullCopy);
    }

    public void fromEntity(T entity, boolean fullCopy)
    {
        entitySource = entity;
        guid = entity.guid;
        // getCreated() must be non-null here, or this throws NullPointerException.
        this.timeStamp = entity.getCreated().getMillis();
        isDeleted = entity.isDeleted ? 1 : 0;
    }

    @Override
    public IEntity toEntity()
    {
        return toEntity2();
    }

    public T toEntity2()
    {
        T entity = createEntity();
        entity.guid = guid;
        entity.setCreated(new DateTime(timeStamp));
        // Only 1 reads back as deleted; any other stored value yields false.
        entity.isDeleted = isDeleted == 1;
        return entity;
    }

    protected abstract T createEntity();
}
