/*
 * Wraps a stored BaseEntity to answer view-level questions about it: its creation time as HH:mm:ss
 * text and whether it still holds changes not yet synchronized.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;

public class EntityWrapper {
    protected BaseEntity entity;

    public BaseEntity getEntity() {
        return this.entity;
    }

    public EntityWrapper(BaseEntity entity) {
        this.entity = entity;
    }

    /**
     * A null entity counts as not synchronized.
     */
    public final boolean isSynchronized() {
        return EntityRepository.isSynced(this.entity);
    }

    /**
     * A null entity yields an empty string rather than failing.
     */
    public final String getTimeText() {
        return (this.getEntity() == null)
                ? ""
                : this.getEntity().getCreated().toString("HH:mm:ss");
    }

    /**
     * Pending means the entity has id 0 or reports itself unsynchronized; a null entity has
     * nothing pending, so isSaved returns true for it.
     */
    public final boolean hasPendingChanges() {
        return this.getEntity() != null && (this.getEntity().id == 0 || this.getEntity().isSynchronized() == false);
    }

    public final boolean isSaved() {
        return !this.hasPendingChanges();
    }
}
