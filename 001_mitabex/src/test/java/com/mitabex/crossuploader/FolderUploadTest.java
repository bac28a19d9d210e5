/*
 * Tests FileUpload.startUpload with folder-path fields, data at the 32 KiB mark and request-level
 * refusals, all under a temporary folder with a valid licence. A CU_FILE_DIR_PATH form field
 * applies to the file parts that follow it in the body, up to the next such field. Those files are
 * saved in that subfolder of the target directory, while parts before any such field stay at the
 * top. Refused requests must leave the folder untouched.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.bytes;
import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static com.mitabex.TestSupport.paddedTo;
import static com.mitabex.crossuploader.Codes.expectCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FolderUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void setUp() throws Exception {
		licence(true);
		// The trailing separator matters to checks that append a folder name directly, such as dir
		// + "made".
		dir = tmp.getRoot().getPath() + File.separator;
	}

	private FileUpload upload(MockHttpServletRequest request) {
		return new FileUpload(request, new MockHttpServletResponse(), "UTF-8");
	}

	@Test
	public void filesAfterFolderPathLandInThatFolder() throws Exception {
		byte[] big = bytes(80000, 11);
		FileUpload upload = upload(form().file("plain", "top.txt", "T".getBytes())
				.field("CU_FILE_DIR_PATH", "sub/inner").file("f", "a.bin", big).file("f", "b.txt", "B".getBytes())
				.field("CU_FILE_DIR_PATH", "other").file("g", "c.txt", "C".getBytes()).request());
		upload.startUpload(dir);

		FileItem top = upload.getFileItem("plain");
		// top.txt comes before every CU_FILE_DIR_PATH field, so it has no source folder and is
		// saved directly in dir.
		assertNull(top.getSourceFileDirectoryPath());
		assertEquals(new File(dir), new File(top.getLastSavedDirPath()));
		FileItem[] items = upload.getFileItems("f");
		// Both f parts, a.bin and b.txt, follow the sub/inner field and share that folder; the
		// later "other" field affects only g.
		for (FileItem item : items) {
			assertEquals("sub/inner", item.getSourceFileDirectoryPath());
			assertEquals(new File(dir, "sub/inner"), new File(item.getLastSavedDirPath()));
		}
		// The 80000-byte file is compared byte for byte after landing in sub/inner.
		assertArrayEquals(big, Files.readAllBytes(items[0].getFile().toPath()));
		assertEquals(new File(dir, "other"), upload.getFileItem("g").getFile().getParentFile());
	}

	@Test
	public void fileDataStartingAtTheBufferEndIsSavedOnce() throws Exception {
		byte[] data = bytes(5000, 12);
		// data in the buffer's last boundary length; headers ending with the buffer
		for (int offset : new int[] { 32 * 1024 - 10, 32 * 1024 + 2 }) {
			// 32 * 1024 is 32768, so the offsets are 32758 and 32770, just before and just after
			// that mark. The saved file must equal data exactly, with nothing doubled or dropped.
			FileUpload upload = upload(paddedTo(offset).file("f", "a.bin", data).request());
			upload.startUpload(dir);
			assertArrayEquals(data, Files.readAllBytes(upload.getFileItem("f").getFile().toPath()));
		}
	}

	@Test
	public void folderPathLeavingTheDirIsRefusedAndNothingIsWritten() throws Exception {
		final File base = tmp.newFolder("base");
		final FileUpload upload = upload(form().field("CU_FILE_DIR_PATH", "../x").file("f", "a.txt", "A".getBytes()).request());
		// The relative ../x would lead out of base, so code 2000 is expected, base stays empty and
		// no sibling folder is created.
		expectCode(2000, () -> upload.startUpload(base.getPath()));
		assertEquals(Arrays.asList("base"), Arrays.asList(tmp.getRoot().list()));
		assertEquals(0, base.list().length);
	}

	@Test
	public void refusesBadRequestsAndLeavesNoFile() throws Exception {
		final MockHttpServletRequest plain = form().field("a", "b").request();
		plain.setContentType("text/plain");
		// Changing only the content type to text/plain is enough to get 2000.
		expectCode(2000, () -> upload(plain).startUpload(dir));
		// A target folder that does not exist gives 2002 while autoMakeDirs is off.
		expectCode(2002, () -> upload(form().field("a", "b").request()).startUpload(dir + "missing"));

		final FileUpload total = upload(form().file("f", "a.txt", bytes(1000, 3)).request());
		total.setMaxTotalContentLength(500);
		// The 1000-byte file alone exceeds the 500-byte total limit, giving 2007.
		expectCode(2007, () -> total.startUpload(dir));

		final FileUpload size = upload(form().file("ok", "a.txt", bytes(10, 4)).file("f", "b.txt", bytes(70000, 5)).request());
		size.setMaxFileSize(1000);
		// The first 10-byte part is within the 1000-byte limit but the second, at 70000 bytes, is
		// not, so the whole request fails with 2008.
		expectCode(2008, () -> size.startUpload(dir));

		final FileUpload allowed = upload(form().file("f", "a.txt", bytes(10, 6)).file("g", "run.exe", bytes(10, 7)).request());
		// With TXT as the only allowed extension, run.exe fails the filter and the request gives
		// 2009.
		allowed.setFileFilters(new String[] { "TXT" });
		expectCode(2009, () -> allowed.startUpload(dir));

		final FileUpload denied = upload(form().file("f", "a.txt", bytes(10, 6)).request());
		// The extra true turns the list into a deny list, so a.txt itself is rejected.
		denied.setFileFilters(new String[] { "txt" }, true);
		expectCode(2009, () -> denied.startUpload(dir));
		// None of the refused uploads above left a file or folder in the temporary root.
		assertEquals(0, tmp.getRoot().list().length);

		FileUpload made = upload(form().file("f", "a.txt", bytes(10, 6)).request());
		// With autoMakeDirs on, the missing made folder is created and the file is saved in it.
		made.setAutoMakeDirs(true);
		made.startUpload(dir + "made");
		assertTrue(made.getFileItem("f").getFile().isFile());
	}
}
