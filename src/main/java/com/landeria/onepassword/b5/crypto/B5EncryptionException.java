/*
 * Checked exception for encryption failures that keeps a short message as its standard message and
 * a separate detailed message for getDetailedMsg.
 */
package com.landeria.onepassword.b5.crypto;

public class B5EncryptionException extends Exception{
    private static final long serialVersionUID = -5101841985978494744L;
   String mDetailedMsg;

   public B5EncryptionException( String aMsg, String aDetailedMsg ) {
      super( aMsg );
      mDetailedMsg = aDetailedMsg;
   }

   public String getDetailedMsg() {
      return mDetailedMsg;
   }
}
