// Stand-in for RePlugin's provider client: hands the query to the context's ContentResolver.
package com.qihoo360.replugin.loader.p;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PluginProviderClient {
    public static Cursor query(Context c, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return c.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
