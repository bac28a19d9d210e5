/*
 * Tests how an uploaded FileItem is saved, copied, read and deleted. Each item comes from a fresh
 * one-file upload into the temporary folder, where it first sits under a temporary name. save and
 * saveAs move it to a final name, and copyFile writes a separate file while leaving the upload in
 * place. Without overwrite, a name already taken gets a (1) suffix.
 */
package com.mitabex.crossuploader;

import static com.mitabex.TestSupport.expect;
import static com.mitabex.TestSupport.form;
import static com.mitabex.TestSupport.licence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileItemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void setUp() throws Exception {
		licence(true);
		dir = tmp.getRoot().getPath() + File.separator;
	}

	private FileItem uploaded(String fileName, String text) throws Exception {
		// Uploads text as the only part f and returns its item, still under its temporary name.
		FileUpload upload = new FileUpload(form().file("f", fileName, text.getBytes()).request(), new MockHttpServletResponse(), "UTF-8");
		upload.startUpload(dir);
		return upload.getFileItem("f");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void saveRenamesToOwnNameAndNumbersDuplicates() throws Exception {
		FileItem first = uploaded("report.txt", "one");
		// save() with no folder renames the file to its uploaded name in the folder it is already
		// in.
		first.save();
		assertEquals("report.txt", first.getLastSavedFileName());
		assertTrue(first.isSaved());
		assertEquals("txt", first.getFileExtension());
		assertEquals("report", first.getFileNameWithoutFileExt());

		FileItem second = uploaded("report.txt", "two");
		second.save();
		// report.txt is already taken, so the second item becomes report(1).txt with its own
		// content.
		assertEquals("report(1).txt", second.getLastSavedFileName());
		assertEquals("two", read(second.getFile()));

		FileItem third = uploaded("report.txt", "three");
		// With overwrite the third item replaces report.txt. Only two files remain, so the save
		// moved the temporary file rather than copying it.
		third.save(dir, true);
		assertEquals("three", read(new File(dir, "report.txt")));
		assertEquals(2, tmp.getRoot().list().length);
		// Saving onto the path the item already has keeps the file and its content.
		third.save(dir, true);
		assertTrue(third.isSaved());
		assertEquals("three", read(new File(dir, "report.txt")));

		FileItem renamed = uploaded("x.txt", "four");
		renamed.saveAs(dir, "named.txt", false);
		assertEquals(dir + "named.txt", renamed.getLastSavedFilePath());
		// getInputStream reads the saved file, whose first byte is the f of four.
		try (InputStream in = renamed.getInputStream()) {
			assertEquals('f', in.read());
		}
		// After a successful delete the item no longer has a file.
		assertTrue(renamed.deleteFile());
		assertNull(renamed.getFile());
	}

	@Test
	public void copyKeepsTheUploadAndNumbersDuplicates() throws Exception {
		FileItem item = uploaded("c.txt", "copy");
		// Each copy returns the written path; a second copy to c.txt becomes c(1).txt unless
		// overwrite is true.
		String copy = item.copyFile(dir, "c.txt");
		assertEquals(dir + "c.txt", copy);
		assertEquals(dir + "c(1).txt", item.copyFile(dir, "c.txt"));
		assertEquals(dir + "c.txt", item.copyFile(dir, "c.txt", true));
		// Copying onto the item's own saved path with overwrite returns that path and leaves the
		// content intact.
		assertEquals(item.getLastSavedFilePath(), item.copyFile(dir, item.getLastSavedFileName(), true));
		assertEquals("copy", read(item.getFile()));
		assertEquals("copy", read(new File(copy)));
		assertTrue(item.getFile().exists());
	}

	@Test
	public void refusesNamesOutsideTheFolderAndMissingFolders() throws Exception {
		final FileItem item = uploaded("r.txt", "rules");
		// A name leading out of the folder gives 2005 for both saveAs and copyFile; a missing
		// folder gives 2002 and a blank folder 2004.
		expect(2005, () -> item.saveAs(dir, "../escape.txt"));
		expect(2005, () -> item.copyFile(dir, "../escape.txt"));
		expect(2002, () -> item.save(dir + "missing"));
		expect(2002, () -> item.copyFile(dir + "missing"));
		expect(2004, () -> item.save(" "));
		// No escape.txt appeared next to the temporary folder.
		assertFalse(new File(tmp.getRoot().getParentFile(), "escape.txt").exists());

		item.setAutoMakeDirs(true);
		// With autoMakeDirs on the item, copyFile creates the made folder and copies the bytes
		// there.
		assertArrayEquals("rules".getBytes(), Files.readAllBytes(new File(item.copyFile(dir + "made")).toPath()));

		// An empty part with no file name yields an empty item, whose copy returns an empty string
		// instead of a path.
		FileUpload upload = new FileUpload(form().file("f", "", new byte[0]).request(), new MockHttpServletResponse(), "UTF-8");
		upload.startUpload(dir);
		assertTrue(upload.getFileItem("f").isEmptyFile());
		assertEquals("", upload.getFileItem("f").copyFile(dir, "empty.txt"));
	}
}
