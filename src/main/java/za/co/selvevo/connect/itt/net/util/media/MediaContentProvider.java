/*
 * Serves cached media files to other apps as read-only file descriptors, under a content authority
 * taken from a string resource. onCreate registers a matcher for any single path segment under
 * that authority. openFile maps that segment to a file in the application's media cache and opens
 * it only if the file sits directly in the cache directory, exists and is non-empty. Every other
 * provider operation returns null or zero and changes nothing.
 */
package za.co.selvevo.connect.itt.net.util.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;

public final class MediaContentProvider extends ContentProvider {
    private static final String TAG = MediaContentProvider.class.getSimpleName();
    private UriMatcher uriMatcher;

    @Override
    public final boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getContext().getString(R.string.content_provider_authority), "*", 1);

        return true;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                final MediaCache cache = ((FNBApp) getContext().getApplicationContext()).mediaManager.getCache(getContext());
                f = cache.getFile(uri.getLastPathSegment());
                // The directory check rejects segments such as "../x", whose canonical parent is
                // not the cache directory, before the file is opened.
                if (isInCacheDirectory(cache, f) && f.exists() && f.length() > 0) {
                    return ParcelFileDescriptor.open(new File(f.getAbsolutePath()), ParcelFileDescriptor.MODE_READ_ONLY);
                }
                break;
        }
        // Reached both for URIs the matcher rejects and for matched names that fail any check in
        // the condition.
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    private static boolean isInCacheDirectory(MediaCache cache, File f) {
        try {
            // Resolving "." through the cache gives its base directory, and canonical forms make
            // paths with links or dot segments compare equal.
            final File base = cache.getFile(".").getCanonicalFile();
            final File parent = f.getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the cache, so openFile refuses
            // it.
            return false;
        }
    }
}
