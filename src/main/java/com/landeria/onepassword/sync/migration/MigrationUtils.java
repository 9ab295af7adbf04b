/*
 * Static helpers for moving a keychain into the OPVault layout. decryptAttachments and
 * createAttachment both work on the "attachments" folder under the app's files directory. The
 * first decrypts what is stored there into a separate folder and then removes it. The second
 * writes a new encrypted attachment file into it for an item. readyToProceedWithMigration uses
 * getSyncPathParts to derive the folder names it looks for. It lists the parent of the sync folder
 * on Dropbox, through a content URI or on the local file system, and turns what it finds into a
 * migration status with a readable log.
 */
package com.landeria.onepassword.sync.migration;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.landeria.onepassword.activity.AbstractActivity;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.item.GenericItem;
import com.landeria.onepassword.item.GenericItemBase;
import com.landeria.onepassword.mgr.EncryptionMgr;
import com.landeria.onepassword.mgr.FileMgr;
import com.landeria.onepassword.mgr.MyPreferencesMgr;
import com.landeria.onepassword.mgr.RecordMgr;
import com.landeria.onepassword.mgr.StorageAccessMgr;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.LogUtils;
import com.landeria.onepassword.support.Utils;
import com.landeria.onepassword.sync.DropboxUtils;
import com.landeria.onepassword.sync.result.SyncResult;
import com.landeria.onepassword.sync.task.TaskControlIface;
import com.landeria.onepassword.wifi.encryption.EncryptionUtils;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MigrationUtils {

    /**
     * Decrypts every stored attachment with the master key and copies it into
     * "attachmentsMigration" under the files directory. It keeps each item's subfolder, then
     * deletes the original "attachments" folder. It returns a progress log built along the way.
     */
    public static String decryptAttachments(Context context) throws Exception {

        File           fileArray[];
        File           destDir;
        File           baseDir          = context.getFilesDir();
        StringBuilder  stringBuilder    = new StringBuilder();
        File 		   attachmentsDirFile   = new File( context.getFilesDir().getAbsolutePath() + "/attachments" );

        // When the attachments folder is absent nothing is appended, so the returned log is an
        // empty string.
        if ( attachmentsDirFile.exists() ) {
            fileArray = attachmentsDirFile.listFiles();
            if( fileArray != null && fileArray.length > 0 ){

                // The destination is wiped first, so files left by an earlier run never mix with
                // this run's output.
                destDir = new File( baseDir, "attachmentsMigration" );
                if ( destDir.exists() ) {
                    Utils.deleteDir( destDir );
                }
                destDir.mkdirs();

                stringBuilder.append("Decrypting attachments to " + ( destDir ).getAbsolutePath());

                // Only subdirectories are processed, each treated as one item's folder whose name
                // is reused under the destination. Loose files there are not decrypted but are
                // still removed with the whole folder below.
                for ( File itemFolder : fileArray ) {
                    if ( itemFolder.isDirectory() ) {
                        File [] fileList = ( itemFolder ).listFiles();
                        stringBuilder.append("\nDecrypting " ).append(fileList.length).append( " attachments for item ").append( itemFolder.getName()).append( "...");

                        for ( File file: fileList ) {
                            byte[] byteArray = FileMgr.localFileToByteArray( file );
                            // A failed read or decrypt throws out of the method before the delete
                            // step, so the original encrypted files remain on disk.
                            byteArray = EncryptionMgr.decrypt( byteArray, RecordMgr.getEncrKeyRec().getMasterKeyBa() );

                            File destFile = new File( destDir.getAbsolutePath() + File.separator + itemFolder.getName() + File.separator + file.getName() );
                            File destFolder = new File( destDir.getAbsolutePath() + File.separator + itemFolder.getName() );
                            // Called once per file; for the second and later files of an item the
                            // folder already exists.
                            destFolder.mkdir();
                            FileMgr.byteArrayToLocalFile( byteArray, destFile, System.currentTimeMillis() );
                            stringBuilder.append( "\nDone." );
                        }
                    }
                }
                // Deletion comes only after every file of every item folder was written.
                stringBuilder.append( "\nDeleting dir:" ).append( attachmentsDirFile.getAbsolutePath() ).append( "..." );
                Utils.deleteDir( attachmentsDirFile );
                stringBuilder.append( " Done." );
            } else{
                stringBuilder.append( "No attachments found" );
            }
        }
        return stringBuilder.toString();
    }
    /**
     * Builds one encrypted attachment file for the item in the attachments folder. It holds a JSON
     * header, an encrypted icon chosen from the file name, and the file contents encrypted with
     * the item's key. Exceptions from reading, encryption, the asset lookup or writing propagate
     * to the caller.
     */
    public static void createAttachment( Context context, File fileObj, GenericItem genericItem ) throws Exception {

        File attachmentsDirFile = new File( context.getFilesDir().getAbsolutePath() + "/attachments" );
        if(!attachmentsDirFile.exists()) {
            attachmentsDirFile.mkdir();
        }

        JSONObject contentsJs = new JSONObject();
        // Timestamps are in seconds, so the same value fills txTimestamp, createdAt and updatedAt.
        long txtTimeStamp = System.currentTimeMillis();
        txtTimeStamp = txtTimeStamp / 1000;
        // A fresh upper-case UUID identifies the attachment and also forms part of the output file
        // name.
        String contents_uuid = UUID.randomUUID().toString().toUpperCase(Locale.US);

        String fileName = fileObj.getName();

        byte               [] itemKeyBa          = genericItem.getItemKeyBa();

        byte               [] rawData            = FileMgr.localFileToByteArray( fileObj );
        byte               [] encryptedFileData = EncryptionUtils.encryptData( rawData, itemKeyBa, false );

        contentsJs.put( "itemUUID",     genericItem.mUuId );
        contentsJs.put( "uuid",         contents_uuid );
        contentsJs.put( "txTimestamp",  txtTimeStamp );
        contentsJs.put( "createdAt",    txtTimeStamp );
        contentsJs.put( "updatedAt",    txtTimeStamp );
        contentsJs.put( "contentsSize", rawData.length );

        // Files of 32768 bytes or more get "external" set to true; smaller files leave the key
        // out.
        if( rawData.length >= 32768 ) {
            contentsJs.put( "external", true );
        }

        JSONObject overviewJs = new JSONObject();
        overviewJs.put( "filename", fileName );

        // The file name goes into an overview encrypted with the overview key. This key differs
        // from the item key that encrypts the contents and the icon.
        byte [] encryptedOverviewBa = EncryptionUtils.encryptItemOverview( overviewJs.toString(), RecordMgr.getEncrKeyRec().getOverviewKeyBa() );

        contentsJs.put( "overview", Base64.encodeBase64String( encryptedOverviewBa ) );

        // The icon is picked by the lower-cased name's ending, with no dot required: "Sheet.XLSX"
        // gives "xlsx", and "mypdf" also gives "pdf". Any unmatched name gets "txt", so the
        // initial value is always replaced.
        String iconSuffix = "java";

        fileName = fileName.toLowerCase();

        if( fileName.endsWith("pdf") ){
            iconSuffix = "pdf";

        } else if( fileName.endsWith("png") ){
            iconSuffix = "png";

        } else if( fileName.endsWith("doc") ){
            iconSuffix = "doc";

        } else if( fileName.endsWith("epub") ){
            iconSuffix = "epub";

        } else if( fileName.endsWith("jpg") ){
            iconSuffix = "jpg";

        } else if( fileName.endsWith("mp3") ){
            iconSuffix = "mp3";

        } else if( fileName.endsWith("gif") ){
            iconSuffix = "gif";

        } else if( fileName.endsWith("xls") || fileName.endsWith("xlsx") ){
            iconSuffix = "xlsx";

        } else if( fileName.endsWith("html") || fileName.endsWith("htm") ){
            iconSuffix = "html";

        } else if( fileName.endsWith("vcf") ){
            iconSuffix = "vcf";

        } else if( fileName.endsWith("java") ){
            iconSuffix = "java";

        } else if( fileName.endsWith("mobi") ){
            iconSuffix = "mobi";

        } else if( fileName.endsWith("pages") ){
            iconSuffix = "pages";

        } else if( fileName.endsWith("xml") ){
            iconSuffix = "xml";

        } else if( fileName.endsWith("djvu") ){
            iconSuffix = "djvu";

        } else if( fileName.endsWith("fb2") ){
            iconSuffix = "fb2";

        } else{
            iconSuffix = "txt";
        }

        // Loads the asset "icons_binary/icon_<suffix>"; a suffix with no such asset makes open
        // throw.
        InputStream inputStream = context.getAssets().open("icons_binary" + File.separator + "icon_" + iconSuffix );

        byte [] icoRawData = FileMgr.inputStreamToBa( inputStream );

        byte [] icoEncrData = EncryptionUtils.encryptData( icoRawData, itemKeyBa, false );


        // Output layout: the ident bytes, one version byte, two bytes of JSON length, two zero
        // bytes and four bytes of icon length. Then come the JSON text, the encrypted icon and the
        // encrypted contents.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        String ident = "OPCLDAT";
        byteArrayOutputStream.write(ident.getBytes());
        int version = 2;
        // OutputStream.write(int) keeps only the low byte, so the version takes one byte.
        byteArrayOutputStream.write(version);

        // Only the first two bytes of the converted value are written, and the value is the
        // character count of the JSON text.
        byte[] bsonLength = EncryptionUtils.getSwappedBaFromInt(contentsJs.toString().length());
        byteArrayOutputStream.write(bsonLength[0]);
        byteArrayOutputStream.write(bsonLength[1]);

        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);

        // All four bytes of the encrypted icon's length are written.
        byte[] iconLength = EncryptionUtils.getSwappedBaFromInt(icoEncrData.length);
        for ( int i = 0; i < 4; i++) {
            byteArrayOutputStream.write(iconLength[i]);
        }

        byteArrayOutputStream.write(contentsJs.toString().getBytes());
        byteArrayOutputStream.write(icoEncrData);

        byteArrayOutputStream.write(encryptedFileData);

        // The file is named "<itemUuid>_<attachmentUuid>.attachment" and written with the seconds
        // timestamp computed above.
        File itemOpvDataFile = new File( attachmentsDirFile.getAbsolutePath() + File.separator + genericItem.mUuId + "_" +  contents_uuid + ".attachment" );
        FileMgr.byteArrayToLocalFile( byteArrayOutputStream.toByteArray(), itemOpvDataFile, txtTimeStamp);
    }

    /**
     * Splits a sync location into five strings: folder name, that name with ".agilekeychain"
     * removed, parent path, and the base name with ".opvault" and with ".legacyagilekeychain"
     * appended.
     */
    public static String [] getSyncPathParts(Context context, String syncLocationDir ){

         String syncDirName;
         String syncName;
         String syncPath;

        // For a content URI the folder name is the last segment of its printed path, while the
        // parent path comes from the stored migration path preference rather than from the URI.
        if ( StorageAccessMgr.isContentUri(syncLocationDir ) ) {

            syncDirName = StorageAccessMgr.printPath(Uri.parse( syncLocationDir ));
            syncDirName = syncDirName.replaceAll( "^.*[" + File.separator + "]", "");
            syncPath = MyPreferencesMgr.getMigrationPath(context);

        } else {
            // For a plain path, "/sdcard//1Password.agilekeychain/" collapses repeated separators
            // and drops the trailing one. That gives folder "1Password.agilekeychain" and parent
            // "/sdcard/".
            syncName = syncLocationDir.replaceAll( "[" + File.separator + "]+", File.separator).replaceAll("[" + File.separator + "]$", "");
            syncDirName = syncName.replaceAll( "^.*[" + File.separator + "]", "");
            syncPath    = syncName.replaceFirst( Pattern.quote ( syncDirName )+ "$","");
         }
        // The removal ignores case, so "1Password.AgileKeychain" also yields base name
        // "1Password".
        syncName = syncDirName.replaceAll( "(?i).agilekeychain", "" );

        return new String[] {syncDirName, syncName, syncPath, syncName + ".opvault", syncName + ".legacyagilekeychain"};
    }

    /**
     * Estimated bytes per item, used when no keychain folder exists to measure on Dropbox.
     */
    private static int APPROXIMATE_FILE_SIZE_PER_ITEM = 1024;

    /**
     * Checks whether migration may start by looking for the original folder and for .opvault and
     * .legacyagilekeychain siblings. On Dropbox it also checks free space. The result's status is
     * MIGRATION_READY_TO_PROCEED, MIGRATION_ERROR, MIGRATION_REQUIRED_SPACE_NOT_AVAILABLE or
     * MIGRATION_ALREADY_COMPLETED, and its closing message carries the log.
     */
    public static SyncResult readyToProceedWithMigration(TaskControlIface taskControlIface, String syncDirPath ) throws Exception {

        SyncResult         migrationSyncResult    = new SyncResult( Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED );

        Context context       = taskControlIface.getContext();
                    // Names are lower-cased so they can be compared against lower-cased listings;
                    // the parent path keeps its case because it is used to access storage.
                    String [] pathAr            = getSyncPathParts(taskControlIface.getContext(), syncDirPath );
                    String     syncDirName      = pathAr[0].toLowerCase();
                    String     agileKeychainName  = pathAr[1].toLowerCase();
                    String     agileKeychainDirPath = pathAr[2];
                    String     opVaultName      = pathAr[3].toLowerCase();
                    String     olAgileKeychainName = pathAr[4].toLowerCase();

        StringBuilder      stringBuilder       = new StringBuilder();
        Enumerations.SyncStatusEnum errorType = null;

        boolean legacyKeychainExists   = false;
        boolean opVaultExists             = false;
        boolean localAgileKeychainDirExists       = false;
        boolean isDbox = MyPreferencesMgr.getKeychainFileLocationEnum(context) == Enumerations.KeychainLocationEnum.KEYCHAIN_DROPBOX;

        if( isDbox ){

            stringBuilder.append( "Checking if ready to migrate (Dbox)" );

            // The root "/" is passed as an empty string for the Dropbox listing, and a null
            // listing is treated as an internal error.
            List<Metadata> itemList     = DropboxUtils.getFolderContents( taskControlIface, agileKeychainDirPath.equals("/") ? "" : agileKeychainDirPath );
            if(itemList == null ) {
                throw new AppInternalError( "readyToProceedWithMigration: cannot get metadata. Path:" + syncDirPath );
            }
            // One pass sets the three presence flags; other entries in the parent folder are
            // ignored.
            for( Metadata metadata : itemList ) {
                String fileNameLc = metadata.getName().toLowerCase();
                if ( fileNameLc.equals( syncDirName ) ){
                    localAgileKeychainDirExists = true;
                } else if ( fileNameLc.equals( opVaultName ) ) {
                    opVaultExists = true;

                } else if ( fileNameLc.equals( olAgileKeychainName ) ) {
                    legacyKeychainExists = true;
                }
            }

        } else if ( StorageAccessMgr.isContentUri(syncDirPath)  ) {

            stringBuilder.append( "Checking if ready to migrate (Local)" );

            // Lists the children of the root URI derived from the parent path, comparing names
            // without regard to case.
            List<String> keyChainContents = StorageAccessMgr.listChildFileNames( context, StorageAccessMgr.getRootUri(pathAr[2]), false);

            for ( String fileName : keyChainContents ) {
                if ( fileName.equalsIgnoreCase(syncDirName) ){
                    localAgileKeychainDirExists = true;
                } else if ( fileName.equalsIgnoreCase(opVaultName ) ) {
                    opVaultExists = true;

                } else if ( fileName.equalsIgnoreCase(olAgileKeychainName) ) {
                    legacyKeychainExists = true;
                }
            }
        }
        else{
            stringBuilder.append( "Checking if ready to migrate (Local)" );

            // If the parent folder is missing or is not a directory, the method returns early. It
            // returns the initial result carrying only this message, and none of the later checks
            // run.
            File agileKeychainDir = new File( agileKeychainDirPath );
            //This file is actually a dir for the keychain
            if ( ! agileKeychainDir.exists() || ! agileKeychainDir.isDirectory() ) {
                migrationSyncResult.setFinalMsg( "cannot find keychain location " + StorageAccessMgr.printPath(agileKeychainDirPath) );
                return migrationSyncResult;
            }

            File [] files = agileKeychainDir.listFiles();
            for ( File file : files ){
                String fileName  = file.getName().toLowerCase();
                if ( fileName.equals( syncDirName ) ) {
                    localAgileKeychainDirExists = true;

                } else if ( fileName.equals( opVaultName ) ) {
                    opVaultExists = true;

                } else if ( fileName.equals( olAgileKeychainName ) ) {
                    legacyKeychainExists = true;
                }
            }
        }

        stringBuilder.append( " ..." ).append("\n");
        // A missing original folder is only noted in the log and does not stop migration.
        if( ! localAgileKeychainDirExists ){
            stringBuilder.append( "Cannot locate original sync folder: " ).append(syncDirName).append( ". Continuing anyways....").append("\n");
        }

        // No target present means migration can start, subject to the space check; the later
        // branches cover an existing .opvault and existing legacy folders.
        if ( ! opVaultExists && ! legacyKeychainExists ) {
            //Check if there is space in Dropbox
            if( isDbox ) {
                stringBuilder.append("Checking available storage space in Dropbox").append("\n");
                try {
                    long dropboxSpaceOnAccount      = DropboxUtils.getUsableSpace( taskControlIface );
                    long itemsSpaceNeeded           = 0L;
                    // With the original folder on Dropbox, the need is the total size of its
                    // ".1password" files under data/default; otherwise the item count is
                    // multiplied by the per-item estimate.
                    if( localAgileKeychainDirExists ) {
                        String           agileKeychainSyncDir = agileKeychainDirPath + File.separator + syncDirName + File.separator + "/data/default";
                        List<Metadata>   metadataList    = DropboxUtils.getFolderContents( taskControlIface, agileKeychainSyncDir);

                        for( Metadata metadata : metadataList ) {
                            if ( metadata instanceof FileMetadata  ) {
                                if (metadata.getName().toLowerCase().endsWith(".1password") ) {
                                    itemsSpaceNeeded += ((FileMetadata) metadata).getSize();
                                }
                            }
                        }
                    } else {
                        // The context must be an AbstractActivity; a failed cast is caught below
                        // like any other error.
                        List<GenericItemBase> itemList = ((AbstractActivity)taskControlIface.getContext()).getRecordMgr().getAllItems();
                        int items = itemList != null ? itemList.size() : 0;
                        // For example, 250 items need an estimated 250 × 1024 = 256000 bytes.
                        itemsSpaceNeeded = items * APPROXIMATE_FILE_SIZE_PER_ITEM;
                    }
                    // The size of the local attachments folder is added because those files are
                    // uploaded along with the items.
                    File attachmentsDirFile = new File( context.getFilesDir().getAbsolutePath() + "/attachments/" );
                    long attachmentsDirFileSize = Utils.getDirSize(attachmentsDirFile);
                    long dropboxSpaceNeeded = itemsSpaceNeeded + attachmentsDirFileSize;

                    // The comparison is strict, so free space exactly equal to the need counts as
                    // not available.
                    if ( dropboxSpaceOnAccount > dropboxSpaceNeeded ) {
                        stringBuilder.append("AVAILABLE.");
                    } else {
                        stringBuilder.append("NOT AVAILABLE.");
                        errorType = Enumerations.SyncStatusEnum.MIGRATION_REQUIRED_SPACE_NOT_AVAILABLE;
                    }
                    stringBuilder.append(" Unused Dropbox space: ").append(Formatter.formatFileSize(context, dropboxSpaceOnAccount)).append(", Required for OPVault: ").append(Formatter.formatFileSize(context, dropboxSpaceNeeded)).append(" (items: ").append(Formatter.formatFileSize(context, itemsSpaceNeeded)).append(" attachments: ").append(Formatter.formatFileSize(context, attachmentsDirFileSize)).append(")");
                    stringBuilder.append("\n");
                }
                catch( Exception error ){
                    errorType = Enumerations.SyncStatusEnum.MIGRATION_ERROR;
                    stringBuilder.append("ERROR. Failed to calculate available storage in Dropbox: ").append( Utils.getStacktraceString( error ) ).append("\n");
                    LogUtils.logMsg( stringBuilder.toString() );
                }
            }

            // Reached with no error only when space was sufficient or the location is not Dropbox.
            if ( errorType == null ) {
                stringBuilder.append( "Initiating migration: " ).append(syncDirName);
                errorType = Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED;
            }

        } else if ( ! legacyKeychainExists && opVaultExists ) {
            stringBuilder.append( "Cannot migrate: have " ).append(agileKeychainName).append( ".opvault in \"" ).append(StorageAccessMgr.printPath(agileKeychainDirPath + "\""));
            errorType = Enumerations.SyncStatusEnum.MIGRATION_ERROR;

        } else if ( legacyKeychainExists && opVaultExists ) {
            stringBuilder.append( "Migration already completed: have both " ).append(agileKeychainName).append( ".legacyagilekeychain and " ).append(agileKeychainName).append( ".opvault in \"" ).append(StorageAccessMgr.printPath(agileKeychainDirPath + "\""));

            errorType = Enumerations.SyncStatusEnum.MIGRATION_ALREADY_COMPLETED;

        } else if ( legacyKeychainExists  ) {
            stringBuilder.append( "Migration already completed: have  ").append(agileKeychainName).append( ".legacyagilekeychain in \"" ).append(StorageAccessMgr.printPath(agileKeychainDirPath + "\""));
            errorType = Enumerations.SyncStatusEnum.MIGRATION_ALREADY_COMPLETED;
        }

        LogUtils.logMsg("readyToProceedWithMigration=>" + stringBuilder.toString() );

        // The ready case returns the original result object with the log as its message.
        if ( errorType == null || errorType == Enumerations.SyncStatusEnum.MIGRATION_READY_TO_PROCEED ) {
            migrationSyncResult.setFinalMsg( stringBuilder.toString() );
            return migrationSyncResult;
        }

        // Other outcomes get a fresh result with that status and a log message prefixed by a
        // newline.
        return new SyncResult( errorType ).setFinalMsg( "\n" + stringBuilder.toString() );
    }
}
