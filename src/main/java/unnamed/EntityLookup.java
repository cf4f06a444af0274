package unnamed;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;

/**
 * Two-way mapping between list positions and the entities shown there.
 */
public interface EntityLookup<T extends BaseEntity>  {

    /**
     * Returns the entity at the specified position.
     *
     * @param position position of the entity
     * @return the entity at the specified position
     */
    public T getEntity(int position);

    int getPosition(T entity);
}
