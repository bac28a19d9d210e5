/*
 * Stand-in for the old JDK JPEG codec (com.sun.image.codec.jpeg), which left the JDK after Java 6
 * and no registry serves. It holds only the members that ImageTool calls and encodes for real
 * through javax.imageio's JPEG writer at the quality asked.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

	private OutputStream _dest;

	JPEGImageEncoder(OutputStream dest) {
		_dest = dest;
	}

	/**
	 * Default parameters for encoding the given image.
	 * @param image - the image to encode
	 * @return JPEGEncodeParam
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}

	/**
	 * Encodes the image as JPEG to the stream at the quality of param.
	 * @param image - the image to encode
	 * @param param - the encoding parameters
	 * @throws IOException
	 */
	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageOutputStream output = ImageIO.createImageOutputStream(_dest);
		try {
			ImageWriteParam writeParam = writer.getDefaultWriteParam();
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionQuality(param.getQuality());
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, null), writeParam);
		} finally {
			output.close();
			writer.dispose();
		}
	}
}
