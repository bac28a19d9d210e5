/*
 * Drives FileDownload against a 50000-byte file whose name holds Korean text and a space, checking
 * headers and body for full, ranged and stream downloads and the error codes for bad arguments.
 * Each test builds a fresh FileDownload on the shared mock request and response. The range tests
 * add a Range header to the request before making the call.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.bytes;
import static com.mitabex.TestSupport.licence;
import static com.mitabex.crossuploader.Codes.expectCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileDownloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The Content-Length and Content-Range values below follow from this length: 50000 bytes, so
	 * the last index is 49999.
	 */
	private final byte[] data = bytes(50000, 31);
	private String path;
	private MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
	private MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void setUp() throws Exception {
		// A valid licence is needed because startDownload is licence-checked, as the licence test
		// shows with code 7000.
		licence(true);
		File file = tmp.newFile("자료 a.bin");
		Files.write(file.toPath(), data);
		path = file.getPath();
	}

	@Test
	public void sendsTheFileWithResumeHeaders() throws Exception {
		new FileDownload(request, response, "UTF-8").startDownload(path, true, true);
		// The UTF-8 file name is percent-encoded inside the quotes, with the space sent as %20.
		assertEquals("attachment; filename=\"%EC%9E%90%EB%A3%8C%20a.bin\"", response.getHeader("Content-Disposition"));
		assertEquals("application/x-msdownload;charset=UTF-8", response.getContentType());
		assertEquals("bytes", response.getHeader("Accept-Ranges"));
		assertNotNull(response.getHeader("ETag"));
		assertEquals(String.valueOf(data.length), response.getHeader("Content-Length"));
		assertArrayEquals(data, response.getContentAsByteArray());
	}

	@Test
	public void rangeRequestAnswersPartialContentFromTheOffset() throws Exception {
		// The open-ended range from 12345 should give status 206, Content-Range 12345-49999/50000
		// and the remaining 37655 bytes.
		request.addHeader("Range", "bytes=12345-");
		new FileDownload(request, response, "UTF-8").startDownload(path, "part.bin", true, true);
		assertEquals(206, response.getStatus());
		assertEquals("bytes 12345-49999/50000", response.getHeader("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 12345, data.length), response.getContentAsByteArray());

		MockHttpServletRequest both = new MockHttpServletRequest("GET", "/download");
		// With an explicit end of 20000, the expected header and body are the same as for the
		// open-ended range: everything from 12345 to the last byte.
		both.addHeader("Range", "bytes=12345-20000");
		MockHttpServletResponse partial = new MockHttpServletResponse();
		new FileDownload(both, partial, "UTF-8").startDownload(path, "part.bin", true, true);
		assertEquals("bytes 12345-49999/50000", partial.getHeader("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 12345, data.length), partial.getContentAsByteArray());
	}

	@Test
	public void rangeWithoutResumeSendsTheWholeFile() throws Exception {
		request.addHeader("Range", "bytes=12345-");
		// The last flag is false here, so the Range header is ignored and the whole file comes
		// back with status 200.
		new FileDownload(request, response, "UTF-8").startDownload(path, true, false);
		assertEquals(200, response.getStatus());
		assertArrayEquals(data, response.getContentAsByteArray());
	}

	@Test
	public void streamDownloadAndRefusals() throws Exception {
		final FileDownload download = new FileDownload(request, response, "UTF-8");
		// Stream downloads take the length from the caller, and with the flag false the
		// disposition is inline.
		download.startStreamDownload(new ByteArrayInputStream(data), "s.bin", data.length, false);
		assertEquals("inline; filename=\"s.bin\"", response.getHeader("Content-Disposition"));
		assertArrayEquals(data, response.getContentAsByteArray());

		expectCode(3001, () -> download.startStreamDownload(null, "s.bin", 0, true));
		// The same FileDownload is reused for each refusal: a blank path gives 2004, a nonexistent
		// file 2003 and a blank download name 2005.
		expectCode(2004, () -> download.startDownload(" ", "a.bin"));
		expectCode(2003, () -> download.startDownload(path + ".missing"));
		expectCode(2005, () -> download.startDownload(path, " "));
	}
}
