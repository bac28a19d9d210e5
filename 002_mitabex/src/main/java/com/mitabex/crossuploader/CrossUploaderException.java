package com.mitabex.crossuploader;

import java.text.MessageFormat;

/**
 * 예외처리 클래스
 *
 */
public class CrossUploaderException extends Exception {

	/**
	 * Kept fixed so serialized instances stay readable across builds of this class.
	 */
	static final long serialVersionUID = -764047084872157088L;

	/**
	 * 생성자
	 * 
	 * @param code				예외 코드
	 */
	public CrossUploaderException(int code) {
		// The message is built here once; the code itself is not kept on the exception, only its
		// text.
		super(getExceptionMessage(code, null, null));
	}

	/**
	 * 생성자
	 * 
	 * @param code				예외 코드
	 * @param detailMessage		상세 예외 메시지
	 */
	public CrossUploaderException(int code, String detailMessage) {
		super(getExceptionMessage(code, detailMessage, null));
	}

	/**
	 * 생성자
	 * 
	 * @param code				예외 코드
	 * @param paramArray		예외 메시지 템플릿에 적용될 파라미터 배열
	 */
	public CrossUploaderException(int code, Object[] paramArray) {
		super(getExceptionMessage(code, null, paramArray));
	}

	/**
	 * 예외 메시지 리턴
	 * 
	 * @param code				예외 코드
	 * @param detailMessage		상세 예외 메시지
	 * @param paramArray		예외 메시지 템플릿에 적용될 파라미터 배열
	 * @return					예외 메시지
	 */
	private static String getExceptionMessage(int code, String detailMessage, Object[] paramArray) {
		// No constructor passes both detailMessage and paramArray, so a message is either a filled
		// template or a fixed text plus detail, never both.
		String exceptionMessage = "";
		
		// 국가 설정 확인 - 현재는 언어와 관계없이 한국어 메시지를 사용
		String language = System.getProperty("user.language").toLowerCase();
		if (language.compareTo("ko") == 0) {
			exceptionMessage = getExceptionMessageKo(code);
		} else {
			exceptionMessage = getExceptionMessageKo(code);
		}
		
		if (paramArray != null) {
			// MessageFormat formats numbers with the default locale, so a Long 5000 for
			// MAX_FILE_LENGTH_EXCEEDED prints as "5,000". A single quote in a template would have
			// to be doubled to print.
			exceptionMessage = MessageFormat.format(exceptionMessage, paramArray);
		}
		
		if (detailMessage != null) {
			// Appending after formatting keeps braces or quotes in detailMessage from being read
			// as template syntax.
			exceptionMessage += " Detail Message: " + detailMessage;
		}

		return exceptionMessage;
	}
	
	/**
	 * 예외 메시지 리턴
	 * 
	 * @param code				예외 코드
	 * @return					예외 메시지
	 */
	private static String getExceptionMessageKo(int code) {
		String exceptionMessage = "";

		// Codes with no case here, such as LICENSE_EXPIRED, get the default text. A template with
		// {n} placeholders expects that many entries in paramArray; a missing entry prints as the
		// literal {n}.
		switch (code) {
		// 잘못된 라이선스
		case ExceptionCode.LICENSE_INVALID:
			exceptionMessage = "잘못된 라이선스입니다.";
			break;

		// multipart/form-data 타입이 아닌 경우
		case ExceptionCode.INVALID_MPFD_TYPE:
			exceptionMessage = "유효하지 않은  multipart/form-data 타입입니다.";
			break;

		// 지원하지 않는 업로드 처리
		case ExceptionCode.INVALID_UPLOAD_PROCESS:
			exceptionMessage = "유효하지 않은 업로드 처리입니다.";
			break;

		case ExceptionCode.FILEPATH_NOT_FOUND:
			exceptionMessage = "파일경로를 찾을 수 없습니다.";
			break;

		// 파일을 찾을 수 없습니다.
		case ExceptionCode.FILE_NOT_FOUND:
			exceptionMessage = "파일을 찾을 수 없습니다.";
			break;

		case ExceptionCode.INVALID_FILEPATH:
			exceptionMessage = "유효하지 않은 파일경로입니다.";
			break;

		case ExceptionCode.INVALID_FILENAME:
			exceptionMessage = "유효하지 않은 파일이름입니다.";
			break;

		// 전체 multipart/form-data의 Content-Length가 지원 가능한 최대 Content-Length(2G)를 초과한 경우
		case ExceptionCode.MAX_HTTP_CONTENT_LENGTH_EXCEEDED:
			exceptionMessage = "업로드 하려는 전체 Content-Length가 2GB를 초과했습니다.";
			break;

		// 전체 multipart/form-data의 Content-Length가 사용자가 설정한 maxTotalContentLength를 초과한 경우  
		case ExceptionCode.MAX_TOTAL_CONTENT_LENGTH_EXCEEDED:
			exceptionMessage = "업로드 하려는 전체 Content-Length({0} Bytes)가 설정한 maxTotalContentLength({1} Bytes)를 초과했습니다.";
			break;

		// multipart/form-data의 part의 개별 파일의 size가 사용자가 설정한 maxFileSize를 초과한 경우  
		case ExceptionCode.MAX_FILE_LENGTH_EXCEEDED:
			exceptionMessage = "\"{0}\" 파일의 크기({1} Bytes)가 설정한 maxFileSize({2} Bytes)를 초과했습니다.";
			break;

		// multipart/form-data의 part의 개별 파일의 확장자가 사용자가 설정한 allowedExts에 포함되지 않은 경우
		case ExceptionCode.NOT_ALLOWED_FILE_EXTENSION:
			exceptionMessage = "\"{0}\"는 허용되지 않은 파일 확장자입니다.";
			break;
			
		// 파일을 덮어 쓸 수 없음.
		case ExceptionCode.FILE_CANNOT_BE_OVERWRITTEN:
			exceptionMessage = "파일을 덮어 쓸 수 없습니다.";
			break;

		// InputStream 객체가 유효하지 않은 경우
		case ExceptionCode.INVALID_INPUTSTREAM:
			exceptionMessage = "유효하지 않은 InputStream 객체입니다.";
			break;

		// 이미지를 변경할 수 없음.
		case ExceptionCode.CANNOT_CONVERT_IMAGE:
			exceptionMessage = "이미지를 변경할 수 없습니다.";
			break;

		// 지원되지 않는 이미지 포멧 이름
		case ExceptionCode.NOT_SUPPORTED_IMAGE_FORMATNAME:
			exceptionMessage = "\"{0}\"는 지원되지 않는 이미지 포맷 이름입니다.";
			break;

		// FileItem 객체가 유효하지 않은 경우
		case ExceptionCode.INVALID_FILEITEM:
			exceptionMessage = "유효하지 않은 FileItem 객체입니다.";
			break;

		case ExceptionCode.INVALID_TEXT:
			exceptionMessage = "유효하지 않은 텍스트입니다.";
			break;

		case ExceptionCode.INVALID_IMAGEPROP:
			exceptionMessage = "유효하지 않은 ImageProp 객체입니다.";
			break;

		// java.io.IOException
		case ExceptionCode.IO_EXCEPTION:
			exceptionMessage = "IO 예외입니다.";
			break;

		// encoding이 지원하지 않는 경우
		case ExceptionCode.UNSUPPORTED_ENCODING:
			exceptionMessage = "지원되지 않는 Charset 입니다.";
			break;

		default:
			exceptionMessage = "정의되지 않은 예외코드입니다.";
		}

		return exceptionMessage;
	}

}
