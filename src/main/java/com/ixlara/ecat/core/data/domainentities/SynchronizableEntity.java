/*
 * Base for entities that track synchronization times, stored as epoch milliseconds taken from Joda
 * DateTime values.
 */
package com.ixlara.ecat.core.data.domainentities;

import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

public abstract class SynchronizableEntity extends BaseEntity
{
    private static final long serialVersionUID = 4281233882620727146L;

    public int lastFailedSyncIntentCount;

    @DatabaseField
    public long lastSynchronizationDate;

    private long lastSyncIntentDate;

    public final void setLastSynchronizationDate(DateTime val)
    {
        this.lastSynchronizationDate= val.getMillis();
    }

    public final void setLastSyncIntentDate(DateTime val)
    {
        this.lastSyncIntentDate= val.getMillis();
    }
}
