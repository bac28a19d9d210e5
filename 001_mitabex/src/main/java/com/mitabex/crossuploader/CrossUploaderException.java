package com.mitabex.crossuploader;

import java.text.MessageFormat;

/**
 * <code>CrossUploaderException</code> 예외 클래스입니다.
 *
 */
public class CrossUploaderException extends Exception {

	/**
	 * Version uid
	 */
	static final long serialVersionUID = -764047084872157088L;

	/**
	 * 예외 코드
	 */
	int _exceptionCode = 0;

	/**
	 * Constructor
	 *
	 * @param exceptionCode exception 코드
	 */
	public CrossUploaderException(int exceptionCode) {
		// The message is built before the code is stored, so getExceptionMessage must be static
		// and cannot read _exceptionCode.
		super(getExceptionMessage(exceptionCode,null,null));
		_exceptionCode = exceptionCode;
	}

	/**
	 * Constructor
	 *
	 * @param exceptionCode exception 코드
	 * @param msgDetail     exception 상세 메세지
	 */
	public CrossUploaderException(int exceptionCode, String msgDetail) {
		super(getExceptionMessage(exceptionCode,msgDetail,null));
		_exceptionCode = exceptionCode;
	}

	/**
	 * Constructor
	 *
	 * @param exceptionCode  exception 코드
	 * @param msgDetailParams exception 상세 메세지 파라미터스
	 */
	public CrossUploaderException(int exceptionCode, Object [] msgDetailParams) {
		super(getExceptionMessage(exceptionCode,null,msgDetailParams));
		_exceptionCode = exceptionCode;
	}

	/**
	 * exception 코드를 반환합니다.
	 *
	 * @return 예외 코드
	 */
	public int getExceptionCode() {
		// Returns the code exactly as passed, even when it has no message of its own.
		return _exceptionCode;
	}

	/**
	 * exception 메세지를 반환합니다.
	 *
	 * @param exceptionCode  예외 코드
	 * @param msgDetail      exception 상세 메세지
	 * @param msgDetailParams exception 상세 메세지 파라미터스
	 * @return Messages
	 */
	private static String getExceptionMessage(int exceptionCode, String msgDetail, Object [] msgDetailParams){
		String exceptionMsg = "";
		// 언어 설정과 관계없이 한국어 메세지를 사용한다.
		if(System.getProperty("user.language").toLowerCase().compareTo("ko")==0){
			exceptionMsg = getExceptionMessageKo(exceptionCode);
		}
		else{
			exceptionMsg = getExceptionMessageKo(exceptionCode);
		}

		// Parameters are formatted first and the detail is appended afterwards, so braces or
		// quotes in msgDetail are never parsed by MessageFormat. Without parameters, placeholders
		// such as {0} stay in the text unchanged.
		if(msgDetailParams != null){
			exceptionMsg = MessageFormat.format(exceptionMsg, msgDetailParams);
		}
		if(msgDetail != null){
			exceptionMsg += " Detail Message: " + msgDetail;
		}
		return exceptionMsg;
	}
	
	private static String getExceptionMessageKo(int exceptionCode){
		String exceptionMsg = "";
		// Any code not listed here falls to the default message, and the exception still keeps
		// that code.
		switch(exceptionCode){
			// 라이선스 오류 코드.
			case ExceptionCode.LICENSE_INVALID: exceptionMsg = "잘못된 라이선스입니다."; break;

			// 엔진 오류 코드들.
			case ExceptionCode.INVALID_MPFD_TYPE: exceptionMsg = "유효하지 않은  multipart/form-data 타입입니다."; break;
			case ExceptionCode.INVALID_UPLOAD_PROCESS: exceptionMsg = "유효하지 않은 업로드 처리입니다.";break;
			case ExceptionCode.FILEPATH_NOT_FOUND: exceptionMsg = "파일경로를 찾을 수 없습니다."; break;
			case ExceptionCode.FILE_NOT_FOUND: exceptionMsg = "파일을 찾을 수 없습니다.";break;
			case ExceptionCode.INVALID_FILEPATH: exceptionMsg = "유효하지 않은 파일경로입니다."; break;
			case ExceptionCode.INVALID_FILENAME: exceptionMsg = "유효하지 않은 파일이름입니다."; break;
			case ExceptionCode.MAX_HTTP_CONTENT_LENGTH_EXCEEDED: exceptionMsg = "업로드 하려는 전체 Content-Length가 2GB를 초과했습니다."; break;
			// Callers must pass parameters in placeholder order: {0} is the total length and {1}
			// is the configured limit.
			case ExceptionCode.MAX_TOTAL_CONTENT_LENGTH_EXCEEDED: exceptionMsg = "업로드 하려는 전체 Content-Length({0} Bytes)가 설정한 maxTotalContentLength({1} Bytes)를 초과했습니다."; break;
			// Parameter order is file name, file size, then maxFileSize, for example {"a.zip",
			// 5000, 4096}.
			case ExceptionCode.MAX_FILE_LENGTH_EXCEEDED: exceptionMsg = "\"{0}\" 파일의 크기({1} Bytes)가 설정한 maxFileSize({2} Bytes)를 초과했습니다."; break;
			case ExceptionCode.NOT_ALLOWED_FILE_EXTENSION: exceptionMsg = "\"{0}\"는 허용되지 않은 파일 확장자입니다."; break;
			case ExceptionCode.FILE_CANNOT_BE_OVERWRITTEN: exceptionMsg = "파일을 덮어 쓸 수 없습니다."; break;

			// InputStream 다운로드에 대한 예외 코드.
			case ExceptionCode.INVALID_INPUTSTREAM: exceptionMsg = "유효하지 않은 InputStream 객체입니다."; break;

			// Open API. 이미지 proprty 변경 및 이미지 변환에 대한 예외 코드들.
			case ExceptionCode.CANNOT_CONVERT_IMAGE: exceptionMsg = "이미지를 변경할 수 없습니다."; break;
			case ExceptionCode.NOT_SUPPORTED_IMAGE_FORMATNAME: exceptionMsg = "\"{0}\"는 지원되지 않는 이미지 포맷 이름입니다."; break;
			case ExceptionCode.INVALID_FILEITEM: exceptionMsg = "유효하지 않은 FileItem 객체입니다."; break;
			case ExceptionCode.INVALID_TEXT: exceptionMsg = "유효하지 않은 텍스트입니다."; break;
			case ExceptionCode.INVALID_IMAGEPROP: exceptionMsg = "유효하지 않은 ImageProp 객체입니다."; break;

			// 다양한 예외 코드들.
			case ExceptionCode.IO_EXCEPTION: exceptionMsg = "IO 예외입니다."; break;
			case ExceptionCode.UNSUPPORTED_ENCODING: exceptionMsg = "지원되지 않는 Charset 입니다."; break;
			default: exceptionMsg = "정의되지 않은 예외코드입니다."; break;
		}

		return exceptionMsg;
	}
}
