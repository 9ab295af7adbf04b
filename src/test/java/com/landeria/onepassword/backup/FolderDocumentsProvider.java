/*
 * Maps document ids to files below one static folder, using "root" for the folder itself and the
 * relative path for everything beneath it. query returns a single document, or the listing of a
 * folder when the URI ends in "children". call creates, renames and deletes by the
 * DocumentsContract method names, and openFile opens the file directly. Every lookup reads the
 * folder that install sets, so install has to run before the app touches the tree URI.
 */
package com.landeria.onepassword.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The device's storage as the system picker hands it to the app: a provider over one folder of this machine
 * that answers the document calls the app's SAF code (mgr/StorageAccessMgr) makes - query a document or its
 * children, type, create (and write), rename, delete (document id = path below the folder, "root" for the folder itself).
 * A plain ContentProvider: Robolectric hands queries to the old query form, which DocumentsProvider refuses.
 */
public class FolderDocumentsProvider extends ContentProvider {

    /**
     * Every URI built here and the registration in install use this authority.
     */
    public static final String AUTHORITY = "com.landeria.onepassword.test.documents";
    private static final String ROOT = "root";
    /**
     * Used only when a query passes no projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

    /**
     * Static because Robolectric constructs the provider from its class; it holds one folder at a
     * time, and the last call to install wins.
     */
    private static File sFolder;

    /** Registers the provider over folder; returns the tree URI the picker gives for it. */
    public static Uri install(File folder) {
        // Set before registering so that the provider's first query already sees the folder.
        sFolder = folder;
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        // A tree URI whose tree id is root, so it names the folder itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private static File file(Uri uri) {
        // tree/<id> or tree/<tree id>/document/<id>[/children]
        List<String> path = uri.getPathSegments();
        String id = path.size() >= 4 ? path.get(3) : path.get(1);
        return ROOT.equals(id) ? sFolder : new File(sFolder, id);
    }

    private static String id(File file) {
        // For example sFolder/exports/a.opvault gives the id exports/a.opvault.
        return file.equals(sFolder) ? ROOT : sFolder.toPath().relativize(file.toPath()).toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // RowBuilder.add by column name skips any column missing from the projection, so any
        // projection works.
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File f = file(uri);
        // A missing file gives null rows and therefore an empty cursor, as does listing a path
        // that is not a directory.
        File[] rows = "children".equals(uri.getLastPathSegment()) ? f.listFiles() : (f.exists() ? new File[]{f} : null);
        if (rows != null) {
            for (File row : rows) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(row)).add(Document.COLUMN_DISPLAY_NAME, row.getName())
                        .add(Document.COLUMN_MIME_TYPE, type(row)).add(Document.COLUMN_LAST_MODIFIED, row.lastModified())
                        .add(Document.COLUMN_SIZE, row.length());
            }
        }
        return c;
    }

    private static String type(File f) {
        // Any file that is not a directory is reported as octet-stream, whatever its extension.
        return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) {
        return type(file(uri));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For create this is the parent folder; for rename and delete it is the document itself.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            File f = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // mkdir or createNewFile returns false when the name already exists, so a
                // duplicate name fails instead of being made unique.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !f.mkdir() : !f.createNewFile()) {
                    throw new IllegalStateException("cannot create " + f);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Uri created = DocumentsContract.buildDocumentUriUsingTree(uri, id(f));
            // written through a plain stream: closing a ParcelFileDescriptor needs java.io opened to Robolectric
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(created, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            out.putParcelable(DocumentsContract.EXTRA_URI, created);
        } else if ("android:renameDocument".equals(method)) {
            File f = file(uri);
            // Renames in place within the same parent; the result carries the new id, because the
            // id is the path.
            File renamed = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
            if (!f.renameTo(renamed)) {
                throw new IllegalStateException("cannot rename " + f);
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(renamed)));
        } else if ("android:deleteDocument".equals(method)) {
            deleteAll(file(uri));
        } else {
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    private static void deleteAll(File f) {
        // Children are deleted first because a non-empty directory cannot be deleted; failed
        // deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns modes such as "w" or "rw" into the open flags.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update are outside the document calls, so each throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
