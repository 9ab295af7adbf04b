/*
 * Application error whose message is prefixed to mark a permission violation.
 */
package com.landeria.onepassword.b5.utils;

public class ACLViolationError extends AppInternalError {

    public ACLViolationError(String error) {
        super("PERMISSION VIOLATION:"+error);        
    }
}
