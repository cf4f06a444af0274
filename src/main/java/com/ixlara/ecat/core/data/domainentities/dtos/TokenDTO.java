/*
 * Holds a user's credentials, rights, authentication type and expiration, with enums for the
 * rights and authentication kinds.
 */
package com.ixlara.ecat.core.data.domainentities.dtos;

import android.util.SparseArray;

public class TokenDTO {

    private String userGuid;
    private String username;
    private String password;
    private int userRights;
    private int authenticationType;
    private long expiration;


    public enum UserRightEnum { NONE, ALL, DOWNLOAD }

    public enum AuthenticationTypeEnum {
        NONE(0),
        NORMAL(1),
        OBSERVER(2),
        SUPERUSER(3),
        ECAT_CUSTOM(4),
        ECAT_FINDER(5);

        public int mCodeValue;
        AuthenticationTypeEnum(int codeValue) { mCodeValue = codeValue; }

        /**
         * Looks up the SparseArray by code, for example fromCode(3) gives SUPERUSER; a code with
         * no constant yields null.
         */
        public static AuthenticationTypeEnum fromCode(int codeValue) {
            return codeValueMap.get(codeValue);
        }

        /**
         * Filled once in the static block below, keyed by each constant's mCodeValue.
         */
        private static SparseArray<AuthenticationTypeEnum> codeValueMap = new SparseArray<>(
                AuthenticationTypeEnum.values().length);
        static {
            for (AuthenticationTypeEnum ate : AuthenticationTypeEnum.values()) {
                codeValueMap.put(ate.mCodeValue, ate);
            }
        }
    }

}
