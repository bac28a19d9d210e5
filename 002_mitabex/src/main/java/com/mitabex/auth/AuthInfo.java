/*
 * Holds the license constants that NamoLicenseChecker in this package reads, stored encrypted and
 * decrypted by NamoEncrypt at check time; the serial number, compared as stored, selects the test
 * check, the type value picks the external or internal check, and the license string decrypts to
 * key^value pairs joined by |.
 */
package com.mitabex.auth;

public class AuthInfo {
	// 사내 배포버전
	protected static final String pbs_serial_no    = "F7tS4kDA2Oc9vkrVyp/kMixRgBcPoBI6"; //쓰여질 시리얼번호(사내)
	/**
	 * The test check decrypts this, strips dots, dashes and spaces, then compares it as a yyyyMMdd
	 * number with today.
	 */
	protected static final String pbs_expire_date  = "ICVPkpJE6Gg=";                               //만료일자(테스트용)
	protected static final String pbs_domain       = "aXuh25/g5hjfz3C/BLDe/4tK92Yy0uIq6ziZR153NM5yZkmC2G5m/AWqEQ0w6JrmWdbg55FuvscGSc83tb1msItK92Yy0uIqqm843Ir+kW1yZkmC2G5m/OEPf8CU1TXol5E0UWi5rk5urR/VSxMGirMpXwaP3eqi";

	// 사외 배포버전
	protected static final String pbs_type         = "HRzaogaMyNY=";                              //라이센스 체크유형(사외 - N , 사내 - I)
	protected static final String pbs_product_no   = "qM8o5pWSYu2sIcmhlw59judobiIj4hpz"; //제품번호
	protected static final String pbs_sw_no        = "EGCadPH0zrk=";                                    //SW번호

	// 라이센스문자열
	protected static final String pbs_license      = "/oCMDaGEEpuaFh1Qc5u2GT/9N7FbYKwWZ+HH884Nwwvsbb6kE3ekOU+afFzL0ykCb4RKMEm5n6PnPqjkytmOiW2EzjZ5Vobuwal3eJWfD/0KyMcMxqxwtqeDmSo3y9wERC/aik4WxyUJzHCEiXLPT1ccSAqZDQ/KKbW7crKykO3DlCiEmyjlccTiQCursqTbMS/fiz2AipUqp689s9Se5m8wOK3J3XeMUVt73qVikJlas3i2hgLxOl4fE6xstm3hUPaEbFyQD/cn0ndaPwJtDX5Oul2kaCcE31jfJtvuDv9+RgTBvAF5W4uvgxIDDseU";

}
