/*
 * Converts between an OrderItem and its transfer form: quantity, prices and discount, the status
 * as its code value, the serialized modifier list, and the parent order and the product as guids
 * that buildEntity resolves through EntityRepository. Both fromEntity overloads end in copyFrom,
 * and both toEntity variants end in buildEntity.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.AnnotationMatchers;
import unnamed.EntityRepository;

public class OrderItemDTO extends BaseEntityDTO {

    private float quantity;

    private float discount;

    private int status;

    private float amount;

    private String tags;

    private String note;

    private String selectedPriceName;

    private float selectedPriceAmount;

    private String modifierArraySerialized;

    @AnnotationMatchers.Exclude
    private String orderGuid;

    private String productGuid;

    public OrderItemDTO() {
    }

    @Override
    protected BaseEntity createEntity() {
        return new OrderItem();
    }

    @Override
    public void fromEntity(BaseEntity be, boolean copyImages) {
        copyFrom((OrderItem) be, copyImages);
    }

    @Override
    public void fromEntity(IEntity entity, boolean copyImages) {
        copyFrom((OrderItem) entity, copyImages);
    }

    @Override
    public BaseEntity toEntity2() {
        return buildEntity();
    }

    @Override
    public IEntity toEntity() {
        return buildEntity();
    }

    private void copyFrom(OrderItem orderItem, boolean copyImages) {
        super.fromEntity(orderItem, copyImages);

        quantity = orderItem.quantity;
        discount = orderItem.discount;
        // The stored status is matched by fromCodeValue, and the matched constant's code is kept.
        status = OrderItem.OrderItemStatus.fromCodeValue(orderItem.status).mCodeValue;
        amount = orderItem.amount;
        tags = orderItem.tags;
        note = orderItem.note;
        selectedPriceName = orderItem.selectedPriceName;
        selectedPriceAmount = orderItem.selectedPriceAmount;
        // Empty modifiers become null in both directions, so an empty string never reaches the
        // entity.
        modifierArraySerialized = TextUtils.isEmpty(orderItem.modifierArraySerialized) ? null : orderItem.modifierArraySerialized;
        BaseEntity parentEntity = orderItem.getOrder();
        // No order, or no product, gives a null guid.
        orderGuid = parentEntity == null ? null : parentEntity.guid;
        BaseEntity entityImage = orderItem.getProduct();
        productGuid = entityImage == null ? null : entityImage.guid;
    }

    private OrderItem buildEntity() {
        // The base result is cast to OrderItem, the type createEntity supplies.
        OrderItem orderItem = (OrderItem) super.toEntity2();

        orderItem.quantity = quantity;
        orderItem.discount = discount;
        orderItem.setStatus(OrderItem.OrderItemStatus.fromCodeValue(status));
        orderItem.amount = amount;
        // Empty tags and notes are restored as null, while copyFrom passes them through unchanged.
        orderItem.tags = TextUtils.isEmpty(tags) ? null : tags;
        orderItem.note = TextUtils.isEmpty(note) ? null : note;
        orderItem.selectedPriceName = selectedPriceName;
        orderItem.selectedPriceAmount = selectedPriceAmount;
        // Reset the cached modifier list so it is not kept with obsolete data
        String modifiers = TextUtils.isEmpty(modifierArraySerialized) ? null : modifierArraySerialized;
        orderItem.mModifierListCached = null;
        orderItem.modifierArraySerialized = modifiers;
        // The order and the product are resolved by guid through the repository rather than copied
        // as objects.
        orderItem.setOrder(EntityRepository.findOrCreateByGuid(Order.class, orderGuid));
        orderItem.setProduct(EntityRepository.findOrCreateByGuid(Product.class, productGuid));

        return orderItem;
    }
}
