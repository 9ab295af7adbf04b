/*
 * Maps a row of the keysets table that holds a key set's public key and its encrypted private and
 * symmetric keys as strings. The decrypted jose4j keys and the parent account are held in fields
 * filled by callers through the setters. The deletion mark is a plain flag that only
 * markForDeletion sets.
 */
package com.landeria.onepassword.b5.dataobj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;

@Entity
@Table( name = "keysets" )
public class Keyset {

   @Id
   @Column( name = "id" )
   public long mId;

   @Column( name = "account_id" )
   public long mAccountId;

   @Column( name = "sn" )
   public int mSn;

   @Column( name = "uuid" )
   public String mUuid;

   @Column( name = "pub_key" )
   public String mPublicKeyEncr; // asymmetric public key

   @Column( name = "encrypted_by" )
   public String mEncrBy;

   @Column( name = "enc_pri_key" )
   public String mPrivateKeyEncr;

   @Column( name = "enc_sym_key" )
   public String mSymKeyEncr;

   @Column( name = "created_at" )
   public long mCreatedAt;

   @Column( name = "updated_at" )
   public long mUpdatedAt;

   private Account mAccount;

   // Asymmetric keys:
   private PublicJsonWebKey mPublicJsonWebKey;

   // Symmetric key.
   private JsonWebKey mSymmetricJsonWebKey;

   private boolean mMarkedForDeletion;

   public void setParent( Account aAccount ) {
      mAccount = aAccount;
   }

   public Account getParent() {
      return mAccount;
   }

   /**
    * Stores the decrypted private key, held as a jose4j PublicJsonWebKey; isDecrypted depends on
    * this key alone, not on the symmetric one.
    */
   public void setJsonWebKeyPrivate( final PublicJsonWebKey aPrivateKey ) {
      mPublicJsonWebKey = aPrivateKey;
   }

   public PublicJsonWebKey getJsonWebKeyPrivate() {
      return mPublicJsonWebKey;
   }

   public void setJsonWebKeySymm( JsonWebKey aSymmJsonWebKey ) {
      mSymmetricJsonWebKey = aSymmJsonWebKey;
   }

   public JsonWebKey getJsonWebKeySymm() {
      return mSymmetricJsonWebKey;
   }

   public boolean isDecrypted() {
      return mPublicJsonWebKey != null;
   }

   public boolean isMarkedForDeletion() {
      return mMarkedForDeletion;
   }

   /**
    * There is no way to clear the mark once it is set.
    */
   public void markForDeletion() {
      mMarkedForDeletion = true;
   }
}
