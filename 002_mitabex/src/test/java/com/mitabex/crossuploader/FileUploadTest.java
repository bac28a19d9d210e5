/*
 * Tests FileUpload.startUpload on multipart parsing, temporary storage and refusals. File parts
 * are written as ~namo .tmp files in the target folder, while form fields are kept as values. The
 * single getters return the last value for a name, and the plural getters return all values in
 * body order. Refused requests must leave the folder empty, and deleteUploadedFiles removes what
 * an upload wrote.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.bytes;
import static com.mitabex.TestSupport.expect;
import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static com.mitabex.TestSupport.paddedTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitabex.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void setUp() throws Exception {
		licence(true);
		// The path has no trailing separator, so later checks add one where they append a folder
		// name.
		dir = tmp.getRoot().getPath();
	}

	private FileUpload upload(MockHttpServletRequest request) {
		return new FileUpload(request, new MockHttpServletResponse(), "UTF-8");
	}

	@Test
	public void savesFilePartsAsTempFilesAndKeepsFormParts() throws Exception {
		byte[] big = bytes(100000, 1);
		// Two title fields and two doc parts check which value the single-value getters return.
		FileUpload upload = upload(form().field("title", "제목").file("big", "C:\\docs\\big.bin", big)
				.file("doc", "a.txt", "A".getBytes()).file("doc", "b.txt", "BB".getBytes()).field("title", "second").request());
		upload.startUpload(dir);

		// getFormItem gives the last title, while getFormItems gives both titles in body order.
		assertEquals("second", upload.getFormItem("title"));
		assertEquals(Arrays.asList("제목", "second"), Arrays.asList(upload.getFormItems("title")));
		FileItem item = upload.getFileItem("big");
		// The Windows-style client path is cut at the last backslash, leaving big.bin.
		assertEquals("big.bin", item.getFileName());
		assertEquals("application/octet-stream", item.getContentType());
		assertEquals(big.length, item.getFileSize());
		// Until it is saved, the item keeps its temporary ~namo name ending in .tmp.
		assertTrue(item.getLastSavedFileName().matches("~namo.*\\.tmp"));
		assertArrayEquals(big, Files.readAllBytes(new File(item.getLastSavedFilePath()).toPath()));
		FileItem[] docs = upload.getFileItems("doc");
		assertEquals(2, docs.length);
		assertEquals("a.txt", docs[0].getFileName());
		// getFileItem returns the later doc part, the 2-byte b.txt.
		assertEquals(2, upload.getFileItem("doc").getFileSize());
		// Three file parts produce three temporary files, and the form fields add none.
		assertEquals(3, tmp.getRoot().list().length);

		upload.deleteUploadedFiles();
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void fileDataStartingAtTheBufferEndIsSavedOnce() throws Exception {
		byte[] data = bytes(5000, 8);
		// data in the buffer's last boundary length; headers ending with the buffer
		for (int offset : new int[] { 32 * 1024 - 10, 32 * 1024 + 2 }) {
			// Offsets 32758 and 32770 put the file part just before and just after 32 * 1024
			// bytes, and the saved content must match data exactly.
			FileUpload upload = upload(paddedTo(offset).file("f", "a.bin", data).request());
			upload.startUpload(dir);
			assertArrayEquals(data, Files.readAllBytes(upload.getFileItem("f").getFile().toPath()));
		}
	}

	@Test
	public void withoutDirSavesToSystemTempDir() throws Exception {
		FileUpload upload = upload(form().file("f", "a.txt", "A".getBytes()).request());
		// With no folder the parts go to java.io.tmpdir, so the test deletes the file itself.
		upload.startUpload();
		FileItem item = upload.getFileItem("f");
		assertEquals(new File(System.getProperty("java.io.tmpdir")), new File(item.getLastSavedDirPath()));
		assertTrue(item.deleteFile());
	}

	@Test
	public void refusesBadRequestsAndLeavesNoFile() throws Exception {
		final MockHttpServletRequest plain = form().field("a", "b").request();
		plain.setContentType("text/plain");
		expect(2000, () -> upload(plain).startUpload(dir));

		byte[] body = form().file("f", "a.txt", bytes(50000, 2)).body();
		// A body cut 10 bytes short also gives 2000.
		final byte[] cut = Arrays.copyOf(body, body.length - 10);
		expect(2000, () -> upload(TestSupport.Form.request(cut)).startUpload(dir));

		expect(2002, () -> upload(form().field("a", "b").request()).startUpload(dir + "/missing"));
		FileUpload made = upload(form().field("a", "b").request());
		made.setAutoMakeDirs(true);
		// autoMakeDirs creates the folder even when the request has no file part; the folder is
		// deleted so the empty-root check below holds.
		made.startUpload(dir + "/made");
		assertTrue(new File(dir, "made").isDirectory());
		assertTrue(new File(dir, "made").delete());

		final FileUpload total = upload(form().file("f", "a.txt", bytes(1000, 3)).request());
		total.setMaxTotalContentLength(500);
		expect(2007, () -> total.startUpload(dir));

		final FileUpload size = upload(form().file("ok", "a.txt", bytes(10, 4)).file("f", "b.txt", bytes(70000, 5)).request());
		size.setMaxFileSize(1000);
		// Only the 70000-byte part exceeds 1000, yet the whole request fails with 2008.
		expect(2008, () -> size.startUpload(dir));

		final FileUpload allowed = upload(form().file("f", "a.txt", bytes(10, 6)).file("g", "run.EXE", bytes(10, 7)).request());
		// An allow list of lowercase txt still rejects run.EXE with 2009.
		allowed.setFileFilters(new String[] { "txt" });
		expect(2009, () -> allowed.startUpload(dir));

		final FileUpload denied = upload(form().file("f", "a.txt", bytes(10, 6)).file("g", "run.exe", bytes(10, 7)).request());
		// A deny list of EXE catches run.exe, so extension matching ignores case here.
		denied.setFileFilters(new String[] { "EXE" }, true);
		expect(2009, () -> denied.startUpload(dir));

		// None of the refused requests left a file in the folder.
		assertEquals(0, tmp.getRoot().list().length);

		FileUpload passes = upload(form().file("f", "a.txt", bytes(10, 6)).request());
		// a.txt passes a deny list of exe and is saved non-empty.
		passes.setFileFilters(new String[] { "exe" }, true);
		passes.startUpload(dir);
		assertFalse(passes.getFileItem("f").isEmptyFile());
	}
}
