/*
 * Gives the system installer read access to downloaded install packages through content URIs.
 * getUri builds a URI from a file's name. openFile and query map the last path segment back to a
 * file in DownloadService.DL_PATH. All writes are refused: insert returns null, and delete and
 * update return 0.
 */
package com.prilador.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载目录中的安装包以 content:// 交给系统安装器
 */
public class ApkFileProvider extends ContentProvider {

    static Uri getUri(Context context, File file) {
        // The authority is the host package name plus a fixed suffix, and it must match this
        // provider's declared authority for the URI to resolve; only the file name goes into the
        // path.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".prilador.apk")
                .appendPath(file.getName()).build();
    }

    private File fileOf(Uri uri) {
        // Only the final name part of the segment is kept, and it is always looked up under
        // DL_PATH.
        return new File(DownloadService.DL_PATH, new File(uri.getLastPathSegment()).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for; a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Returns one row with the name and byte length and ignores the projection; File.length
        // gives 0 for a missing file.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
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
