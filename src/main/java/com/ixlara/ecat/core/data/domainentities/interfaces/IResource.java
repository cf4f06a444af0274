/*
 * Read-only title, url and type strings that describe a resource.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

public interface IResource {

    String getTitle();
    String getUrl();
    String getType();

}
