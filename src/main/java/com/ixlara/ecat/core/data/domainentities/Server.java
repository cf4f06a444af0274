/*
 * Describes one server entry, a url plus its role as an int code, with ServerType mapping those
 * codes to named roles.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.util.SparseArray;

public class Server
{
    private int schema_id;

    public int type;

    public String url;

    public enum ServerType
    {
        COMMON(0),
        MAIN(1),
        APK_UPDATER(2),
        CRASH_REPORTS(3),
        YII_BACKEND(4),
        ;

        /**
         * fromCode looks codes up here; a code with no constant, e.g. 7, gives null.
         */
        private static SparseArray<ServerType> codeValueMap= new SparseArray<ServerType>(ServerType.values().length);
        static
        {
            for(ServerType type: ServerType.values())
            {
                codeValueMap.put(type.mCodeValue, type);
            }
        }

        private int mCodeValue;

        private ServerType(int codeValue)
        {
            this.mCodeValue= codeValue;
        }

        public static ServerType fromCode(int codeValue)
        {
            return codeValueMap.get(codeValue);
        }
    }
}
