/*
 * Sets out the contract a sync command offers to its caller: run it with optional progress
 * reporting, check for an error, then rethrow that error on demand.
 */
package com.landeria.onepassword.b5.sync.command;

import com.landeria.onepassword.b5.crypto.B5EncryptionException;
import com.landeria.onepassword.b5.sync.TaskProgressMonitorIface;
import com.landeria.onepassword.b5.utils.AppInternalError;

public interface B5CommandIface {

	/**
	 * Implementations in this document accept a null progressMonitor and skip progress updates.
	 */
	public void execute(TaskProgressMonitorIface progressMonitor) throws B5CommandException, B5EncryptionException, AppInternalError;

	public boolean hasError();

	public String getSessionId();

	public void throwError() throws B5CommandException;

	public String getRequestData() throws B5EncryptionException;
	
}
