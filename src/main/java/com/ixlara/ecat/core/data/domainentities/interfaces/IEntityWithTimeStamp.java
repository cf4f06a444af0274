/*
 * Created and modified times of an entity, held as Joda-Time DateTime values.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

import org.joda.time.DateTime;

public interface IEntityWithTimeStamp {

	void setCreated(DateTime dateTime);
	void setModified(DateTime dateTime);
	
	DateTime getCreated();
	DateTime getModified();
	
}
