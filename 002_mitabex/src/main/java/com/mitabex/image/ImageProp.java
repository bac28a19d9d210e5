/*
 * Holds the target settings for an image conversion: width, height, scale ratio, quality and
 * output format name, all zero or null after construction. Only setFormatName validates: it
 * ignores null or blank input, otherwise stores the trimmed name and checks it case-insensitively
 * against the names ImageIO can write, reporting NOT_SUPPORTED_IMAGE_FORMATNAME through
 * throwException when none matches.
 */
package com.mitabex.image;

import com.mitabex.crossuploader.CrossUploaderException;
import com.mitabex.crossuploader.ExceptionCode;
import com.mitabex.crossuploader.ThrowException;

import javax.imageio.ImageIO;

public class ImageProp extends ThrowException {
	private int _width;
	private int _height;
	private float _ratio;
	private float _quality;
	private String _formatName;

	private void initImageProp() {
		_width = 0;
		_height = 0;
		_ratio = 0;
		_quality = 0;
		_formatName = null;
	}

	public ImageProp() {
		initImageProp();
	}

	public int getWidth() {
		return _width;
	}

	public void setWidth(int width) {
		_width = width;
	}

	public int getHeight() {
		return _height;
	}

	public void setHeight(int height) {
		_height = height;
	}

	public float getRatio() {
		return _ratio;
	}

	public void setRatio(float ratio) {
		_ratio = ratio;
	}

	public float getQuality() {
		return _quality;
	}

	public void setQuality(float quality) {
		_quality = quality;
	}

	public String getFormatName() {
		return _formatName;
	}

	public void setFormatName(String formatName) throws CrossUploaderException {
		// Null or blank input returns early, so an empty string never replaces a format name
		// already set.
		if (formatName == null || formatName.trim().compareTo("") == 0) {
			return;
		}
		this._formatName = formatName.trim();
		if (!this.isSupportedWriterFormatName(this._formatName)) {
			throwException(ExceptionCode.NOT_SUPPORTED_IMAGE_FORMATNAME, new Object[] { this._formatName });
		}
	}
	
	private boolean isSupportedWriterFormatName(String formatName) {
		String compareFormatName = formatName.toUpperCase();
		String[] writerSupportedFormat = ImageIO.getWriterFormatNames();
		for (int i = 0; i < writerSupportedFormat.length; i++) {
			// Upper-casing both sides makes the match case-insensitive, so "png" matches a writer
			// listed as "PNG".
			if(compareFormatName.compareTo(writerSupportedFormat[i].toUpperCase()) == 0){
				return true;
			}
		}
		return false;
	}
}
