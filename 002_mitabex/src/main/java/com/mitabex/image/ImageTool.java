/*
 * Loads an image file given by path, File or uploaded FileItem, can draw watermark images or text
 * onto it in memory, and writes scaled copies in a chosen format. The static getImage methods
 * return null instead of an instance when the file is missing or no ImageIO reader recognises it.
 * Every public convert and convertAs call funnels into one private convert, which validates
 * arguments, picks the destination name, resolves settings through setDestImageProp, scales onto
 * an RGB canvas and passes it to convertImage. Watermarks alter the decoded image itself, so they
 * must be drawn before convert for its output to show them.
 */
package com.mitabex.image;

import com.mitabex.crossuploader.CrossUploaderException;
import com.mitabex.crossuploader.ExceptionCode;
import com.mitabex.crossuploader.FileItem;
import com.mitabex.crossuploader.ThrowException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageTool extends ThrowException {
	/**
	 * Decoded source pixels, shared by the watermark methods, which draw into them, and convert,
	 * which scales them.
	 */
	private BufferedImage _sourceBufferedImage;
	private String _sourceFormatName;
	/**
	 * Directory of the source file including its trailing separator, so _saveDirPath +
	 * _sourceFileName rebuilds the source path.
	 */
	private String _saveDirPath;
	private String _sourceFileName;
	/**
	 * Starts false; when true, convert creates a missing destination directory instead of failing
	 * with FILEPATH_NOT_FOUND.
	 */
	private boolean _autoMakeDirs;
	/**
	 * Resolved target settings, rebuilt by setDestImageProp on each convert; convertImage and
	 * writeJpeg read the format and quality from it.
	 */
	private ImageProp _destImageProp;

	private void initImage(File file, String formatName)
			throws CrossUploaderException {
		_sourceBufferedImage = null;
		_sourceFormatName = formatName;
		String filePath = file.getAbsolutePath();
		// Keeps everything up to and including the last separator, e.g. "/data/up/a.png" gives
		// "/data/up/"; with no separator, lastIndexOf is -1 and the result is "".
		_saveDirPath = filePath.substring(0, filePath
				.lastIndexOf(File.separator) + 1);
		_sourceFileName = file.getName();
		_autoMakeDirs = false;
		_destImageProp = null;

		try {
			// ImageIO.read returns null when no registered reader can decode the file.
			_sourceBufferedImage = ImageIO.read(file);
		}catch (IOException ex) {
			throwException(ExceptionCode.IO_EXCEPTION, ex.getMessage());
		}
	}

	private ImageTool(File file, String formatName)
			throws CrossUploaderException {
		this.initImage(file, formatName);
	}

	public static ImageTool getImage(FileItem fileItem)
			throws CrossUploaderException {
		// An empty upload gives null rather than an error, matching the other getImage overloads.
		if (fileItem == null || fileItem.isEmptyFile()) {
			return null;
		}
		String lastSavedFilePath = fileItem.getLastSavedFilePath();
		return ImageTool.getImage(new File(lastSavedFilePath));
	}

	public static ImageTool getImage(String filePath)
			throws CrossUploaderException {
		if (filePath == null || filePath.trim().compareTo("") == 0) {
			return null;
		}
		return ImageTool.getImage(new File(filePath.trim()));
	}

	public static ImageTool getImage(File file) throws CrossUploaderException {
		// Missing paths, directories and files that no reader claims (checked next) all give null.
		if (file == null || !file.exists() || !file.isFile()) {
			return null;
		}
		String formatName = getFormatName(file);
		if (formatName == null || formatName.compareTo("") == 0) {
			return null;
		}
		return new ImageTool(file, formatName);
	}

	public String getFormatName() {
		return _sourceFormatName;
	}

	public int getWidth() {
		return _sourceBufferedImage.getWidth();
	}

	public int getHeight() {
		return _sourceBufferedImage.getHeight();
	}

	/**
	 * Takes the first reader ImageIO offers for the stream and returns its format name; no
	 * matching reader or an IOException gives null.
	 */
	private static String getFormatName(Object o) {
		try {
			ImageInputStream imageStream = ImageIO.createImageInputStream(o);
			Iterator<ImageReader> iter = ImageIO.getImageReaders(imageStream);
			if (!iter.hasNext()) {
				imageStream.close();
				return null;
			}
			ImageReader reader = iter.next();
			imageStream.close();
			return reader.getFormatName();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes beside the source under its own name without overwriting; because the source file
	 * exists there, the result gets a numbered name such as "a(1).png".
	 */
	public String convert(ImageProp destImageProp)
			throws CrossUploaderException {
		return this.convert(destImageProp, this._saveDirPath,
				this._sourceFileName, false);
	}

	public String convert(ImageProp destImageProp, String destDirPath)
			throws CrossUploaderException {
		return this.convert(destImageProp, destDirPath, this._sourceFileName,
				false);
	}

	public String convert(ImageProp destImageProp, String destDirPath,
			boolean overwrite) throws CrossUploaderException {
		return this.convert(destImageProp, destDirPath, this._sourceFileName,
				overwrite);
	}

	public String convertAs(ImageProp destImageProp, String destDirPath,
			String destFileName) throws CrossUploaderException {
		return this.convert(destImageProp, destDirPath, destFileName, false);
	}

	public String convertAs(ImageProp destImageProp, String destDirPath,
			String destFileName, boolean overwrite)
			throws CrossUploaderException {
		return this.convert(destImageProp, destDirPath, destFileName, overwrite);
	}

	public void setAutoMakeDirs(boolean autoMakeDirs) {
		this._autoMakeDirs = autoMakeDirs;
	}

	/**
	 * Checks run in order: settings, directory, file name, source still on disk, destination
	 * directory, and only then is anything written.
	 */
	private String convert(ImageProp destImageProp, String destDirPath,
			String destFileName, boolean overwrite)
			throws CrossUploaderException {
		// Argument check
		if (destImageProp == null) {
			throwException(ExceptionCode.INVALID_IMAGEPROP);
		}
		if (destDirPath == null || destDirPath.trim().compareTo("") == 0) {
			throwException(ExceptionCode.INVALID_FILEPATH);
		}
		if (destFileName == null || destFileName.trim().compareTo("") == 0) {
			throwException(ExceptionCode.INVALID_FILENAME);
		}
		destDirPath = destDirPath.trim();
		destFileName = destFileName.trim();
		// Ensures a trailing separator so the directory and file name can be concatenated, e.g.
		// "/tmp/out" becomes "/tmp/out/"; a path already ending in the separator is left alone.
		if ((destDirPath.lastIndexOf(File.separator)) != destDirPath.length()-1) {
			destDirPath = destDirPath + File.separator;
		}
		// The source must still exist at the location recorded when it was loaded.
		File sourceFile = new File(this._saveDirPath + this._sourceFileName);
		if (sourceFile.exists() == false) {
			throwException(ExceptionCode.INVALID_UPLOAD_PROCESS);
		}
		File destDir = new File(destDirPath);
		if (destDir.exists() == false) {
			// Make dir if autoMakeDir is true.
			if (this._autoMakeDirs) {
				destDir.mkdirs();
			} else {
				throw new CrossUploaderException(ExceptionCode.FILEPATH_NOT_FOUND);
			}
		}
		// Create unique file name.
		if(overwrite == false){
			destFileName = this.getUniqueFileName(destDirPath, destFileName);
		}
		// Must run before the canvas is created, because its width and height come from the
		// resolved settings.
		this.setDestImageProp(destImageProp);
		// TYPE_INT_RGB has no alpha channel, so transparency in the source is not kept in the
		// output.
		BufferedImage destBufferedImage = new BufferedImage(this._destImageProp
				.getWidth(), this._destImageProp.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = destBufferedImage.createGraphics();
		// Passing the target width and height scales the whole source to fit, stretching it when
		// the aspect ratio differs.
		g.drawImage(this._sourceBufferedImage, 0, 0, this._destImageProp
				.getWidth(), this._destImageProp.getHeight(), null);
		if(g != null){
			g.dispose();
		}
		this.convertImage(destDirPath + destFileName, destBufferedImage);

		return destDirPath + destFileName;
	}

	private void convertImage(String destFilePath,
			BufferedImage destBufferedImage) throws CrossUploaderException {
		boolean result = true;
		String formatNameUpper = this._destImageProp.getFormatName()
				.toUpperCase();
		// Both "JPG" and "JPEG" go through writeJpeg, the only path that applies the quality
		// setting; other formats ignore it.
		if (formatNameUpper.compareTo("JPG") == 0
				|| formatNameUpper.compareTo("JPEG") == 0) {
			result = this.writeJpeg(destFilePath, destBufferedImage);
		} else {
			result = this.writeImage(destFilePath, destBufferedImage,
					formatNameUpper);
		}
		if (false == result) {
			throwException(ExceptionCode.CANNOT_CONVERT_IMAGE);
		}
	}

	private boolean writeImage(String destFilePath,
			BufferedImage destBufferedImage, String formatNameUpper)
			throws CrossUploaderException {
		try {
			File file = new File(destFilePath);
			// ImageIO.write returns false when no writer fits the format; the file at the path is
			// then deleted so no partial output is left.
			if (ImageIO.write(destBufferedImage, formatNameUpper, file)) {
				return true;
			} else {
				file.delete();
				return false;
			}
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			return true;
		}
	}

	private boolean writeJpeg(String destFilePath,
			BufferedImage destBufferedImage) throws CrossUploaderException {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(destFilePath);
			JPEGImageEncoder jpegEncoder = JPEGCodec
					.createJPEGEncoder(fileOutputStream);
			JPEGEncodeParam param = jpegEncoder
					.getDefaultJPEGEncodeParam(destBufferedImage);
			// Quality is already resolved, so 0 has become 1.0; false leaves baseline-only output
			// unforced.
			param.setQuality(this._destImageProp.getQuality(), false);
			jpegEncoder.encode(destBufferedImage, param);

			return true;
		} catch (FileNotFoundException e) {
			throwException(ExceptionCode.FILE_NOT_FOUND, e.getMessage());
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		} finally {
			// The stream is closed in finally, so it is released even when encoding fails.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Appends an increasing "(n)" before the extension until the name is free, e.g. with "a.png"
	 * and "a(1).png" taken it returns "a(2).png"; the counter restarts at 1 on each call.
	 */
	private String getUniqueFileName(String destDirPath, String destFileName) {

		if (new File(destDirPath + destFileName).exists()) {
			int lastAppendNumber = 0;
			String fileNameWithoutExt = this.getFileNameWithoutFileExt(destFileName);
			String fileExt = this.getFileExt(destFileName);
			do {
				destFileName = fileNameWithoutExt + "("
						+ ++lastAppendNumber + ")" + fileExt;
				
			} while (new File(destDirPath + destFileName).exists());
		}
		return destFileName;
	}

	/**
	 * Splits at the last dot, so "x.tar.gz" gives "x.tar" here and ".gz" from getFileExt; a name
	 * with no dot keeps all of it here and gives "" there.
	 */
	private String getFileNameWithoutFileExt(String fileName) {
		int index = fileName.lastIndexOf(".");
		if (index == -1) {
			return fileName;
		}
		return fileName.substring(0, index);
	}

	private String getFileExt(String fileName) {
		int index = fileName.lastIndexOf(".");
		if (index == -1) {
			return "";
		}
		return fileName.substring(index);
	}

	/**
	 * Fills unset values from the source: width and height 0 with a ratio scale the source, e.g.
	 * 800x600 at ratio 0.5 gives 400x300. The ratio is ignored when either dimension is set, and a
	 * single missing dimension falls back to the source size, so width 200 alone on that source
	 * gives 200x600. Zero ratio and quality become 1.0, and a blank format becomes the source
	 * format.
	 */
	private void setDestImageProp(ImageProp destImageProp)
			throws CrossUploaderException {
		this._destImageProp = new ImageProp();
		if (destImageProp != null) {
			String formatName = destImageProp.getFormatName();
			int width = destImageProp.getWidth();
			int height = destImageProp.getHeight();
			float ratio = destImageProp.getRatio();
			float quality = destImageProp.getQuality();

			if (width == 0 && height == 0 && ratio != 0) {
				width = (int)(this.getWidth() * ratio);
				height = (int)(this.getHeight() * ratio);
			}

			String tempFormat = null;
			if (formatName == null || formatName.trim().compareTo("") == 0) {
				tempFormat = this._sourceFormatName;
			} else {
				tempFormat = formatName.trim();
			}
			int tempWidth = width == 0 ? this.getWidth() : width;
			int tempHeight = height == 0 ? this.getHeight() : height;
			float tempRatio = ratio == 0 ? 1.0f : ratio;
			float tempQuality = quality == 0 ? 1.0f : quality;

			// The format is set first, and setFormatName checks it against the available writers.
			this._destImageProp.setFormatName(tempFormat);
			this._destImageProp.setWidth(tempWidth);
			this._destImageProp.setHeight(tempHeight);
			this._destImageProp.setRatio(tempRatio);
			this._destImageProp.setQuality(tempQuality);
		} else {
			// Null settings copy the source size and format at ratio and quality 1.0.
			this._destImageProp.setFormatName(this._sourceFormatName);
			this._destImageProp.setHeight(this.getHeight());
			this._destImageProp.setWidth(this.getWidth());
			this._destImageProp.setRatio(1.0f);
			this._destImageProp.setQuality(1.0f);
		}

	}
	
	/**
	 * Only checks that a reader recognises the file; a readable format may still lack a writer.
	 */
	public static boolean isSupportedImageFormat(String filePath){
		if(filePath == null || filePath.trim().compareTo("") == 0){
			return false;
		}
		return ImageTool.isSupportedImageFormat(new File(filePath));
	}

	public static boolean isSupportedImageFormat(FileItem fileItem){
		if(fileItem == null){
			return false;
		}
		String lastSavedFilePath = fileItem.getLastSavedFilePath();
		return ImageTool.isSupportedImageFormat(new File(lastSavedFilePath));
	}
	
	public static boolean isSupportedImageFormat(File file){
		String formatName = getFormatName(file);
		if(formatName == null || formatName.compareTo("") == 0){
			return false;
		}
		return true;
	}
	
	public void drawWatermarkImage(String watermarkImageFilePath, int offsetX , int offsetY, float alpha) throws CrossUploaderException{
		if(watermarkImageFilePath == null || watermarkImageFilePath.trim().compareTo("") == 0){
			throwException(ExceptionCode.INVALID_FILEPATH);
		}
		this.drawWatermarkImage(new File(watermarkImageFilePath), offsetX, offsetY, alpha);
	}
	
	public void drawWatermarkImage(FileItem fileItem, int offsetX , int offsetY, float alpha) throws CrossUploaderException{
		if(fileItem == null){
			throwException(ExceptionCode.INVALID_FILEITEM);
		}
		String lastSavedFilePath = fileItem.getLastSavedFilePath();
		this.drawWatermarkImage(new File(lastSavedFilePath), offsetX, offsetY, alpha);
	}
	
	public void drawWatermarkImage(File watermarkImageFile, int offsetX , int offsetY, float alpha) throws CrossUploaderException{
		if(watermarkImageFile == null){
			throwException(ExceptionCode.INVALID_FILEITEM);
		}
		if(watermarkImageFile.exists() == false || watermarkImageFile.isFile() == false){
			throwException(ExceptionCode.FILE_NOT_FOUND);
		}
		
			BufferedImage watermarkImage = null;
				
		Graphics2D g2d = null;
		
		try {
			watermarkImage = ImageIO.read(watermarkImageFile);
			if (watermarkImage == null) {
				throwException(ExceptionCode.CANNOT_CONVERT_IMAGE);
			}
			g2d = _sourceBufferedImage.createGraphics();
			// AlphaComposite.getInstance rejects values outside 0 to 1; such values keep the
			// default composite, so the watermark is drawn opaque.
			if (alpha >= 0 && alpha <= 1) {
				g2d.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha));
			}
			// Drawn at its own size with its top-left corner at the offset; parts falling outside
			// the source are clipped.
			g2d.drawImage(watermarkImage, offsetX, offsetY, watermarkImage
					.getWidth(), watermarkImage.getHeight(), null);
		} catch (IOException e) {
			throwException(ExceptionCode.IO_EXCEPTION, e.getMessage());
		}finally{
			if (g2d != null) {
				g2d.dispose();
			}
		}
	}
		
	public void drawWatermarkText(String watermarkText, Font font, Color colorRGB , int offsetX , int offsetY, float alpha) throws CrossUploaderException{
		if(watermarkText == null){
			throwException(ExceptionCode.INVALID_TEXT);
		}
		// An empty string is a no-op, while null is reported as INVALID_TEXT.
		if(watermarkText.compareTo("") == 0){
			return;
		}
		Graphics2D g2d = null;
		try {
			g2d = _sourceBufferedImage.createGraphics();
			if (alpha >= 0 && alpha <= 1) {
				g2d.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha));
			}
			if(font != null){
				g2d.setFont(font);
			}
			if(colorRGB != null){
				g2d.setColor(colorRGB);
			}
			// The y offset is the text baseline, so offsetY 0 puts most of the glyphs above the
			// image's top edge.
			g2d.drawString(watermarkText, offsetX, offsetY);
		} finally {
			if (g2d != null) {
				g2d.dispose();
			}
			
		}
	}
	
	/**
	 * These four methods pass the ImageIO reader and writer capability lists straight through.
	 */
	public static String[] getReaderFormatNames(){
		return ImageIO.getReaderFormatNames();
	}
	
	public static String[] getWriterFormatNames(){
		return ImageIO.getWriterFormatNames();
	}
	
	public static String[] getReaderMimeTypes(){
		return ImageIO.getReaderMIMETypes();
	}
	
	public static String[] getWriterMimeTypes(){
		return ImageIO.getWriterMIMETypes();
	}
}
