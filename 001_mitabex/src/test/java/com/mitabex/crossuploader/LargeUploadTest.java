/*
 * Exercises the chunked upload flow of FileUpload. First, startConfig registers big.bin and
 * answers with JSON giving a key and the current temp size. Then startLargeUpload requests append
 * slices of the 90000-byte data at given offsets until the full size has arrived. The group id and
 * folder path fields decide where the .temp and ._cu_ info files live, and a RESUME config with
 * the same fields finds the earlier key. Each step uses a fresh FileUpload built from a new mock
 * form.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.bytes;
import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static com.mitabex.crossuploader.Codes.expectCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mitabex.TestSupport.Form;
import com.mitabex.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

public class LargeUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] data = bytes(90000, 21);
	private String dir;

	@Before
	public void setUp() throws Exception {
		licence(true);
		dir = tmp.getRoot().getPath() + File.separator;
	}

	/**
	 * Builds form fields describing big.bin in folder docs under the given group; the declared
	 * size is the full data length.
	 */
	private Form fileInfo(String mode, String group) {
		return form().field("CU_UPLOAD_MODE", mode).field("CU_FILE_GROUP_ID", group).field("CU_FILE_DIR_PATH", "docs")
				.field("CU_FILE_NAME", "big.bin").field("CU_FILE_SIZE", String.valueOf(data.length));
	}

	private String config(String mode) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FileUpload(fileInfo(mode, "g1").request(), response, "UTF-8").startConfig(dir);
		// Only the response body is returned, because the config result is read back from it as
		// JSON.
		return response.getContentAsString().trim();
	}

	private static String json(String json, String key) {
		// Takes the value after the key, skipping an optional opening quote and stopping at a
		// quote, comma or brace. For {"tempFileSize":50000} and key tempFileSize it yields 50000,
		// and a quoted value comes back without its quotes.
		Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}

	private FileUpload chunk(String group, String key, int from, int to, MockHttpServletResponse response) throws Exception {
		// Each chunk request names the start offset, the key from config and the same file info,
		// and carries only the bytes from..to as the CU_FILE part.
		FileUpload upload = new FileUpload(form().field("CU_START_FILE_POS", String.valueOf(from)).field("CU_FILE_GROUP_ID", group)
				.field("CU_FILE_DIR_PATH", "docs").field("CU_FILE_NAME_KEY", key).field("CU_FILE_NAME", "big.bin")
				.field("CU_FILE_SIZE", String.valueOf(data.length)).file("CU_FILE", "blob", Arrays.copyOfRange(data, from, to))
				.request(), response, "UTF-8");
		upload.startLargeUpload(dir);
		return upload;
	}

	@Test
	public void configMakesTempAndInfoFilesAndResumeFindsThem() throws Exception {
		String first = config("NEW");
		String key = json(first, "fileNameKey");
		assertEquals("0", json(first, "tempFileSize"));
		assertEquals("false", json(first, "isExistedFile"));
		// The temp and info files sit under the group folder followed by the docs folder path, and
		// both are named by the key.
		File folder = new File(dir, "g1/docs");
		File temp = new File(folder, key + ".temp");
		File info = new File(folder, key + "._cu_");
		assertTrue(temp.isFile());
		// The info file is INI-style, with the original name and declared size in its FILE_INFO
		// section.
		assertEquals("big.bin", new Utils().GetIniValue("FILE_INFO", "CU_FILE_NAME", info.getPath()));
		assertEquals("90000", new Utils().GetIniValue("FILE_INFO", "CU_FILE_SIZE", info.getPath()));
		// The .v2 in the parent folder name must not be taken as the key's extension, so the key
		// comes back whole.
		assertEquals(key, new Utils().GetFileNameWithoutExtension(folder.getPath() + ".v2" + File.separator + key));

		// Growing the temp file by hand to 1234 bytes shows that RESUME reports the temp file's
		// current length.
		Files.write(temp.toPath(), new byte[1234]);
		String resumed = config("RESUME");
		assertEquals(key, json(resumed, "fileNameKey"));
		assertEquals("1234", json(resumed, "tempFileSize"));
		assertEquals("true", json(resumed, "isExistedFile"));

		MockHttpServletResponse other = new MockHttpServletResponse();
		new FileUpload(fileInfo("RESUME", "g2").request(), other, "UTF-8").startConfig(dir);
		// Group g2 has no earlier registration, so it gets a new key and isExistedFile false.
		assertNotEquals(key, json(other.getContentAsString(), "fileNameKey"));
		assertEquals("false", json(other.getContentAsString(), "isExistedFile"));

		// A group id of ../out leads out of the target directory and is refused with 2000.
		expectCode(2000, () -> new FileUpload(fileInfo("NEW", "../out").request(), new MockHttpServletResponse(), "UTF-8").startConfig(dir));

		// A plain file named g3 occupies the spot where the group folder would be created, so
		// config fails with 5000.
		Files.write(new File(dir, "g3").toPath(), new byte[1]);
		expectCode(5000, () -> new FileUpload(fileInfo("NEW", "g3").request(), new MockHttpServletResponse(), "UTF-8").startConfig(dir));
	}

	@Test
	public void chunksAppendUntilTheFileIsComplete() throws Exception {
		String key = json(config("NEW"), "fileNameKey");

		MockHttpServletResponse response = new MockHttpServletResponse();
		FileUpload upload = chunk("g1", key, 0, 50000, response);
		// Sending 50000 of the 90000 bytes leaves the upload TRANSFERRING, and the JSON reply
		// reports the temp size reached.
		assertEquals("TRANSFERRING", upload.getLargeUploadStatus());
		assertEquals("{\"largeUploadStatus\":\"TRANSFERRING\",\"tempFileSize\":50000}", response.getContentAsString().trim());

		// Appending the remaining 40000 bytes from offset 50000 brings the size to 90000 and the
		// status to COMPLETION.
		upload = chunk("g1", key, 50000, data.length, new MockHttpServletResponse());
		assertEquals("COMPLETION", upload.getLargeUploadStatus());
		// The finished file is expected under docs without the group folder, still named key.temp,
		// and the group's info file is gone.
		File done = new File(dir, "docs/" + key + ".temp");
		assertArrayEquals(data, Files.readAllBytes(done.toPath()));
		assertFalse(new File(dir, "g1/docs/" + key + "._cu_").exists());
		// The completed item reports the original name and folder and points at the finished file.
		FileItem item = upload.getFileItem("CU_FILE");
		assertEquals("big.bin", item.getFileName());
		assertEquals("docs", item.getSourceFileDirectoryPath());
		assertEquals(done, item.getFile());
	}

	@Test
	public void unknownKeyThrowsAndEscapingPathCancels() throws Exception {
		// A key that config never issued gives 2003.
		expectCode(2003, () -> chunk("g1", "nokey", 0, 10, new MockHttpServletResponse()));
		String key = json(config("NEW"), "fileNameKey");
		// A group that climbs out of the directory does not throw here; instead the upload ends
		// with status CANCELLATION.
		assertEquals("CANCELLATION", chunk("../../g1", key, 0, 10, new MockHttpServletResponse()).getLargeUploadStatus());
	}
}
