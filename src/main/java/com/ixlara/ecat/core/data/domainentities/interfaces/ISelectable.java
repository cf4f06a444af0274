/*
 * Selection flag that can be both set and queried on an object.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface ISelectable {

    void setSelected(boolean selected);
    boolean isSelected();

}
