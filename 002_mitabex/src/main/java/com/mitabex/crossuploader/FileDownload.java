package com.mitabex.crossuploader;

import com.mitabex.auth.NamoLicenseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 파일 다운로드 클래스
 *
 */
public class FileDownload extends ThrowException {
	/**
	 * HttpServletRequest 객체
	 */
	private HttpServletRequest _request;

	/**
	 * HttpServletResponse 객체
	 */
	private HttpServletResponse _response;

	/**
	 * 사용자가 설정한 charset
	 */
	private String _charset;

	/**
	 * 브라우저에서 파일을 열지 않고, 강제로 파일을 다운로드 설정 값
	 * 
	 * true: 다운로드(attachment), false: 보기(inline)
	 */
	private boolean _attachment = false;

	/**
	 * 끊어진 파일을 다시 다운로드하기 위한 설정 값
	 */
	private boolean _resumable = false;

	/**
	 * 파일 다운로드를 위한 파일을 읽어오는 버퍼의 길이
	 */
	private final int _BUFFER_LEN = 32768;

	/**
	 * 멤버 변수 초기화
	 * 
	 * @param request 	HttpServletRequest 객체
	 * @param response	HttpServletResponse 객체
	 * @param charset	사용자가 설정한 charset
	 */
	private void initFileDownload(	HttpServletRequest request, HttpServletResponse response, String charset) {
		_request = request;
		_response = response;
		_charset = charset;
	}

	/**
	 * 생성자
	 * 
	 * @param request 	HttpServletRequest 객체
	 * @param response	HttpServletResponse 객체
	 */
	public FileDownload(HttpServletRequest request, HttpServletResponse response) {
		// The response's encoding is used both to encode the file name and in Content-Type. A null
		// or empty value falls back to UTF-8 in both places.
		initFileDownload(request, response, response.getCharacterEncoding());
	}

	/**
	 * 생성자
	 * 
	 * @param request 	HttpServletRequest 객체
	 * @param response	HttpServletResponse 객체
	 * @param charset	사용자가 설정한 charset
	 */
	public FileDownload(HttpServletRequest request, HttpServletResponse response, String charset) {
		initFileDownload(request, response, charset);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드
	 * 
	 * @param filePath					다운로드할 파일의 파일경로 이름 
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체		
	 */
	public void startDownload(String filePath) throws CrossUploaderException {
		startDownload(filePath, false, false);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드
	 * 
	 * @param filePath				다운로드할 파일의 파일경로 이름
	 * @param attachment			브라우저에서 파일을 열지 않고, 강제로 파일을 다운로드 설정<br>
	 *                                   true: 다운로드(브라우저 종류에 상관없이), false: 보기(브라우저가 처리할 수 있는 형식인 경우)
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startDownload(String filePath, boolean attachment)
			throws CrossUploaderException {
		startDownload(filePath, attachment, false);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드
	 * 
	 * @param filePath		다운로드할 파일의 파일경로 이름
	 * @param attachment	브라우저에서 파일을 열지 않고, 강제로 파일을 다운로드 설정<br>
	 *                      true: 다운로드(브라우저 종류에 상관없이), false: 보기(브라우저가 처리할 수 있는 형식인 경우)
	 * @param resumable		끊어진 파일을 다시 다운로드하기 위한 설정 값[true, false]<br>
	 *                           true:  끊어진 파일을 다시 다운로드<br>
	 *                           false: 끊어진 파일을 이어서 다운로드하지 않음.
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startDownload(String filePath, boolean attachment, boolean resumable)
			throws CrossUploaderException {

		if (filePath == null || filePath.trim().compareTo("") == 0)
			throwException(ExceptionCode.INVALID_FILEPATH);

		filePath = filePath.trim();
		File file = new File(filePath);

		if (!file.exists() || !file.isFile())
			throwException(ExceptionCode.FILE_NOT_FOUND);

		String fileName = file.getName();

		try {
			// With UTF-8 or no charset the name is percent-encoded, e.g. "a b+c.txt" becomes
			// "a+b%2Bc.txt". Any other charset gives its raw bytes re-read as ISO-8859-1, one char
			// per byte.
			if (_charset == null || _charset.compareTo("") == 0 || _charset.toUpperCase().compareTo("UTF-8") == 0)
				fileName = URLEncoder.encode(fileName, "UTF-8");
			else
				fileName = new String(fileName.getBytes(_charset), "8859_1");
		} catch (UnsupportedEncodingException e) {
			throwException(ExceptionCode.UNSUPPORTED_ENCODING, e.getMessage());
		}

		// The encoded name goes to the overload that runs the license check. Callers who pass
		// their own fileName there get no such encoding.
		startDownload(filePath, fileName, attachment, resumable);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드<br>
	 * 
	 * @param filePath					다운로드할 파일의 파일경로 이름
	 * @param fileName					사용자가 파일의 이름을 다르게 하고자 하는 경우 설정
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startDownload(String filePath, String fileName)
			throws CrossUploaderException {
		startDownload(filePath, fileName, false, false);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드<br>
	 * 
	 * @param filePath					다운로드할 파일의 파일경로 이름
	 * @param fileName					사용자가 파일의 이름을 다르게 하고자 하는 경우 설정
	 * @param attachment				브라우저에서 파일을 열지 않고, 강제로 파일을 다운로드 설정<br>
	 *                                   true: 다운로드(브라우저 종류에 상관없이), false: 보기(브라우저가 처리할 수 있는 형식인 경우)
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startDownload(String filePath, String fileName, boolean attachment)
			throws CrossUploaderException {
		startDownload(filePath, fileName, attachment, false);
	}

	/**
	 * 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드<br>
	 * 
	 * @param filePath		다운로드할 파일의 파일경로 이름
	 * @param fileName		사용자가 파일의 이름을 다르게 하고자 하는 경우 설정
	 * @param attachment	브라우저에서 파일을 열지 않고, 강제로 파일을 다운로드 설정<br>
	 *                      true: 다운로드(브라우저 종류에 상관없이), false: 보기(브라우저가 처리할 수 있는 형식인 경우)
	 * @param resumable		끊어진 파일을 다시 다운로드하기 위한 설정 값[true, false]<br>
	 *                          true:  끊어진 파일을 다시 다운로드<br>
	 *                          false: 끊어진 파일을 이어서 다운로드하지 않음.
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startDownload(String filePath, String fileName,
			boolean attachment, boolean resumable) throws CrossUploaderException {

		// The license check runs before any validation or header, so an invalid license leaves the
		// response untouched.
		if (!NamoLicenseChecker.check(_request)) {
			throw new CrossUploaderException(ExceptionCode.LICENSE_INVALID);
		}

		if (filePath == null || filePath.trim().compareTo("") == 0)
			throwException(ExceptionCode.INVALID_FILEPATH);
		
		filePath = filePath.trim();
		
		File file = new File(filePath);

		if (!file.exists() || !file.isFile())
			throwException(ExceptionCode.FILE_NOT_FOUND);

		if (fileName == null || fileName.trim().compareTo("") == 0)
			throwException(ExceptionCode.INVALID_FILENAME);
		
		fileName = fileName.trim();

		// Stored on the instance because the header helpers read these fields instead of taking
		// parameters.
		_attachment = attachment;
		_resumable = resumable;

		// Headers must be set before download gets the output stream, since writing body bytes
		// commits the response.
		setResponseHeader(file, fileName);

		// A non-resumable download always starts at byte 0, whatever Range header the request
		// carries.
		download(file, _resumable ? getRangeValue() : 0L);
	}

	/**
	 * InputStream 파일 다운로드<br>
	 * 기본으로 브라우저에서 열 수 있는 확장자는 다운로드가 아닌 메모리에 보기, 사용할 수 없는 경우 다운로드<br>
	 * 
	 * @param is						다운로드할 파일의 InputStream
	 * @param fileName					확장자를 포함한 파일 이름
	 * @param contentLength				응답의 Content-Length (bytes)
	 * @param attachment				true: 다운로드(브라우저 종류에 상관없이), false: 보기(브라우저가 처리할 수 있는 형식인 경우)
	 * @throws CrossUploaderException	에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	public void startStreamDownload(InputStream is, String fileName,
			long contentLength, boolean attachment)
			throws CrossUploaderException {

		if (is == null)
			throwException(ExceptionCode.INVALID_INPUTSTREAM);

		if (fileName == null || fileName.trim().compareTo("") == 0)
			throwException(ExceptionCode.INVALID_FILENAME);
		
		fileName = fileName.trim();

		_attachment = attachment;
		// Stream downloads never honour Range. No Accept-Ranges or ETag is sent, and the stream is
		// read from its start.
		_resumable = false;

		setResponseHeaderForNormal(contentLength, fileName);

		download(is, 0L);
	}

	/**
	 * 헤더 정보 설정
	 * 
	 * @param file		파일
	 * @param fileName	확장자를 포함한 파일 이름
	 */
	private void setResponseHeader(File file, String fileName) {

		if (_resumable)
			setResponseHeaderForResumable(file, fileName);
		else
			setResponseHeaderForNormal(file.length(), fileName);
	}

	/**
	 * 일반적인 다운로드를 위한 헤더 정보 설정
	 * 
	 * @param fileSize	파일 사이즈
	 * @param fileName	확장자를 포함한 파일 이름
	 */
	private void setResponseHeaderForNormal(long fileSize, String fileName) {

		addResponseHeaderField("Content-Disposition", getContentDisposition(fileName));

		_response.setContentLengthLong(fileSize);

		String contentType = getContentType();
		_response.setContentType(contentType);
	}

	/**
	 * 이어받기 가능한 다운로드를 위한 헤더 정보 설정
	 * 
	 * @param file		파일
	 * @param fileName	확장자를 포함한 파일 이름
	 */
	private void setResponseHeaderForResumable(File file, String fileName) {

		addResponseHeaderField("Content-Disposition", getContentDisposition(fileName));

		String contentType = getContentType();
		_response.setContentType(contentType);

		// A Range header gets a 206 with Content-Range. For example, file length 1000 and
		// "bytes=500-" give "bytes 500-999/1000" and Content-Length 500. The ETag sent back is
		// whatever If-Range the client supplied.
		if (isResumableRequest()) {
			_response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			addResponseHeaderField("ETag", _request.getHeader("IF-RANGE"));
			addResponseHeaderField("Content-Range", getContentRange(file.length()));
			_response.setContentLengthLong(file.length() - getRangeValue());
		} else {
			// A first request advertises byte ranges and sends Last-Modified and an ETag, so the
			// client can later resume with If-Range.
			addResponseHeaderField("Last-Modified", getLastModified(file));
			_response.addHeader("Accept-Ranges", "bytes");
			addResponseHeaderField("ETag", getEtag(file));
			_response.setContentLengthLong(file.length());
		}
	}

	/**
	 * etag info for partial download
	 * 
	 * @param file		파일
	 */
	private String getEtag(File file) {

		// Seeding Random with the modification time makes nextLong repeat for the same file. The
		// ETag therefore stays stable until the file is modified or its path changes, since
		// File.hashCode depends on the path.
		Random rn = new Random(file.lastModified());

		return MessageFormat.format(
				"\"{0}{1}{2}\"",
				new Object[] { 
						Long.toHexString(file.lastModified()),
			            Long.toHexString(rn.nextLong()),
			            Integer.toHexString(file.hashCode())
				});
	}

	/**
	 * 다운로드 시 브라우저에서 파일을 열거나 다운로드하기 위한 인자값<br>
	 * 파일 이름의 +(플러스)는 %20으로 변경
	 * 
	 * @param fileName	확장자를 포함한 파일 이름
	 */
	private String getContentDisposition(String fileName) {
		String contentDisposition = (_attachment ? "attachment; " : "inline; ");
		// URLEncoder writes spaces as "+", so this turns them back into %20; a literal plus was
		// already "%2B" and is unaffected. Under a non-UTF-8 charset the name is not
		// percent-encoded, so any plus in it also becomes %20.
		contentDisposition += "filename=\"" + fileName.replaceAll("[+]", "%20") + "\"";

		return contentDisposition;
	}

	/**
	 * 다운로드용 Content-Type(application/x-msdownload) 값
	 */
	private String getContentType() {
		// The type is always application/x-msdownload; only the charset varies, with UTF-8 when
		// _charset is null or empty.
		String contentType = "application/x-msdownload;charset=";

		if (_charset == null || _charset.compareTo("") == 0)
			contentType += "UTF-8";
		else
			contentType += _charset;

		return contentType;
	}

	/**
	 * 부분 다운로드를 위한 Content-Range 값
	 * 
	 * @param fileSize	파일 사이즈
	 * @return 			"bytes 시작-끝/전체" 형식의 Content-Range 값
	 */
	private String getContentRange(long fileSize) {
		return "bytes "+ String.valueOf(getRangeValue()) + "-" + String.valueOf(fileSize - 1L) + "/" + String.valueOf(fileSize);
	}

	/**
	 * 부분 다운로드를 위한 시작 값, 지정하지 않을 경우 처음 부분부터 다운로드
	 * 
	 * @return rangeValue 	Range에서 시작 값
	 */
	private long getRangeValue() {
		// Only the start of the first range is used. Example: "bytes=500-999" is upper-cased, then
		// the letters B, Y, T, E, S and "=" are removed, leaving "500-999", so 500 is returned. A
		// suffix range "bytes=-500" gives 0. A non-numeric start makes Long.parseLong throw
		// NumberFormatException.
		long rangeValue = 0L;
		String rangeStr = _request.getHeader("RANGE");

		if (rangeStr != null) {
			rangeStr = rangeStr.toUpperCase().replaceAll("[BYTES]", "").replaceAll("[=]", "");
			String rangeFrom = rangeStr.split("[-]")[0].trim();
			rangeValue = rangeFrom.compareTo("") == 0 ? 0L : Long.parseLong(rangeFrom, 10);
		}

		return rangeValue;
	}

	/**
	 * 파일의 최종 수정 일자
	 * 
	 * @return 	GMT 형식의 최종 수정 일자 문자열
	 */
	private String getLastModified(File file) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(file.lastModified()));
	}

	/**
	 * 중복되지 않는 이름으로 HEADER 필드 설정
	 * 
	 * @param name	HEADER 필드 명
	 * @param value	HEADER 필드 값
	 */

	private void addResponseHeaderField(String name, String value) {
		// setHeader replaces an earlier value, so each name keeps one value even if this is called
		// twice.
		if (_response.containsHeader(name))
			_response.setHeader(name, value);
		else
			_response.addHeader(name, value);
	}

	/**
	 * 다시 다운로드 요청인지?<br>
	 * 
	 * @return resumable 설정 값	- true: 다시 다운로드, false: 처음부터 다운로드
	 */
	private boolean isResumableRequest() {
		// Any Range header counts here, whatever its form.
		if (_request.getHeader("RANGE") != null)
			return true;
		else
			return false;
	}

	/**
	 * File의 InputStream 객체를 생성하여 파일을 브라우저로 전송
	 * 
	 * @param file 							다운로드할 File 객체
	 * @param rangeValue 					부분 다운로드를 위한 rangeValue
	 * @throws CrossUploaderException 		에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	private void download(File file, long rangeValue) throws CrossUploaderException {
		FileInputStream fis = null;
		BufferedInputStream bfis = null;
		ServletOutputStream sos = null;
		BufferedOutputStream bfos = null;

		try {
			fis = new FileInputStream(file);
			bfis = new BufferedInputStream(fis);
			sos = _response.getOutputStream();
			bfos = new BufferedOutputStream(sos);

			this.downloadStream(bfis, bfos, rangeValue);
		} catch (FileNotFoundException e) {
			throwException(ExceptionCode.FILE_NOT_FOUND);
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		} finally {
			try {
				if (fis != null) fis.close();
				if (bfis != null) bfis.close();
				if (sos != null) sos.close();
				if (bfos != null) bfos.close();
			} catch (IOException e) {
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}
		}
	}

	/**
	 * InputStream 객체의 내용을 브라우저로 전송
	 * 
	 * @param is							다운로드할 InputStream
	 * @param rangeValue					부분 다운로드를 위한 rangeValue
	 * @throws CrossUploaderException		에러 코드와 에러 메시지를 포함한 예외처리 객체
	 */
	private void download(InputStream is, long rangeValue) throws CrossUploaderException {
		BufferedInputStream bfis = null;
		ServletOutputStream sos = null;
		BufferedOutputStream bfos = null;

		try {
			bfis = new BufferedInputStream(is);
			sos = _response.getOutputStream();
			bfos = new BufferedOutputStream(sos);

			this.downloadStream(bfis, bfos, rangeValue);
		} catch (FileNotFoundException e) {
			throwException(ExceptionCode.FILE_NOT_FOUND);
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		} finally {
			try {
				if (bfis != null) bfis.close();
				if (sos != null) sos.close();
				if (bfos != null) bfos.close();
			} catch (IOException e) {
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}
		}
	}

	/**
	 * BufferedInputStream 객체의 input값을 BufferedOutputStream 객체의 output에 전송
	 * 
	 * @param bfis			BufferedInputStream	객체
	 * @param bfos			BufferedOutputStream 객체
	 * @param rangeValue	부분 다운로드를 위한 rangeValue
	 */
	private void downloadStream(BufferedInputStream bfis, BufferedOutputStream bfos, long rangeValue) throws IOException {
		// The skipped bytes match the offset reported in Content-Range, so the body starts where
		// that header says.
		bfis.skip(rangeValue);

		byte[] buffer = new byte[_BUFFER_LEN];
		int len = 0;

		// Only len bytes are written each pass, so a short final read sends no leftover buffer
		// data.
		while((len = bfis.read(buffer)) != -1) {
			bfos.write(buffer, 0, len);

			// fill() : Sets every element in array to value
			Arrays.fill(buffer, (byte) 0);
		}

		// Flushing pushes bytes still held in BufferedOutputStream to the servlet stream.
		bfos.flush();
	}
}
