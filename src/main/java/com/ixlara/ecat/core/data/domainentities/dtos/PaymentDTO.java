/*
 * Holds license type, scope and period, the targeted compilation type, user and device, and
 * payment confirmation fields.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

public class PaymentDTO {

    private int licenseType;
    private String targetCompilationType;
    private String targetUserGuid;
    private String targetDeviceUuid;
    private Integer licenseScope;
    private int licensePeriod;

    private String paymentConfirmationJson;
    private String stockTransferId;
}
