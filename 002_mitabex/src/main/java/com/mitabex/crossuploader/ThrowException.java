package com.mitabex.crossuploader;

/**
 * Every overload always throws, and callers continue as if the call never returns. For example,
 * _boundary.length runs right after the null check.
 */
public class ThrowException{

	/**
	 * 예외를 던진다.
	 * @param exceptionCode - 예외를 던질 코드
	 * @throws CrossUploaderException
	 */
	public void throwException(int exceptionCode) throws CrossUploaderException{
		throw new CrossUploaderException(exceptionCode);
	}
	
	/**
	 * 예외를 던진다.
	 * @param exceptionCode
	 * @param msg
	 * @throws CrossUploaderException
	 */
	public void throwException(int exceptionCode, String msg) throws CrossUploaderException{
		throw new CrossUploaderException(exceptionCode, msg);
	}

	/**
	 * 예외를 던진다.
	 * @param exceptionCode
	 * @param args
	 * @throws CrossUploaderException
	 */
	public void throwException(int exceptionCode, Object[] args) throws CrossUploaderException{
		throw new CrossUploaderException(exceptionCode, args);
	}
}
