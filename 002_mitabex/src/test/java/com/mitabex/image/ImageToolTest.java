/*
 * Tests ImageTool against a noisy 200x120 PNG that setUp writes into a temporary folder before
 * each test. The tests convert it to JPEG at half size and at two qualities, check how duplicate
 * output names are handled, and check that watermarks change the pixels that conversion writes.
 * They also check rejection of an unknown format, a missing folder and a non-image file.
 */
package com.mitabex.image;

import static com.mitabex.TestSupport.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;
	private File png;

	@Before
	public void setUp() throws Exception {
		// Ends with a separator so file names can be appended directly, which the path assertions
		// rely on.
		dir = tmp.getRoot().getPath() + File.separator;
		png = new File(dir + "photo.png");
		BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		// A fixed seed keeps the noise, and so the JPEG sizes, the same on every run.
		Random random = new Random(5);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 200; x++) {
				// Red runs from 0 to 253 across x (199*255/200), green is 2*y up to 238 and blue
				// is noise below 64; the noise gives the JPEG quality setting something to affect.
				image.setRGB(x, y, (x * 255 / 200) << 16 | (y * 2) << 8 | random.nextInt(64));
			}
		}
		ImageIO.write(image, "png", png);
	}

	private static ImageProp prop(String format, float ratio, float quality) throws Exception {
		ImageProp prop = new ImageProp();
		prop.setFormatName(format);
		prop.setRatio(ratio);
		prop.setQuality(quality);
		return prop;
	}

	@Test
	public void convertsToHalfSizeJpegAndNumbersDuplicates() throws Exception {
		ImageTool tool = ImageTool.getImage(png.getPath());
		assertEquals("png", tool.getFormatName());
		assertEquals(200, tool.getWidth());

		String path = tool.convertAs(prop("jpg", 0.5f, 0.9f), dir, "photo.jpg");
		assertEquals(dir + "photo.jpg", path);
		ImageTool jpeg = ImageTool.getImage(new File(path));
		assertEquals("JPEG", jpeg.getFormatName().toUpperCase());
		assertEquals(100, jpeg.getWidth());
		// 120 * 0.5 gives 60, read back through ImageIO rather than through the tool.
		assertEquals(60, ImageIO.read(new File(path)).getHeight());

		// A second convert to the same name is expected to get a "(1)" suffix, while passing true
		// expects the plain name back.
		assertEquals(dir + "photo(1).jpg", tool.convertAs(prop("jpg", 0.5f, 0.9f), dir, "photo.jpg"));
		assertEquals(dir + "photo.jpg", tool.convertAs(prop("jpg", 0.5f, 0.9f), dir, "photo.jpg", true));

		long best = new File(tool.convertAs(prop("jpeg", 1f, 1f), dir, "best.jpg")).length();
		long low = new File(tool.convertAs(prop("jpeg", 1f, 0.2f), dir, "low.jpg")).length();
		// Quality 1 against 0.2 at full size; the message shows both sizes if this fails.
		assertTrue(best + " > " + low, best > low);
	}

	@Test
	public void watermarksChangeThePixelsThatConvertWrites() throws Exception {
		// The baseline comes from a separate tool, so it carries no marks.
		File plain = new File(ImageTool.getImage(png).convertAs(new ImageProp(), dir, "plain.png"));
		File mark = new File(dir + "mark.png");
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 100; i++) red.setRGB(i % 10, i / 10, 0xFF0000);
		ImageIO.write(red, "png", mark);

		ImageTool tool = ImageTool.getImage(png);
		tool.drawWatermarkImage(mark.getPath(), 150, 5, 1f);
		tool.drawWatermarkText("CROSS", new Font(Font.SANS_SERIF, Font.BOLD, 30), Color.WHITE, 5, 60, 1f);
		BufferedImage marked = ImageIO.read(new File(tool.convertAs(new ImageProp(), dir, "marked.png")));
		BufferedImage before = ImageIO.read(plain);

		// The 10x10 mark drawn at (150, 5) covers x 150 to 159 and y 5 to 14, so (155, 8) must be
		// pure red.
		assertEquals(0xFF0000, marked.getRGB(155, 8) & 0xFFFFFF);
		assertNotEquals(0xFF0000, before.getRGB(155, 8) & 0xFFFFFF);
		int changed = 0;
		// This box surrounds the text drawn at (5, 60); more than 100 differing pixels counts as
		// drawn text.
		for (int x = 0; x < 140; x++) {
			for (int y = 30; y < 70; y++) {
				if (marked.getRGB(x, y) != before.getRGB(x, y)) changed++;
			}
		}
		assertTrue("text pixels " + changed, changed > 100);
	}

	@Test
	public void refusesUnknownFormatsMissingFoldersAndNonImages() throws Exception {
		expect(4001, () -> new ImageProp().setFormatName("nosuchformat"));

		final ImageTool tool = ImageTool.getImage(png);
		// Converting into a folder that does not exist must fail until auto-making of folders is
		// turned on.
		expect(2002, () -> tool.convert(new ImageProp(), dir + "missing"));
		tool.setAutoMakeDirs(true);
		assertEquals(dir + "made" + File.separator + "photo.png", tool.convert(new ImageProp(), dir + "made"));

		File text = tmp.newFile("note.txt");
		Files.write(text.toPath(), "not an image".getBytes());
		// A non-image file yields null rather than an exception.
		assertNull(ImageTool.getImage(text));
		assertFalse(ImageTool.isSupportedImageFormat(text.getPath()));
		assertTrue(ImageTool.isSupportedImageFormat(png.getPath()));
		assertTrue(Arrays.asList(ImageTool.getReaderFormatNames()).contains("png"));
		assertTrue(Arrays.asList(ImageTool.getWriterMimeTypes()).contains("image/jpeg"));
	}
}
