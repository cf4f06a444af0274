/*
 * Holds a business's settings as a parameter container keyed by ParamType, where each key is the
 * decimal string of the constant's code. getParent builds a new container holding a default value
 * for every ParamType. The tax list is stored in the container as a JSON string under
 * TAX_ARRAY_SERIALIZED and is parsed on demand into a cached list. setTaxList keeps the two in
 * step by updating the cache and the string together.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;
import com.ixlara.ecat.core.data.domainentities.Tax;

import java.util.List;
import java.util.TimeZone;

import unnamed.AnnotationMatchers;
import unnamed.JsonHelper;
import unnamed.ValueFormatter;

public class BusinessParamsDTO extends ParamsContainerBase
{
    /**
     * transient keeps this parsed copy out of Java serialization; the JSON string param is the
     * stored form.
     */
    @AnnotationMatchers.Include private transient List<Tax> mTaxListCached;
    
    /**
     * Codes run from 0 to 46 with no gaps or repeats, but not in declaration order:
     * SHOW_SPLASH_BUSINESS_ICON is 33 and sits after 8. Keys come from codes, so constants can be
     * reordered, but changing a code changes its key.
     */
    public static enum ParamType implements IParam
    {
        @Deprecated CONTACT_EMAIL(0),
        CURRENCY_SYMBOL(1),
        APPLY_TAX(2),        
        TAX_ARRAY_SERIALIZED(3),
        SHOW_TAX(4),
        CATALOG_NAME_TO_SHOW(5),
        COLOR_THEME(6),
        CATALOG_LAYOUT(7),
        SHOW_SPLASH_BUSINESS_DESCRIPTION(8),
        SHOW_SPLASH_BUSINESS_ICON(33),
        SHOW_CATEGORY_ICON(9),
        SHOW_CATEGORY_DESCRIPTION(10),
        SHOW_SUBCATEGORY_ICON(11),
        SHOW_SUBCATEGORY_DESCRIPTION(12),
        ORDERING_OF_CATEGORIES(13),
        ORDERING_OF_SUBCATEGORIES(14),
        ORDERING_OF_ITEMS(15),
        TYPE_VIEW_OF_ITEMS_OF_STANDARD_VIEW(16),
        ROWS_OF_ITEMS_PER_CATEGORY(17),
        DECIMAL_SEPARATOR(18),
        DECIMAL_DIGITS(19),
        THOUSANDS_SEPARATOR(20),
        SHOW_PRICES_PRIVATE_PROFILE(21),
        SHOW_PRICES_PUBLIC_PROFILE(22),
        WORKFLOW_FOR_TAKING_ORDERS_PRIVATE_PROFILE(23),
        WORKFLOW_FOR_TAKING_ORDERS_PUBLIC_PROFILE(24),
        ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE(25),
        ALLOW_TAKING_ORDERS_BY_GUESTS_PUBLIC_PROFILE(26),
        ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE(27),
        ALLOW_ENTERING_GUEST_IDENTIFIER_PUBLIC_PROFILE(28),
        ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE(29),
        ALLOW_ENTERING_DELIVERY_DATE_PUBLIC_PROFILE(30),
        SHOW_WHERE_ARE_WE_SHORTCUT_PRIVATE_PROFILE(42),
        SHOW_INFORMATION_SHORTCUT_PRIVATE_PROFILE(43),
        SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE(44),
        SHOW_INFORMATION_SHORTCUT_PUBLIC_PROFILE(45),
        DATE_FORMAT(31),
        TIME_ZONE_ID(32),
        TICKET_SHOW_BUSINESS_ICON(34),
        TICKET_SHOW_BUSINESS_ADDRESS(35),
        TICKET_SHOW_BUSINESS_MAIN_PHONE(36),
        TICKET_SHOW_BUSINESS_CONTACT_EMAIL(37),
        TICKET_SHOW_FREE_TEXT_HEADER(38),
        TICKET_FREE_TEXT_HEADER(39),
        TICKET_SHOW_FREE_TEXT_FOOTER(40),
        TICKET_FREE_TEXT_FOOTER(41),
        PRICE_MULTIPLIER(46);

        @Override
        public final String getKey()
        {
            // For example, PRICE_MULTIPLIER gives the key "46".
            return String.valueOf(mCodeValue);
        }

        ParamType(int codeValue)
        {
            mCodeValue = codeValue;
        }

        private int mCodeValue;
        /**
         * A repeated code would overwrite the earlier constant in this map; because the codes
         * above are distinct, all 47 constants are kept.
         */
        private static SparseArray<ParamType> codeValueMap = new SparseArray<>(values().length);

        static
        {
            // Initialize map from codeValue to ParamType.
            for (ParamType paramType : ParamType.values())
            {
                codeValueMap.put(paramType.mCodeValue, paramType);
            }
        }
    }

    @Override
    protected final ParamsContainerBase getParent()
    {
        // Built fresh on each call, so changes made to the returned container do not alter later
        // defaults.
        ParamsContainerBase paramsParent = new ParamsContainerBase();

        // General.
        paramsParent.putParam(ParamType.CONTACT_EMAIL, null);

        paramsParent.putParam(ParamType.CURRENCY_SYMBOL, null);

        // Default values mix booleans, integers, strings and null, depending on the param.
        paramsParent.putParam(ParamType.APPLY_TAX, false);
        paramsParent.putParam(ParamType.TAX_ARRAY_SERIALIZED, null);
        paramsParent.putParam(ParamType.SHOW_TAX, false);

        // Catalog Naming and Layout.
        paramsParent.putParam(ParamType.CATALOG_NAME_TO_SHOW, null);
        paramsParent.putParam(ParamType.COLOR_THEME, 0);
        paramsParent.putParam(ParamType.CATALOG_LAYOUT, 0);
        paramsParent.putParam(ParamType.SHOW_SPLASH_BUSINESS_DESCRIPTION, false);
        paramsParent.putParam(ParamType.SHOW_CATEGORY_ICON, false);
        paramsParent.putParam(ParamType.SHOW_CATEGORY_DESCRIPTION, false);
        paramsParent.putParam(ParamType.SHOW_SUBCATEGORY_ICON, false);
        paramsParent.putParam(ParamType.SHOW_SUBCATEGORY_DESCRIPTION, false);

        // Catalog Sorting and Views.
        paramsParent.putParam(ParamType.ORDERING_OF_CATEGORIES, 0);
        paramsParent.putParam(ParamType.ORDERING_OF_SUBCATEGORIES, 0);
        paramsParent.putParam(ParamType.ORDERING_OF_ITEMS, 0);
        paramsParent.putParam(ParamType.TYPE_VIEW_OF_ITEMS_OF_STANDARD_VIEW, 0);
        paramsParent.putParam(ParamType.ROWS_OF_ITEMS_PER_CATEGORY, 2);

        // Prices.
        paramsParent.putParam(ParamType.DECIMAL_SEPARATOR, ".");
        // The default number format uses "." for decimals, two decimal digits and "," for
        // thousands.
        paramsParent.putParam(ParamType.DECIMAL_DIGITS, 2);
        paramsParent.putParam(ParamType.THOUSANDS_SEPARATOR, ",");

        // The private profile gets the more open defaults: prices and guest orders are on for it
        // and off for the public profile.
        paramsParent.putParam(ParamType.SHOW_PRICES_PRIVATE_PROFILE, true);
        paramsParent.putParam(ParamType.SHOW_PRICES_PUBLIC_PROFILE, false);

        // Taking orders.
        paramsParent.putParam(ParamType.WORKFLOW_FOR_TAKING_ORDERS_PRIVATE_PROFILE, 0);
        paramsParent.putParam(ParamType.WORKFLOW_FOR_TAKING_ORDERS_PUBLIC_PROFILE, 0);

        paramsParent.putParam(ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE, true);
        paramsParent.putParam(ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PUBLIC_PROFILE, false);

        paramsParent.putParam(ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE, true);
        paramsParent.putParam(ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PUBLIC_PROFILE, true);

        paramsParent.putParam(ParamType.ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE, true);
        paramsParent.putParam(ParamType.ALLOW_ENTERING_DELIVERY_DATE_PUBLIC_PROFILE, true);

        // General.
        paramsParent.putParam(ParamType.DATE_FORMAT, ValueFormatter.getDateFormatPattern());
        paramsParent.putParam(ParamType.TIME_ZONE_ID, TimeZone.getDefault().getID());

        // Splash.
        paramsParent.putParam(ParamType.SHOW_SPLASH_BUSINESS_ICON, true);

        // Ticket.
        paramsParent.putParam(ParamType.TICKET_SHOW_BUSINESS_ICON, true);
        paramsParent.putParam(ParamType.TICKET_SHOW_BUSINESS_ADDRESS, true);
        paramsParent.putParam(ParamType.TICKET_SHOW_BUSINESS_MAIN_PHONE, true);
        paramsParent.putParam(ParamType.TICKET_SHOW_BUSINESS_CONTACT_EMAIL, true);
        paramsParent.putParam(ParamType.TICKET_SHOW_FREE_TEXT_HEADER, false);
        // Free texts default to empty strings, not null, while their show flags default to false.
        paramsParent.putParam(ParamType.TICKET_FREE_TEXT_HEADER, "");
        paramsParent.putParam(ParamType.TICKET_SHOW_FREE_TEXT_FOOTER, false);
        paramsParent.putParam(ParamType.TICKET_FREE_TEXT_FOOTER, "");

        // Menu shortcuts.
        paramsParent.putParam(ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PRIVATE_PROFILE, true);
        paramsParent.putParam(ParamType.SHOW_INFORMATION_SHORTCUT_PRIVATE_PROFILE, true);

        paramsParent.putParam(ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE, true);
        paramsParent.putParam(ParamType.SHOW_INFORMATION_SHORTCUT_PUBLIC_PROFILE, true);
        
        paramsParent.putParam(ParamType.PRICE_MULTIPLIER, 1);
        
        return paramsParent;
    }
    
    public final List<Tax> getTaxList()
    {
        // Parsed only on the first call, and later calls return the same list. Writes to
        // TAX_ARRAY_SERIALIZED must therefore go through setTaxList for this cache to stay
        // current.
        if(mTaxListCached == null)
        {
            mTaxListCached = JsonHelper.parseArray(Tax[].class, 
                    getStringParam(ParamType.TAX_ARRAY_SERIALIZED));
        }
        return mTaxListCached;
    }
    
    public final void setTaxList(List<Tax> taxList)
    {
        // The cache keeps the caller's own list, while the JSON string is a snapshot taken now.
        // Later edits to that list show in getTaxList but not in the stored param until setTaxList
        // runs again.
        mTaxListCached = taxList;
        putParam(ParamType.TAX_ARRAY_SERIALIZED, 
                JsonHelper.toJsonList(taxList));
    }
}
