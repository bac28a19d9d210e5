/*
 * Tests the licence gate and client address lookup of NamoLicenseChecker and the string cipher of
 * NamoEncrypt. Under licence(false) the checker reports 2011, and upload and download refuse with
 * ExceptionCode.LICENSE_INVALID. Encryption must round-trip its own output and reject other text.
 * The client address must come from a usable forwarding header before falling back to the remote
 * address.
 */
package com.mitabex.auth;

import static com.mitabex.TestSupport.expect;
import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.mitabex.crossuploader.ExceptionCode;
import com.mitabex.crossuploader.FileDownload;
import com.mitabex.crossuploader.FileUpload;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class NamoLicenseCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shippedLicenceIsRefusedAndCheckedCallsThrow7000() throws Exception {
		licence(false);
		final MockHttpServletRequest request = form().file("f", "a.txt", "A".getBytes()).request();
		assertFalse(NamoLicenseChecker.check(request));
		assertEquals("2011", NamoLicenseChecker.getCode());
		assertEquals("ERROR : 2011 - INVALID_LICENSE", NamoLicenseChecker.getMessage());

		final String dir = tmp.getRoot().getPath();
		expect(ExceptionCode.LICENSE_INVALID, () -> new FileUpload(request, new MockHttpServletResponse()).startUpload(dir));
		// The refused upload left the temporary folder empty.
		assertEquals(0, tmp.getRoot().list().length);
		final File file = tmp.newFile("d.txt");
		expect(ExceptionCode.LICENSE_INVALID, () -> new FileDownload(request, new MockHttpServletResponse()).startDownload(file.getPath()));
	}

	@Test
	public void encryptDecryptsItsOwnTextOnly() throws Exception {
		String plain = "PRODUCT_KEY^키|SW_NO^42";
		// Both decrypt_str and decrypt_return must restore the text exactly, including the Korean
		// character.
		String secret = NamoEncrypt.encrypt(plain);
		assertEquals(plain, NamoEncrypt.decrypt_str(secret));
		assertEquals(plain, NamoEncrypt.decrypt_return(secret));
		// The AuthInfo values and a non-Base64 string must all make decrypt_return throw;
		// returning anything fails the test.
		for (String other : new String[] { AuthInfo.pbs_type, AuthInfo.pbs_sw_no, AuthInfo.pbs_license, "not base64!" }) {
			try {
				NamoEncrypt.decrypt_return(other);
				fail(other);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void clientIpIsFirstUsableForwardingHeaderElseRemoteAddress() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.7");
		// With no forwarding headers, the remote address is returned.
		assertEquals("192.0.2.7", NamoLicenseChecker.getClientIpAddress(request));
		// An X-Forwarded-For value of unknown is skipped, so the WL-Proxy-Client-IP value is
		// returned instead of the remote address.
		request.addHeader("X-Forwarded-For", "unknown");
		request.addHeader("WL-Proxy-Client-IP", "198.51.100.3");
		assertEquals("198.51.100.3", NamoLicenseChecker.getClientIpAddress(request));
	}
}
