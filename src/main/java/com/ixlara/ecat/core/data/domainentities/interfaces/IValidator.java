/*
 * Validity check paired with a list of validation error strings.
 */
package com.ixlara.ecat.core.data.domainentities.interfaces;

import java.util.List;

public interface IValidator {

    boolean isValid();
    List<String> getValidationErrors();

}
