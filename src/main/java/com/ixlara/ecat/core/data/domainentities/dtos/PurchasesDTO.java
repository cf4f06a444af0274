/*
 * Holds one billing Purchase per premium plan length, from quarter to five years plus lifetime,
 * each in its own public field.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.util.billing.Purchase;

public class PurchasesDTO {
    public Purchase premiumLifetimePurchase;
    public Purchase premiumQuarterPurchase;
    public Purchase premiumHalfYearPurchase;
    public Purchase premiumYearPurchase;
    public Purchase premiumTwoYearsPurchase;
    public Purchase premiumThreeYearsPurchase;
    public Purchase premiumFiveYearsPurchase;
}
