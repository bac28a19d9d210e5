/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which left the JDK after Java 6
 * and no registry serves. It holds only the members that ImageTool calls.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	private float _quality = 0.75f;

	JPEGEncodeParam() {
	}

	/**
	 * Sets the compression quality.
	 * @param quality - 0.0 (smallest file) to 1.0 (best image)
	 * @param forceBaseline - kept for the old signature; the writer always writes baseline JPEG
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		_quality = quality;
	}

	float getQuality() {
		return _quality;
	}
}
