/*
 * Holds the license settings as encoded protected static string constants, which
 * NamoLicenseChecker in the same package reads, decoding them through NamoEncrypt where it needs
 * their plain values.
 */
package com.mitabex.auth;

public class AuthInfo {
	
	protected static final String pbs_serial_no =  "F7tS4kDA2OejP5MuQrTOu4/LAxavF8jr";
		
	protected static final String pbs_expire_date =  "ICVPkpJE6Gg=";
		
	protected static final String pbs_domain =  "9FC40+KR5QLEl6ZSEY6WF0/hm0Cg3VmZbq0f1UsTBoqzKV8Gj93qog==";
		
	protected static final String pbs_type =  "HRzaogaMyNY=";
		
	protected static final String pbs_product_no = "LTV3eNVeK0h3k16xZjIQ0zJ0cDMHhvOa";
		
	protected static final String pbs_sw_no = "EGCadPH0zrk=";
		
	/**
	 * Besides being decoded into key/value pairs, this value is also sent unchanged as the LICENSE
	 * field of the remote request.
	 */
	protected static final String pbs_license =  "/oCMDaGEEpzdeYLq/iWHyPAuCXeUuFArJOcx/fypETSsrh5mH0upKI+vwSgZ0flYi2D3FnVUHEhkf1CEgaTOK0p8ZIFThzTNn9ZMkd0Oah3aHm74Bk8eOKEua61jiicVHAJH07Rx566Iy1n1clqzJqSmj3NAckb42ISJa5exjoeh+k7YFO7DG/u7lBR2HB1uDbGC94Xzvs16nqLMBc2Rlb==";
		
	
}
