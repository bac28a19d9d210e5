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
 * <code>FileDownload</code>클래스입니다.
 * <br>서버에 저장된(물리적인) 파일을 클라이언트로 전송할 때 사용하는 클래스입니다.
 *
 *
 */
public class FileDownload extends ThrowException{

	/**
	 * HttpServletRequest
	 */
	private HttpServletRequest _request;

	/**
	 * HttpServletResponse
	 */
	private HttpServletResponse _response;

	/**
	 * response charset
	 */
	private String _charset;

	/**
	 * Content-disposition 옵션을 attachment 로 사용할지 유무
	 */
	private boolean _attachment = false;

	/**
	 * resume 다운로드을 허용할지 유무
	 */
	private boolean _resumable = false;
	
	/**
	 * 다운로드 버퍼 크기.
	 */
	private final int _BUFFER_LEN = 1024 * 32;

	/**
	 * 필드 초기화
	 *
	 * @param request  HTTP 요청 데이터들을 담은 request 객체
	 * @param response 응답할 response 객체
	 * @param charset  response 객체에 설정할 charset
	 */
	private void initFileDownload(HttpServletRequest request, HttpServletResponse response, String charset){

		_request = request;
		_response = response;
		_charset = charset;
	}
	
	/**
	 * Constructor
	 *
	 * @param request  HTTP 요청 데이터들을 담은 request 객체
	 * @param response 응답할 response 객체
	 */
	public FileDownload(HttpServletRequest request, HttpServletResponse response){
		// The charset is read from the response once, at construction time. A later change to the
		// response encoding does not reach this object.
		initFileDownload(request, response, response.getCharacterEncoding());
	}

	/**
	 * Constructor
	 *
	 * @param request  HTTP 요청 데이터들을 담은 request 객체
	 * @param response 응답할 response 객체
	 * @param charset  response 객체에 설정할 charset
	 */
	public FileDownload(HttpServletRequest request, HttpServletResponse response, String charset){
		initFileDownload(request, response, charset);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * <br>기본 Option(Content-disposition: inline, resume 다운로드 사용여부: false)으로 파일을 다운로드합니다.
	 * <br>다운로드 파일명은 파일의 실제 파일명을 그대로 사용합니다.
	 * 
	 * @param path 다운로드할 파일의 full path name 을 설정 한다.
	 * @throws CrossUploaderException 다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path) throws CrossUploaderException{
		startDownload(path, false, false);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * <br>Content-disposition 옵션을 파라메터로 받아, 기본 Option(resume 다운로드 사용여부: false)으로 파일을 다운로드합니다.
	 *
	 * <br>다운로드 파일명은 파일의 실제 파일명을 그대로 사용합니다.
	 * 
	 * @param path 다운로드할 파일의 full path name 을 설정 한다.
	 * @param contentDisposition true: Content-disposition 옵션을 attachment 로 설정한다.
	 *                 false: Content-disposition 옵션을 inline 으로 설정한다.
	 * @throws CrossUploaderException 다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path, boolean contentDisposition) throws CrossUploaderException{
		startDownload(path, contentDisposition, false);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.<br>
	 * Content-disposition, resume 다운로드 사용 여부를 파라메터로 받아, 기본 Option으로 파일을 다운로드합니다.<br>
	 * charset이 설정되지 않았거나 UTF-8일 때 UTF-8 형식으로 URL 인코딩됩니다.<br>
	 * 
	 * @param path
	 *            다운로드할 파일의 full path name 을 설정한다.
	 * @param contentDisposition
	 *            Content Disposition 을 설정한다. true: Content-disposition
	 *            옵션을 attachment 로 설정한다. false: Content-disposition 옵션을
	 *            inline 으로 설정한다.
	 * @param resume
	 *            resume 다운로드를 사용할 것인지를 설정한다.
	 * @throws CrossUploaderException
	 *             다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path, boolean contentDisposition, boolean resume) throws CrossUploaderException{
		if(path == null || path.trim().compareTo("") == 0){
			throwException(ExceptionCode.INVALID_FILEPATH);
		}

		String trimPath = path.trim();
		File f = new File(trimPath);
		if(!(f.exists() && f.isFile())){
			throwException(ExceptionCode.FILE_NOT_FOUND);
		}

		String filename = f.getName();
		try{
			// For a charset other than UTF-8, each byte of the name in that charset becomes one
			// ISO-8859-1 char, so the header carries the raw encoded bytes. Otherwise the name is
			// URL-encoded as UTF-8.
			if(_charset != null && _charset.compareTo("") != 0 && _charset.toUpperCase().compareTo("UTF-8") != 0){
				filename = new String(filename.getBytes(_charset), "8859_1");
			}
			else{
				filename = URLEncoder.encode(filename, "UTF-8");
			}
		}
		catch(UnsupportedEncodingException ue){
			throwException(ExceptionCode.UNSUPPORTED_ENCODING, ue.getMessage());
		}
		
		// Passes the trimmed path. The overload below checks it again, together with the license
		// and the file name.
		startDownload(trimPath, filename, contentDisposition, resume);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * <br>기본 Option(Content-disposition: inline, resume 다운로드 사용여부: false)으로 파일을 다운로드합니다.
	 *
	 * @param path 다운로드할 파일의 full path name 을 설정 한다.
	 * @param filename 다운로드 파일명을 설정한다.
	 * @throws CrossUploaderException 다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path, String filename) throws CrossUploaderException{
		startDownload(path, filename, false, false);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * <br>Content-disposition 옵션을 파라메터로 받아, 기본 Option(resume 다운로드 사용여부: false)으로 파일을 다운로드합니다.
	 *
	 * @param path 다운로드할 파일의 full path name 을 설정 한다.
	 * @param filename 다운로드 파일명을 설정한다.
	 * @param contentDisposition true: Content-disposition 옵션을 attachment 로 설정한다.
	 *                 false: Content-disposition 옵션을 inline 으로 설정한다.
	 * @throws CrossUploaderException 다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path, String filename, boolean contentDisposition) throws CrossUploaderException{
		startDownload(path, filename, contentDisposition, false);
	}

	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * <br>Content-disposition, resume 다운로드 사용 여부를 파라메터로 받아, 기본 Option으로 파일을 다운로드합니다.
	 *
	 * @param path 다운로드할 파일의 full path name 을 설정 한다.
	 * @param filename 서비스로 전송할 파일명을 설정 한다.
	 * @param contentDisposition Content Disposition 을 설정한다.
	 *                 true: Content-disposition 옵션을 attachment 로 설정한다.
	 *                 false: Content-disposition 옵션을 inline 으로 설정한다.
	 * @param resume resume 다운로드를 사용할 것인지를 설정한다.
	 * @throws CrossUploaderException 다운로드할 파일의 파일 경로 또는 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startDownload(String path, String filename, boolean contentDisposition, boolean resume) throws CrossUploaderException{
		// The license is checked before any argument, so an unlicensed call fails with code 7000
		// even when the path is invalid.
		if(!NamoLicenseChecker.check(_request)){
			throw new CrossUploaderException(7000);
		}

		if(path == null || path.trim().compareTo("") == 0){
			throwException(ExceptionCode.INVALID_FILEPATH);
		}

		String trimPath = path.trim();
		File f = new File(trimPath);
		if(!(f.exists() && f.isFile())){
			throwException(ExceptionCode.FILE_NOT_FOUND);
		}

		if(filename == null || filename.trim().compareTo("") == 0){
			throwException(ExceptionCode.INVALID_FILENAME);
		}

		String trimFilename = filename.trim();
		// These options are stored on the instance, so each call overwrites those of the previous
		// call.
		_attachment = contentDisposition;
		_resumable = resume;

		// Headers and status must be set before download() obtains the output stream. Once the
		// body is written, the response may be committed.
		setResponseHeader(f, trimFilename);

		// The start offset comes from the Range header only when resume is on. Otherwise the whole
		// file is sent, even if the client asked for a range.
		download(f, _resumable ? getRangeValue() : 0L);
	}
	
	/**
	 * 다운로드를 요청한다. 이 method 을 호출하면 다운로드 동작을 수행합니다.
	 * 
	 * @param stream 파일 inputStream
	 * @param filename 서비스로 전송할 파일명을 설정 한다.
	 * @param contentLength 전체 파일 크기
	 * @param contentDisposition Content Disposition 을 설정한다.
	 *                 true: Content-disposition 옵션을 attachment 로 설정한다.
	 *                 false: Content-disposition 옵션을 inline 으로 설정한다.
	 * @throws CrossUploaderException stream 이 null 이거나 파일명이 유효하지 않을 경우 발생한다.
	 */
	public void startStreamDownload(InputStream stream, String filename, long contentLength, boolean contentDisposition) throws CrossUploaderException{
		if(stream == null){
			throwException(ExceptionCode.INVALID_INPUTSTREAM);
		}
		if(filename == null || filename.trim().compareTo("") == 0){
			throwException(ExceptionCode.INVALID_FILENAME);
		}

		String trimFilename = filename.trim();
		_attachment = contentDisposition;
		// Stream downloads never resume, and contentLength goes into Content-Length exactly as the
		// caller gives it.
		_resumable = false;

		setResponseHeaderForNormal(contentLength, trimFilename);
		download(stream, 0L);
	}

	/**
	 * 응답 헤더 설정
	 * @param file 다운로드할 파일
	 * @param filename 서비스로 전송한 파일명
	 */
	private void setResponseHeader(File file, String filename){
		if(_resumable){
			setResponseHeaderForResumable(file, filename);
		}
		else{
			setResponseHeaderForNormal(file.length(), filename);
		}
	}

	/**
	 * resume 다운로드 지원 안 할 때 헤더 설정.
	 * @param contentLength 전송할 데이터 크기
	 * @param filename 서비스로 전송한 파일명
	 */
	private void setResponseHeaderForNormal(long contentLength, String filename){
		addResponseHeaderField("Content-Disposition", getContentDisposition(filename));
		_response.addHeader("Content-Length", Long.toString(contentLength, 10));

		String contentType = getContentType();
		_response.setContentType(contentType);
	}

	/**
	 * resume 다운로드를 지원할 때 헤더 설정.
	 * @param file 다운로드할 파일
	 * @param filename 서비스로 전송한 파일명
	 */
	private void setResponseHeaderForResumable(File file, String filename){
		addResponseHeaderField("Content-Disposition", getContentDisposition(filename));

		String contentType = getContentType();
		_response.setContentType(contentType);

		// Example: a 1000-byte file with "bytes=400-" gives status 206, "Content-Range: bytes
		// 400-999/1000" and Content-Length 600. The ETag repeats the request's If-Range value.
		if(isResumableRequest()){
			_response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			addResponseHeaderField("ETag", _request.getHeader("IF-RANGE"));
			addResponseHeaderField("Content-Range", getContentRange(file.length()));
			long contentLength = file.length() - getRangeValue();
			_response.addHeader("Content-Length", Long.toString(contentLength, 10));
		}
		else{
			// A full response advertises byte ranges, a date and an ETag, so the client can later
			// send a Range request.
			addResponseHeaderField("Last-Modified", getLastModified(file));
			_response.addHeader("Accept-Ranges", "bytes");
			addResponseHeaderField("ETag", getEtag(file));
			long contentLength = file.length();
			_response.addHeader("Content-Length", Long.toString(contentLength, 10));
		}
	}

	/**
	 * ETag 생성기
	 * @param file 다운할 파일
	 * @return ETag 반환
	 */
	private String getEtag(File file){
		// Seeding with lastModified makes the "random" part repeatable. The same path and
		// modification time always yield the same ETag.
		Random r = new Random(file.lastModified());
		Object[] args = {Long.toHexString(file.lastModified()),
				Long.toHexString(r.nextLong()),
				Integer.toHexString(file.hashCode())};

		return MessageFormat.format("\"{0}{1}{2}\"", args);
	}

	/**
	 * Content-Disposition 헤더값을 반환한다.
	 * @param filename 서비스로 전송한 파일명
	 * @return Content-Disposition 값
	 */
	private String getContentDisposition(String filename){
		String mode = _attachment?"attachment; ":"inline; ";
		// URLEncoder turns spaces into '+', which is replaced by %20 here: "a b.txt" becomes
		// "a+b.txt", then "a%20b.txt".
		filename = "filename=\"" + filename.replaceAll("[+]", "%20") + "\""; 
		return mode + filename;
	}

	/**
	 * application/x-msdownload 값과 charset 을 반환한다.
	 * @return application/x-msdownload;charset=[charset, 없으면 UTF-8]
	 */
	private String getContentType(){
		// The type is always application/x-msdownload, whatever the file holds. Only the charset
		// varies.
		String type = "application/x-msdownload;charset=";
		if(_charset != null && _charset.compareTo("") != 0){
			type += _charset;
		}
		else{
			type += "UTF-8";
		}
		return type;
	}

	/**
	 * Content-Range 응답 헤더값을 반환한다.
	 * @param totalSize 전체 파일 사이즈
	 * @return Content-Range 값
	 */
	private String getContentRange(long totalSize){
		return "bytes " + String.valueOf(getRangeValue()) + "-" + String.valueOf(totalSize -1) + "/" + String.valueOf(totalSize);
	}

	/**
	 * RANGE 요청헤더에서 값을 얻어온다.
	 * @return RANGE 값
	 */
	private long getRangeValue(){
		long range = 0;
		String strRange = _request.getHeader("RANGE");
		if(strRange != null){
			// The class [BYTES] removes the single letters B, Y, T, E and S, not the word. Only
			// the part before '-' is kept, so "bytes=400-999" gives 400 and the end of the range
			// is ignored.
			String rangeFrom = strRange.toUpperCase().replaceAll("[BYTES]", "").replaceAll("[=]", "").split("[-]")[0].trim();
			// A suffix range such as "bytes=-500" leaves an empty start and is read as 0. A
			// non-numeric start throws NumberFormatException instead of CrossUploaderException.
			range = rangeFrom.compareTo("") == 0 ? 0 : Long.parseLong(rangeFrom, 10);
		}
		return range;
	}

	/**
	 * 파일의 Modified 정보를 반환한다.
	 *
	 * @param file 파일 객체
	 * @return Modified 정보값
	 */
	private String getLastModified(File file){
		// Locale.US keeps the day and month names in English, and the GMT zone matches the literal
		// 'GMT' in the pattern.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(file.lastModified()));
	}

	/**
	 * 응답헤더필드를 추가 또는 대체한다.
	 *
	 * @param name  헤더 필드명
	 * @param value 설정할 값
	 */
	private void addResponseHeaderField(String name, String value){
		// Replacing an existing field keeps repeated calls from producing duplicate header lines.
		if(_response.containsHeader(name))
			_response.setHeader(name, value);
		else
			_response.addHeader(name, value);
	}

	/**
	 * resume 다운로드 요청인지 일반 다운로드 요청인지
	 *
	 *
	 * @return resume 요청이면 true, 그렇지 않으면 false
	 */
	private boolean isResumableRequest(){
		boolean b = false;
		// Any Range header counts as a resume request, whether or not If-Range matches the current
		// ETag.
		if(_request.getHeader("RANGE") != null){
			b = true;
		}
		return b;
	}

	/**
	 * 다운로드 메소드
	 *
	 *
	 * @param f 다운할 파일 객체
	 * @param startPos 시작 위치
	 * @throws CrossUploaderException
	 */
	private void download(File f, long startPos) throws CrossUploaderException{
		FileInputStream fileStream = null;
		BufferedInputStream fin = null;
		ServletOutputStream servletOut = null;
		BufferedOutputStream out = null;
		try{
			fileStream = new FileInputStream(f);
			fin = new BufferedInputStream(fileStream);
			servletOut = _response.getOutputStream();
			out = new BufferedOutputStream(servletOut);

			downloadStream(fin, out, startPos);
		}
		catch(FileNotFoundException fe){
			throwException(ExceptionCode.FILE_NOT_FOUND);
		}
		catch(IOException io){
			throwException(ExceptionCode.IO_EXCEPTION, io.getMessage());
		}
		finally{
			// downloadStream flushes out on success, so buffered bytes are written before these
			// closes. A failure while closing is reported as IO_EXCEPTION.
			try{
				if(fileStream != null) fileStream.close();
				if(fin != null) fin.close();
				if(servletOut != null) servletOut.close();
				if(out != null) out.close();
			}
			catch(IOException io){
				throwException(ExceptionCode.IO_EXCEPTION, io.getMessage());
			}
		}
	}

	/**
	 *
	 * @param in 전송할 InputStream
	 * @param startPos 시작 위치
	 * @throws CrossUploaderException
	 */
	private void download(InputStream in, long startPos) throws CrossUploaderException{
		BufferedInputStream fin = null;
		ServletOutputStream servletOut = null;
		BufferedOutputStream out = null;
		try{
			fin = new BufferedInputStream(in);
			servletOut = _response.getOutputStream();
			out = new BufferedOutputStream(servletOut);

			downloadStream(fin, out, startPos);
		}
		catch(FileNotFoundException fe){
			throwException(ExceptionCode.FILE_NOT_FOUND);
		}
		catch(IOException io){
			throwException(ExceptionCode.IO_EXCEPTION, io.getMessage());
		}
		finally{
			try{
				// Closing the buffered wrapper also closes the caller's stream, so the stream
				// cannot be reused after this call.
				if(fin != null) fin.close();
				if(servletOut != null) servletOut.close();
				if(out != null) out.close();
			}
			catch(IOException io){
				throwException(ExceptionCode.IO_EXCEPTION, io.getMessage());
			}
		}
	}

	/**
	 *
	 * @param fin BufferedInputStream
	 * @param out BufferedOutputStream
	 * @param startPos 시작 위치
	 * @throws IOException
	 */
	private void downloadStream(BufferedInputStream fin, BufferedOutputStream out, long startPos) throws IOException{
		// Skipping startPos bytes lines the body up with the offset given in Content-Range.
		fin.skip(startPos);
		byte[] buffer = new byte[_BUFFER_LEN];
		int readLen;
		while((readLen = fin.read(buffer)) != -1){
			out.write(buffer, 0, readLen);
			// Only readLen bytes are written per pass, so clearing the buffer does not change the
			// output.
			Arrays.fill(buffer, (byte)0);
		}
		out.flush();
	}
}
