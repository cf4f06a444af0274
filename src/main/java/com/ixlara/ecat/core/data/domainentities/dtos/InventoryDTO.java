/*
 * Holds SKU details keyed by string, with referral and partner flags.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import java.util.HashMap;
import java.util.Map;

public class InventoryDTO {

    private Map<String, SkuDetailsDTO> skuMap = new HashMap<>();
    private boolean isReferred;

    private boolean isPartner;

    InventoryDTO() {
    }
}
