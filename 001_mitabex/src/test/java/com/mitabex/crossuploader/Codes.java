/*
 * Runs the call and passes only if it throws CrossUploaderException carrying the given code; any
 * other exception propagates, and a normal return fails.
 */
package com.mitabex.crossuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mitabex.TestSupport.Call;

/**
 * 001's CrossUploaderException carries its code.
 */
public final class Codes {

	private Codes() {
	}

	public static void expectCode(int code, Call call) throws Exception {
		try {
			call.run();
		} catch (CrossUploaderException e) {
			assertEquals(e.getMessage(), code, e.getExceptionCode());
			return;
		}
		fail("no CrossUploaderException " + code);
	}
}
