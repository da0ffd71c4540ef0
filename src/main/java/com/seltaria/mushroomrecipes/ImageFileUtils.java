/*
 * Turns image references into files and reads how those images should be rotated. getFileFromUri
 * returns a file-scheme URI's path directly. For a content-scheme URI it queries the resolver for
 * a path column, and when that query throws IllegalArgumentException it falls back to
 * copyUriToTempFile, which streams the content into a new file in the app cache directory.
 * getExifRotation maps a file's EXIF orientation tag to degrees. The class keeps no state and all
 * of its methods are static.
 */
package com.seltaria.mushroomrecipes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtils {

    /**
     * Determines this photo's EXIF rotation.
     *
     * @param file image file, may be null
     * @return The number of degrees to rotate the photo by, according to the EXIF metadata.
     */
    public static int getExifRotation(File file) {
        // A null file and a file whose EXIF data cannot be read both give 0, so callers can apply
        // the result without extra checks.
        if (file == null) return 0;
        final ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            return 0;
        }

        // Only the three plain rotation tags map to degrees. For example, ORIENTATION_ROTATE_270
        // gives 270, while normal, mirrored, undefined or missing tags fall through to 0.
        switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                return 90;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                return 180;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                return 270;
            }
        }
        return 0;
    }

    /**
     * Returns null for a null URI, for a scheme other than file or content, for an empty cursor,
     * for a missing column or empty value, and on SecurityException.
     */
    public static File getFileFromUri(Context context, ContentResolver contentResolver, Uri uri) {
        if (uri == null) {
            return null;
        }

        Cursor cursor = null;

        // Comparing with the literal first keeps a URI with no scheme from throwing; such a URI
        // ends at the final return null.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        } else if ("content".equals(uri.getScheme())) {

            final String[] filePathColumn = {"_data", "_display_name"};

            try {
                cursor = contentResolver.query(uri, filePathColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;
                    // URIs starting with this prefix read the display-name column instead of
                    // _data, so the File built below holds only that name rather than a full path.
                    boolean isGooglePhotosUri = uri.toString().startsWith("content://com.google.android.gallery3d");
                    if (isGooglePhotosUri) {
                        columnIndex = cursor.getColumnIndex("_display_name");
                    } else {
                        columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    }

                    // getColumnIndex returns -1 when the provider does not expose the column,
                    // which leads to the null return.
                    if (columnIndex != -1) {
                        String filePath = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            return file;
                        }
                    }
                }

            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException triggers the copy. The finally block still closes
                // any cursor on this path and on every other path.
                return copyUriToTempFile(context, contentResolver, uri);
            } catch (SecurityException se) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * The suffix is used as given, with no dot added, so names look like "image" + random digits +
     * "tmp".
     */
    private static String createTempImageFile(Context context) throws IOException {
        File image = File.createTempFile(
                "image",
                "tmp",
                context.getCacheDir()
        );
        return image.getAbsolutePath();
    }

    /**
     * Every Throwable from close is swallowed, so cleanup in a finally block cannot replace the
     * method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the content behind the URI into a temporary file in the cache directory.
     */
    private static File copyUriToTempFile(Context context, ContentResolver contentResolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        ParcelFileDescriptor parcelDescriptor = null;
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            // Copies in 4 KB chunks. Any IOException, or no descriptor, ends the copy and returns
            // null.
            parcelDescriptor = contentResolver.openFileDescriptor(uri, "r");
            if (parcelDescriptor == null) return null;
            FileDescriptor fileDescriptor = parcelDescriptor.getFileDescriptor();
            input = new FileInputStream(fileDescriptor);
            String outputFile = createTempImageFile(context);
            output = new FileOutputStream(outputFile);
            // Only the bytes actually read are written. For example, a 10000-byte source is copied
            // as 4096, 4096 and 1808 bytes.
            byte buffer[] = new byte[4 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new File(outputFile);
        } catch (IOException e) {
        } finally {
            // The streams and the descriptor are closed on every path, and errors thrown by close are
            // ignored.
            closeQuietly(input);
            closeQuietly(output);
            closeQuietly(parcelDescriptor);
        }
        return null;
    }
}
