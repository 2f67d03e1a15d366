/*
 * Calls FileHelpers and one private GUI method directly, without opening any window, on folders
 * and archives made in a temporary folder by Ui.files and Ui.zip. Every file those helpers write
 * holds its own relative name as text, so reading a copied or unpacked file back shows which
 * source it came from.
 */
package net.sf.zalralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: FileHelpers' pack, unpack, copyDirectory and createBluejpkg, and
 * the cascading of package windows.
 */
public class RulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void packLeavesOutOnlyTopLevelDocAndKeepsAnExistingArchive() throws Exception
	{
		File src = tmp.newFolder("src");
		Ui.files(src, "A.java", "doc/index.html", "pkg/doc/b.html");
		File out = new File(tmp.getRoot(), "out.jar");
		// With true, the top-level doc folder is left out while pkg/doc is kept; directories
		// appear as entries ending in "/".
		FileHelpers.pack(src, out, true);
		assertEquals(Arrays.asList("A.java", "pkg/", "pkg/doc/", "pkg/doc/b.html"), Ui.entries(out));

		long size = out.length();
		Ui.files(src, "More.java");
		// More.java would make a new archive longer, so an unchanged length shows that packing
		// with false left the existing archive untouched.
		FileHelpers.pack(src, out, false);
		assertEquals(size, out.length());

		File none = new File(tmp.getRoot(), "none.jar");
		// An empty source folder produces no archive file at all.
		FileHelpers.pack(tmp.newFolder("empty"), none, false);
		assertFalse(none.exists());
	}

	@Test
	public void unpackReplacesOnlyWithOverwriteAndSkipsEntriesOutsideTheDestination() throws Exception
	{
		File dest = tmp.newFolder("dest");
		Files.write(new File(dest, "a.txt").toPath(), "old".getBytes("UTF-8"));
		File archive = Ui.zip(tmp.newFile("in.jar"), "a.txt", "../evil.txt", "d/b.txt");
		// a.txt already holds "old". Without overwrite it is kept, d/b.txt is still written along
		// with its folder, and ../evil.txt, which would resolve beside dest in the temporary root,
		// is not written.
		FileHelpers.unpack(archive, dest, false);
		assertEquals("old", read(new File(dest, "a.txt")));
		assertTrue(new File(dest, "d/b.txt").isFile());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		FileHelpers.unpack(archive, dest, true);
		// With overwrite, the entry's content, which is its own name, replaces the old text.
		assertEquals("a.txt", read(new File(dest, "a.txt")));
	}

	@Test
	public void copyDirectoryCopiesTheTreeAndFailsOnAKeptFile() throws Exception
	{
		File src = tmp.newFolder("src");
		Ui.files(src, "A.java", "pkg/B.java");
		File dest = new File(tmp.getRoot(), "dest");
		// dest does not exist yet; the copy must create it and report true.
		assertTrue(FileHelpers.copyDirectory(src, dest, false));
		assertEquals("pkg/B.java", read(new File(dest, "pkg/B.java")));

		Files.write(new File(dest, "A.java").toPath(), "changed".getBytes("UTF-8"));
		// A changed file already in dest makes a copy without overwrite return false and leaves
		// that file as it was; with overwrite the copy returns true and restores the source text.
		assertFalse(FileHelpers.copyDirectory(src, dest, false));
		assertEquals("changed", read(new File(dest, "A.java")));
		assertTrue(FileHelpers.copyDirectory(src, dest, true));
		assertEquals("A.java", read(new File(dest, "A.java")));
	}

	@Test
	public void createBluejpkgSkipsTopLevelDocAndMetaInfOnce() throws Exception
	{
		File project = tmp.newFolder("p");
		Ui.files(project, "doc/i.html", "META-INF/m", "pkg/doc/i.html");
		// bluej.pkg goes into the project and into pkg/doc but not into the top-level doc or
		// META-INF; a second call on the same project returns false.
		assertTrue(FileHelpers.createBluejpkg(project));
		assertTrue(new File(project, "bluej.pkg").isFile());
		assertTrue(new File(project, "pkg/doc/bluej.pkg").isFile());
		assertFalse(new File(project, "doc/bluej.pkg").exists());
		assertFalse(new File(project, "META-INF/bluej.pkg").exists());
		assertFalse(FileHelpers.createBluejpkg(project));
	}

	@Test
	public void cascadeCountsDepthFromTheReferenceAndClampsAtZero() throws Exception
	{
		Method cascade = GUI.class.getDeclaredMethod("myCascadePackage", String.class, Point.class, String.class);
		// The method is private, so it is reached by reflection; its arguments are the package
		// name, the reference package's location and the reference package's name.
		cascade.setAccessible(true);
		GUI gui = new GUI();
		// a.b.c is one level below a.b, so (100,80) moves 20 each way to (120,100). "" is two
		// levels above a.b, so (10,60) moves by -40 to (-30,20), and x is clamped to 0. A null
		// reference package gives null.
		assertEquals(new Point(120, 100), cascade.invoke(gui, "a.b.c", new Point(100, 80), "a.b"));
		assertEquals(new Point(0, 20), cascade.invoke(gui, "", new Point(10, 60), "a.b"));
		assertNull(cascade.invoke(gui, "a", new Point(10, 10), null));
	}
}
