/*
 * Serves a local folder as a documents tree, so tests can hand the app a tree Uri backed by real
 * files. register creates the provider, then installs a Front under the same authority that
 * forwards query, openFile and getType to it. Document ids are paths relative to the folder,
 * joined with '/', with "." for the folder itself; file, row, queryChildDocuments and
 * isChildDocument all depend on that scheme.
 */
package io.github.lanberen.mhriseport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/** A tiny documents provider over a folder; a document's id is its path in it, "." the folder. */
final class TestDocuments extends DocumentsProvider {
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE};
    /**
     * Gives each register call its own authority (the first ends in documents1, the second in
     * documents2), so several folders can be served in one run without their authorities clashing.
     */
    private static int registered;
    private final File root;

    private TestDocuments(File root) {
        this.root = root;
    }

    /** Serves {@code root} under an authority of its own and returns its tree Uri. */
    static Uri register(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "io.github.lanberen.mhriseport.test.documents" + ++registered;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach, with a SecurityException, unless the provider is
        // exported, grants Uri permissions and is guarded by MANAGE_DOCUMENTS for both reading and
        // writing.
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        TestDocuments documents = new TestDocuments(root);
        ContentProviderController.of(documents).create(info);
        // Robolectric's resolver calls the query from before Android O, which a documents
        // provider refuses, so a front that passes calls on takes the authority over.
        ProviderInfo front = new ProviderInfo();
        front.authority = info.authority;
        ContentProviderController.of(new Front(documents)).create(front);
        // "." as the tree's document id makes file(".") resolve to the folder itself.
        return DocumentsContract.buildTreeDocumentUri(info.authority, ".");
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        // The id is not checked; a missing file still gives a row, with its name and the
        // octet-stream type, because isDirectory is false for it.
        MatrixCursor c = new MatrixCursor(COLUMNS);
        row(c, id);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(COLUMNS);
        // list gives null when parent is not a readable directory, and sorting null throws
        // NullPointerException; sorting by name keeps the child order the same on every file
        // system.
        String[] names = file(parent).list();
        Arrays.sort(names);
        // With parent "." and name "a" the id is "a"; with parent "a" and name "b.bin" it is
        // "a/b.bin".
        for (String name : names) row(c, parent.equals(".") ? name : parent + "/" + name);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parent, String child) {
        // The slash keeps siblings apart: with parent "a", the child "a/b" matches but "ab/c" does
        // not, while "." contains every id.
        return parent.equals(".") || child.startsWith(parent + "/");
    }

    private File file(String id) {
        return id.equals(".") ? root : new File(root, id);
    }

    private void row(MatrixCursor c, String id) {
        File f = file(id);
        c.addRow(new Object[]{id, f.getName(),
                f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"});
    }

    private static final class Front extends ContentProvider {
        private final TestDocuments documents;

        Front(TestDocuments documents) { this.documents = documents; }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            // A null Bundle means no query arguments, and the documents provider matches the Uri
            // to queryDocument or queryChildDocuments itself.
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) { return documents.getType(uri); }

        /**
         * Front only reads; insert, delete and update all throw.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

        @Override
        public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
