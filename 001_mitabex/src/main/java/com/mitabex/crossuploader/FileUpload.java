package com.mitabex.crossuploader;

import com.mitabex.auth.NamoLicenseChecker;
import com.mitabex.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * com.mitabex.crossuploader
 *    |_ FileUpload.java
 *
 * 업로드 파일을 처리하는 클래스
 * </pre>
 */
public class FileUpload extends ThrowException{
	/**
	 * HttpServletRequst 객체
	 */
	private HttpServletRequest		_request;

	/**
	 * HttpServletResponse 객체
	 */
	private HttpServletResponse		_response;
	
	/**
	 * 업로드된 파일및 폼아이템을 관리하는 클래스 객체
	 */
	private FormElementManager	_formEleManager;
	
	/**
	 * Utility 객체
	 */
	private Utils						_utils;
	
	/**
	 * 파일이 업로드될 디렉토리 경로
	 */
	private String						_saveDirPath;
	
	/**
	 * http request의 stream 객체
	 */
	private BufferedInputStream		_inputStream;
	
	/**
	 * 전체 전송량(request body)
	 */
	private int								_contentLength;
	
	/**
	 * 전송되는 데이터를 구분하는 boundary
	 */
	private byte[]							_boundary;
	
	/**
	 * _boundary 배열 길이
	 */
	private int								_boundaryLength;
	
	/**
	 * _boundary 배열끝 (_boundary 배열+'--')
	 */
	private byte[]							_endBoundary;
	
	/**
	 * request의 character셋
	 */
	private String							_charset;
	
	/**
	 * 현재까지 전송된 전체 전송량
	 */
	private int								_totalReadLen;
	
	/**
	 * 현재 처리중인 offset index
	 */
	private int								_currentBufferPos;
	
	/**
	 * 업로드 디렉토리를 자동으로 생성해 줄지 여부
	 */
	private boolean						_autoMakeDirs;

	/**
	 * 업로드를 허용하는 파일의 최대 크기
	 */
	private long 							_maxFileSize;
		
	/**
	 * 업로드를 허용하는 파일들의 최대 크기
	 */
	private long 							_maxTotalContentLength;

	/**
	 * 업로드 폼에 입력된 파일명
	 */
	private String 						_fileName;
	
	/**
	 * 업로드된 파일이 있던 디렉토리 경로	
	 */
	private String						_sourceFileDirectoryPath; // 폴더 업로드 시 업로드된 파일의 디렉토리 경로(subdirectories)를 포함
	
	/**
	 * 서버에 저장된 last 파일이름
	 */
	private String 						_lastSavedFileName;	
	
	/**
	 * 파일 업로드 성공 여부
	 */
	private boolean						_uploadCompleted;
	
	/**
	 * 업로드 허용 확장자
	 */
	private String[]						_fileFilters;
	
	/**
	 * 업로드 허용 확장자의 허용 방식
	 */
	private boolean						_reverseFileFilter;
	
	/* 
	 * 대용량 파일 업로드 설정 멤버 변수
	 */
	/**
	 * 파일 업로드 시 한번에 전송하는 데이터의 버퍼 길이
	 */
	private final int 					_BUFFER_LEN	= 32 * 1024;
	
	/* 
	 * 대용량 업로드 설정 정보 멤버 변수
	 */
	/**
	 * 대용량 업로드 버전
	 */
	private String					_version 			= "2.1.0";
	
	/**
	 * 업로드 모드
	 */
	private String						_uploadModeForConfig 	= "";
	
	/**
	 * 큰 파일 업로드 시 업로드를 시작할 위치
	 */
	private long						_startFilePosForConfig = 0;

	/**
	 * 파일 그룹 ID
	 */
	private String						_fileGroupIdForConfig 	= "";
	
	/**
	 * 생성하고자 하는 디렉토리 구조 문자열
	 */
	private String						_fileDirPathForConfig 	= "";
	
	/**
	 * 업로드하는 파일명
	 */
	private String						_fileNameForConfig 		= "";
	
	/**
	 * 구분자 키
	 */
	private String						_fileNameKeyForConfig 	= "";
	
	/**
	 * 업로드하고자 하는 실제 파일 크기
	 */
	private long						_fileSizeForConfig 		= 0;
	
	/**
	 * 현재 만들어진 임시 파일 크기
	 */
	private long						_tempFileSizeForConfig 		= 0;

	/**
	 * 임시 파일의 최종 수정 일자
	 */
	private String						_tempFileUpdatedDateForConfig;
	
	/**
	 * 대용량 업로드 상태 정보
	 */
	private String						_largeUploadStatus 		= "TRANSFERRING";
	
	/**
	 * 클래스 멤버 변수 초기화
	 * 
	 * @param request  클라이언트가 전송한 HttpServletRequest 객체
	 * @param response 클라이언트로 응답할 HttpServletResponse 객체
	 * @param characterSet character집합(UTF-8 또는 MS949)
	 */
	private void initFileUpload(HttpServletRequest request, HttpServletResponse response, String characterSet) {
	
		_request			= request;
		_response			= response;

		_formEleManager	= new FormElementManager();
		_utils				= new Utils();

		_saveDirPath			= null;
		_inputStream		= null;
		_contentLength		= 0;
		_boundary			= null;
		_boundaryLength	= 0;
		// This charset decodes header lines and field values and encodes the boundary. The
		// two-argument constructor uses the response encoding.
		_charset				= characterSet;
		
		_totalReadLen		= 0;

		_currentBufferPos 	= 0;
		_autoMakeDirs 		= false;
		
		// Content-Length is an int, so the total limit has no effect until it is set lower.
		_maxFileSize 				= Integer.MAX_VALUE;
		_maxTotalContentLength	= Integer.MAX_VALUE;			

		_lastSavedFileName			= null;	
		_fileName								= null;
		_sourceFileDirectoryPath			= null;
		
		_uploadCompleted	= false;		
		
		_fileFilters = null;
		_reverseFileFilter = false;
	}
	
	/**
	 * FileUpload 클래스의 생성자
	 * 문자열 집합은 클래스(페이지)의 것을 사용한다.
	 * 
	 * @param request  클라이언트가 전송한 HttpServletRequest 객체
	 * @param response 클라이언트로 응답할 HttpServletResponse 객체
	 */
	public FileUpload(HttpServletRequest request, HttpServletResponse response) {
		// 클래스의 성격(페이지)에 따른 문자열 집합
		initFileUpload(request, response, response.getCharacterEncoding());
	}
	
	/**
	 * FileUpload 클래스의 생성자
	 * 문자열 집합을 사용자가 입력하는 방식
	 * 
	 * @param request  클라이언트가 전송한 HttpServletRequest 객체
	 * @param response 클라이언트로 응답할 HttpServletResponse 객체
	 * @param characterSet character집합
	 */
	public FileUpload(HttpServletRequest request, HttpServletResponse response, String characterSet) {	
		initFileUpload(request, response, characterSet);
	}
	
	/**
	 * http request를 통하여 업로드된 파일을 시스템 정의 업로드 디렉토리에 저장한다.
	 * @throws CrossUploaderException 	파일 업로드 중에 발생하는 에러 처리	 	
	 */
	public void startUpload() throws CrossUploaderException {
		// 업로드 경로가 초기화 되어 있지 않으면 시스템 정의 업로드 디렉토리로 초기화 한다.
		checkLicense();
		
		// A missing or blank path falls back to java.io.tmpdir.
		if(_saveDirPath == null || _saveDirPath.trim().compareTo("") == 0) {
			_saveDirPath = getSystemTempDirPath();
		}

		// A trailing separator is needed because file names are appended by plain string
		// concatenation.
		if(_saveDirPath.lastIndexOf(File.separator) != _saveDirPath.length() - 1) {
			_saveDirPath += File.separator;
		}	

		File file = new File(_saveDirPath);
		
		// 파일 저장 경로가 없으면 옵션에 따라 처리
		if(!file.exists()) {						
			// Without auto-create, a missing directory is an error.
			if(!_autoMakeDirs) {
				throwException(ExceptionCode.FILEPATH_NOT_FOUND);	
			} else {		// 폴더 생성 옵션이 있으면..
				file.mkdirs();
			}
		}
		
		parseFormData();
	}
	
	/**
	 * http request를 통하여 업로드된 파일을 지정된 업로드 디렉토리에 저장한다.
	 * 
	 * @param saveDirPath 	파일이 업로드될 디렉토리명
	 * @throws CrossUploaderException 	파일 업로드 중에 발생하는 에러 처리	 	
	 */
	public void startUpload(String saveDirPath) throws CrossUploaderException {
		
		// 지정된 업로드 디렉토리 앞뒤 공백 문자 제거
		_saveDirPath = saveDirPath;
		// null is passed on and falls back to the temp directory in startUpload().
		if(_saveDirPath != null) {
			_saveDirPath = _saveDirPath.trim(); 
		}

		startUpload();
	}
	
	/* 
	 * 대용량 파일 업로드를 위한 설정과 관련된 함수 구현
	 */
	/**
	 * 대용량 파일 업로드 시 사용하는 구분자를 넘기기 위한 사전 메타 정보를 설정하는 함수
	 *
	 */
	public void startConfig() throws CrossUploaderException {
		checkLicense();
		
		if(_saveDirPath == null || _saveDirPath.trim().compareTo("") == 0) {
			_saveDirPath = getSystemTempDirPath();
		}

		if(_saveDirPath.lastIndexOf(File.separator) != _saveDirPath.length() - 1) {
			_saveDirPath += File.separator;
		}	

		String saveDirPath = _saveDirPath;
		File file = new File(saveDirPath);

		// 파일 저장 경로가 없으면 옵션에 따라 처리
		if(!file.exists()) {						
			if(!_autoMakeDirs) {
				throwException(ExceptionCode.FILEPATH_NOT_FOUND);	
			} else {	// 폴더 생성 옵션이 있으면..
				file.mkdirs();
			}
		}

		parseConfigFormData();

		// Variable initialize
		_uploadModeForConfig 	= getFormItem("CU_UPLOAD_MODE") == null ? "" : getFormItem("CU_UPLOAD_MODE");
		_fileGroupIdForConfig 	= getFormItem("CU_FILE_GROUP_ID") == null ? "" : getFormItem("CU_FILE_GROUP_ID");
		_fileDirPathForConfig 	= getFormItem("CU_FILE_DIR_PATH") == null ? "" : getFormItem("CU_FILE_DIR_PATH");
		_fileNameForConfig 		= getFormItem("CU_FILE_NAME") == null ? "" : getFormItem("CU_FILE_NAME");
		// A non-numeric CU_FILE_SIZE throws NumberFormatException, which is not turned into a
		// CrossUploaderException.
		_fileSizeForConfig 		= getFormItem("CU_FILE_SIZE") == null ? 0 : Long.parseLong(getFormItem("CU_FILE_SIZE"));
		
		// 대용량 파일을 위한 임시 위치
		if(_fileGroupIdForConfig.compareTo("") != 0) {
			// Example: base "/up/", group "g1", folder "a" gives "/up/g1/a/". Only the local path
			// grows; _saveDirPath stays the base.
			saveDirPath += _fileGroupIdForConfig + File.separator;
		}
		if(_fileDirPathForConfig.compareTo("") != 0) {
			saveDirPath += _fileDirPathForConfig + File.separator;
		}				

		// Rejects a group or folder that resolves outside the base, such as one containing "..".
		if(!isInsideDir(_saveDirPath, saveDirPath)) {
			throwException(ExceptionCode.INVALID_MPFD_TYPE);
		}

		File targetDir = new File(saveDirPath);
		if(!targetDir.exists()) {
			targetDir.mkdirs();
		}
		
		boolean cuFileExisted = false;				
		// RESUME reuses an info file with the same group, folder, name and size. Any other mode
		// always starts a new temp file.
		if(_uploadModeForConfig.compareTo("RESUME") == 0) {
			File[] files = targetDir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith("._cu_");
		        }
			});				
			for(int i = 0; i < files.length; i++) {
				if(files[i].exists()) {
					String fileGroupId = _utils.GetIniValue("FILE_INFO", "CU_FILE_GROUP_ID", files[i].getPath());
					String fileDirPath = _utils.GetIniValue("FILE_INFO", "CU_FILE_DIR_PATH", files[i].getPath());
					String fileName = _utils.GetIniValue("FILE_INFO", "CU_FILE_NAME", files[i].getPath());
					String fileSize = _utils.GetIniValue("FILE_INFO", "CU_FILE_SIZE", files[i].getPath());
					
					// Sizes are compared as decimal strings, in the form SetIniValue writes them
					// below.
					if(fileGroupId.compareTo(_fileGroupIdForConfig) == 0 &&
						fileDirPath.compareTo(_fileDirPathForConfig) == 0 &&
						fileName.compareTo(_fileNameForConfig) == 0 &&
						fileSize.compareTo(String.valueOf(_fileSizeForConfig)) == 0) {
						
						cuFileExisted = true;	
						
						String tempFileName = _utils.GetFileNameWithoutExtension(files[i].getName());
						String tempFilePath = saveDirPath + tempFileName + ".temp";
						File tempFile = new File(tempFilePath);						
						if(!tempFile.exists()) {
							// The info file can outlive its temp file. An empty temp file is then
							// recreated, so the resume starts at 0.
							_utils.CreateFile(tempFilePath);
						}
						_tempFileSizeForConfig = _utils.GetFileSize(tempFilePath);
						_tempFileUpdatedDateForConfig = new SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss").format(tempFile.lastModified());
						_fileNameKeyForConfig = tempFileName;
	
						break;
					}
				}
			}				
		}
		
		// 이어받을 파일이 없으면 새 임시 파일을 만든다.
		if(cuFileExisted == false) {
			// The info file shares the temp file's base name. That name is the fileNameKey the
			// client sends back as CU_FILE_NAME_KEY.
			String tempFilePath = _utils.CreateUniqueFile(saveDirPath, ".temp");
			File tempFile = new File(tempFilePath);
			String tempFileName = _utils.GetFileNameWithoutExtension(tempFile.getName());
			
			// 임시 정보 파일
			String cuFilePath = saveDirPath + tempFileName + "._cu_";
			cuFilePath = _utils.CreateFile(cuFilePath);
			_tempFileSizeForConfig = 0;
			_tempFileUpdatedDateForConfig = new SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss").format(tempFile.lastModified());
			_fileNameKeyForConfig = tempFileName;

			// 임시 정보 파일에 파일 정보 기록
			if(_utils.SetIniValue("FILE_INFO", "CU_FILE_GROUP_ID", _fileGroupIdForConfig, cuFilePath) == null
				|| _utils.SetIniValue("FILE_INFO", "CU_FILE_DIR_PATH", _fileDirPathForConfig, cuFilePath) == null
				|| _utils.SetIniValue("FILE_INFO", "CU_FILE_NAME", _fileNameForConfig, cuFilePath) == null
				|| _utils.SetIniValue("FILE_INFO", "CU_FILE_SIZE", String.valueOf(_fileSizeForConfig), cuFilePath) == null) {
				// Failing to write any of the info fields aborts the config.
				throwException(ExceptionCode.IO_EXCEPTION);
			}
		}
				
		// JSON 출력
		String jsonStr = String.format("%s\"fileGroupId\":\"%s\",\"fileDirPath\":\"%s\",\"fileNameKey\":\"%s\",\"fileName\":\"%s\",\"fileSize\":%d,\"tempFileSize\":%d,\"tempFileUpdatedDate\":\"%s\",\"isExistedFile\":%s%s",
				"{", _fileGroupIdForConfig, _fileDirPathForConfig, _fileNameKeyForConfig, _fileNameForConfig, _fileSizeForConfig, _tempFileSizeForConfig, _tempFileUpdatedDateForConfig, (cuFileExisted ? "true" : "false"), "}");
		
		try {
			PrintWriter writer = _response.getWriter();
			writer.println(jsonStr);
			writer.flush();
		} catch (IOException e) {
			throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
		}			
	}
	
	/**
	 * 대용량 파일 업로드 시 사용하는 구분자를 넘기기 위한 사전 메타 정보를 설정하는 함수
	 * @param saveDirPath 	파일이 업로드될 디렉토리명
	 * @throws CrossUploaderException 	설정 중에 발생하는 에러 처리
	 */
	public void startConfig(String saveDirPath) throws CrossUploaderException {
		checkLicense();
		
		_saveDirPath = saveDirPath;
		if(_saveDirPath != null) {
			_saveDirPath = _saveDirPath.trim(); 
		}
		
		startConfig();
	}
	
	/**
	 * 대용량 파일 업로드 시 사용하는 업로드를 처리하는 함수
	 * @throws CrossUploaderException 	업로드 중에 발생하는 에러 처리
	 */
	public void startLargeUpload() throws CrossUploaderException {
		checkLicense();
		
		if(_saveDirPath == null || _saveDirPath.trim().compareTo("") == 0) {
			_saveDirPath = getSystemTempDirPath();
		}

		if(_saveDirPath.lastIndexOf(File.separator) != _saveDirPath.length() - 1) {
			_saveDirPath += File.separator;
		}
		String saveDirPath = _saveDirPath;
		File temp = new File(saveDirPath);
		if(!temp.exists()) {
			if(!_autoMakeDirs) {
				throwException(ExceptionCode.FILEPATH_NOT_FOUND);	
			} else {
				temp.mkdirs();
			}
		}
		
		long largeUploadStatus = parseLargeFormData();

		// 대용량 파일 상태 정보
		if(largeUploadStatus == -1) {
			_largeUploadStatus = "CANCELLATION";
		} else {
			// A completed upload writes no JSON; the caller reads getLargeUploadStatus. A request
			// without a CU_FILE part returns 0, and counts as complete when the expected size is
			// also 0.
			if(largeUploadStatus == _fileSizeForConfig) {
				_largeUploadStatus = "COMPLETION";
			} else {
				_largeUploadStatus = "TRANSFERRING";

				// json
				String jsonStr = String.format("%s\"largeUploadStatus\":\"%s\",\"tempFileSize\":%d%s", "{", _largeUploadStatus, largeUploadStatus, "}");
				
				// tempFileSize gives the client the size already stored, which is where its next
				// chunk continues.
				try {
					PrintWriter writer = _response.getWriter();
					writer.println(jsonStr);
					writer.flush();
				} catch (IOException e) {
					throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
				}				
			}
		}
	}
	
	/**
	 * 대용량 파일 업로드 시 사용하는 업로드를 처리하는 함수
	 * @param saveDirPath 파일이 업로드될 디렉토리명
	 * @throws CrossUploaderException 업로드 중에 발생하는 에러 처리
	 */
	public void startLargeUpload(String saveDirPath) throws CrossUploaderException {
		checkLicense();
		
		_saveDirPath = saveDirPath;
		if(_saveDirPath != null) {
			_saveDirPath = _saveDirPath.trim(); 
		}
		
		startLargeUpload();
	}
	
	/**
	 * 대용량 파일 업로드 시 업로드 상태 정보를 반환하는 함수
	 * @return String
	 */
	public String getLargeUploadStatus() {
		return _largeUploadStatus;
	}
	
	/**
	 * 업로드된 파일 정보를 FileItem 객체로 반환한다.
	 * 개별적인 파일이름에 해당하는 FileItem 객체의 반환
	 * @param fileElementName    파일이름 element의 이름
	 * @return 개별적인 파일이름에 해당하는 FileItem 객체
	 */
	public FileItem getFileItem(String fileElementName) {
		return _formEleManager.getFileItem(fileElementName);
	}

	/**
	 * 업로드된 파일 정보를 FileItem 객체 배열로 반환한다.
	 * 동일한 파일이름을 가지는 FileItem 객체를 배열로 반환
	 * @param fileElementName	파일이름 element의 이름
	 * @return 동일한 파일이름을 가지는 FileItem 객체 배열
	 */
	public FileItem[] getFileItems(String fileElementName) {
		return _formEleManager.getFileItems(fileElementName);
	}

	/**
	 * 폼에서 입력된 폼아이템의 내용을 문자열로 반환한다.
	 * 개별적인 폼아이템에 해당하는 문자열 반환
	 * @param formElementName    폼 element의 이름
	 * @return 개별적인 폼아이템에 해당하는 문자열
	 */	
	public String getFormItem(String formElementName) {
		return _formEleManager.getFormItem(formElementName);
	}
	
	/**
	 * 폼에서 입력된 폼아이템의 내용을 문자열 배열로 반환한다.
	 * 동일한 폼아이템 이름을 가지는 문자열을 배열로 반환
	 * @param formElementName    폼 element의 이름
	 * @return 동일한 폼아이템 이름을 가지는 문자열 배열
	 */		
	public String[] getFormItems(String formElementName) {
		return _formEleManager.getFormItems(formElementName);
	}

	/**
	 * 지정된 업로드 디렉토리가 존재하지 않을 경우, 디렉토리를 생성해 줄지여부, 지정하지 않은경우 생성해 주지 않음
	 * @param autoMakeDirs true : 디렉토리를 자동으로 생성해 줌, false : 디렉토리를 자동으로 생성해 주지 않음(미지정시)
	 */	
	public void setAutoMakeDirs(boolean autoMakeDirs)
	{
		_autoMakeDirs = autoMakeDirs;
	}

	/**
	 * 업로드된 파일을 삭제한다.
	 * 폼의 파일 업로드 수행 중 또는 업로드 완료 후에 에러가 발생한 경우 모든파일 삭제
	 */	
	public void deleteUploadedFiles()
	{
		_formEleManager.deleteUploadedFiles();
	}
	
	/**
	 * 업로드가 허용되는 파일의 최대 크기를 설정한다.
	 * @param size 파일의 최대 크기
	 */
	public void setMaxFileSize(long size)
	{
		_maxFileSize = size;
	}
	
	/**
	 * 업로드가 허용되는 모든 파일들의 최대 크기를 설정한다.
	 * @param size 파일들의 최대 크기
	 */
	public void setMaxTotalContentLength(long size)
	{
		_maxTotalContentLength = size;
	}
	
	/**
	 * 클래스 내부에서 발생한 관련 요소들을 삭제한다.
	 * 만들어진 임시 파일들과 생성된 바이트 스트림에 의해 생성된 스트림, 바이트 버퍼 등을 삭제한다.
	 */	
	public void clear()
	{
		// Close errors are ignored; the fields are set to null, so a second call does nothing.
		try{
			if(_formEleManager != null){
				_formEleManager.clear();
				_formEleManager	= null;
			}
			if(_inputStream != null){
				_inputStream.close();
				_inputStream = null;
			}
		}catch(IOException e)
		{
		}		
	}
	
	
	public void setFileFilters(String[] fileFilters)
	{
		setFileFilters(fileFilters, false);
	}

	public void setFileFilters(String[] fileFilters, boolean reverse)
	{
		// With reverse false, the list holds the allowed extensions; with true, the refused ones.
		// Entries are given without the dot and matched ignoring case.
		_fileFilters = fileFilters;
		_reverseFileFilter = reverse;
	}

	/**
	 * HttpServletRequest 객체에 담긴 전송된 multipart/form-data 타입 데이터를 파싱하여
	 * 폼문서 형태로 변환한다.
	 * @throws CrossUploaderException 	전송된 Form을 파싱하는 중에 발생된 에러 처리	
	 */
	private void parseFormData() throws CrossUploaderException
	{
		int readLen = 0;
		String line = null;

		String nameStr = null;
		String contentType = null;
		String formValue = null;

		_currentBufferPos = 0;

		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;		
		
		_uploadCompleted = false;
		
		String baseDirPath = _saveDirPath;
				
		try
		{	
			// 전체 전송량
			_contentLength = _request.getContentLength();
			
			// 전송량이 설정된 최대 용량과 비교한다.
			checkMaxTotalContentLength();
			
			// 대용량 버퍼 사용
			int bufferSize;
			// The buffer is never larger than the body. A Content-Length of -1 was rejected just
			// above, so the array size is never negative.
			if(_contentLength > _BUFFER_LEN) {
				bufferSize = _BUFFER_LEN;
			} else {
				bufferSize = _contentLength;
			}
			byte[] buffer = new byte[bufferSize];
			
			// 전송된 데이터가 multipart/form-data 타입인지 검사한다.
			if(-1 == isMultipartFormData())	throwException(ExceptionCode.INVALID_MPFD_TYPE);				

			// 업로드된 데이터를 구별하는 구분자를 가져온다.
			_boundary = getBoundaryByte();
			if(_boundary == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			// Must be set before getEndBoundaryByte, which copies this many bytes.
			_boundaryLength = _boundary.length;
			
			// 구분자 배열끝을 구한다.
			_endBoundary = getEndBoundaryByte();

			// 브라우저가 전송한 데이터를 가져오는 stream
			_inputStream = new BufferedInputStream(_request.getInputStream());		

			//--- 폼 데이터 정보 읽기 --- 

			// 전송된 데이터를 버퍼에 읽어들인다.
			readLen = readStream(buffer, 0, bufferSize);
			// A zero-length body gives an empty buffer and a first read of 0, so it is rejected
			// here.
			if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_totalReadLen += readLen;
			
			line = getLine(buffer, bufferSize);
			// The first line must hold the boundary; no preamble text is skipped.
			if(line == null || _utils.indexOf(_utils.getBytes(line, _charset), _boundary) == -1)	throwException(ExceptionCode.INVALID_MPFD_TYPE);

				
			do
			{
				line = getLine(buffer, bufferSize);
				if(line == null || _utils.indexOfIgnoreCase(line, "Content-Disposition:") != 0)
					throwException(ExceptionCode.INVALID_MPFD_TYPE);
				// 폼아이템의 element 이름을 구한다.

				nameStr = getNameField(line);
				if(nameStr == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
				
				// 폼아이템이 파일에 대한 폼요소인지  검사한다
				// 메모 : 그렇다면 filename=끝에 실제 파일 이름이 들어있다(단, IE의 경우에는 파일과 관련한 전송경로도 함께 넘어온다.
				_fileName = getFilenameField(line);
				
				// 파일 폼요소의 정보를 넣을 Content-Type을 검사한다.
				contentType = null;
				// Only file parts are expected to carry a Content-Type line.
				if(_fileName != null) {
					contentType = getContentType(getLine(buffer, bufferSize));
				}
					
				// 파일 폼요소인 경우
				if(_fileName != null)
				{
					if(_fileName.compareTo("") != 0)	{
						// 업로드 된 확장자명에 대한 업로드 허용 정책에 따라 분기한다.
						checkFileFilter(_fileName);
						
						// 폼아이템 CU_FILE_DIR_PATH가 있는 경우
						// 폴더이름을 추가하고 경로를 생성해준다.
						_sourceFileDirectoryPath = getFormItem("CU_FILE_DIR_PATH");
						if(_sourceFileDirectoryPath != null) {
							// Rebuilt from baseDirPath for each file, so folders do not pile up
							// across files. '/' becomes the platform separator.
							_saveDirPath = baseDirPath + _sourceFileDirectoryPath.replaceAll("/", Matcher.quoteReplacement(File.separator)) + File.separator;
							// Rejects a folder path that resolves outside the base directory.
							if(!isInsideDir(baseDirPath, _saveDirPath)) {
								throwException(ExceptionCode.INVALID_MPFD_TYPE);
							}
							File temp = new File(_saveDirPath);
							if(!temp.exists()) {
								temp.mkdirs();
							}
						}
						
						// 파일을 저장할 파일명을 구한다.
						_lastSavedFileName = getTempFileName(_saveDirPath);

						// 임시 파일에 저장하기 위한 스트림을 연다. 보조 스트림인 BufferedOutputStream을 사용한다.  
						outputStream = new FileOutputStream(_saveDirPath + _lastSavedFileName);								
						// The file is stored under the generated temp name, never the client
						// filename, which is kept only in the registered item.
						bufferedOutputStream = new BufferedOutputStream(outputStream);
					}
						
					// contents 부분의 파일을 합본으로 묶는다.
					getLine(buffer, bufferSize);
					// The getLine before this skips the blank line between the part headers and
					// the content.
					writeFile(bufferedOutputStream, buffer, bufferSize);							
						
					// writeFile flushes after every write, so closing the file stream before the
					// buffered stream loses nothing.
					if(outputStream != null){
						outputStream.close();
						outputStream = null;
					}					
										
					if(bufferedOutputStream != null){
						bufferedOutputStream.close();
						bufferedOutputStream = null;
					}					
					_formEleManager.insertFileElement(nameStr, _fileName, _sourceFileDirectoryPath, _saveDirPath, _lastSavedFileName, contentType, _autoMakeDirs);			
				}					
				// 폼요소인 경우
				else
				{ 
					// Skips the blank line after the header; form parts are expected to have no
					// Content-Type line.
					getLine(buffer, bufferSize);
					formValue = writeForm(buffer, bufferSize);
					_formEleManager.insertFormElement(nameStr, formValue);	
				}
					
				// The line after a part is a boundary. The loop ends when it is the closing
				// boundary with the trailing "--".
				line = getLine(buffer, bufferSize);
				if(line == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			}
			// 폼 전송의 끝에 도달하면 종료
			while(-1 == (_utils.indexOf(_utils.getBytes(line, _charset), _endBoundary)));
			
			_uploadCompleted = true;
			
			
		}
		catch(UnsupportedEncodingException e)
		{
			throwException(ExceptionCode.UNSUPPORTED_ENCODING, e.getMessage());
		}
		// 폼 파싱 중 에러가 발생하면.
		catch (FileNotFoundException e)
		{	
			throwException(ExceptionCode.FILE_NOT_FOUND, e.getMessage());
		}
		catch (IOException e)
		{
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		}
		finally
		{
			try{
				if(outputStream != null){
					outputStream.close();
					outputStream = null;
				}
				if(bufferedOutputStream != null){
					bufferedOutputStream.close();
					bufferedOutputStream = null;
				}
				
				// On any failure, the file being written and every file registered so far are
				// deleted.
				if(!_uploadCompleted)
				{
					// 파일 업로드가 완료되지 않았으면 만들어진 파일을 모두 삭제한다.	
					deleteAllFiles(_saveDirPath, _lastSavedFileName);					
				} 
			}catch(IOException e){
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}		
		}
	}
	
	/**
	 * HttpServletRequest 객체에 담긴 전송된 multipart/form-data 타입 데이터를 파싱하여
	 * 폼문서 형태로 변환한다.
	 * @throws CrossUploaderException 	전송된 Form을 파싱하는 중에 발생된 에러 처리	
	 */
	private void parseConfigFormData() throws CrossUploaderException
	{
		int readLen = 0;
		String line = null;

		String nameStr = null;
		String formValue = null;

		_currentBufferPos = 0;

		_uploadCompleted = false;
		
		try
		{	
			// 전체 전송량
			_contentLength = _request.getContentLength();
			
			// 전송량이 설정된 최대 용량과 비교한다.
			checkMaxTotalContentLength();
			
			// 대용량 버퍼 사용
			int bufferSize;
			if(_contentLength > _BUFFER_LEN) {
				bufferSize = _BUFFER_LEN;
			} else {
				bufferSize = _contentLength;
			}
			byte[] buffer = new byte[bufferSize];
			
			// 전송된 데이터가 multipart/form-data 타입인지 검사한다.
			if(-1 == isMultipartFormData())	throwException(ExceptionCode.INVALID_MPFD_TYPE);				

			// 업로드된 데이터를 구별하는 구분자를 가져온다.
			_boundary = getBoundaryByte();
			if(_boundary == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_boundaryLength = _boundary.length;
			
			// 구분자 배열끝을 구한다.
			_endBoundary = getEndBoundaryByte();

			// 브라우저가 전송한 데이터를 가져오는 stream
			_inputStream = new BufferedInputStream(_request.getInputStream());		

			//--- 폼 데이터 정보 읽기 --- 

			// 전송된 데이터를 버퍼에 읽어들인다.
			readLen = readStream(buffer, 0, bufferSize);
			if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_totalReadLen += readLen;
			
			line = getLine(buffer, bufferSize);
			if(line == null || _utils.indexOf(_utils.getBytes(line, _charset), _boundary) == -1)	throwException(ExceptionCode.INVALID_MPFD_TYPE);

				
			do
			{
				line = getLine(buffer, bufferSize);
				if(line == null || _utils.indexOfIgnoreCase(line, "Content-Disposition:") != 0)
					throwException(ExceptionCode.INVALID_MPFD_TYPE);
				// 폼아이템의 element 이름을 구한다.

				nameStr = getNameField(line);
				if(nameStr == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
				
				// 폼요소인 경우
				getLine(buffer, bufferSize);
				// Every part is read as a text field here; file parts are not expected in a config
				// request.
				formValue = writeForm(buffer, bufferSize);
				_formEleManager.insertFormElement(nameStr, formValue);					
					
				line = getLine(buffer, bufferSize);
				if(line == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			}
			// 폼 전송의 끝에 도달하면 종료
			while(-1 == (_utils.indexOf(_utils.getBytes(line, _charset), _endBoundary)));
			
			_uploadCompleted = true;
			
			
		}
		catch (IOException e)
		{	
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		}
	}
	
	private long parseLargeFormData() throws CrossUploaderException
	{
		int readLen = 0;
		String line = null;

		String nameStr = null;
		String contentType = null;
		String formValue = null;

		_currentBufferPos = 0;

		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedOutputStream = null;		
		
		_uploadCompleted = false;
		
		long fileSize = 0;
		
		String baseDirPath = _saveDirPath;
		
		try
		{	
			// 전체 전송량
			_contentLength = _request.getContentLength();
			
			// 전송량이 설정된 최대 용량과 비교한다.
			checkMaxTotalContentLength();
			
			// 대용량 버퍼 사용
			int bufferSize;
			if(_contentLength > _BUFFER_LEN) {
				bufferSize = _BUFFER_LEN;
			} else {
				bufferSize = _contentLength;
			}
			byte[] buffer = new byte[bufferSize];
			
			// 전송된 데이터가 multipart/form-data 타입인지 검사한다.
			if(-1 == isMultipartFormData())	throwException(ExceptionCode.INVALID_MPFD_TYPE);				

			// 업로드된 데이터를 구별하는 구분자를 가져온다.
			_boundary = getBoundaryByte();
			if(_boundary == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_boundaryLength = _boundary.length;
			
			// 구분자 배열끝을 구한다.
			_endBoundary = getEndBoundaryByte();

			// 브라우저가 전송한 데이터를 가져오는 stream
			_inputStream = new BufferedInputStream(_request.getInputStream());		

			//--- 폼 데이터 정보 읽기 --- 

			// 전송된 데이터를 버퍼에 읽어들인다.
			readLen = readStream(buffer, 0, bufferSize);
			if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_totalReadLen += readLen;
			
			line = getLine(buffer, bufferSize);
			if(line == null || _utils.indexOf(_utils.getBytes(line, _charset), _boundary) == -1)	throwException(ExceptionCode.INVALID_MPFD_TYPE);

				
			do
			{
				line = getLine(buffer, bufferSize);
				if(line == null || _utils.indexOfIgnoreCase(line, "Content-Disposition:") != 0)
					throwException(ExceptionCode.INVALID_MPFD_TYPE);
				// 폼아이템의 element 이름을 구한다.

				nameStr = getNameField(line);
				if(nameStr == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
				
				// 폼아이템이 파일(CU_FILE) 요소인지 검사한다
				if(nameStr.compareTo("CU_FILE") == 0) {
					// The name comes from CU_FILE_NAME, not from the part's filename header. The
					// CU_* fields therefore must come before the CU_FILE part in the form.
					_fileName = _fileNameForConfig;
					if(_fileName.compareTo("") == 0) {
						throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
					}
					
					// 파일 폼요소의 정보를 넣을 Content-Type을 검사한다.
					contentType = getContentType(getLine(buffer, bufferSize));
					
					// 업로드 된 확장자명에 대한 업로드 허용 정책에 따라 분기한다.
					checkFileFilter(_fileName);

					// 폴더이름을 추가하고 경로를 생성해준다.
					_sourceFileDirectoryPath = _fileDirPathForConfig;
					_sourceFileDirectoryPath = _sourceFileDirectoryPath.replaceAll("/", Matcher.quoteReplacement(File.separator));
					_lastSavedFileName = _fileNameKeyForConfig + ".temp";

					// 경로 재조합
					String tempDirPath = String.format("%s%s%s%s%s", _saveDirPath, _fileGroupIdForConfig, File.separator, _sourceFileDirectoryPath, _sourceFileDirectoryPath.compareTo("") == 0 ? "" : File.separator);					
					// Example: base "/up/", group "g1", folder "a/b" gives "/up/g1/a/b/". An empty
					// group gives a doubled separator, which still resolves to the same directory.
					String tempFilePath = tempDirPath + _lastSavedFileName;
					String cuFilePath = tempDirPath + _fileNameKeyForConfig + "._cu_";
					if(!isInsideDir(baseDirPath, tempFilePath) || !isInsideDir(baseDirPath, cuFilePath)) {
						throwException(ExceptionCode.INVALID_MPFD_TYPE);
					}

					// temp file update
					File tempFile = new File(tempFilePath);
					// The temp file must already exist from an earlier startConfig call; this
					// method never creates it.
					if(!tempFile.exists()) {
						throwException(ExceptionCode.FILE_NOT_FOUND);
					}
					// Only the sign of CU_START_FILE_POS is used. A positive value appends to the
					// temp file; zero or absent truncates it and starts over.
					if( _startFilePosForConfig > 0) {
						outputStream = new FileOutputStream(tempFilePath, true);
					} else {
						outputStream = new FileOutputStream(tempFilePath, false);
					}
					
					// 이어쓰기
					bufferedOutputStream = new BufferedOutputStream(outputStream);

					// contents 부분의 파일을 합본으로 묶는다.
					getLine(buffer, bufferSize);
					writeFile(bufferedOutputStream, buffer, bufferSize);							
						
					if(outputStream != null){
						outputStream.close();
						outputStream = null;
					}					
										
					if(bufferedOutputStream != null){
						bufferedOutputStream.close();
						bufferedOutputStream = null;
					}	
					
					// Completion is decided by the size on disk, not by the bytes of this request,
					// so a file sent in several requests completes on the last one.
					fileSize = _utils.GetFileSize(tempFilePath);
					
					// 저장된 파일 크기와 업로드 해야할 파일 크기가 같은 경우 사후 처리
					if(fileSize == _fileSizeForConfig) {
						// 업로드된 파일이 있었던 폴더구조를 포함한 파일 경로(SourceFileDirectoryPath)가 있는 경우 경로를 생성해줌 
						if(_sourceFileDirectoryPath != null && _sourceFileDirectoryPath.compareTo("") != 0) {
							// The final file goes under base plus the folder path. The group-id
							// folder holds only temp and info files.
							_saveDirPath += _sourceFileDirectoryPath + File.separator;
							if(!isInsideDir(baseDirPath, _saveDirPath)) {
								throwException(ExceptionCode.INVALID_MPFD_TYPE);
							}
							File temp = new File(_saveDirPath);
							if(!temp.exists()) {
								temp.mkdirs();
							}
						}
						
						// 임시 파일 이름 변경 및 임시 정보 파일 삭제
						if(!isInsideDir(baseDirPath, _saveDirPath + _lastSavedFileName)) {
							throwException(ExceptionCode.INVALID_MPFD_TYPE);
						}
						if(!tempFile.renameTo(new File(_saveDirPath + _lastSavedFileName))) {
							throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
						}
						// The info file is removed only after the move succeeds, so a later RESUME
						// config no longer finds this upload. A failed rename leaves both files in
						// place.
						new File(cuFilePath).delete();
						
						_formEleManager.insertFileElement(nameStr, _fileName, _fileDirPathForConfig, _saveDirPath, _lastSavedFileName, contentType, _autoMakeDirs);
					}
				} else {
					// 폼요소인 경우
					getLine(buffer, bufferSize);
					formValue = writeForm(buffer, bufferSize);
					this.setLargeFileInfo(nameStr, formValue);
				}
					
				line = getLine(buffer, bufferSize);
				if(line == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			}
			// 폼 전송의 끝에 도달하면 종료
			while(-1 == (_utils.indexOf(_utils.getBytes(line, _charset), _endBoundary)));
			
			_uploadCompleted = true;
			
		}
		catch (FileNotFoundException e)
		{	
			fileSize = -1;
			throwException(ExceptionCode.FILE_NOT_FOUND, e.getMessage());
		}
		catch (IOException e)
		{	
			fileSize = -1;
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		}
		catch (CrossUploaderException e) {
			fileSize = -1;
			// An INVALID_MPFD_TYPE error, from a malformed form or a path outside the base, is
			// returned as -1, which startLargeUpload reports as CANCELLATION. Other upload errors
			// propagate.
			if(e.getExceptionCode() != ExceptionCode.INVALID_MPFD_TYPE) {
				throw e;
			}
		}
		catch (Exception e) {
			// Any other exception, such as a non-numeric CU_START_FILE_POS, also returns -1.
			fileSize = -1;
		}
		finally
		{
			try
			{
				if(outputStream != null){
					outputStream.close();
					outputStream = null;
				}
				if(bufferedOutputStream != null){
					bufferedOutputStream.close();
					bufferedOutputStream = null;
				}
			}catch (IOException e){
				fileSize = -1;
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}
		}
		
		// Returns -1 on failure. Otherwise it is the temp file size after the last CU_FILE part,
		// or 0 when the request had none.
		return fileSize;
	}
	
	public void setLargeFileInfo(String key, String value) {
		// Unknown keys are ignored. CU_START_FILE_POS and CU_FILE_SIZE must be decimal numbers, or
		// Long.parseLong throws.
		if(key.compareTo("CU_UPLOAD_MODE") == 0) {
			_uploadModeForConfig = value;
		} else if(key.compareTo("CU_START_FILE_POS") == 0) {
			_startFilePosForConfig = Long.parseLong(value);
		} else if(key.compareTo("CU_FILE_GROUP_ID") == 0) {
			_fileGroupIdForConfig = value;
		} else if(key.compareTo("CU_FILE_DIR_PATH") == 0) {
			_fileDirPathForConfig = value;
		} else if(key.compareTo("CU_FILE_NAME_KEY") == 0) {
			_fileNameKeyForConfig = value;
		} else if(key.compareTo("CU_FILE_NAME") == 0) {
			_fileNameForConfig = value;
		} else if(key.compareTo("CU_FILE_SIZE") == 0) {
			_fileSizeForConfig = Long.parseLong(value);
		}
	}
	
	/**
	 * http request의 데이터를 offset부터 지정된 길이만큼 읽어들여 buffer에 저장한다.
	 * @param fileContent	file 읽어들일 버퍼
	 * @param offset	file 읽기를 시작할 버퍼의 offset
	 * @param length	 file 읽어들일 길이
	 * @return 읽어들여진 총 길이
	 * @throws IOException 버퍼를 처리하는 중에서 발생되는 에러 처리  
	 */
	private int readStream(byte[] fileContent, int offset, int length) throws IOException
	{
		int readLen 	= 0;
		int idx 	= offset;
		int totalReadLen 	= 0;
		int remain 	= length;
		
		do
		{
			// Loops because one read may return fewer bytes than asked. The method returns less
			// than length only at end of stream, and 0 when the stream is already at its end or
			// length is 0.
			readLen = this._inputStream.read(fileContent, idx, remain);
			// 스트림의 끝이면 리턴.
			if(readLen == -1) return totalReadLen;
			
			idx 	  	= idx + readLen;			
			remain 		= remain - readLen;
			totalReadLen += readLen;
		}
		while(remain != 0);
	
		return totalReadLen;		
	}	
	
	/**
	 * http request에 담겨져 있는 바이트 버퍼로부터 한 라인씩 추출한다.
	 * @param buffer	http head, form, request body 등이 들어있는 바이트 버퍼 	 
	 * @param bufferLength	바이트 버퍼의 전체 길이
	 * @return 추출하는 라인
	 * @throws CrossUploaderException 버퍼를 처리하는 중에서 발생되는 에러 처리  
	 * @throws IOException 버퍼에 데이터를 읽어들이는 중에 발생되는 에러 처리
	 * @throws UnsupportedEncodingException 바이트 배열의 문자열 인코딩을 지원하지 않는 경우에 발생되는 에러 처리
	 */
	private String getLine(byte[] buffer, int bufferLength) throws CrossUploaderException, IOException, UnsupportedEncodingException {
		String nextLine = null;
		int lastIndex = 0;
		int pos	= 0;
		int remainLen = 0;
		int readLen = 0;		
		
		byte[] startBuffer = null;
		byte[] crlf = _utils.getBytes("\r\n", _charset);
		byte[] temp = new byte[crlf.length];
		
		// 버퍼의 현재 offset위치로부터 한 라인('\n'포함)을 검색한다.
		while(-1 == (lastIndex = _utils.indexOf(buffer, _currentBufferPos, crlf)))
		{
			// http request의 데이터를 버퍼로 읽어들인다.
			if(this._totalReadLen == this._contentLength)
			{
				// 마지막 라인이면 끝냄.
				if(-1 == (lastIndex = _utils.indexOf(buffer, _currentBufferPos, _endBoundary)))
				{
					// Once the whole body is read and no CRLF remains, only the closing boundary
					// counts as a last line. Anything else returns null, which every caller treats
					// as a malformed form.
					return null;
				}
				// 정상적인 마지막 라인 처리
				else{
					// Returns the closing boundary text itself, so the parsers' loop-end test
					// matches it.
					return _utils.getString(_endBoundary, _charset);
				}					
			}
			// 아직 읽어들일 데이터가 남아 있으면 이전 처리한 라인 데이터를 buffer에 복사한다.
			else
			{
				// 한 라인이 읽어들인 사이즈를 넘지 않아야 하므로
				// 데이터를 이어 붙일때 하나의 라인이 여러개의 버퍼에 나뉘어져 존재할 수 있으므로
				// 이전 버퍼의 남은 데이터 길이를 구한다.
				// 한 라인의 끝('\n')은 buffer의 끝에 붙어있다.
				// 하지만 '\n'을 만날수 없으므로 밑라인의 지정만큼을 remain에 구한다.
				remainLen = bufferLength - crlf.length - _currentBufferPos;
				// The last crlf.length bytes are left out here because they are carried to the
				// front of the refilled buffer, where a CRLF split across the refill can still be
				// matched. Example: position 32760 in a 32768-byte buffer copies 6 bytes.
				if(remainLen <= 0)
				{
					remainLen = 0;
				}				
				
				// startBuffer방법 사용
				if(startBuffer != null){
					// A line longer than one buffer is collected across several refills. Its bytes
					// are decoded only once the whole line is found, so a multibyte character
					// split between refills still decodes.
					startBuffer = Arrays.copyOf(startBuffer, startBuffer.length + remainLen);
				}else{
					startBuffer = new byte[remainLen];
				}
				System.arraycopy(buffer, _currentBufferPos, startBuffer, startBuffer.length - remainLen, remainLen);
													
				// 라인을 파싱하는 일이 시작되는 부분을 지정
				_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLength - temp.length));

				Arrays.fill(temp, (byte)0);
				System.arraycopy(buffer, (bufferLength - temp.length), temp, 0, temp.length);
				Arrays.fill(buffer, (byte)0);								
				System.arraycopy(temp, 0, buffer, 0, temp.length);
				pos = temp.length;
				remainLen = bufferLength - pos;
				readLen = readStream(buffer, pos, remainLen);
				// 더 읽을 데이터가 없으면 비정상적인 form 문서
				if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
				_totalReadLen += readLen;
			}
		}
		
		// 읽어들일 라인이 있는 경우 라인의 내용을 buffer로부터 가져온다.		
		remainLen = lastIndex + 2 - _currentBufferPos;
		// The returned line keeps its trailing CRLF (lastIndex + 2). That is why callers search
		// the line with indexOf instead of comparing with equals, and why getContentType trims the
		// last two characters.
		byte[] startBuffer2 = null;
		if(startBuffer != null){
			startBuffer2 = Arrays.copyOf(startBuffer, startBuffer.length + remainLen);
		}else{
			startBuffer2 = new byte[remainLen];
		}
		System.arraycopy(buffer, _currentBufferPos, startBuffer2, startBuffer2.length - remainLen, remainLen);
	
		_currentBufferPos = lastIndex + crlf.length;			
		
		nextLine = _utils.getString(startBuffer2, _charset);
		
		return nextLine;		
	}
	
	/**
	 * 전송된 데이터중에 file 폼요소에 해당하는 부분을 읽어들여 지정된 바이트 파일 스트림에 저장한다.
	 * @param out	buffer를 읽어들여 파일로 저장하기 위한 파일 스트림  	
	 * @param buffer	file 읽어들일 버퍼
	 * @param bufferLength	bufferLength 버퍼의 길이
	 * @throws CrossUploaderException 메모리를 처리하는 중에서 발생되는 에러 처리  
	 * @throws IOException 버퍼를 파일에 저장하는 중에서 발생되는 에러 처리  
	 */
	private void writeFile(BufferedOutputStream out, byte[] buffer, int bufferLength) throws CrossUploaderException, IOException
	{
		long fileSize = 0;
		int readLen = 0;
		int remainLen = 0;
		int lastIndex	= 0;	
		int pos	= 0;			
		// The carry is the boundary plus the CRLF before it, so a delimiter split across a refill
		// is found whole in the next buffer. Example: boundary "--abc" (5 bytes) carries 7 bytes.
		byte[] temp = new byte[_boundaryLength + 2];
		
		while(-1 == (lastIndex = _utils.indexOf(buffer, _currentBufferPos, _boundary)))
		{
			 // out 스트림이 null이면 선택된 파일이 없는 경우로, 데이터를 저장하지 않고 건너뛴다. 
			if(out != null)
			{
				// buffer의 현재 위치로부터 boundary가 존재하지 않으면 해당 데이터를 합본시킨다.
				// remainLen은 다음 읽어들일 buffer의 데이터 지정을 위한 것으로 한바이트씩 처리하면 속도가 느리기 때문에
				// 이것을 한꺼번에 copy하기 위한 방법으로써 boundary이전까지 읽어들인다. 주의)+2는 \r\n이 포함된 길이   
				remainLen = bufferLength - (_currentBufferPos + (_boundaryLength + 2));
				if(remainLen <= 0)
					remainLen = 0;
	
				// The size limit is checked on the running total before each write, so an
				// oversized file fails before its over-limit chunk reaches disk.
				fileSize += remainLen;
				checkMaxFileSize(fileSize);	
				out.write(buffer, _currentBufferPos, remainLen);
				out.flush();
			}
			
			// 버퍼 끝의 boundary 길이만큼을 앞으로 옮기고 나머지를 새로 읽는다.
			Arrays.fill(temp, (byte)0);
			System.arraycopy(buffer, bufferLength - (_boundaryLength + 2), temp, 0, _boundaryLength + 2);
			Arrays.fill(buffer, (byte)0);
			System.arraycopy(temp, 0, buffer, 0, temp.length);
			pos = temp.length;
			remainLen = bufferLength - pos;
										
			readLen = readStream(buffer, pos, remainLen);
			if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
			_totalReadLen += readLen;
			
			// 라인을 파싱하는 일이 시작되는 부분을 지정
			_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLength - temp.length));
		}

		// Data is written only when a file stream was opened. A part with an empty filename is
		// read through and discarded.
		if(out != null)
		{
			/// +2 : "\r\n" 길이 
			remainLen = lastIndex - 2 - _currentBufferPos;
			// lastIndex - 2 leaves out the CRLF before the boundary, which belongs to the
			// delimiter and not to the file.
			fileSize += remainLen;
			checkMaxFileSize(fileSize);
			out.write(buffer, _currentBufferPos, remainLen);
			out.flush();
		}
		
		// Left on the boundary itself, so the caller's next getLine reads the boundary line and
		// can tell another part from the closing boundary.
		_currentBufferPos = lastIndex;
	}
		
	/**
	 * 전송된 데이터중에 file 폼요소에해당하지 않는 부분을 읽어들여 문자열로 반환한다.
	 * @param buffer	form 요소를  읽어들일 버퍼  	 
	 * @param bufferLength	bufferLength 버퍼의 길이
	 * @return 읽어들여진 형태의 문자열
	 * @throws CrossUploaderException 메모리를 처리하는 중에서 발생되는 에러 처리  
	 * @throws IOException 버퍼를 문자열로 저장하는 중에서 발생되는 에러 처리  
	 */
	private String writeForm(byte[] buffer, int bufferLength) throws CrossUploaderException, IOException
	{
		String formValue = "";	
		int remainLen = 0;
		int readLen = 0;
		int lastIndex	= 0;
		int pos	= 0;
		byte[] startBuffer = null;
		byte[] temp = new byte[_boundaryLength + 2];
		
		
		while(-1 == (lastIndex = _utils.indexOf(buffer, _currentBufferPos, _boundary)))
		{
			// Same carry scheme as writeFile, but the bytes are joined into startBuffer, so the
			// whole field value is held in memory.
			remainLen = bufferLength - (_currentBufferPos + (_boundaryLength + 2));
			if(remainLen <= 0)	remainLen = 0;
						
			byte[] startBuffer2 = null;
			if(startBuffer != null){
				startBuffer2 = Arrays.copyOf(startBuffer, startBuffer.length + remainLen);
			}else{
				startBuffer2 = new byte[remainLen];
			}												
			System.arraycopy(buffer, _currentBufferPos, startBuffer2, startBuffer2.length - remainLen, remainLen);
			
			startBuffer = startBuffer2;
			
			// 버퍼 끝의 boundary 길이만큼을 앞으로 옮기고 나머지를 새로 읽는다.
			Arrays.fill(temp, (byte)0);
			System.arraycopy(buffer, bufferLength - (_boundaryLength + 2), temp, 0, _boundaryLength + 2);
			Arrays.fill(buffer, (byte)0);						
			
			System.arraycopy(temp, 0, buffer, 0, temp.length);		
			pos = temp.length;
			remainLen = bufferLength - pos;
						
			readLen = readStream(buffer, pos, remainLen);

			_totalReadLen += readLen;

			if(readLen == 0)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
						
			_currentBufferPos = Math.max(0, _currentBufferPos - (bufferLength - temp.length));
		}				
		
		// +2 : "\r\n" 뺀값
		remainLen = lastIndex - 2 - _currentBufferPos;
		byte[] startBuffer2;
		if(startBuffer != null){
			startBuffer2 = Arrays.copyOf(startBuffer, startBuffer.length + remainLen);
		}else{
			startBuffer2 = new byte[remainLen];	
		}		
		System.arraycopy(buffer, _currentBufferPos, startBuffer2, startBuffer2.length - remainLen, remainLen);
					
		_currentBufferPos = lastIndex;
							
		// Decoded only after all bytes are joined, so a multibyte character split across refills
		// decodes correctly.
		formValue = _utils.getString(startBuffer2, _charset);

		return formValue;		
	}	
	
	/**
	 * 전송된 데이터가 multipart/form-data 타입인지 검사한다.
	 * @return content type 안에서 "multipart/form-data"의 위치, 없으면 -1
	 */	
	private int isMultipartFormData()
	{
		String contentType = _request.getContentType();
		return _utils.indexOfIgnoreCase(contentType, "multipart/form-data");
	}
	
	/**
	 * 전송된 데이터의 boundary값을 얻어낸다.	
	 * @return 해당 데이터의 boundary byte[], boundary가 없으면 null
	 * @throws UnsupportedEncodingException 바이트 배열의 문자열 인코딩을 지원하지 않는 경우에 발생되는 에러 처리
	 */
	private byte[] getBoundaryByte() throws UnsupportedEncodingException
	{
		String contentType = _request.getContentType();
		int idx = _utils.indexOfIgnoreCase(contentType, "boundary=");

		if(idx == -1)	return null;

		int startIndex = idx + "boundary=".length();
		// The delimiter in the body is "--" plus the header value, cut at the next ';' and
		// unquoted. Example: boundary="xyz"; a=b gives "--xyz".
		String boundary = "--" + contentType.substring(startIndex).split(";")[0].trim().replaceAll("^\"|\"$", "");
		
		return _utils.getBytes(boundary, _charset);
	}
	
	/**
	 * 전송된 데이터의 boundary의 끝을 얻어낸다.	
	 * @return 해당 데이터의 boundary의 끝(boundary + "--")
	 * @throws UnsupportedEncodingException 바이트 배열의 문자열 인코딩을 지원하지 않는 경우에 발생되는 에러 처리
	 */
	private byte[] getEndBoundaryByte() throws UnsupportedEncodingException{
		// The closing delimiter is the boundary plus "--"; _boundaryLength must already be set.
		byte[] endBoundary = new byte[_boundary.length + 2];
		System.arraycopy(_boundary, 0, endBoundary, 0, _boundaryLength);
		System.arraycopy(_utils.getBytes("--", _charset), 0, endBoundary, _boundaryLength, 2);
		return endBoundary;
	}
	
	/**
	 * form 문서 라인중에 name필드의 값을 추출해 낸다.	
	 * @param line	form 문서의 name값을 파싱할 라인 
	 * @return 파싱된 name필드의 값(파일이름, 폼아이템이름), 없으면 null
	 */
	private String getNameField(String line)
	{
		return getRealNameField(line, "name=");
	}

   /**
	 * form 문서 라인중에 filename필드의 값을 추출해 낸다.	
	 * @param line	form 문서의 filename값을 파싱할 라인  
	 * @return 파싱된 filename필드의 값(경로를 뺀 파일이름), 없으면 null
	 */
	private String getFilenameField(String line)
	{
		String filenameField = getRealNameField(line, "filename=");
		
		// An empty string (no file chosen) is returned as is, so callers can tell it apart from a
		// non-file part, which gives null.
		if(filenameField != null && filenameField.compareTo("") != 0)
		{
			// Strips a client-side path: "C:\docs\a.txt" gives "a.txt". '\' is tried only when
			// there is no '/'.
			int index = filenameField.lastIndexOf("/");
			
			if(index == -1)
				index = filenameField.lastIndexOf("\\");
			
			if(index != -1)
				filenameField = filenameField.substring(index + 1, filenameField.length());
		}
		
		return filenameField;
	}
	
   /**
    * form 문서 라인중에 name or filename필드의 값을 추출해 낸다.	
	* @param line form 문서의 name or filename값을 파싱할 라인 
	* @param searchStr name or filename필드(name ="data", filename="data"의 형태)
	* @return 파싱된 name or filename 필드의 값, 없으면 null
	*/
	private	String getRealNameField(String line, String searchStr)
	{
		// Returns the first match, and "filename=" contains "name=". getNameField therefore relies
		// on name= coming before filename= in the header.
		int idx = _utils.indexOfIgnoreCase(line, searchStr);
		if(idx == -1)	return null;
		
		// start skips the '=' and the opening quote, and that quote character is used as the
		// closing delimiter. Example: name="title" returns title.
		int start = idx + (searchStr.length() + 1);
		int end = line.indexOf(line.substring(start - 1, start), start);
		return line.substring(start, end);		
	}
	
   /**
	* form 문서 라인중에 Content-Type: 필드의 값(Ex:image/jpeg)을 추출해 낸다.	
	* @param line	form 문서의 Content-Type값을 파싱할 라인  
	* @return 파싱된 Content-Type 필드의 값, Content-Type 라인이 아니면 빈 문자열
	*/
	private String getContentType(String line) throws CrossUploaderException
	{
		if(line == null)	throwException(ExceptionCode.INVALID_MPFD_TYPE);
		// For any other line this returns "", and that line has already been consumed.
		if(_utils.indexOfIgnoreCase(line, "Content-Type:") != 0)	return "";
		
		// The line still ends in CRLF, hence length() - 2. Example: "Content-Type: image/jpeg\r\n"
		// gives "image/jpeg".
		return line.substring(line.indexOf(" ") + 1, line.length() - 2);
	}
	
   /**
	* 시스템의 TEMP 디렉토리의 경로를 구한다.	
	* @return TEMP 디렉토리의 경로	
	*/
	private String getSystemTempDirPath() {
		String systemTempDirPath = System.getProperty("java.io.tmpdir");
		// Ensures a trailing separator, which java.io.tmpdir does not always have.
		if(systemTempDirPath.lastIndexOf(File.separator) != systemTempDirPath.length() - 1) {
			systemTempDirPath += File.separator;
		}
		
		return systemTempDirPath;
	}
	
   /**
	* 시스템의 TEMP 디렉토리 또는 업로드 디렉토리에 임시 파일을 만들어낸다.	
	* @param dirPath	만들어질 디렉토리의 경로	
	* @return 만들어진 임시 파일명
	* @throws IOException 임시 파디렉토리를 처리하는 중에 발생되는 에러 처리	 		
	*/
	private String getTempFileName(String dirPath) throws IOException {
		// createTempFile creates an empty file with a unique name in dirPath, so two uploads never
		// share a name. Only the name is returned.
		File tempFile = File.createTempFile("~namo", ".tmp", new File(dirPath));
		return tempFile.getName();		
	}
	
	private void log(String message) {
		System.out.println(message);
	}

	/**
	 * 경로가 기준 디렉토리 안에 있는지 검사한다.
	 * @param baseDirPath 기준 디렉토리 경로
	 * @param path 검사할 경로
	 * @return 기준 디렉토리 안이면 true
	 */
	private boolean isInsideDir(String baseDirPath, String path) {
		try {
			// Canonical paths resolve ".." and symbolic links before the compare.
			String base = new File(baseDirPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps "/up" from accepting "/upload2".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
			
	/**
	 * 전송된 모든 데이터(폼 요소 + 이진 파일)의 크기와 설정된 최대 크기와 비교한다.
	 * @throws CrossUploaderException 전송량을 처리하는 중에 발생되는 에러 풀력  
	 */
	private void checkMaxTotalContentLength() throws CrossUploaderException {
		int contentLen = _request.getContentLength();
		// -1 means the body length is unknown. It is refused because buffer sizing and end
		// detection both depend on Content-Length.
		if(-1 == contentLen)
		{
			throwException(ExceptionCode.MAX_HTTP_CONTENT_LENGTH_EXCEEDED);
		}
		else if(contentLen > _maxTotalContentLength || contentLen > Integer.MAX_VALUE)
		{
			throwException(ExceptionCode.MAX_TOTAL_CONTENT_LENGTH_EXCEEDED, new Object[] { contentLen, _maxTotalContentLength });
		}
	}	
	
	/**
	 * 전송된 파일 전체 데이터(단일 파일)가 업로드 허용된 최대 크기를 초과하는가를 체크한다.
	 * @param size 전송된 총 파일 사이즈	  
	 * @throws CrossUploaderException 전송량을 처리하는 중에 발생되는 에러 풀력  
	 */
	private void checkMaxFileSize(long size) throws CrossUploaderException
	{
		// size is the running total of the current file, not one chunk.
		if(size > _maxFileSize)
		{
			throwException(ExceptionCode.MAX_FILE_LENGTH_EXCEEDED, new Object[] { _fileName, size, _maxFileSize });
		}
	}

	/**
	 * 업로드된 파일을 삭제한다.
	 * @param filePath	업로드를 진행할 파일들이 있는 디렉토리(subdir 포함)	  
	 * @param fileName	업로드를 진행중인 파일명
	 */
	private void deleteAllFiles(String filePath, String fileName)
	{
		File file = new File(filePath + fileName);
		if(file.exists())		file.delete();
			
		// Also removes every file already registered in this request.
		this.deleteUploadedFiles();
	}
	
	private void checkFileFilter(String filename) throws CrossUploaderException
	{
		// Without a list, every extension passes.
		if((_fileFilters == null) || (_fileFilters.length == 0)) return;
		
		String extName = "";
		int pos = filename.lastIndexOf(".");
		
		// The extension is the text after the last dot, compared in lower case: "a.tar.GZ" gives
		// "gz". A name without a dot has extension "".
		if(pos != -1) extName = filename.substring(pos + 1);
		
		extName = extName.toLowerCase();
		boolean passCheck = false;
		
		if(!_reverseFileFilter)
		{
			for(int i = 0; i < _fileFilters.length; i++)
			{											
				if(extName.compareTo(_fileFilters[i].toLowerCase()) == 0) 
				{
					passCheck = true;
					break;
				}
			}
		}
		else
		{
			passCheck = true;
			
			for(int i = 0; i < _fileFilters.length; i++)
			{
				if(extName.compareTo(_fileFilters[i].toLowerCase()) == 0) 
				{
					passCheck = false;
					break;
				}
			}
		}
		
		if(!passCheck)
		{
			throwException(ExceptionCode.NOT_ALLOWED_FILE_EXTENSION, new Object[] { extName });
		}
	}
	
	public void checkLicense() throws CrossUploaderException
	{
		// Every public start method calls this first; failure throws code 7000.
		if(!NamoLicenseChecker.check(_request))
		{
			throw new CrossUploaderException(7000);
		}
	}
}
