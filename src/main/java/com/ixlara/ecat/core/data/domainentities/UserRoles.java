/*
 * Keeps a user's roles as a list and defines the Role enum, which pairs each role with an integer
 * code and a title string resource. Once the constants exist, a static block indexes every
 * constant by its code in a SparseArray.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.util.SparseArray;

import java.util.List;

import unnamed.R;
import unnamed.Titled;

public class UserRoles
{
    public List<Role> roleList;
    
    public enum Role implements Titled
    {
        /**
         * Codes do not follow declaration order: CATALOG_EDITOR has ordinal 2 but code 10, so
         * stored values should use mCodeValue rather than ordinal().
         */
        SUPERUSER(1), MANAGER(2), CATALOG_EDITOR(10), SALE_AGENT(3), VERIFIER(4),
        PREPARER(5), CASHIER(6), DISPATCHER(7), GUEST(8), ANONYMOUS(9);
        public int mCodeValue;
        private static SparseArray<Role> codeValueMap = new SparseArray<>(values().length);

        static
        {
            // Initialize map from codeValue to Role.
            for(Role role : Role.values())
            {
                codeValueMap.put(role.mCodeValue, role);
            }
        }


        Role(int codeValue)
        {
            mCodeValue = codeValue;
        }

        @Override
        public final int getTitleResId()
        {
            switch(this)
            {
                case SUPERUSER: return R.string.user_role_super_user;
                case MANAGER: return R.string.user_role_manager;
                case CATALOG_EDITOR: return R.string.user_role_catalog_editor;
                case SALE_AGENT: return R.string.user_role_sale_agent;
                case VERIFIER: return R.string.user_role_verifier;
                case PREPARER: return R.string.user_role_preparer;
                case CASHIER: return R.string.user_role_cashier;
                case DISPATCHER: return R.string.user_role_dispatcher;
                case GUEST: return R.string.user_role_guest;
                case ANONYMOUS: return R.string.user_role_anonymous;
                // Every constant has its own case above, so this branch is taken only if a role is
                // added without one.
                default: return -1;
            }
        }
    }
}
