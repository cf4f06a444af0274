package com.ixlara.ecat.core.data.domainentities.interfaces;

/**
 * Edits are begun by beginEdit and ended by commitEdit or cancelEdit.
 */
public interface IEditableEntity {

    void cancelEdit();
    void beginEdit();
    void commitEdit();

}
