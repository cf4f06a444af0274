/*
 * Holds a store item's type, price, currency, title, period and related details as plain strings.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

public class SkuDetailsDTO {
    private String type;
    private String price;
    private String title;
    private String description;
    private String stock;
    private String compilationType;
    private String scope;
    private String period;
    private String currency;
}
