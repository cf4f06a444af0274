package com.ixlara.md.core.helpers;

import android.content.Context;
import android.support.v4.content.FileProvider;

import unnamed.AppInfo;

/**
 * FileProvider whose authority is built from the app's package name.
 */

public class GenericFileProvider extends FileProvider {

    /**
     * Must equal the provider's declared authority, or FileProvider URI lookups with it fail.
     */
    public static String getAuthority(Context context){
        return AppInfo.getPackageName(context) + ".fileProvider";
    }
}
