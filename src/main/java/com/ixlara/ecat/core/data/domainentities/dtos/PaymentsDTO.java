/*
 * Wraps a list of PaymentDTO items as one transfer object.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import java.util.List;

public class PaymentsDTO {
    private List<PaymentDTO> paymentList;
}
