/*
 * Converts between an Order and its transfer form. The status and the extended status travel as
 * code values, dates as epoch milliseconds, the client under the name owner, and the table as a
 * guid resolved back through EntityRepository. Both fromEntity overloads end in copyFrom, and both
 * toEntity variants end in buildEntity.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import org.joda.time.DateTime;

import unnamed.EntityRepository;

public class OrderDTO extends BaseEntityDTO {

    private String deviceUUID;

    private String owner;

    private int status;

    private int extendedStatus;

    private float amount;

    private String taxName;

    private float taxValue;

    private String note;

    private long deliveryDate;

    private long creationDate;

    private int guestsQuantity;

    private String tableGuid;

    public OrderDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new Order();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {
        copyFrom((Order) be, copyImages);
    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {
        copyFrom((Order) entity, copyImages);
    }

    @Override
    public BaseEntity toEntity2() {
        return buildEntity();
    }

    @Override
    public IEntity toEntity() {
        return buildEntity();
    }

    private void copyFrom(Order order, boolean copyImages) {
        super.fromEntity(order, copyImages);

        deviceUUID = order.deviceUUID;
        owner = order.client;
        // Each status is passed through fromCodeValue and back to mCodeValue, so the DTO holds the
        // code of the matched constant.
        status = Order.OrderStatus.fromCodeValue(order.status).mCodeValue;
        extendedStatus = Order.OrderExtendedStatus.fromCodeValue(order.extendedStatus).mCodeValue;
        amount = order.amount;
        taxName = order.taxName;
        taxValue = order.taxValue;
        note = order.note;
        // Joda's getMillis gives epoch milliseconds; buildEntity restores them with new
        // DateTime(long) in the default time zone.
        deliveryDate = order.getDeliveryDate().getMillis();
        creationDate = order.getCreationDate().getMillis();
        guestsQuantity = order.guestsQuantity;
        BaseEntity parentEntity = order.getTable();
        // No table gives a null guid.
        tableGuid = parentEntity == null ? null : parentEntity.guid;
    }

    private Order buildEntity() {
        // The base conversion's result is cast to Order, the type createEntity supplies, before
        // the order fields are set.
        Order order = (Order) super.toEntity2();

        order.deviceUUID = deviceUUID;
        order.client = owner;
        order.setStatus(Order.OrderStatus.fromCodeValue(status));
        order.setExtendedStatus(Order.OrderExtendedStatus.fromCodeValue(extendedStatus));
        order.amount = amount;
        order.taxName = taxName;
        order.taxValue = taxValue;
        order.note = note;
        order.setDeliveryDate(new DateTime(deliveryDate));
        order.setCreationDate(new DateTime(creationDate));
        order.guestsQuantity = guestsQuantity;
        order.setTable(EntityRepository.findOrCreateByGuid(Table.class, tableGuid));

        return order;
    }
}
