package com.mitabex.crossuploader;

import com.mitabex.auth.NamoLicenseChecker;
import com.mitabex.util.ByteUtil;
import com.mitabex.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parses one multipart/form-data request body in a single pass, writing file parts to temp files
 * in the save directory and keeping form values in memory.
 */
public class FileUpload extends ThrowException{
	
	private HttpServletRequest _request = null;
	private HttpServletResponse _response = null;
	private FormElementManager _formEleManager = null;
	private StringUtil _string = null;
	private ByteUtil _byte = null;
	
	private String _saveDirPath = null;
	private BufferedInputStream _inputStream = null;
	private int _contentLength = 0;
	private byte[] _boundary = null;
	private byte[] _endBoundary = null;
	private int _boundaryLength = 0;
	private String _charset = null;
	private int _totalReadLen = 0;
	private int _currentBufferPos = 0;
	private boolean _autoMakeDirs = false;
	/**
	 * Both limits default to Integer.MAX_VALUE bytes, about 2 GB.
	 */
	private long _maxFileSize = Integer.MAX_VALUE;
	private long _maxTotalContentLength = Integer.MAX_VALUE;
	private String _fileName = null;
	private String _lastSavedFileName = null;
	private boolean _uploadCompleted = false;
	private String[] _fileFilters = null;
	private boolean _reverseFileFilter = false;
	
	/**
	 * Read window size. Each refill keeps a short tail of the previous window so a CRLF or
	 * boundary split across two reads is still found.
	 */
	private final int _BUFFER_LEN = 32768;
	
	private void initFileUpload(HttpServletRequest request,
			HttpServletResponse response, String charset){
		_request = request;
		_response = response;
		_formEleManager = new FormElementManager();
		_string = new StringUtil();
		_byte = new ByteUtil();
		_saveDirPath = null;
		_inputStream = null;
		_contentLength = 0;
		_boundary = null;
		_boundaryLength = 0;
		_charset = charset;
		_totalReadLen = 0;
		_currentBufferPos = 0;
		_autoMakeDirs = false;
		_maxFileSize = Integer.MAX_VALUE;
		_maxTotalContentLength = Integer.MAX_VALUE;
		_lastSavedFileName = null;
		_fileName = null;
		_uploadCompleted = false;
		_fileFilters = null;
		_reverseFileFilter = false;
	}

	/***************************************************
	 *                     Functions
	 ***************************************************/

	/**
	 * 생성자
	 * @param request - servlet request object
	 * @param response - servlet response object
	 */
	public FileUpload(HttpServletRequest request, HttpServletResponse response){
		// Uses the response's character encoding to turn header lines and form values into
		// strings.
		initFileUpload(request, response, response.getCharacterEncoding());
	}

	/**
	 * 생성자
	 * @param request - servlet request object
	 * @param response - servlet response object
	 * @param charset - 문자셋
	 */
	public FileUpload(HttpServletRequest request, HttpServletResponse response, String charset){
		initFileUpload(request, response, charset);
	}

	/**
	 * 업로드 시작(업로드 임시 디렉토리를 사용)
	 * @throws CrossUploaderException
	 * 업로드 실패시 예외 던짐
	 */
	public void startUpload() throws CrossUploaderException{
		if(!NamoLicenseChecker.check(_request)) throw new CrossUploaderException(7000);
		
		// A missing or blank directory falls back to the system temp directory.
		if(_saveDirPath == null || _saveDirPath.trim().compareTo("") == 0){ // 디렉토리 지정이 안된 경우
			_saveDirPath = getSystemTempDirPath(); // 시스템 임시폴더로 저장
		}
		
		// Later paths are built by plain concatenation (dir + name), so the path must end with a
		// separator.
		if(_saveDirPath.lastIndexOf(File.separator) != (_saveDirPath.length() - 1)){
			_saveDirPath += File.separator;
		}
		
		File tmpDir = new File(_saveDirPath);
		// 디렉토리 자동생성 옵션이 꺼져 있고 디렉토리가 없을 경우
		if(!tmpDir.exists() && !_autoMakeDirs){
			throwException(ExceptionCode.FILEPATH_NOT_FOUND);
		}else{ // 자동으로 디렉토리 생성 or 디렉토리가 있는 경우
			if(!tmpDir.exists()){ // 디렉토리가 없는 경우
				tmpDir.mkdirs(); 
			}
		}
		
		// 파일 업로드 - 업로드 실패시 예외 던짐
		parseFormData();
	}

	/**
	 * 업로드 시작
	 * @param saveDirPath - 서버상에 물리적인 폴더명
	 * @throws CrossUploaderException
	 * 업로드 실패시 예외 던짐
	 */
	public void startUpload(String saveDirPath) throws CrossUploaderException{
		_saveDirPath = saveDirPath;
		if(_saveDirPath != null){
			// Trimmed so that a whitespace-only path also falls back to the temp directory.
			_saveDirPath = _saveDirPath.trim();
		}
		
		startUpload();
	}

	/**
	 * 파일 업로드 엘리먼트 리턴
	 * @param name - 파일 업로드 컨트롤명 
	 * @return FileItem object
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public FileItem getFileItem(String name){
		return _formEleManager.getFileItem(name);
	}
	
	/**
	 * 같은 이름을 가진 파일 업로드 엘리먼트 리턴
	 * @param name - 파일 업로드 컨트롤명
	 * @return FileItem object array
	 * 
	 * @see com.mitabex.crossuploader.FileItem
	 */
	public FileItem[] getFileItems(String name) {
		return _formEleManager.getFileItems(name);
	}
	
	/**
	 * 폼 데이터 엘리먼트 리턴
	 * @param name - 폼 데이터 컨트롤명
	 * @return String object
	 */
	public String getFormItem(String name){
		return _formEleManager.getFormItem(name);
	}

	/**
	 * 같은 이름을 가진 폼 데이터 엘리먼트 리턴
	 * @param name - 폼 데이터 컨트롤명
	 * @return String object array
	 */
	public String[] getFormItems(String name) {
		return _formEleManager.getFormItems(name);
	}

	/**
	 * 디렉토리 자동생성 여부 설정(default : false)
	 * @param autoMakeDirs - 특정 디렉토리가 없을 때 자동으로 생성 여부
	 */
	public void setAutoMakeDirs(boolean autoMakeDirs) {
		_autoMakeDirs = autoMakeDirs;
	}
	
	/**
	 * 서버상의 업로드 된 모든 파일을 삭제
	 */
	public void deleteUploadedFiles(){
		_formEleManager.deleteUploadedFiles();
	}
	
	/**
	 * 업로드 허용할 파일 최대 사이즈 설정(default : 2GB)
	 * @param maxFileSize - 업로드 허용할 파일 최대 사이즈
	 */
	public void setMaxFileSize(long maxFileSize) {
		_maxFileSize = maxFileSize;
	}

	/**
	 * 업로드 허용할 전체 파일 페이로드 최대 크기 설정(default : 2GB)
	 * @param maxTotalContentLength - 업로드 허용할 전체 파일 페이로드 최대 크기
	 */
	public void setMaxTotalContentLength(long maxTotalContentLength) {
		_maxTotalContentLength = maxTotalContentLength;
	}

	/**
	 * 메모리 제거
	 */
	public void clear(){
		try {
			if(_formEleManager != null){
				_formEleManager.clear();
				_formEleManager = null;
			}
			if(_inputStream != null){
				_inputStream.close();
				_inputStream = null;
			}
		} catch (IOException e1) {
		}
	}
	
	/**
	 * 허용할 파일 확장자 목록 설정
	 * @param fileFilters - 파일 확장자 목록
	 */
	public void setFileFilters(String[] fileFilters){
		setFileFilters(fileFilters, false);
	}

	/**
	 * 파일 확장자 필터 설정
	 * @param fileFilters - 파일 확장자 목록
	 * @param reverse - true 이면 목록의 확장자를 거부
	 */
	public void setFileFilters(String[] fileFilters, boolean reverse){
		_fileFilters = fileFilters;
		_reverseFileFilter = reverse;
	}
	
	/***************************************************
	 *                Inner Functions
	 ***************************************************/
	
	/**
	 * 폼 데이터 파싱 및 파일 업로드 수행 
	 * @throws CrossUploaderException
	 */
	private void parseFormData() throws CrossUploaderException{
		String line = null;
		_currentBufferPos = 0; 
		FileOutputStream fileStream = null;
		BufferedOutputStream bufferedStream = null;
		_uploadCompleted = false;
		
		try{
			_contentLength = _request.getContentLength();
			checkMaxTotalContentLength();
			// A body smaller than the window gets a buffer of exactly its length, so the whole
			// payload fits in one read.
			int bufferLen = _contentLength > _BUFFER_LEN ? _BUFFER_LEN : _contentLength;
			byte[] buffer = new byte[bufferLen];

			if(-1 == isMultipartFormData()) // 1. multipart/form-data 검사 
				throwException(ExceptionCode.INVALID_MPFD_TYPE);

			_boundary = getBoundaryByte(); // 2. boundary 구분자 추출
			if(_boundary == null)
				throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_boundaryLength = _boundary.length;

			_endBoundary = getEndBoundaryByte(); // 3. end boundary 구분자 추출

			_inputStream = new BufferedInputStream(_request.getInputStream()); // 4.inputStream 생성
			int readLen = readStream(buffer, 0, bufferLen);
			// readLen is 0 only when the stream ended before any byte arrived.
			if(readLen == 0) // 페이로드가 없는 경우
				throwException(ExceptionCode.INVALID_MPFD_TYPE);
			// getLine treats the buffer as the last one once _totalReadLen reaches _contentLength,
			// so every read must be added here.
			_totalReadLen += readLen; // 총 읽어들인 Len 증가

			line = getLine(buffer, bufferLen); // 5.boundary 구분자 존재 유무를 체크하고 넘어간다
			// The first line must contain the opening boundary.
			if(line == null || (_byte.indexOf(_byte.getBytes(line, _charset), _boundary) == -1)){
				throwException(ExceptionCode.INVALID_MPFD_TYPE);
			}

			do{ // 6.데이터 파싱(파일 및 폼 데이터 추출)
				String realName = null; // 폼 엘리먼트명

				// 6-1. Content-Disposition 추출
				line = getLine(buffer, bufferLen);
				if(line == null || (_string.indexOfIgnoreCase(line, "Content-Disposition:") != 0))
					throwException(ExceptionCode.INVALID_MPFD_TYPE);

				// 6-2. Name 필드 추출 - 없으면 예외 
				realName = getNameField(line);
				if(realName == null)
					throwException(ExceptionCode.INVALID_MPFD_TYPE);

				// 6-3. FileName 필드 추출
				_fileName = getFilenameField(line); 
				
				// 6-4. Content-Type 추출
				String contType = null;
				// A Content-Disposition with filename= is followed by a Content-Type line. That
				// line is consumed here even when getContentType returns "".
				if(_fileName != null){ // 파일인 경우
					contType = getContentType(getLine(buffer, bufferLen));
				}

				// 6-5. 블록이 파일일 경우 파일스트림 생성
				FileItem fileItem = null;
				if(_fileName != null){ // 파일인 경우
					// An empty filename means the field was sent with no file chosen. No temp file
					// is created, bufferedStream stays null, and writeFile skips the bytes.
					if(_fileName.compareTo("") != 0){ // 파일이 존재하는 경우 
						checkFileFilter(_fileName);
						
						// createTempFile makes the empty file on disk now, so a later failure must
						// still remove it.
						_lastSavedFileName = getTempFileName(_saveDirPath);
						fileStream = new FileOutputStream(_saveDirPath + _lastSavedFileName);
						bufferedStream = new BufferedOutputStream(fileStream);
					}
				}

				// 6-6. 페이로드 쓰기(폼데이터 or 파일데이터)
				if(_fileName != null){ // 파일인 경우
					// Skips the blank line that ends the part headers, so the payload starts at
					// _currentBufferPos.
					getLine(buffer, bufferLen); // CRLF 체끄 위치 이동
					writeFile(bufferedStream, buffer, bufferLen);

					// 스트림 close 
					if(fileStream != null){
						fileStream.close();
						fileStream = null;
					}
					
					if(bufferedStream != null){
						bufferedStream.close();
						bufferedStream = null;
					}
					
					// 테이블 삽입
					_formEleManager.insertFileElement(
							realName, _fileName, _saveDirPath, 
							_lastSavedFileName, contType, _autoMakeDirs);
				}else{ // 데이터인 경우
					getLine(buffer, bufferLen); // CRLF 체끄 위치 이동
					String formValue = writeForm(buffer, bufferLen);

					// 테이블 삽입
					_formEleManager.insertFormElement(realName, formValue);
				}

				// 7. 라인 추출(페이로드 종료 인경우 while 문 탈출)
				line = getLine(buffer, bufferLen);
				if(line == null) // NPE 방지
					throwException(ExceptionCode.INVALID_MPFD_TYPE);

			}while(-1 == _byte.indexOf(_byte.getBytes(line, _charset), _endBoundary));

			_uploadCompleted = true; // 업로드 성공
		}catch (UnsupportedEncodingException e) {
			throwException(ExceptionCode.UNSUPPORTED_ENCODING, e.getMessage());
		} catch (FileNotFoundException e) {
			throwException(ExceptionCode.FILE_NOT_FOUND, e.getMessage());
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		}finally{
			try {
				if(fileStream != null){
					fileStream.close();
					fileStream = null;
				}
				if(bufferedStream != null){
					bufferedStream.close();
					bufferedStream = null;
				}
				
				// 로컬에 있는 기존 파일 삭제
				if(!_uploadCompleted)
					deleteAllFiles(_saveDirPath, _lastSavedFileName);
				
			} catch (IOException e) {
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}
		}
	}

	/**
	 * 스트림에서 읽는다.
	 * @param buffer - 버퍼
	 * @param offset - 오프셋
	 * @param len - 길이
	 * @return int - 읽어들인 총 길이
	 * @throws IOException
	 */
	private int readStream(byte[] buffer, int offset, int len) throws IOException{
		// Returns fewer than len bytes only when the stream ends first. An end at the very start
		// gives 0.
		int totalLen = 0;
		do{
			int readLen = _inputStream.read(buffer, offset, len);
			if(readLen == -1){
				break;
			}
			offset += readLen;
			len -= readLen;
			totalLen += readLen;
	    }while(len != 0);
		
		return totalLen;
	}

	/**
	 * 한 라인 리턴
	 * @param buffer - 버퍼
	 * @param bufferLen - 버퍼 길이
	 * @return String - line
	 * 
	 * @throws CrossUploaderException
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String getLine(byte[] buffer, int bufferLen) throws CrossUploaderException, IOException, UnsupportedEncodingException {
		byte[] preLine = null;
		byte[] line = null;
		byte[] crln = _byte.getBytes("\r\n", _charset);
		int crLnLen = crln.length;
		int nowPos = 0;
		byte[] preBuff = new byte[crLnLen];
		
		while(true){
			// The returned line keeps its trailing CRLF, and callers strip it by length. The +2
			// matches crLnLen only while the charset encodes CRLF as two bytes.
			if((nowPos = _byte.indexOf(buffer, _currentBufferPos, crln)) != -1){
				int subLen = nowPos + 2 - _currentBufferPos;

				if(preLine != null){
					line = Arrays.copyOf(preLine, preLine.length + subLen); // line 셋팅
				}else{
					line = new byte[subLen]; //_buffer 내의 하나의 라인 길이를 구한다
				}

				System.arraycopy(buffer, _currentBufferPos, line, line.length - subLen, subLen); // line 셋팅

				_currentBufferPos = nowPos + crLnLen;
				break;
			}else{ // 줄바꿈을 발견 못했을 경우(버퍼의 끝에 있는 경우)
				// In the last window without a CRLF, only the end boundary counts as a line.
				// Anything else is null, and callers treat null as malformed.
				if(_totalReadLen == _contentLength){ // 마지막 버퍼인 경우
					if(-1 != _byte.indexOf(buffer, _currentBufferPos, _endBoundary)){
						line = _endBoundary;
						break;
					}else{
						line = null;
						break;
					}
				}else{ // 마지막 버퍼가 아닐 경우
					// temp line 생성
					int lineLen = bufferLen - crLnLen - _currentBufferPos; // nowPos 위치를 구하기 위해 crln 길이 뺀다
					if(lineLen <= 0){
						lineLen = 0;
					}
					if(preLine != null){
						preLine = Arrays.copyOf(preLine, preLine.length + lineLen); // preLine 셋팅
					}else{
						preLine = new byte[lineLen]; //_buffer 내의 하나의 라인 길이를 구한다
					}

					System.arraycopy(buffer, _currentBufferPos, preLine, preLine.length - lineLen, lineLen); // preLine 셋팅
					// 분할된 부분을 복사
					Arrays.fill(preBuff, (byte) 0);
					System.arraycopy(buffer, bufferLen - crLnLen, preBuff, 0, preBuff.length);

					// _buffer 초기화 및 재설정
					Arrays.fill(buffer, (byte) 0);
					System.arraycopy(preBuff, 0, buffer, 0, preBuff.length);
					int readLen = readStream(buffer, preBuff.length, bufferLen - preBuff.length);
					if(readLen <= 0){ // 스트림이 예상보다 일찍 끝난 경우
						throwException(ExceptionCode.INVALID_MPFD_TYPE);
					}
					_totalReadLen += readLen;
					// The held-back tail now starts at 0, so the position shifts down by the bytes
					// consumed and is clamped at 0.
					_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLen - preBuff.length));

					continue;// 한라인을 끝까지 가져올때까지 진행
				}
			}
		}

		return (line != null) ? _byte.getString(line, _charset) : null;
	}

	/**
	 * 파일 쓰기
	 * @param bufferedStream - 버퍼 스트림
	 * @param buffer - 버퍼
	 * @param bufferLen - 버퍼 길이
	 * @throws CrossUploaderException
	 * @throws IOException
	 */
	private void writeFile(BufferedOutputStream bufferedStream, byte[] buffer, int bufferLen) 
	throws CrossUploaderException, IOException {
		int boundaryPos = -1;
		long fileLen = 0;
		// The tail held back across reads is the boundary length plus 2, so a boundary and its
		// leading CRLF split across reads are seen whole in the next window.
		byte[] preBuff = new byte[_boundaryLength + 2];
		
		while(true){
			if((boundaryPos = _byte.indexOf(buffer, _currentBufferPos, _boundary)) != -1){ // 버퍼와 일치할 경우
				// The -2 drops the CRLF that precedes the boundary. It is part of the delimiter,
				// not the file.
				int subLen = boundaryPos - 2 - _currentBufferPos;
				if(bufferedStream != null){
					fileLen += subLen;
					// The size is checked before each write, so an oversized file fails after at
					// most one window past the limit.
					checkMaxFileSize(fileLen);
					bufferedStream.write(buffer, _currentBufferPos, subLen);
					bufferedStream.flush();
				}

				// The position stays on the boundary itself, so the next getLine returns the
				// boundary line.
				_currentBufferPos = boundaryPos;
				break;
			}else{ // 발견 못했을 경우
				// temp preBuff 생성
				int subLen = bufferLen - (_boundaryLength + 2) - _currentBufferPos; 
				if(subLen <= 0){
					subLen = 0;
				}
				
				if(bufferedStream != null){
					fileLen += subLen;
					checkMaxFileSize(fileLen);
					bufferedStream.write(buffer, _currentBufferPos, subLen); // finally 에서 닫는다
					bufferedStream.flush();
				}

				// 분할된 부분을 복사
				Arrays.fill(preBuff, (byte) 0);
				System.arraycopy(buffer, bufferLen - (_boundaryLength + 2), preBuff, 0, preBuff.length);

				// _buffer 초기화 및 재설정
				Arrays.fill(buffer, (byte) 0);
				System.arraycopy(preBuff, 0, buffer, 0, preBuff.length);
				int readLen = readStream(buffer, preBuff.length, bufferLen - preBuff.length);
				if(readLen <= 0){ // 스트림이 예상보다 일찍 끝난 경우
					throwException(ExceptionCode.INVALID_MPFD_TYPE);
				}
				_totalReadLen += readLen;
				_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLen - preBuff.length));

				continue; // 한라인을 끝까지 가져올때까지 진행
			}
		}
	}

	/**
	 * 폼 데이터 쓰기
	 * @param buffer - 버퍼
	 * @param bufferLen - 버퍼 길이
	 * @return String - 폼 데이터 값
	 * @throws CrossUploaderException
	 * @throws IOException
	 */
	private String writeForm(byte[] buffer, int bufferLen) throws CrossUploaderException, IOException {
		byte[] line = null;
		int boundaryPos = -1;
		byte[] preLine = null;
		// Same windowing as writeFile, but the value bytes are gathered into memory instead of a
		// file.
		byte[] preBuff = new byte[_boundaryLength + 2]; // boudnary 크기 + CRLF

		while(true){
			if((boundaryPos = _byte.indexOf(buffer, _currentBufferPos, _boundary)) != -1){
				int subLen = boundaryPos - 2 - _currentBufferPos;

				if(preLine != null){
					line = Arrays.copyOf(preLine, preLine.length + subLen); // line 셋팅
				}else{
					line = new byte[subLen]; //_buffer 내의 하나의 라인 길이를 구한다
				}

				System.arraycopy(buffer, _currentBufferPos, line, line.length - subLen, subLen); // line 셋팅

				_currentBufferPos = boundaryPos;
				break;
			}else{
				// temp preBuff 생성
				int subLen = bufferLen - (_boundaryLength + 2) - _currentBufferPos; 
				if(subLen <= 0){
					subLen = 0;
				}
				if(preLine != null){
					preLine = Arrays.copyOf(preLine, preLine.length + subLen); // preLine 셋팅
				}else{
					preLine = new byte[subLen]; //_buffer 내의 하나의 라인 길이를 구한다
				}

				System.arraycopy(buffer, _currentBufferPos, preLine, preLine.length - subLen, subLen); // preLine 셋팅

				// 분할된 부분을 복사
				Arrays.fill(preBuff, (byte) 0);
				System.arraycopy(buffer, bufferLen - (_boundaryLength + 2), preBuff, 0, preBuff.length);

				// _buffer 초기화 및 재설정
				Arrays.fill(buffer, (byte) 0);
				System.arraycopy(preBuff, 0, buffer, 0, preBuff.length);
				int readLen = readStream(buffer, preBuff.length, bufferLen - preBuff.length);
				if(readLen <= 0){ // 스트림이 예상보다 일찍 끝난 경우
					throwException(ExceptionCode.INVALID_MPFD_TYPE);
				}
				_totalReadLen += readLen;
				_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLen - preBuff.length));

				continue; // 한라인을 끝까지 가져올때까지 진행
			}
		}

		return _byte.getString(line, _charset);
	}

	/**
	 * multipart/form-data 폼인지 체크
	 * @return int 
	 */
	private int isMultipartFormData(){
		String contentType = _request.getContentType();
		return _string.indexOfIgnoreCase(contentType, "multipart/form-data");
	}

	/**
	 * boundary 구분자 추출
	 * @return byte[]
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getBoundaryByte() throws UnsupportedEncodingException{
		String contentType = _request.getContentType();

		// Example: for multipart/form-data; boundary="abc"; x=y the boundary is "--abc".
		// Parameters after ';' and surrounding quotes are dropped. The 9 is the length of
		// "boundary=".
		int equalPos = _string.indexOfIgnoreCase(contentType, "boundary=");
		if(equalPos == -1){
			return null; // 올바르지 않은 boundary
		}else{ // boundary 존재
			int beginIdx = equalPos + 9; // "boundary=" 문자열의 위치까지 이동
			String boundaryValue = contentType.substring(beginIdx).split(";")[0].trim().replaceAll("^\"|\"$", "");
			String realBoundary = "--" + boundaryValue;
			return _byte.getBytes(realBoundary, _charset);
		}
	}

	/**
	 * end boundary 구분자 추출
	 * @return byte[]
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getEndBoundaryByte() throws UnsupportedEncodingException{
		// The closing delimiter is the boundary with "--" appended, for example "--abc--". Its
		// length is _boundaryLength + 2.
		byte[] endBoundary = new byte[_boundary.length + 2];
		System.arraycopy(_boundary, 0, endBoundary, 0, _boundaryLength);
		byte[] temp = _byte.getBytes("--", _charset);
		System.arraycopy(temp, 0, endBoundary, _boundaryLength, 2);
		return endBoundary;
	}

	/**
	 * 폼 Name 필드 추출
	 * @return String 
	 */
	private String getNameField(String line){
		return getRealNameField(line, "name=");
	}
	
	/**
	 * 폼 FileName 필드 추출
	 * @return String 
	 */
	private String getFilenameField(String line){
		String realFileName = getRealNameField(line, "filename=");
		if(!(realFileName == null || realFileName.compareTo("") == 0)){
			// Keeps only the last path segment of a client-supplied path. Backslash is tried
			// first, then slash. An empty filename is returned as "".
			int pathPos = realFileName.lastIndexOf("\\");
			if(pathPos == -1){
				pathPos = realFileName.lastIndexOf("/");
			}
			realFileName = realFileName.substring(pathPos + 1, realFileName.length());
		}
		return realFileName;
	}

	/**
	 * 폼 필드 추출(name/filename 필드 모두 사용)
	 * @return String 
	 */
	private String getRealNameField(String line, String condition){
		// name | filename 의 시작위치 
		int namePos = _string.indexOfIgnoreCase(line, condition); 
		if(namePos == -1){ // 필드가 없을 경우
			return null;
		}

		// 끝위치 -> (;) || (null)
		int beginIdx = namePos + condition.length() + 1; // (=) 문자열의 위치 -> (")다음 위치
		// Example: with name="f1"; filename="a.txt"\r\n, "name=" gives f1 because ';' - 1 drops
		// the closing quote. The last field has no ';', so the closing quote and CRLF are cut with
		// length - 3, and "filename=" gives a.txt.
		int endIdx = line.indexOf(";", beginIdx);
		if(endIdx == -1){ // 파일인 경우(filename 이후에 ; 문자가 없음)
			endIdx = line.length() - 3; // 뒤에 (")와 CRLF 문자가 있으므로 이 부분은 뺀다.
		}else{ // 파일이 아닌 경우
			endIdx = endIdx - 1;
		}

		// 이름 자르가
		String fieldname = line.substring(beginIdx, endIdx);
		return fieldname;
	}

	/**
	 * Content-Type 추출
	 * @return String
	 * @throws CrossUploaderException
	 */
	private String getContentType(String line) throws CrossUploaderException{
		if(line == null) 
			// 5. 다음 라인의 Content-Type 아니거나 파일 확장자가 있을 경우 빈문자열(데이터) or Content-Type 추출(파일)
			throwException(ExceptionCode.INVALID_MPFD_TYPE);
		
		// Returns "" when the line is not a Content-Type header. The line is consumed either way.
		if(_string.indexOfIgnoreCase(line, "Content-Type:") != 0){
			return "";
		}else{
			// Example: Content-Type: image/png\r\n gives image/png. The value starts after the
			// first space, and the trailing CRLF is cut.
			int beginIdx = line.indexOf(" ") + 1;
			return line.substring(beginIdx, line.length() - 2); // 맨 끝은 CRLF 문자
		}
	}
	
	/**
	 * 시스템 임시 디렉토리명 추출
	 * @return String - 시스템 임시 디렉토리명
	 */
	private String getSystemTempDirPath(){
		String realPath = System.getProperty("java.io.tmpdir");
		if(realPath.lastIndexOf(File.separator) != (realPath.length() -1))
			realPath += File.separator;  
		
		return realPath;
	}
	
	/**
	 * 임시 파일명 리턴
	 * @param tempDirPath - 업로드 디렉토리 경로
	 * @return String - 임시파일명
	 * @throws IOException
	 */
	private String getTempFileName(String tempDirPath) throws IOException{
		// The name is unique in the directory, with a "~namo" prefix and a ".tmp" suffix. The
		// client's file name is never used on disk.
		return File.createTempFile("~namo", ".tmp", new File(tempDirPath)).getName();
	}

	/**
	 * 로그 출력
	 * @param log - 로그 메시지 
	 */
	private void log(String log) {
		System.out.println(log);
	}

	/**
	 * 업로드 허용할 전체 파일 페이로드 최대 크기 확인
	 * @throws CrossUploaderException
	 */
	private void checkMaxTotalContentLength() throws CrossUploaderException{
		int totalContentLength = _request.getContentLength();
		// -1 means the request does not state its length. It is rejected because the parser needs
		// the length to know which read is last.
		if(-1 == totalContentLength){
			throwException(ExceptionCode.MAX_HTTP_CONTENT_LENGTH_EXCEEDED);
		}else if(totalContentLength > _maxTotalContentLength || 
				totalContentLength > Integer.MAX_VALUE){
			throwException(
					ExceptionCode.MAX_TOTAL_CONTENT_LENGTH_EXCEEDED, 
					new Object[] {totalContentLength, _maxTotalContentLength});
		}
	}
	
	/**
	 * 최대 업로드 파일 제한 사이즈 체크
	 * @param fileLen - 파일 길이
	 * @throws CrossUploaderException
	 */
	private void checkMaxFileSize(long fileLen) throws CrossUploaderException{
		if(fileLen > _maxFileSize){	
			throwException(
					ExceptionCode.MAX_FILE_LENGTH_EXCEEDED,
					new Object[] {_fileName, fileLen, _maxFileSize});
		}
	}
	
	/**
	 * 마지막으로 저장 중이던 파일과 업로드 된 파일 모두 삭제
	 * @param dirPath
	 * @param lastSavedFileName
	 */
	private void deleteAllFiles(String dirPath, String lastSavedFileName){
		File lastSavedFile = new File(dirPath + lastSavedFileName);
		if(lastSavedFile.exists()){
			lastSavedFile.delete();
		}
		deleteUploadedFiles();
	}
	
	/**
	 * 파일 필터 체크
	 * @throws CrossUploaderException
	 */
	private void checkFileFilter(String fileName) throws CrossUploaderException{
		// With no filters set, every extension is allowed.
		if(_fileFilters == null || _fileFilters.length == 0){
			return;
		}
		
		int nPos = 0;
		String fileExt = "";
		// The extension is the text after the last dot, lowercased. A name without a dot has
		// extension "", which matches no listed extension unless "" is listed.
		if((nPos = fileName.lastIndexOf(".")) != -1){
			fileExt = fileName.substring(nPos + 1);
		}
		fileExt = fileExt.toLowerCase();
		
		// 일반 필터면 > 찾으면 true, 못찾으면 false
		// 역필터면 > 찾으면 false, 못찾으면 true  
		boolean isAllowed = false;
		if(!_reverseFileFilter){
			for(int i =0; i<_fileFilters.length; i++){
				if(fileExt.compareTo(_fileFilters[i].toLowerCase()) == 0){
					isAllowed = true;
					break;
				}
			}
		}else{
			isAllowed = true;
			for(int i =0; i<_fileFilters.length; i++){
				if(fileExt.compareTo(_fileFilters[i].toLowerCase()) == 0){
					isAllowed = false;
					break;
				}
			}
		}
		
		if(!isAllowed){
			throwException(
					ExceptionCode.NOT_ALLOWED_FILE_EXTENSION,
					new Object[] {fileExt});
		}
	}
}
