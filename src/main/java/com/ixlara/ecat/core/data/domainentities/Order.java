/*
 * Defines the stored order record. It is an ORMLite table holding client, note, guest count,
 * amounts, tax, dates, status codes and an optional foreign table, plus two nested enums that map
 * int codes to constants and localized titles. Statuses are stored as raw int codes through
 * setStatus and setExtendedStatus and read back with fromCodeValue. Dates are kept as epoch
 * milliseconds and returned as Joda DateTime values, and the table link goes through
 * EntityRepository on both get and set. Only the id travels in a Parcel, and Validators holds
 * regex checks for owner and note text.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.OrderDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import unnamed.AppInitializer;
import unnamed.R;
import unnamed.EntityRepository;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import unnamed.Titled;
import com.andreabaccega.formedittextvalidator.Validator;

@DatabaseTable
public class Order extends BaseEntity {

    /**
     * Each constant carries the int code that is stored. Declaration order does not follow code
     * order: VERIFIED is 5 but is declared before PAID at 3. So ordinal() and mCodeValue differ
     * and only mCodeValue matches the stored value. The UNRECOGNIZED constants give codes 7 to 15
     * a constant of their own.
     */
    public enum OrderStatus implements Titled
    {
        UNDEFINED(-1),
        OPEN(0),
        LOCKED(1),
        CLOSED(2),
        VERIFIED(5),
        PAID(3),
        CANCELED(4),
        @Deprecated
        DELETED(6),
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
         * Lookup from code to constant, sized to the number of constants. It is filled in the
         * static block below rather than in the constructor, because enum constants are
         * constructed before this static field is initialized, so it would still be null there.
         */
        private static SparseArray<OrderStatus> codeValueMap = new SparseArray<>(OrderStatus
                .values().length);

        static
        {
            for (OrderStatus e : OrderStatus.values())
            {
                codeValueMap.put(e.mCodeValue, e);
            }
        }

        public int mCodeValue;

        OrderStatus(int codeValue)
        {
            mCodeValue = codeValue;
        }

        /**
         * Returns the constant for a stored code: 5 gives VERIFIED and -1 gives UNDEFINED. A code
         * with no constant, such as 16 or -2, makes SparseArray.get return null, so callers must
         * handle null.
         */
        public static OrderStatus fromCodeValue(int val)
        {
            return codeValueMap.get(val);
        }

        @Override
        public final int getTitleResId() {
            // -2 marks no title. The UNRECOGNIZED constants match no case and keep it, and
            // getDisplayName tests for exactly this value.
            int titleRes = -2;
            switch (this)
            {
                case UNDEFINED:
                    titleRes = R.string.undefined;
                    break;
                case OPEN:
                    titleRes = R.string.order_status_open;
                    break;
                case LOCKED:
                    titleRes = R.string.order_status_locked;
                    break;
                case CLOSED:
                    titleRes = R.string.order_status_closed;
                    break;
                case VERIFIED:
                    titleRes = R.string.order_status_verified;
                    break;
                case PAID:
                    titleRes = R.string.order_status_paid;
                    break;
                case CANCELED:
                    titleRes = R.string.order_status_canceled;
                    break;
                case DELETED:
                    titleRes = R.string.order_status_deleted;
                    break;
            }
            return titleRes;
        }

        /**
         * UNRECOGNIZED constants display as the literal "Unrecognized". Every other constant
         * resolves its string resource through AppInitializer.getApplication().
         */
        public final String getDisplayName() {
            String titleString = "Unrecognized";
            if (getTitleResId() != -2) {
                titleString = AppInitializer.getApplication().getString(getTitleResId());
            }
            return titleString;
        }
    }

    /**
     * Same code-to-constant scheme as OrderStatus. Here SENDING is 4 and DELIVERED is 3, again out
     * of declaration order, and codes 5 to 15 map to UNRECOGNIZED constants.
     */
    public enum OrderExtendedStatus implements Titled
    {
        UNDEFINED(-1),
        PENDING(0),
        PROCESSING(1),
        READY(2),
        SENDING(4),
        DELIVERED(3),
        UNRECOGNIZED_05(5),
        UNRECOGNIZED_06(6),
        UNRECOGNIZED_07(7),
        UNRECOGNIZED_08(8),
        UNRECOGNIZED_09(9),
        UNRECOGNIZED_10(10),
        UNRECOGNIZED_11(11),
        UNRECOGNIZED_12(12),
        UNRECOGNIZED_13(13),
        UNRECOGNIZED_14(14),
        UNRECOGNIZED_15(15);

        private static SparseArray<OrderExtendedStatus> codeValueMap = new SparseArray<>(OrderExtendedStatus.values().length);
        static
        {
            for (OrderExtendedStatus e : OrderExtendedStatus.values())
            {
                codeValueMap.put(e.mCodeValue, e);
            }
        }

        public int mCodeValue;

        OrderExtendedStatus(int codeValue)
        {
            mCodeValue = codeValue;
        }

        public static OrderExtendedStatus fromCodeValue(int val)
        {
            return codeValueMap.get(val);
        }

        @Override
        public final int getTitleResId() {
            // This enum uses -1 as the no-title marker, unlike -2 in OrderStatus, so
            // getDisplayName returns an empty string for the UNRECOGNIZED constants.
            int titleRes = -1;
            switch (this)
            {
                case UNDEFINED:
                    titleRes = R.string.undefined;
                    break;
                case PENDING:
                    titleRes = R.string.order_extended_status_pending;
                    break;
                case PROCESSING:
                    titleRes = R.string.order_extended_status_processing;
                    break;
                case READY:
                    titleRes = R.string.order_extended_status_ready;
                    break;
                case DELIVERED:
                    titleRes = R.string.order_extended_status_delivered;
                    break;
                case SENDING:
                    titleRes = R.string.order_extended_status_sending;
                    break;
            }
            return titleRes;
        }

        public final String getDisplayName() {
            String titleString = "";
            if (getTitleResId() != -1) {
                titleString = AppInitializer.getApplication().getString(getTitleResId());
            }
            return titleString;
        }
    }

    @DatabaseField
    public String client;

    @DatabaseField
    public String note;

    @DatabaseField
    public int guestsQuantity;

    @DatabaseField
    public String deviceUUID;

    @DatabaseField
    public float amount;

    @DatabaseField
    public float taxValue;

    @DatabaseField
    public String taxName;

    /**
     * Epoch milliseconds. Zero or negative means no date was stored, and getCreationDate handles
     * that case.
     */
    @DatabaseField
    private long creationDate;

    /**
     * Stores only the int code; read it back with OrderStatus.fromCodeValue(status). A null
     * argument throws NullPointerException when mCodeValue is read.
     */
    public final void setStatus(OrderStatus status)
    {
        this.status = status.mCodeValue;
    }

    /**
     * A new Order holds 0 here, which fromCodeValue decodes as OPEN, not UNDEFINED (-1).
     */
    @DatabaseField
    public int status; /* @type OrderStatus.*/

    public final void setExtendedStatus(OrderExtendedStatus status)
    {
        this.extendedStatus = status.mCodeValue;
    }

    /**
     * Holds an OrderExtendedStatus code. The default 0 decodes to PENDING.
     */
    @DatabaseField
    public int extendedStatus;

    @DatabaseField
    private long deliveryDate;

    /**
     * There is no check for an unset value: a deliveryDate of 0 becomes a DateTime at the epoch,
     * in the default time zone.
     */
    public final DateTime getDeliveryDate() {
        return new DateTime(deliveryDate);
    }

    /**
     * The argument must be non-null. Only its millisecond instant is kept, so the time zone is
     * dropped.
     */
    public final void setDeliveryDate(DateTime deliveryDate)
    {
        this.deliveryDate = deliveryDate.getMillis();
    }

    public final DateTime getCreationDate() {
        long creationDate = this.creationDate;
        // The problem is reported silently and the fallback instant is returned, but the field
        // itself is not rewritten, so each later call on the same order reports again.
        if (creationDate <= 0) {
            // fallback value used when no creation date was stored
            long realCreationDate = 1514764800000L;
            AppInitializer.reportSilentException(
                    new Throwable("creationDate = " + creationDate + " at Order.getCreationDate()"));
            creationDate = realCreationDate;
        }
        return new DateTime(creationDate);
    }

    public final void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate.getMillis();
    }

    @DatabaseField
    private long modificationDate;

    /**
     * Optional foreign row; the column definition allows null.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Table table;

    /**
     * Reads go through EntityRepository.refreshEntity instead of returning the field as stored.
     * setTable hands the table to EntityRepository.cacheEntity before assigning it.
     */
    public final Table getTable() {
        return EntityRepository.refreshEntity(table);
    }

    public final void setTable(Table table) {
        EntityRepository.cacheEntity(table);
        this.table = table;
    }

    /**
     * The messages are fetched from resources once, when this nested class is first loaded, and
     * kept in static arrays. They therefore stay in the language that was active at that moment.
     */
    public static class Validators {

        /**
         * Both patterns accept any character plus tab, newline and carriage return. The second
         * caps the length at 100, so a 101-character value fails with the too-long message
         * formatted with "100".
         */
        public static Validator[] ownerValidators = new Validator[]
                {
                        new RegexpValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.invalid_characters_error_message),
                                "(.|[\\t\\n\\r])*"
                        ),
                        new RegexpValidator(
                                String.format(
                                        AppInitializer.getApplication()
                                                .getString(
                                                        R.string.field_too_long_error_message
                                                ),
                                        "100"
                                ),
                                "(.|[\\t\\n\\r]){0,100}"
                        )
                };

        /**
         * Same pair as ownerValidators, with the cap raised to 200 characters.
         */
        public static Validator[] noteValidators = new Validator[]
                {
                        new RegexpValidator(
                                AppInitializer.getApplication()
                                        .getString(R.string.invalid_characters_error_message),
                                "(.|[\\t\\n\\r])*"
                        ),
                        new RegexpValidator(
                                String.format(
                                        AppInitializer.getApplication()
                                                .getString(
                                                        R.string.field_too_long_error_message
                                                ),
                                        "200"
                                ),
                                "(.|[\\t\\n\\r]){0,200}"
                        )
                };
    }

    private static final long serialVersionUID = 5298564758485015330L;

    @Override
    public final boolean isValid() {
        // True exactly when getValidationErrors returns an empty list.
        return getValidationErrors().size() == 0;
    }

    @Override
    public final List<String> getValidationErrors() {
        List<String> validationErrors = new ArrayList<>();
        AppInitializer.getApplication();
        return validationErrors;
    }

    @Override
    public final Class<? extends IDto<? extends BaseEntity>> getDtoClass() {
        return (Class) OrderDTO.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, so an Order rebuilt from a Parcel has every other field at its
        // default value.
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {

        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    private Order(Parcel parcel) {
        // Reads back the single int written by writeToParcel. Both sides must keep the same order
        // if fields are added.
        id = parcel.readInt();
    }

    public Order() {

    }
}
