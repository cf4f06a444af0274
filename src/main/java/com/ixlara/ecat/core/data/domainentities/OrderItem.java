/*
 * Defines a stored order line: an ORMLite row that links to its Order and Product through
 * EntityRepository. It keeps an int status code, quantity, amount, chosen price name and amount,
 * discount, tags, a note and a JSON string of modifiers. OrderItemStatus maps stored codes to
 * constants and localized titles. getModifiers parses the JSON lazily into a transient cache that
 * cancelEdit clears, and getValidationErrors requires an order. Only the id crosses a Parcel, and
 * equals compares items by product, chosen price and quantity.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.OrderItemDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.EntityRepository;
import unnamed.JsonHelper;
import unnamed.NullSafeEquality;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import unnamed.Titled;
import com.andreabaccega.formedittextvalidator.Validator;

@DatabaseTable
public class OrderItem extends BaseEntity {

    /**
     * SENDING is 6 but is declared before DELIVERED at 4 and CANCELED at 5, so ordinal() and
     * mCodeValue differ. Codes 7 to 15 map to UNRECOGNIZED constants, and a new item's status of 0
     * decodes to OPEN. Any other code makes fromCodeValue return null.
     */
    public enum OrderItemStatus implements Titled
    {
        UNDEFINED(-1),
        OPEN(0),
        REQUESTED(1),
        PROCESSING(2),
        READY(3),
        SENDING(6),
        DELIVERED(4),
        CANCELED(5),
        UNRECOGNIZED_07(7),
        UNRECOGNIZED_08(8),
        UNRECOGNIZED_09(9),
        UNRECOGNIZED_10(10),
        UNRECOGNIZED_11(11),
        UNRECOGNIZED_12(12),
        UNRECOGNIZED_13(13),
        UNRECOGNIZED_14(14),
        UNRECOGNIZED_15(15);

        /**
         * Filled in the static block after all constants exist, because the constructor runs
         * before this static field is set.
         */
        private static SparseArray<OrderItemStatus> codeValueMap = new SparseArray<>(OrderItemStatus.values().length);
        static
        {
            for (OrderItemStatus e : OrderItemStatus.values())
            {
                codeValueMap.put(e.mCodeValue, e);
            }
        }

        public int mCodeValue;

        OrderItemStatus(int codeValue)
        {
            mCodeValue = codeValue;
        }

        public static OrderItemStatus fromCodeValue(int val)
        {
            return codeValueMap.get(val);
        }

        @Override
        public final int getTitleResId() {
            // -2 is left for the UNRECOGNIZED constants, which match no case. getDisplayName turns
            // that value into the literal "Unrecognized".
            int titleRes = -2;
            switch (this)
            {
                case UNDEFINED:
                    titleRes = R.string.undefined;
                    break;
                case OPEN:
                    titleRes = R.string.order_item_status_open;
                    break;
                case REQUESTED:
                    titleRes = R.string.order_item_status_requested;
                    break;
                case PROCESSING:
                    titleRes = R.string.order_item_status_processing;
                    break;
                case READY:
                    titleRes = R.string.order_item_status_ready;
                    break;
                case SENDING:
                    titleRes = R.string.order_item_status_sending;
                    break;
                case DELIVERED:
                    titleRes = R.string.order_item_status_delivered;
                    break;
                case CANCELED:
                    titleRes = R.string.order_item_status_canceled;
                    break;
            }
            return titleRes;
        }

        public final String getDisplayName() {
            String titleString = "Unrecognized";
            if (getTitleResId() != -2) {
                titleString = AppInitializer.getApplication().getString(getTitleResId());
            }
            return titleString;
        }
    }

    /**
     * Foreign key to the parent order; getValidationErrors reports an error while it is null.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Order order;

    /**
     * Stores the constant's int code, not the constant itself. A null argument throws
     * NullPointerException.
     */
    public final void setStatus(OrderItemStatus status)
    {
        this.status = status.mCodeValue;
    }


    /**
     * Reads go through EntityRepository.refreshEntity rather than returning the field as stored.
     * setOrder passes the order to cacheEntity before assigning it, and the product accessors
     * below follow the same pattern.
     */
    public final Order getOrder() {
        return EntityRepository.refreshEntity(order);
    }

    public final void setOrder(Order order) {
        EntityRepository.cacheEntity(order);
        this.order = order;
    }
    
    @DatabaseField
    public int status;

    @DatabaseField
    public float quantity;


    @DatabaseField
    public float amount;



    @DatabaseField
    public String tags;

    @DatabaseField(canBeNull = true, foreign = true)
    private Product product;

    @DatabaseField
    public float selectedPriceAmount;

    @DatabaseField
    public String selectedPriceName;

    public final Product getProduct() {
        return EntityRepository.refreshEntity(product);
    }

    public final void setProduct(Product product) {
        EntityRepository.cacheEntity(product);
        this.product = product;
    }

    @DatabaseField
    public float discount;

    @DatabaseField
    public String note;

    /**
     * JSON array of ItemModifier, turned into a list by getModifiers.
     */
    @DatabaseField
    public String modifierArraySerialized;

    /**
     * The transient keyword keeps the parsed list out of Java serialization. With no DatabaseField
     * annotation it is not a column either.
     */
    public transient List<ItemModifier> mModifierListCached;

    /**
     * Drops the parsed modifier list after the base cancel, so the next getModifiers call parses
     * modifierArraySerialized again.
     */
    @Override
    public final void cancelEdit() {
        super.cancelEdit();
        mModifierListCached = null;
    }

    public final List<ItemModifier> getModifiers() {
        // The list is parsed once and reused. Assigning modifierArraySerialized directly does not
        // clear this cache, so call cancelEdit or null mModifierListCached after changing the
        // string.
        if (mModifierListCached == null) {
            // If the parse yields null, the cache stays null and the parse runs again on every
            // call.
            mModifierListCached = JsonHelper.parseArray(
                    ItemModifier[].class,
                    modifierArraySerialized
            );
        }
        return mModifierListCached;
    }

    /**
     * In Java regex, \p{Print} is the printable ASCII range from space to tilde. These patterns
     * therefore reject line breaks and non-ASCII letters as well as overlong text: "Café" fails
     * the note check although it is short.
     */
    public static class Validators {
        /**
         * Notes allow at most 70 characters and tags at most 40. The limit is inserted into the
         * too-long message by String.format.
         */
        public static Validator[] noteValidators = new Validator[]
                {
                        new RegexpValidator(
                                String.format(
                                        AppInitializer.getApplication()
                                                .getString(
                                                        R.string.field_too_long_error_message
                                                ),
                                        "70"
                                ),
                                "\\p{Print}{0,70}"
                        )

                };

        public static Validator[] tagsValidators = new Validator[]
                {
                        new RegexpValidator(
                                String.format(
                                        AppInitializer.getApplication()
                                                .getString(
                                                        R.string.field_too_long_error_message
                                                ),
                                        "40"
                                ),
                                "\\p{Print}{0,40}"
                        )

                };
    }



    private static final long serialVersionUID = -8755301103062342914L;

    @Override
    public final boolean isValid() {
        return getValidationErrors().size() == 0;
    }

    @Override
    public final List<String> getValidationErrors() {
        // The order field is checked directly rather than through getOrder, so no repository call
        // is made. The message text comes from the application context.
        List<String> validationErrors = new ArrayList<>();
        Context context = AppInitializer.getApplication();

        if (order == null) {
            validationErrors.add(
                    context.getString(R.string.order_is_missing)
            );
        }
        return validationErrors;
    }

    @Override
    public final Class<? extends IDto<? extends BaseEntity>> getDtoClass() {
        return (Class) OrderItemDTO.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, and the private constructor reads it back. An item rebuilt from
        // a Parcel has all other fields at their defaults.
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

        @Override
        public OrderItem createFromParcel(Parcel source) {
            return new OrderItem(source);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    private OrderItem(Parcel parcel) {
        id = parcel.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their getProduct results are equal (null-safe), their selected
        // price names match, their selected price amounts have the same float bit pattern and
        // their quantities compare equal with ==. The bit comparison treats two NaN amounts as
        // equal but 0.0 and -0.0 as different, while == on quantity does the reverse. id, status,
        // note, tags and modifiers are not compared.
        OrderItem that = (OrderItem) o;
        return NullSafeEquality.equalsNullSafe(this.getProduct(), that.getProduct()) &&
                NullSafeEquality.equalsNullSafe(this.selectedPriceName, that.selectedPriceName) &&
                Float.floatToIntBits(this.selectedPriceAmount) == Float.floatToIntBits(that.selectedPriceAmount) &&
                this.quantity == that.quantity;
    }

    public OrderItem() {

    }
}
