/*
 * Static helpers over the Storage Access Framework: they launch the system folder picker, turn
 * tree URIs into document and children URIs, and then query, list, read, write, create, delete and
 * rename documents through the ContentResolver. Most methods start from a tree URI the user
 * granted in the picker. The private getChildUri(Uri) turns such a URI into a children query URI,
 * which the name lookup, the listing methods and the create methods build on. The create methods
 * first look up an existing child by name, so that overwrite can delete it before the new document
 * is made. Cursors and streams are released through closeQuietly in finally blocks.
 */
package com.landeria.onepassword.mgr;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class StorageAccessMgr {

	// REQUEST CODE
	public static int OPEN_DIRECTORY_REQUEST_CODE = 19;
    /**
     * Both codes are matched against the request code handed back to the activity;
     * openSystemPicker always starts with OPEN_DIRECTORY_REQUEST_CODE.
     */
    public static int OPEN_ANOTHER_VAULT_REQUEST_CODE = 20;

	/**
	 * Tree URI used as the picker's default starting location; getTreeDocumentId on it yields the
	 * text after "tree/".
	 */
	private static String CONTENT_URI_INTERNAL_STORAGE = "content://com.android.externalstorage.documents/tree/primary:";

	// Auxiliary methods
	public static boolean isContentUri(String aPath) {
		// Only the scheme prefix is checked, so plain file paths are left unchanged by
		// printPath(String).
		return aPath.startsWith("content://");
	}

	// OpenSystemPicker
	public static void openSystemPicker(Activity activity) {		
		openSystemPicker(activity, getContentUri(CONTENT_URI_INTERNAL_STORAGE));
	}

	public static void openSystemPicker(Activity activity, Uri contentUri) {		
		// ACTION_OPEN_DOCUMENT_TREE asks the user to choose a directory; the flags request read
		// and write access that can be persisted and that covers every document under the chosen
		// tree.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
				Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		// EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker where it
		// chooses; the extra needs a document URI, so the tree URI is turned into the URI of its
		// root document.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(contentUri, DocumentsContract.getTreeDocumentId(contentUri)));
		}
		activity.startActivityForResult(intent, OPEN_DIRECTORY_REQUEST_CODE);
	}

	// getContentUri
	public static Uri getContentUri(String aContentUri) {		
		return Uri.parse(aContentUri);
	}

	public static Uri getRootUri(String aContentUri) {		
		// An empty string returns null before parsing.
		if (aContentUri.isEmpty())
			return null;
		Uri lContentUri = getContentUri(aContentUri);
		// Builds the root document URI, e.g. a path of /tree/primary:Vault becomes
		// /tree/primary:Vault/document/primary:Vault.
		Uri lRootUri = DocumentsContract.buildDocumentUriUsingTree(lContentUri, 
				DocumentsContract.getTreeDocumentId(lContentUri));
		return lRootUri;
	}

	public static Uri getRootUri(Uri lContentUri) {			
		Uri lRootUri = DocumentsContract.buildDocumentUriUsingTree(lContentUri, 
				DocumentsContract.getTreeDocumentId(lContentUri));
		return lRootUri;
	}	

	public static Uri getChildUri(Context context, Uri parentUri, String aName) {
		//return child if exists
		Uri lResultChildUri = null;
		ContentResolver lCR = context.getContentResolver();

		// Children query URI of the parent; it is null only when parentUri is null.
		Uri lChildrenUri = getChildUri(parentUri);
		if (lChildrenUri == null)
			return null;

		// Lists each child with its id and display name; the scan stops at the first name that
		// matches ignoring case, so with duplicate names the first row from the provider wins.
		Cursor c = lCR.query(lChildrenUri, 
				new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, 
						DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
		try {
			while (c.moveToNext()) {
				final String lDocumentId = c.getString(0);
				String lDocName = c.getString(1);
				if (lDocName.equalsIgnoreCase(aName)) {
					// The child URI is built against parentUri's tree, so the grant on that tree
					// covers it.
					lResultChildUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, lDocumentId);
					return lResultChildUri;
				}
			}
		} finally {
			closeQuietly(c);
		}
		return lResultChildUri;
	}

	public static boolean isDirectory(Context context, Uri uri) {
		ContentResolver lCR = context.getContentResolver();
		// getType asks the provider for the MIME type; directories report MIME_TYPE_DIR.
		String lMimeType = lCR.getType(uri);
		return DocumentsContract.Document.MIME_TYPE_DIR.equals(lMimeType);
	}
	
	/**
	 * 
	 * @param context
	 * @param aUri
	 * @return true if given URI exists
	 * @throws SecurityException if there is no access to the folder
	 */
	public static boolean uriExists(Context context, Uri aUri) throws SecurityException {
		// A null URI counts as missing.
		if (aUri == null) return false;
		try{
			Cursor c = context.getContentResolver().query(aUri ,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null ,null , null);
			if (c == null) 
				return false;
			// The document exists when the query returns at least one row.
			boolean lRes = c.moveToFirst();
			closeQuietly(c);
			return lRes;
		} catch (SecurityException e){
			// SecurityException is rethrown so callers can tell a missing grant apart from a
			// missing document; every other failure reads as not existing.
			throw e;
		} catch (Exception e){			
			return false;
		}		
	}

	public static String getContents(Context context, Uri fileUri) throws IOException {
		// Directories have no content, so null is returned before any stream is opened.
		if (isDirectory(context, fileUri))
			return null;
		InputStream lIs = context.getContentResolver().openInputStream(fileUri);
		// Bytes are decoded with the platform default charset.
		BufferedReader lBr = new BufferedReader(new InputStreamReader(lIs));
		try {
		String lLine = "";
		StringBuilder lBuilder = new StringBuilder();

		// readLine strips line endings and each line gets '\n' back, so CRLF becomes LF and a file
		// without a final newline gains one; e.g. "a\r\nb" yields "a\nb\n".
		while ((lLine = lBr.readLine()) != null) {
			lBuilder.append(lLine);
			lBuilder.append('\n');
		}	
		return lBuilder.toString();
		} finally {
			closeQuietly(lBr);
		}
	}	

	public static String getMimeType(Context context, Uri aUri) {
		return getUriInfo(context, aUri, DocumentsContract.Document.COLUMN_MIME_TYPE);
	}
	
	public static long getFileSize(Context context, Uri aUri) {
		String lSize = getUriInfo(context, aUri, DocumentsContract.Document.COLUMN_SIZE);
		// A null size column gives 0, so an empty file and an unknown size look the same.
		return lSize != null ? Long.parseLong(lSize) : 0;
	}

	public static String getFileName(Context context, Uri aUri) {
		return getUriInfo(context, aUri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
	}
		
	public static long getLastModified(Context context, Uri aUri) {
		String lLastModified = getUriInfo(context, aUri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
		// A null last-modified column gives 0.
		return lLastModified != null ? Long.parseLong(lLastModified) : 0;
	}
	
	/**
	 * Reads one column of the first row as text; numeric columns such as size and last-modified
	 * come back as decimal strings, which the callers parse.
	 */
	private static String getUriInfo(Context context, Uri aUri, String aInfo) {
		ContentResolver lCR = context.getContentResolver();
		Cursor c = lCR.query(aUri, new String[]{aInfo}, null, null, null);
		try {
			// Only the first row is read; with no rows the cursor stays past the end and getString
			// throws.
			c.moveToNext();
			return c.getString(0);
		} finally {
			closeQuietly(c);
		}
	}

	public static List<String> listChildFileNames(Context context, Uri rootUri, boolean recursive) {
		// this method work with rootUri and listed folder     	
		ContentResolver lCR = context.getContentResolver();
		Uri vDirectChildrenUri = getChildUri(rootUri);

		//implementation of keep traversal tree   
		Queue<Uri> lLeafAddresses = new ArrayDeque<Uri>(); 
		List<String> lResultList = new ArrayList<>();
		// Breadth-first walk: the queue holds the children query URIs still to read, starting with
		// the direct children of rootUri.
		lLeafAddresses.add(vDirectChildrenUri);

		while (!lLeafAddresses.isEmpty()){

			Uri lCurrUri = lLeafAddresses.remove();
			Cursor c = lCR.query(lCurrUri, new String[]{
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE} , null, null, null);
			try {
				while (c.moveToNext()) {        
					final String lDocumentId = c.getString(0);
					final String lDocName = c.getString(1);
					final String lDocMimeType = c.getString(2);			

					// Subfolders are queued only when recursive is set. Their names are still
					// added, so the result mixes file and folder names, level by level.
					if (recursive && isDirectory(lDocMimeType)){
						//push in the  keep 
						lLeafAddresses.add(DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, lDocumentId));

					}

					// Only display names are kept, so equal names in different folders appear
					// twice and their location is lost.
					lResultList.add(lDocName);

				}
			} finally {
				closeQuietly(c);
			}

		}
		return lResultList;
	}

	/**
	 * Same breadth-first walk as listChildFileNames, but each entry is the child's document URI,
	 * built against targetUri's tree.
	 */
	public static List<Uri> listChildUri(Context context, Uri targetUri, boolean recursive) {
		// this method work with targetUri and listed folder     	
		ContentResolver lCR = context.getContentResolver();
		Uri vDirectChildrenUri = getChildUri(targetUri);

		//implementation of keep traversal tree   
		Queue<Uri> lLeafAddresses = new ArrayDeque<Uri>(); 
		List<Uri> lResultUriList = new ArrayList<>();
		lLeafAddresses.add(vDirectChildrenUri);

		while (!lLeafAddresses.isEmpty()){

			Uri lCurrUri = lLeafAddresses.remove();
			Cursor c = lCR.query(lCurrUri, new String[]{
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE} , null, null, null);
			try {
				while (c.moveToNext()) {        
					final String lDocumentId = c.getString(0);
					final String lDocName = c.getString(1);
					final String lDocMimeType = c.getString(2);			

					if (recursive && isDirectory(lDocMimeType)){
						//push in the  keep 
						lLeafAddresses.add(DocumentsContract.buildChildDocumentsUriUsingTree(targetUri, lDocumentId));
					}

					Uri leafUri = DocumentsContract.buildDocumentUriUsingTree(targetUri, lDocumentId);
					lResultUriList.add(leafUri);

				}
			} finally {
				closeQuietly(c);
			}

		}
		return lResultUriList;
	}

	public static long copyFile(Context context, Uri aTargetUri, Uri aSourceUri, String aNewName, boolean overwrite) throws IOException, NullPointerException{      
		InputStream in = null;
		OutputStream out = null;

		ContentResolver lCR = context.getContentResolver();
		in = lCR.openInputStream(aSourceUri);
		try {

		Uri existingUri = getChildUri(context, aTargetUri, aNewName);
		// Without overwrite, an existing child is kept and the name clash is left to
		// createDocument.
		if (existingUri != null && overwrite)
			DocumentsContract.deleteDocument(lCR, existingUri);
		
		// The new document takes the source's MIME type, read through getUriInfo.
		Uri lFinalDestinationUri = DocumentsContract.createDocument(lCR, aTargetUri, getMimeType(context, aSourceUri), aNewName);
		out = lCR.openOutputStream(lFinalDestinationUri);
		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1 KB chunks until read signals end of stream.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);                
		}
		// Both streams are closed before the timestamp is queried, so the provider has the whole
		// content; the finally block covers error paths, and closing twice does no harm.
		in.close();                

		// write the output file
		out.flush();
		out.close();
		
		return getLastModified(context, lFinalDestinationUri);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}      

	public static long createFileFromBsa(Context context, Uri aTargetUri, byte[] aBsa, String aNewName, boolean overwrite) throws IOException {

		ContentResolver lCR = context.getContentResolver();

		Uri existingUri = getChildUri(context, aTargetUri, aNewName);
		if (existingUri != null && overwrite)
			DocumentsContract.deleteDocument(lCR, existingUri);
		
		Uri lFinalDestinationUri = DocumentsContract.createDocument(lCR, aTargetUri, "*/*", aNewName);
		OutputStream out = lCR.openOutputStream(lFinalDestinationUri);
		try {
		out.write(aBsa);
		// write the output file
		out.flush();
		out.close();

		} finally {
			closeQuietly(out);
		}
		// Returns the device clock after the write, not a value read back from the provider.
		return System.currentTimeMillis();
	}
	
	public static byte[] getContentAsBsa(Context context, Uri aTargetUri) throws Exception{
		ContentResolver lCR = context.getContentResolver();
		InputStream in = lCR.openInputStream(aTargetUri);
		// The open stream is handed to FileMgr.inputStreamToBa, whose byte array is returned.
		return FileMgr.inputStreamToBa(in);
	}
	
	public static boolean createDirectory(Context context, Uri aTargetUri, String aDirName, boolean overwrite) throws IOException {
		ContentResolver lCR = context.getContentResolver();
		Uri existingUri = getChildUri(context, aTargetUri, aDirName);
		if (existingUri != null && overwrite)
			DocumentsContract.deleteDocument(lCR, existingUri);
		Uri lFinalDestinationUri = DocumentsContract.createDocument(lCR, aTargetUri, DocumentsContract.Document.MIME_TYPE_DIR, aDirName);		
		// Success is checked by querying the URI that createDocument returned.
		return uriExists(context, lFinalDestinationUri);
	}

	public static Uri renameDocument(Context context, Uri aFileUri, String aNewName) throws FileNotFoundException {
		ContentResolver lCR = context.getContentResolver();
		// Returns the renamed document's URI, which can differ from aFileUri because a provider
		// may change the document id on rename.
		return DocumentsContract.renameDocument(lCR, aFileUri, aNewName);
	}	
	
	// PRIVATE METHODS
	
	private static Uri getChildUri(Uri rootUri) {
		// Null in gives null out, which the public callers check for to stop early.
		if (rootUri == null)
			return null;
		
		try {
			// getDocumentId works only on document URIs, so a bare tree URI throws here and the
			// catch uses the tree's root id instead.
			return DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getDocumentId(rootUri));
		}
		catch (Exception e){
			// fall back to the tree document id
			return DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
		}		
	}
	
	/**
	 * Keeps what follows the last "primary:" in the decoded path, e.g. /tree/primary:Vault gives
	 * /Vault; a path without that marker is returned whole, behind a separator.
	 */
	public static String printPath(Uri lUri) {
		// TODO: iterate till reach internal
		String[] lArr = lUri.getPath().split("primary:");
		return File.separator + lArr[lArr.length - 1];
	}
	
	/**
	 * Content URIs get the short form; anything else, such as a file path, is returned as is.
	 */
	public static String printPath(String aUri) {
		if (isContentUri(aUri))
			return printPath(getContentUri(aUri));
		return aUri;
	}
	
	/**
	 * Same test as isDirectory(Context, Uri), but on a MIME type already read from a cursor, which
	 * saves one provider call per row.
	 */
	private static boolean isDirectory(String aMimeType) {
		return DocumentsContract.Document.MIME_TYPE_DIR.equals(aMimeType);
	}

	/**
	 * Null is ignored and checked close failures are swallowed, while runtime exceptions still
	 * propagate.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown){
				throw rethrown;          
			} catch (Exception ignore){			
			}
		}
	}

}
