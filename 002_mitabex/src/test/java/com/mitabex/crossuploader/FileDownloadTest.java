/*
 * Checks FileDownload against a 70000-byte file whose name has Korean text and a space, covering
 * full downloads, ranged downloads, refusals and stream downloads. These tests show the first
 * boolean of startDownload choosing attachment over inline disposition and the second turning on
 * Range handling. Each test sets headers on the shared request before building a FileDownload.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.bytes;
import static com.mitabex.TestSupport.expect;
import static com.mitabex.TestSupport.licence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
	 * At 70000 bytes the last index is 69999, which the Content-Range expectations use.
	 */
	private final byte[] data = bytes(70000, 9);
	private String path;
	private MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
	private MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void setUp() throws Exception {
		licence(true);
		File file = tmp.newFile("보고서 1.bin");
		Files.write(file.toPath(), data);
		path = file.getPath();
	}

	@Test
	public void sendsTheFileAsAttachmentWithResumeHeaders() throws Exception {
		new FileDownload(request, response, "UTF-8").startDownload(path, true, true);
		// The UTF-8 file name is percent-encoded inside the quotes, with the space sent as %20.
		assertEquals("attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C%201.bin\"", response.getHeader("Content-Disposition"));
		assertEquals("application/x-msdownload;charset=UTF-8", response.getContentType());
		assertEquals("bytes", response.getHeader("Accept-Ranges"));
		assertNotNull(response.getHeader("ETag"));
		// Resume support adds ETag and Last-Modified besides Accept-Ranges.
		assertNotNull(response.getHeader("Last-Modified"));
		assertEquals(data.length, response.getContentLength());
		assertArrayEquals(data, response.getContentAsByteArray());
	}

	@Test
	public void rangeRequestAnswersPartialContentFromTheOffset() throws Exception {
		request.addHeader("Range", "bytes=40000-");
		// With the first flag false, the named part.bin is sent inline, and the 40000 offset
		// leaves 30000 bytes in the 206 body.
		new FileDownload(request, response, "UTF-8").startDownload(path, "part.bin", false, true);
		assertEquals(206, response.getStatus());
		assertEquals("bytes 40000-69999/70000", response.getHeader("Content-Range"));
		assertEquals("inline; filename=\"part.bin\"", response.getHeader("Content-Disposition"));
		assertArrayEquals(Arrays.copyOfRange(data, 40000, data.length), response.getContentAsByteArray());

		MockHttpServletRequest both = new MockHttpServletRequest("GET", "/download");
		// An end of 49999 changes nothing: the test expects the same header and the bytes from
		// 40000 to the end of the file.
		both.addHeader("Range", "bytes=40000-49999");
		MockHttpServletResponse partial = new MockHttpServletResponse();
		new FileDownload(both, partial, "UTF-8").startDownload(path, "part.bin", false, true);
		assertEquals("bytes 40000-69999/70000", partial.getHeader("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 40000, data.length), partial.getContentAsByteArray());
	}

	@Test
	public void rangeWithoutResumeSendsTheWholeFile() throws Exception {
		request.addHeader("Range", "bytes=40000-");
		// The resume flag is false, so Range is ignored and the full 70000 bytes come back with
		// status 200.
		new FileDownload(request, response, "UTF-8").startDownload(path, false, false);
		assertEquals(200, response.getStatus());
		assertArrayEquals(data, response.getContentAsByteArray());
	}

	@Test
	public void refusesEmptyPathMissingFileAndEmptyName() throws Exception {
		final FileDownload download = new FileDownload(request, response, "UTF-8");
		// A blank path gives 2004, a nonexistent file 2003 and a blank download name 2005.
		expect(2004, () -> download.startDownload(" ", "a.bin"));
		expect(2003, () -> download.startDownload(path + ".missing"));
		expect(2005, () -> download.startDownload(path, " "));
		// None of these refusals set a disposition header on the response.
		assertNull(response.getHeader("Content-Disposition"));
	}

	@Test
	public void streamDownloadNeedsNoLicenceAndRefusesNullStream() throws Exception {
		// Stream downloads still work under the refused licence, unlike startDownload in the
		// licence test.
		licence(false);
		final FileDownload download = new FileDownload(request, response, "UTF-8");
		download.startStreamDownload(new ByteArrayInputStream(data), "s.bin", data.length, true);
		// The flag true gives attachment, and the content length is the one passed in.
		assertEquals("attachment; filename=\"s.bin\"", response.getHeader("Content-Disposition"));
		assertEquals(data.length, response.getContentLength());
		assertArrayEquals(data, response.getContentAsByteArray());
		// A null stream gives 3001.
		expect(3001, () -> download.startStreamDownload(null, "s.bin", 0, true));
	}
}
