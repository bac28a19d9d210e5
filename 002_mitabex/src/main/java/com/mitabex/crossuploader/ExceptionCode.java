package com.mitabex.crossuploader;

/**
 * 예외 코드
 *
 */
public final class ExceptionCode {
	/**
	 * Every code needs a case in CrossUploaderException.getExceptionMessageKo, or the exception
	 * carries only the generic undefined-code text. Codes are grouped by leading digit: 7xxx
	 * license, 2xxx upload and file, 3xxx stream, 4xxx image and item, 5xxx I/O and encoding.
	 */
	public static final int LICENSE_INVALID                      = 7000; // 잘못된 라이선스입니다.
	public static final int LICENSE_EXPIRED                      = 7001; // 라이선스가 만료되었습니다.

	public static final int INVALID_MPFD_TYPE                    = 2000; // multipart/form-data 타입이 아닌 경우
	public static final int INVALID_UPLOAD_PROCESS               = 2001; // 지원하지 않는 업로드 처리
	public static final int FILEPATH_NOT_FOUND                   = 2002; // 파일경로를 찾을 수 없습니다.
	public static final int FILE_NOT_FOUND                       = 2003; // 파일을 찾을 수 없습니다.
	public static final int INVALID_FILEPATH                     = 2004; // 유효하지 않은 파일경로
	public static final int INVALID_FILENAME                     = 2005; // 유효하지 않은 파일이름
	public static final int MAX_HTTP_CONTENT_LENGTH_EXCEEDED     = 2006; // 전체 multipart/form-data의 Content-Length가 지원 가능한 최대 Content-Length(2G)를 초과한 경우
	public static final int MAX_TOTAL_CONTENT_LENGTH_EXCEEDED    = 2007; // 전체 multipart/form-data의 Content-Length가 사용자가 설정한 maxTotalContentLength를 초과한 경우
	public static final int MAX_FILE_LENGTH_EXCEEDED             = 2008; // multipart/form-data의 part의 개별 파일의 size가 사용자가 설정한  maxFileSize를 초과한 경우
	public static final int NOT_ALLOWED_FILE_EXTENSION           = 2009; // multipart/form-data의 part의 개별 파일의 확장자가 사용자가 설정한 allowedExts에 포함되지 않은 경우
	public static final int FILE_CANNOT_BE_OVERWRITTEN           = 2010; // 파일을 덮어 쓸 수 없음

	public static final int INVALID_INPUTSTREAM                  = 3001; // InputStream 객체가 유효하지 않은 경우

	public static final int CANNOT_CONVERT_IMAGE                 = 4000; // 이미지를 변경할 수 없음
	public static final int NOT_SUPPORTED_IMAGE_FORMATNAME       = 4001; // 지원되지 않는 이미지 포멧 이름
	public static final int INVALID_FILEITEM                     = 4002; // FileItem 객체가 유효하지 않은 경우
	public static final int INVALID_TEXT                         = 4003; // 텍스트가 유효하지 않은 경우
	public static final int INVALID_IMAGEPROP                    = 4004; // ImageProp 객체가 유효하지 않은 경우

	/**
	 * FileDownload passes the IOException message as detail, so it follows this fixed text.
	 */
	public static final int IO_EXCEPTION                         = 5000; // java.io.IOException
	public static final int UNSUPPORTED_ENCODING                 = 5001; // encoding이 지원하지 않는 경우
}
