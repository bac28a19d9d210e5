/*
 * Carries a license check failure; the two-argument form builds its message as code:message.
 */
package com.mitabex.auth;

/**
 * License Checker Exception
 */
public class NamoLicenseCheckerException extends Exception {
	
	private static final long serialVersionUID = -5034889332929863653L;
	
	public NamoLicenseCheckerException(String aMsg) {
		super(aMsg);
	}
	
	public NamoLicenseCheckerException(String aCode, String aMsg) {
		super(aCode + ":" + aMsg);
	}
	
}
