/*
 * Holds per-category settings as a parameter container keyed by the decimal string of each
 * ParamType code. It also defines the Ordering choices with their codes, titles and a code lookup.
 * getParent supplies only two defaults: null for UNDEFINED and the DEFAULT ordering code.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;

import unnamed.R;
import unnamed.Titled;

public class CategoryParamsDTO extends ParamsContainerBase
{
    public static enum ParamType implements IParam
    {
        /**
         * Its key is "-1".
         */
        UNDEFINED(-1),
        USE_DEFAULT_PARAMS(1),
        SHOW_IMAGE(2),
        SHOW_VIDEO(3),
        TRANSITION_EFFECT_CODE_VALUE(4),
        TRANSITION_DELAY_MILLIS(5),
        SLIDE_DELAY_MILLIS(6),
        SHOW_NAME(7),
        SHOW_DESCRIPTION(8),
        SHOW_PRICE(9),
        ORDERING(50);

        @Override
        public final String getKey()
        {
            return String.valueOf(mCodeValue);
        }

        ParamType(int codeValue)
        {
            mCodeValue = codeValue;
        }

        private int mCodeValue;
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

    public enum Ordering implements Titled
    {
        UNDEFINED(-1),
        DEFAULT(0),
        CUSTOM(1),
        /**
         * Code 2 is not assigned, so fromCodeValue(2) returns null.
         */
        NAME_ASC(3),
        /** Name descending: Reversed alphabetical order.*/
        NAME_DESC(4),
        /**
         * These placeholders take codes 5 to 15, so fromCodeValue returns a constant for those
         * codes rather than null, but they have no title.
         */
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

        private Ordering(int codeValue)
        {
            mCodeValue = codeValue;
        }

        public int mCodeValue;
        private static SparseArray<Ordering> codeValueMap = new SparseArray<>(values().length);

        /**
         * SparseArray.get returns null for a missing key, so any code outside -1, 0, 1 and 3 to 15
         * gives null.
         */
        public static Ordering fromCodeValue(int codeValue)
        {
            return codeValueMap.get(codeValue);
        }

        static
        {
            // Initialize map from codeValue to Ordering.
            for (Ordering ordering : Ordering.values())
            {
                codeValueMap.put(ordering.mCodeValue, ordering);
            }
        }

        @Override
        public final int getTitleResId()
        {
            switch (this)
            {
                case UNDEFINED:
                    return R.string.undefined;
                case DEFAULT:
                    return R.string.sorting_default;
                case CUSTOM:
                    return R.string.sorting_custom;
                case NAME_ASC:
                    return R.string.sorting_name_asc;
                case NAME_DESC:
                    return R.string.sorting_name_desc;
                default:
                    // Reached by each UNRECOGNIZED constant.
                    return -2;
            }
        }
    }

    @Override
    protected final ParamsContainerBase getParent()
    {
        ParamsContainerBase paramsParent = new ParamsContainerBase();

        // General.
        paramsParent.putParam(ParamType.UNDEFINED, null);
        // Stored as the integer code 0; fromCodeValue(0) turns it back into DEFAULT.
        paramsParent.putParam(ParamType.ORDERING, Ordering.DEFAULT.mCodeValue);

        return paramsParent;
    }

}
