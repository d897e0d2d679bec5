/*
 * Serves media files by name as read-only file descriptors. It uses a single-segment URI pattern
 * under its own authority. The query, insert, update, delete and type methods do nothing and
 * return null or 0, so openFile is the only working entry point. openFile checks the name and
 * resolves it through the application's media handler file helper. It returns a descriptor only
 * for an existing, non-empty file and throws FileNotFoundException for everything else.
 */
package za.co.selvevo.connect.ghana.net.util.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import za.co.selvevo.connect.ghana.FNBZone;

public final class MediaContentProvider extends ContentProvider {

    private static final String TAG = MediaContentProvider.class.getSimpleName();

    private UriMatcher uriMatcher;


    @Override
    public final boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches exactly one path segment, so a URI naming "photo.jpg" directly under the
        // authority gets code 1 and deeper paths do not match.
        uriMatcher.addURI("za.co.selvevo.connect.ghana.provider.media", "*", 1);
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        switch (uriMatcher.match(uri)) {
            case 1: {

                String name = uri.getLastPathSegment();

                if (!isSingleFileName(name)) {
                    // Breaking out leads to the FileNotFoundException below, the same result as an
                    // unmatched URI.
                    break;
                }

                File file = ((FNBZone) getContext().getApplicationContext()).getMediaHandler().getFileHelper(getContext()).getFile(name);

                // A zero-length file is treated the same as a missing one.
                if (file.exists() && file.length() > 0) {
                    return ParcelFileDescriptor.open(new File(file.getAbsolutePath()), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            break;
        }

        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    /**
     * The last segment arrives already decoded, so an encoded slash shows up here as "/";
     * "photo.jpg" passes, while "..", "a/b.jpg" and names with a backslash or NUL are rejected,
     * keeping the lookup to a single entry name.
     */
    private static boolean isSingleFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
}
