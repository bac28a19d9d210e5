package com.mitabex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitabex.auth.NamoLicenseChecker;
import com.mitabex.crossuploader.CrossUploaderException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test helpers: the licence flags, multipart requests as a browser sends them, and exception checks.
 */
public final class TestSupport {

	/**
	 * Must not appear in any part's data, or the body would be split there.
	 */
	public static final String BOUNDARY = "----CrossUploaderTestBoundary7MA4YWxk";

	private TestSupport() {
	}

	/** Sets NamoLicenseChecker's checked and authenticated flags (true: tests begin behind the check). */
	public static void licence(boolean passed) throws Exception {
		// Both flags are static and outlive a test, so each test class sets them in setUp.
		for (String name : new String[] { "NLC_AUTH_FLAG", "NLC_AUTHENTICATED" }) {
			Field field = NamoLicenseChecker.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, passed);
		}
	}

	public static byte[] bytes(int length, long seed) {
		byte[] data = new byte[length];
		// A fixed seed gives the same bytes on every run; different seeds give different files.
		new Random(seed).nextBytes(data);
		return data;
	}

	public static Form form() {
		return new Form();
	}

	/** A form whose field "pad" puts the data of a file part f named a.bin, added next, at offset in the body. */
	public static Form paddedTo(int offset) {
		// This is the body length up to the empty file's data: the subtracted text is the CRLF
		// after the empty data plus the end delimiter.
		int head = form().field("pad", "").file("f", "a.bin", new byte[0]).body().length - ("\r\n--" + BOUNDARY + "--\r\n").length();
		// offset must be at least head, or the array size is negative; 'p' is one byte in UTF-8,
		// so pad chars equal body bytes.
		char[] pad = new char[offset - head];
		Arrays.fill(pad, 'p');
		return form().field("pad", new String(pad));
	}

	/** multipart/form-data body builder */
	public static final class Form {
		private final ByteArrayOutputStream _body = new ByteArrayOutputStream();

		public Form field(String name, String value) {
			// Values are UTF-8, matching the "UTF-8" charset the tests pass to FileUpload.
			return part("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n", value.getBytes(StandardCharsets.UTF_8));
		}

		public Form file(String name, String fileName, byte[] data) {
			return part("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n", data);
		}

		private Form part(String head, byte[] data) {
			write("--" + BOUNDARY + "\r\n" + head);
			_body.write(data, 0, data.length);
			write("\r\n");
			return this;
		}

		private void write(String text) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			_body.write(data, 0, data.length);
		}

		/**
		 * Builds a copy with the end delimiter, so the form can still take parts or be read again.
		 */
		public byte[] body() {
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			whole.write(_body.toByteArray(), 0, _body.size());
			byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
			whole.write(end, 0, end.length);
			return whole.toByteArray();
		}

		public MockHttpServletRequest request() {
			return request(body());
		}

		/**
		 * Static, so a test can send an altered body, such as a truncated one.
		 */
		public static MockHttpServletRequest request(byte[] body) {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
			request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
			request.setContent(body);
			return request;
		}
	}

	/**
	 * Unlike Runnable, this lets the lambda throw checked exceptions.
	 */
	public interface Call {
		void run() throws Exception;
	}

	/** The call throws CrossUploaderException whose message is the one of code (parameters aside). */
	public static void expect(int code, Call call) throws Exception {
		try {
			call.run();
		} catch (CrossUploaderException e) {
			String template = Pattern.quote(new CrossUploaderException(code).getMessage());
			// Each {0} to {9} placeholder becomes \E.*\Q, so any text matches there; e.g. "a {0}
			// b" becomes \Qa \E.*\Q b\E.
			String regex = template.replaceAll("\\{\\d\\}", "\\\\E.*\\\\Q");
			assertTrue(code + ": " + e.getMessage(), e.getMessage().matches(regex));
			return;
		}
		fail("no CrossUploaderException " + code);
	}
}
