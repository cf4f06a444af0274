package com.ixlara.ecat.core.data.domainentities.interfaces;

/**
 * Edits are bracketed by beginEdit2 and ended by commitEdit or cancelEdit.
 */
public interface IEditableEntity {

    void beginEdit2();
    void commitEdit();
    void cancelEdit();

}
