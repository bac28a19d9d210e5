/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which left the JDK after Java 6
 * and no registry serves. It holds only the members that ImageTool calls and encodes for real
 * through javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	private JPEGCodec() {
	}

	/**
	 * Makes an encoder that writes JPEG data to the given stream.
	 * @param dest - the stream the JPEG data goes to
	 * @return JPEGImageEncoder
	 */
	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
