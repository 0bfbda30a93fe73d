package com.lanmezo.universal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Initialises the SDK when the app's process starts, before any of its components runs (push
 * service, receivers, deep links). Declared in the manifest, enabled by the bool
 * universal_init_provider_enabled; it serves no data.
 */
public class UniversalInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        UniversalSdk.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
