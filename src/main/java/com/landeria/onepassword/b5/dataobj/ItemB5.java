/*
 * Represents a vault item stored in the items table, holding its encrypted overview and details
 * alongside sync metadata. An item is built empty, for a vault, or from a sync JSON object.
 * Attaching it to a vault copies the vault id and resolves its template from the vault's account.
 * decrypt opens the encrypted JSON with the vault's unlocked key. toJson builds the upload payload
 * and re-decrypts both parts to collect file references and the item's file fields.
 * validateBeforeUpload checks the IVs and the uuid, returning an error text or null.
 */
package com.landeria.onepassword.b5.dataobj;

import android.text.TextUtils;

import com.landeria.onepassword.b5.crypto.B5CryptoUtils;
import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.files.FileAttributes;
import com.landeria.onepassword.b5.files.FileUploadUtils;
import com.landeria.onepassword.b5.sync.B5SyncAccountTask;
import com.landeria.onepassword.b5.utils.AppInternalError;
import com.landeria.onepassword.b5.utils.B5Utils;
import com.landeria.onepassword.enums.Enumerations;
import com.landeria.onepassword.support.Base64;
import com.landeria.onepassword.support.Utils;

import java.util.ArrayList;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table( name = "items" )
public class ItemB5 {

   @Id
   @Column( name = "id" )
   public long mId;

   @Column( name = "uuid" )
   public String mItemUuid;

   @Column( name = "vault_id" )
   public long mVaultId;

   @Column( name = "version" )
   public int mItemVersion;

   @Column( name = "category_uuid" )
   public String mTemplateUuid;

   // Id of the key that encrypts this item
   private String mEncryptedBy;

   @Column( name = "overview" )
   public String mEncryptedOverview;

   @Column( name = "details" )
   public String mEncryptedDetails;

   @Column( name = "changer_uuid" )
   public String mChangerUuid;

   @Column( name = "created_at" )
   public long mCreatedAt; // timestamp in seconds

   @Column( name = "updated_at" )
   public long mUpdatedAt; // timestamp in seconds

   @Column( name = "local_edit_count" )
   public int mLocalEditCount = 0;

   /**
    * Holds 0 for not trashed and 1 or 2 as mapped from the "Y" and "D" codes by getTrashedState;
    * toJson maps 1 back to "Y" and any larger value to "D".
    */
   @Column( name = "trashed" )
   public int mIsTrashed = 0;

   @Column( name = "fave_index" )
   public long mFavIndex = 0;

   @Column( name = "scope" )
   public String mScope = null;

   @Column( name = "rejected_build_version" )
   public int mRejectedBuildVer = 0;

   @Column( name = "rejection_reason" )
   public String mRejectionReason = null;

   /**
    * Set through setParent and required by decrypt, setTemplate and toJson.
    */
   private VaultB5 mVaultB5;
   /**
    * Plain-text JSON of the overview and details, null until decrypt or toJson fills them.
    */
   private String mDecryptedOverview;
   private String mDecryptedDetails;
   private Template mTemplate; // template is here only for optimization purposes. It can be retrieved using mTemplateUuid each time

   /**
    * Leaves the item without a vault, so setParent must be called before decrypt or toJson can
    * succeed.
    */
   public ItemB5() throws AppInternalError {
   }

   public ItemB5( VaultB5 aVaultB5 ) throws AppInternalError {
      setParent( aVaultB5 );
   }

   public VaultB5 getParent() {
      return mVaultB5;
   }

   /**
    * Copies the vault's id into mVaultId and resolves the template, so mTemplateUuid must already
    * be set or setTemplate throws; a null vault fails on reading its id.
    */
   public void setParent( VaultB5 aVaultB5 ) throws AppInternalError {
      mVaultB5 = aVaultB5;
      mVaultId = aVaultB5.mId;

      setTemplate();
   }

   /**
    * Any missing required key or unparsable date becomes an AppInternalError naming the exception.
    * faveIndex defaults to 0, and a missing trashed key means not trashed.
    */
   public ItemB5( VaultB5 aParentVaultB5, JSONObject aJsonItemUpdated )
      throws AppInternalError {
      try {
         mItemUuid = aJsonItemUpdated.getString( "uuid" );
         mTemplateUuid = aJsonItemUpdated.getString( "templateUuid" );
         mItemVersion = aJsonItemUpdated.getInt( "itemVersion" );
         mEncryptedBy = aJsonItemUpdated.getString( "encryptedBy" );
         mEncryptedOverview = aJsonItemUpdated.getString( "encOverview" );
         mEncryptedDetails = aJsonItemUpdated.getString( "encDetails" );
         mChangerUuid = aJsonItemUpdated.getString( "changerUuid" );
         // The ISO 8601 text is converted to milliseconds and divided by 1000 to store seconds.
         mCreatedAt = Utils.dateFromISO8601( aJsonItemUpdated.getString( "createdAt" ) ).getTime() / 1000;
         mFavIndex = aJsonItemUpdated.optInt( "faveIndex" );
         mIsTrashed =
            aJsonItemUpdated.has( "trashed" ) ? getTrashedState( aJsonItemUpdated.getString( "trashed" ) ) : 0;

         String lUpdatedAtStr = aJsonItemUpdated.getString( "updatedAt" );
         // An updatedAt starting with "000" stores 0, which toJson later replaces with the current
         // time.
         mUpdatedAt =
            lUpdatedAtStr.startsWith( "000" ) ? 0 : Utils.dateFromISO8601( lUpdatedAtStr ).getTime() / 1000;

      } catch( Exception e ) {
         throw new AppInternalError(
            "ItemB5 is missing required attr:" + Utils.getExceptionName( e ) );
      }

      // Runs after parsing because setTemplate needs mTemplateUuid from the JSON.
      setParent( aParentVaultB5 );
   }

   // Trashed state from its letter code
   private int getTrashedState( String aState ) {
      // Null or any unknown code yields 0; matching ignores case, so "y" gives 1.
      int lstate = 0;

      if ( aState != null ) {
         if ( aState.equalsIgnoreCase( "N" ) ) {
            lstate = 0;
         } else if ( aState.equalsIgnoreCase( "Y" ) ) {
            lstate = 1;
         } else if ( aState.equalsIgnoreCase( "D" ) ) {
            lstate = 2;
         }
      }

      return lstate;
   }

   public void decrypt() throws B5EncryptionException, AppInternalError {
      decrypt( false );
   }

   /**
    * With aSkipDetails only the overview is decrypted, and mDecryptedDetails keeps whatever value
    * it had.
    */
   public void decrypt( boolean aSkipDetails ) throws B5EncryptionException, AppInternalError {
      String lWhatNotOK = null;

      // The checks run in order and only the first failure is reported: no vault, no account, an
      // inactive account, then a vault whose key is not decrypted.
      if ( mVaultB5 == null ) {
         lWhatNotOK = "Cannot decrypt: parent vault is empty for item:" + mItemUuid;
      } else if ( mVaultB5.getParent() == null ) {
         lWhatNotOK = "Cannot decrypt: parent account is empty for vault:" + mVaultB5.mUuid;
      } else if ( !mVaultB5.getParent().isActive() ) {
         lWhatNotOK =
            "Cannot decrypt: parent account is not active. Status:" + mVaultB5.getParent().mAcctState;
      } else if ( mVaultB5.getDecryptedVaultKeyBa() == null ) {
         lWhatNotOK =
            "Cannot decrypt item:" + mItemUuid + " parent VaultB5:" + mVaultB5.mUuid +
            " not unlocked !";
      }

      if ( !TextUtils.isEmpty( lWhatNotOK ) ) {
         throw new AppInternalError( lWhatNotOK );
      }

      try {
         // Each encrypted part is stored as a JSON string, and a malformed one becomes an
         // AppInternalError.
         JSONObject jsonEncItemData = new JSONObject( mEncryptedOverview );
         String decryptedContent =
            B5CryptoUtils.decryptItemEncrData( mVaultB5.getDecryptedVaultKeyBa(), jsonEncItemData );
         mDecryptedOverview = decryptedContent;

         if ( !aSkipDetails ) {
            jsonEncItemData = new JSONObject( mEncryptedDetails );
            decryptedContent =
               B5CryptoUtils.decryptItemEncrData( mVaultB5.getDecryptedVaultKeyBa(), jsonEncItemData );
            mDecryptedDetails = decryptedContent;
         }

      } catch( JSONException e ) {
         throw new AppInternalError(
            "cannot decrypt item" + mItemUuid + " (" + Utils.getExceptionName( e ) + ")" );
      }
   }

   public String getOverview() {
      return mDecryptedOverview;
   }

   /**
    * Returns the raw field, possibly empty, whereas getDecryptedDetails maps an empty string to
    * null.
    */
   public String getSecureContent() {
      return mDecryptedDetails;
   }

   /**
    * Throws when there is no vault or no template uuid. A uuid found in the account's template map
    * with a null value also throws. A uuid absent from the map throws nothing and leaves mTemplate
    * as it was, which toJson checks separately.
    */
   private void setTemplate() throws AppInternalError {
      if ( mVaultB5 == null || TextUtils.isEmpty( mTemplateUuid ) ) {
         throw new AppInternalError(
            "setTemplate(): mVaultB5 is null:" + ( mVaultB5 == null ? "TRUE" : "FALSE" ) +
            " or templateUuid not set:" + ( !TextUtils.isEmpty( mTemplateUuid ) ? "FALSE" : "TRUE" ) );
      }

      final Map<String, Template> lTemplates = mVaultB5.getParent().getTemplates();
      if ( lTemplates.containsKey( mTemplateUuid ) &&
           ( mTemplate = lTemplates.get( mTemplateUuid ) ) == null ) {
         throw new AppInternalError(
            "setTemplate(): cannot find template for item:" + mItemUuid + " (" + mId + ") templateUuid=" +
            mTemplateUuid );
      }
   }

   /**
    * Builds the upload JSON. Returns null for a document item whose decrypted documentAttributes
    * lack a documentId, so callers must handle null. The progress object must be non-null, since
    * its context and updateProgress are used. As a side effect it may reset mCreatedAt and
    * mUpdatedAt, and it overwrites both decrypted strings.
    */
   public JSONObject toJson( B5SyncAccountTask aSyncProgressObj ) throws AppInternalError {
      final JSONObject lJson = new JSONObject();
      try {
         String lLog = "for upload uuid:" + mItemUuid + "...";

         setTemplate();
         // Rejects an item whose template was never resolved or whose uuid is missing from the
         // account's templates, the case setTemplate lets pass.
         if ( mTemplate == null || !mVaultB5.getParent().getTemplates().containsKey( mTemplateUuid ) ) {
            throw new AppInternalError(
               "Cannot find template " + mTemplateUuid + " for item " + mItemUuid + " (" + mId + ")" );
         }

         // The stored encrypted strings are re-parsed so they are sent as nested objects rather
         // than as strings.
         lJson.put( "encDetails", new JSONObject( mEncryptedDetails ) );
         lJson.put( "encOverview", new JSONObject( mEncryptedOverview ) );

         if ( getParent() != null ) {
            lJson.put( "encryptedBy", getParent().getVaultKey().getKeyId() );
            lJson.put( "vaultVersion", getParent().mContentVersion );

            lLog += " vaultVer:" + getParent().mContentVersion;
            lLog += " encryptedBy:" + getParent().getVaultKey().getKeyId();
         }

         lJson.put( "itemVersion", mItemVersion );
         lJson.put( "templateUuid", mTemplateUuid );
         // For example mIsTrashed 1 sends "Y", 2 sends "D" and 0 sends "N".
         lJson.put( "trashed",
                    mIsTrashed > 0 ? ( mIsTrashed == 1 ? "Y" : "D" ) : "N" );

         lLog += " ver:" + mItemVersion;
         lLog += " templ:" + mTemplateUuid;
         if ( mIsTrashed > 0 ) {
            lLog += mIsTrashed == 1 ? " archived " : " deleted";
         }

         final long currentTime = System.currentTimeMillis() / 1000;

         // created and updated dates must be set and not in the future
         if ( mCreatedAt <= 0 || mCreatedAt > currentTime ) {
            lLog += " set created date " + mCreatedAt + " to " + currentTime;
            mCreatedAt = currentTime;
         } else {
            lLog += " created:" + mCreatedAt;
         }

         if ( mUpdatedAt <= 0 || mUpdatedAt > currentTime ) {
            lLog += " set updated date " + mUpdatedAt + " to " + currentTime;
            mUpdatedAt = currentTime;
         } else {
            lLog += " updated:" + mUpdatedAt;
         }

         // Stored seconds are multiplied by 1000 to give the milliseconds this conversion takes.
         lJson.put( "createdAt", Utils.dateToISO8601( mCreatedAt * 1000 ) );
         lJson.put( "updatedAt", Utils.dateToISO8601( mUpdatedAt * 1000 ) );

         lJson.put( "uuid", mItemUuid );

         if ( mFavIndex > 0 ) {
            lJson.put( "faveIndex", mFavIndex );
            lLog += " fav:" + mFavIndex;
         }

         // Details are decrypted again from the stored encrypted form so the file references match
         // what is uploaded; any decryption failure is wrapped below.
         mDecryptedDetails =
            B5CryptoUtils.decryptItemEncrData( mVaultB5.getDecryptedVaultKeyBa(), new JSONObject( mEncryptedDetails ) );
         JSONObject decryptedDetails = new JSONObject( mDecryptedDetails );

         // A document without a documentId is skipped from upload
         if ( mTemplateUuid.equals( Enumerations.TemplateTypesEnum.DOCUMENT.getUuid() ) &&
              decryptedDetails.has( "documentAttributes" ) ) {
            JSONObject documentAttributes = decryptedDetails.getJSONObject( "documentAttributes" );
            String documentId = documentAttributes.optString( "documentId" );

            if ( TextUtils.isEmpty( documentId ) ) {
               return null;
            }

            JSONObject signingKeyJson = null;

            if ( documentAttributes.has( "signingKey" ) ) {
               signingKeyJson = documentAttributes.getJSONObject( "signingKey" );
            }

            if ( signingKeyJson != null ) {
               lLog += "\ntoJson() => Item: " + mItemUuid;
               B5Utils.addFileReferences( lJson, signingKeyJson, documentId, mItemUuid, mItemVersion );
            } else {
               // No signing key
               lLog += "\nunable to sign document " + documentId;
            }
         }

         // grab the file attributes if there are any.
         ArrayList<FileAttributes> lFileAttributes = new ArrayList<>();

         // Walks every section's fields. Each field of kind "file" with an object value is
         // recorded, and it also gets file references when it carries both a documentId and a
         // signingKey.
         JSONArray sections = decryptedDetails.optJSONArray( "sections" );
         if ( sections != null ) {
            for ( int i = 0; i < sections.length(); i++ ) {
               JSONObject section = sections.getJSONObject( i );
               JSONArray fields = section.optJSONArray( "fields" );

               if ( fields != null ) {
                  for ( int j = 0; j < fields.length(); j++ ) {
                     JSONObject field = fields.getJSONObject( j );
                     String kind = field.optString( "k" );

                     JSONObject fileFieldVal = field.optJSONObject( "v" );

                     if ( kind.equals( "file" ) && fileFieldVal != null ) {
                        // getString("n") throws when a file field has no name, and that fails the
                        // whole call as an AppInternalError.
                        lFileAttributes.add( new FileAttributes( fileFieldVal.toString(), field.getString( "n" ) ) );

                        String documentId = fileFieldVal.optString( "documentId" );
                        JSONObject signingKeyJson = fileFieldVal.optJSONObject( "signingKey" );
                        if ( !TextUtils.isEmpty( documentId ) && signingKeyJson != null ) {
                           B5Utils.addFileReferences( lJson, signingKeyJson, documentId, mItemUuid, mItemVersion );
                        }
                     }
                  }
               }
            }
         }

         // Receives this item and the file fields still present in its details, after the loop has
         // collected all of them.
         FileUploadUtils.INSTANCE.deleteDownloadedFilesForRemovedFields( aSyncProgressObj.getContext(), ItemB5.this, lFileAttributes );

         mDecryptedOverview =
            B5CryptoUtils.decryptItemEncrData( mVaultB5.getDecryptedVaultKeyBa(), new JSONObject( mEncryptedOverview ) );
         JSONObject decryptedOverview = new JSONObject( mDecryptedOverview );
         // The detail icon adds a file reference only when it has both fileId and signingKey;
         // icons without a detail entry are only logged.
         if ( decryptedOverview.has( "icons" ) ) {
            JSONObject iconsJson = decryptedOverview.getJSONObject( "icons" );
            if ( iconsJson.has( "detail" ) ) {
               JSONObject detailIconJson = iconsJson.getJSONObject( "detail" );
               if ( detailIconJson.has( "fileId" ) && detailIconJson.has( "signingKey" ) ) {
                  String fileId = detailIconJson.getString( "fileId" );
                  JSONObject signingKeyJson = detailIconJson.getJSONObject( "signingKey" );

                  lLog += "\ntoJson() => Item: " + mItemUuid;
                  B5Utils.addFileReferences( lJson, signingKeyJson, fileId, mItemUuid, mItemVersion );
               }
            } else {
               lLog += "\ntoJson(): invalid iconsJson";
            }
         }

         // The accumulated log is reported once at the end, so the early null return for a
         // document sends no progress line.
         aSyncProgressObj.updateProgress( null, lLog + " Done." );

      } catch( AppInternalError aException ) {
         throw aException;

      } catch( Exception e ) {
         throw new AppInternalError(
            "toJsonString() id=" + mId + " uuid=" + mItemUuid + Utils.getExceptionName( e ) );
      }

      return lJson;
   }

   /**
    * Returns null when the item can be uploaded; otherwise returns the error prefix with the first
    * failing check appended.
    */
   public String validateBeforeUpload() {
      String lErrMsg = "Item " + mItemUuid + " (" + mId + ") is invalid: ";

      try {

         // Item encrypted details
         JSONObject jsonEncItemDetails = new JSONObject( mEncryptedDetails );

         // Item encrypted overview
         JSONObject jsonEncItemOverview = new JSONObject( mEncryptedOverview );

         // A missing iv key throws JSONException, whose name is appended to the message instead of
         // a check result.
         String lIvDetails = jsonEncItemDetails.getString( "iv" );
         String lIvOverview = jsonEncItemOverview.getString( "iv" );
         byte[] bArayIvDetails = Base64.decodeBase64( lIvDetails );
         byte[] bArayIvOverview = Base64.decodeBase64( lIvOverview );

         int lIvDetailsLen = bArayIvDetails.length;
         int lIvOverviewLen = bArayIvOverview.length;

         // Checks run in order: the two IV strings must differ, then each decoded IV must be
         // B5_IVEC_LENGTH bytes, then the uuid must pass isShortUuidValid.
         if ( lIvDetails.equals( lIvOverview ) ) {
            lErrMsg += "IVs are the same";
         } else if ( lIvOverviewLen != B5CryptoUtils.B5_IVEC_LENGTH ) {
            lErrMsg += "overview iv len is invalid (" + lIvOverviewLen + ")";
         } else if ( lIvDetailsLen != B5CryptoUtils.B5_IVEC_LENGTH ) {
            lErrMsg += "details iv len is invalid (" + lIvDetailsLen + ")";
         } else if ( !Utils.isShortUuidValid( mItemUuid ) ) {
            lErrMsg += "mItemUuid is invalid (" + mItemUuid + ")";
         } else {
            lErrMsg = null;
         }

      } catch( JSONException e ) {
         lErrMsg += Utils.getExceptionName( e );
      }

      return lErrMsg;
   }

   /**
    * Empty strings are reported as null so callers need only one check for missing plain text.
    */
   public String getDecryptedDetails() {
      return TextUtils.isEmpty( mDecryptedDetails ) ? null : mDecryptedDetails;
   }

   public String getDecryptedOverview() {
      return TextUtils.isEmpty( mDecryptedOverview ) ? null : mDecryptedOverview;
   }
}
