/*
 * Single query telling whether an item counts as synchronized.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface ISynchronizable {

    boolean isSynchronized();

}
