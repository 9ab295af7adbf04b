/*
 * Carries a failed server command's HTTP status, server error code and detailed message, plus a
 * flag for firewall-rule failures. The flag is set only through setFirewallRule after
 * construction, and printInfo folds all four values into one line.
 */
package com.landeria.onepassword.b5.sync.command;

public class B5CommandException extends Exception {

	private static final long serialVersionUID = -6304936046563089942L;
	private int mServerStatus;
	private int mServerErrorCode;
	private String mDetailedMsg;
	private boolean mFirewallRule;

	public B5CommandException(int serverStatus, int errCode, String detailedMsg) {
		super(detailedMsg);
		this.mDetailedMsg = detailedMsg;
		this.mServerErrorCode = errCode;
		this.mServerStatus = serverStatus;
	}

	/**
	 * The exception's own message comes from msg, while getDetailedMsg and printInfo return
	 * detailedMsg.
	 */
	public B5CommandException(int serverStatus, int errCode, String msg, String detailedMsg) {
		this(serverStatus, errCode, msg);
		this.mDetailedMsg = detailedMsg;
	}

	public String getDetailedMsg() {
		return mDetailedMsg;
	}

	public int getServerErrorCode() {
		return mServerErrorCode;
	}

	public int getServerStatus() {
		return mServerStatus;
	}

	public void setFirewallRule() {
		mFirewallRule = true;
	}

	public boolean isFirewallRule() {
		return mFirewallRule;
	}

	/**
	 * The firewall suffix is appended only after setFirewallRule has been called.
	 */
	public String printInfo() {
		return "B5CommandException: serverStatus:" + mServerStatus + " errCode:" + mServerErrorCode + " msg:" + mDetailedMsg + (isFirewallRule() ? " (Firewall Rule)" : "");
	}
}
