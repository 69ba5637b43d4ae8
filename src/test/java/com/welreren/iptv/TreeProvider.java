/*
 * A ContentProvider that serves a document tree whose documents are files inside the static
 * folder, each named by its document id. Tests set folder first. Create, open, size query and
 * delete all map a document URI to folder/id through file. Only the createDocument and
 * deleteDocument calls do anything, and the plain insert, delete and update hooks are no-ops.
 */
package com.welreren.iptv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** The documents provider behind a chosen folder, as the host would give it: files in one directory. */
public class TreeProvider extends ContentProvider {
    static final String AUTHORITY = "com.welreren.test.documents";
    /**
     * Tree URI with document id "root". Every created document URI is built under it.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    /**
     * Must be set before any document is opened, queried or deleted. With a null folder, File
     * resolves the id against the working directory.
     */
    static File folder;

    @Override public boolean onCreate() { return true; }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (method.equals("android:createDocument")) {
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            // The display name becomes the document id unchanged, so creating the same name twice
            // gives the same URI and the same file. No file is made here; opening it in a creating
            // mode such as "w" makes it.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(TREE, name));
            return out;
        }
        if (method.equals("android:deleteDocument")) file(extras.getParcelable(DocumentsContract.EXTRA_URI)).delete();
        // Any other method returns null.
        return null;
    }

    static File file(Uri document) {
        return new File(folder, DocumentsContract.getDocumentId(document));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // Only the size column comes back, whatever projection is asked for, holding the file's
        // length. File.length gives 0 for a missing file.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file(uri).length() });
        return cursor;
    }

    /**
     * Every document reports the MPEG transport stream type.
     */
    @Override public String getType(Uri uri) { return "video/mp2t"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
