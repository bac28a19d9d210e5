/*
 * Checks that under licence(false), NamoLicenseChecker.check refuses the request and reports code
 * 2011 with its message. It also checks that every licence-checked entry point of FileUpload and
 * FileDownload shown here throws code 7000 and creates nothing in the temporary folder.
 */
package com.mitabex.auth;

import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static com.mitabex.crossuploader.Codes.expectCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
	public void shippedLicenceIsRefusedAndEveryCheckedCallThrows7000() throws Exception {
		licence(false);
		final MockHttpServletRequest request = form().field("CU_FILE_NAME", "x").request();
		assertFalse(NamoLicenseChecker.check(request));
		assertEquals("2011", NamoLicenseChecker.getCode());
		assertEquals("ERROR : 2011 - INVALID_LICENSE", NamoLicenseChecker.getMessage());

		final FileUpload upload = new FileUpload(request, new MockHttpServletResponse());
		final String dir = tmp.getRoot().getPath();
		expectCode(7000, () -> upload.checkLicense());
		expectCode(7000, () -> upload.startUpload(dir));
		expectCode(7000, () -> upload.startConfig(dir));
		expectCode(7000, () -> upload.startLargeUpload(dir));
		// None of the four refused upload or config calls left a file or folder behind in the
		// temporary root.
		assertEquals(0, tmp.getRoot().list().length);
		// The download target really exists, so the expected 7000 comes from the licence check and
		// not from the missing-file case that yields 2003 elsewhere.
		final File file = tmp.newFile("d.txt");
		expectCode(7000, () -> new FileDownload(request, new MockHttpServletResponse()).startDownload(file.getPath()));
	}
}
