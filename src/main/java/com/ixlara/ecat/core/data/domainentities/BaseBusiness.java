/*
 * Defines the persisted columns shared by business records as an ORMLite table on top of
 * SynchronizableEntity. These columns cover name and description, address and coordinates, contact
 * details, rating and owner guid. The type column holds an int code: setType writes it from a
 * BusinessType, and BusinessType.fromCodeValue maps it back. BusinessType pairs each code from -1
 * to 15 with a string resource for display, and codes 4 to 15 have no title.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithNameDescription;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.R;
import unnamed.Titled;

@DatabaseTable
public abstract class BaseBusiness extends SynchronizableEntity implements IEntityWithNameDescription, IEntityWithUserGuid
{
    private static final long serialVersionUID = 4601579677935991341L;

    @DatabaseField
    public String name;
    @DatabaseField
    public String description;
    @DatabaseField
    public boolean isPublic = false;
    @DatabaseField
    public String address;
    @DatabaseField
    public String city;
    @DatabaseField
    public String state;
    @DatabaseField
    public String country;
    @DatabaseField
    public String county;
    @DatabaseField
    public String postalCode;
    @DatabaseField
    public double lat;
    @DatabaseField
    public double lng;
    @DatabaseField
    public String mainPhone;
    @DatabaseField
    public String supportPhone;
    @DatabaseField
    public String contactEmail;
    /**
     * Stores BusinessType.mCodeValue rather than the enum itself; for example, RESTAURANT is saved
     * as 2.
     */
    @DatabaseField
    public int type;
    @DatabaseField
    public boolean isTheCurrent;
    @DatabaseField
    public String userGuid;
    @DatabaseField
    public String notifEmail;
    @DatabaseField
    public float rating;
    @DatabaseField
    private String tags;
    @DatabaseField
    public String website;
    @DatabaseField
    public String fancyName;


    @Override
    public final String getUserGuid()
    {
        return userGuid;
    }

    @Override
    public final void setUserGuid(String userGuid)
    {
        this.userGuid = userGuid;
    }

    public final void setType(final BusinessType type)
    {
        // A null type throws NullPointerException when mCodeValue is read.
        this.type = type.mCodeValue;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final void setName(String name)
    {
        this.name = name;
    }

    @Override
    public final String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        // Returns the bare name, so an entity with no name set gives null here.
        return name;
    }

    public enum BusinessType implements Titled
    {
        UNDEFINED(-1),
        OTHER(0),

        HOTEL(1),
        RESTAURANT(2),
        BAR(3),

        /**
         * Placeholder codes 4 to 15 keep every value from -1 to 15 resolvable by fromCodeValue,
         * even though they have no title.
         */
        UNRECOGNIZED_04(4),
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

        /**
         * Sized to the number of constants and filled by the static block below, which runs after
         * all constants exist, so each code maps to exactly one constant.
         */
        private static SparseArray<BusinessType> codeValueMap = new SparseArray<BusinessType>(values().length);

        static
        {
            for (BusinessType item : BusinessType.values())
            {
                codeValueMap.put(item.mCodeValue, item);
            }
        }

        public int mCodeValue;

        private BusinessType(int codeValueArg)
        {
            mCodeValue = codeValueArg;
        }

        public static BusinessType fromCodeValue(int codeValue)
        {
            // SparseArray.get returns null for an absent key, so fromCodeValue(16) or any code
            // outside -1 to 15 gives null.
            return codeValueMap.get(codeValue);
        }

        @Override
        public final int getTitleResId()
        {
            switch (this)
            {
                case UNDEFINED:
                    return R.string.undefined;
                case OTHER:
                    return R.string.other;
                case HOTEL:
                    return R.string.hotel;
                case RESTAURANT:
                    return R.string.restaurant;
                case BAR:
                    return R.string.bar;
                default:
                    // The placeholder codes 4 to 15 land here; -2 marks a type that has no title
                    // string.
                    return -2;
            }
        }
    }
}
