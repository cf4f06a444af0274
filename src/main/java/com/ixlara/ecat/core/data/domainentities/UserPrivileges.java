/*
 * Keeps a user's privileges as a list and defines the Privilege enum, whose integer codes are
 * grouped in hundreds by area, such as the 300s for catalog and the 700s for orders. When the enum
 * class loads, a static block indexes every constant by its code in a SparseArray. getTitleResId
 * gives a string resource only for the four delete privileges.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.util.SparseArray;

import java.util.List;

import unnamed.R;
import unnamed.Titled;

public class UserPrivileges
{
    public List<Privilege> privilegeList;
    
    public enum Privilege implements Titled
    {
        UNDEFINED(0),
        EDIT_USER_PROFILE(100),
        EDIT_BUSINESS_PROFILE(200),
        EDIT_CATALOG(300), DELETE_CATEGORY(301), DELETE_ITEM(302),
        EDIT_ORDER_LOCATION(400), DELETE_ORDER_LOCATION(401),
        EDIT_ADVANCED_CONFIG(500),
        GENERATE_REPORTS(600),
        SHOW_ORDERS(700), EDIT_ORDER(701), ADD_ORDER(702), DELETE_ORDER(703),
        EDIT_ORDER_DETAILS(704), TRANSFER_ORDER(705), ADD_ORDER_ITEM(706), 
        EDIT_ORDER_ITEM_TOTAL_AMOUNT(707), EDIT_ORDER_ITEM_DETAILS(708), 
        OPEN_ORDER_ITEM(709), CANCEL_ORDER_ITEM(710);

        private Privilege(int codeValue)
        {
            mCodeValue = codeValue;
        }
    
        private int mCodeValue;
        /**
         * Sized to the number of constants. Enum constants are built before this static field, so
         * values() is ready here and the block below can fill the map.
         */
        private static SparseArray<Privilege> codeValueMap = new SparseArray<>(values().length);
        
        static
        {
            // Initialize map from codeValue to Privilege.
            for(Privilege privilege : Privilege.values())
            {
                codeValueMap.put(privilege.mCodeValue, privilege);
            }
        }

        @Override
        public final int getTitleResId()
        {
            switch(this)
            {
                case DELETE_CATEGORY:
                    return R.string.privilege_delete_category;
                case DELETE_ITEM:
                    return R.string.privilege_delete_item;
                case DELETE_ORDER:
                    return R.string.privilege_delete_order;
                case DELETE_ORDER_LOCATION:
                    return R.string.privilege_delete_order_location;
                default:
                    // Reached by UNDEFINED and every non-delete privilege, so 17 of the 21
                    // constants give -1.
                    return -1;
            }
        }
    }
}
