/*
 * Checked exception carrying only a message, for a path that cannot be found.
 */
package com.landeria.onepassword.sync.exception;

public class PathNotFoundException extends Exception {
	
	private static final long serialVersionUID = -5958804764313440162L;

	public PathNotFoundException( String msg ) {
		super( msg );		
	}
}
