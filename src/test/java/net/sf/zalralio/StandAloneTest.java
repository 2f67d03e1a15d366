/*
 * Runs the workspace window without BlueJ, started by GUI.startupClosable, and checks what each
 * button does to the workspace folder, the import folder, the project list and the saved settings.
 * Each test writes the global settings file with the workspaces to remember before it builds the
 * GUI, and the window then starts on the first of them. A button that asks a question only returns
 * from Ui.press once its dialog is open, so each such press is followed by exactly the answers or
 * file choices its handler waits for, in the order it asks.
 */
package net.sf.zalralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the stand-alone window, started as MultiProject.main starts it.
 */
public class StandAloneTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File ws;
	/**
	 * The import folder that importDir picks; the entries marked with "*" in the list come from
	 * here.
	 */
	File in;
	/**
	 * Kept in absolute form, so the file written by start and read back by the tests is the same
	 * file; setUp deletes it before each test.
	 */
	File cfg = new File(MultiProject.GLOBAL_SETTINGS_FILE).getAbsoluteFile();
	JFrame frame;

	@Before
	public void setUp() throws Exception
	{
		ws = tmp.newFolder("ws");
		in = tmp.newFolder("in");
		// Deleted so that paths or maxpaths left by an earlier test cannot carry over.
		cfg.delete();
	}

	@After
	public void tearDown()
	{
		Ui.closeAll();
	}

	/**
	 * Starts the window on the remembered workspaces, as a later start would.
	 */
	void start(String paths, String maxpaths) throws Exception
	{
		Properties p = new Properties();
		// Several workspaces are joined with File.pathSeparator, and maxpaths, when given, limits
		// how many of them are kept.
		p.setProperty("path", paths);
		if (maxpaths != null) p.setProperty("maxpaths", maxpaths);
		try (OutputStream out = new FileOutputStream(cfg))
		{
			p.store(out, null);
		}
		GUI gui = new GUI();
		// The empty round that follows waits for the events queued while the window was shown
		// before jFrame is read.
		gui.startupClosable();
		Ui.edt(() -> {});
		frame = gui.jFrame;
	}

	void start() throws Exception
	{
		// Only the temporary workspace and no maxpaths entry.
		start(ws.getPath(), null);
	}

	void importDir() throws Exception
	{
		Ui.press(frame, "Set import dir...");
		Ui.choose(in);
	}

	JComboBox combo()
	{
		// The workspace selector, the first combo box found in the frame.
		return Ui.find(frame, JComboBox.class, null);
	}

	Object[] items()
	{
		Object[] items = new Object[combo().getItemCount()];
		for (int i = 0; i < items.length; i++) items[i] = combo().getItemAt(i);
		return items;
	}

	@Test
	public void chosenWorkspaceIsRememberedFirstWithinMaxpaths() throws Exception
	{
		File a = tmp.newFolder("a"), b = tmp.newFolder("b"), c = tmp.newFolder("c");
		// Three paths are remembered but maxpaths is 2, so only a and b are listed, in the stored
		// order.
		start(a + File.pathSeparator + b + File.pathSeparator + c, "2");
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList(items()));

		Ui.press(frame, "Select workspace...");
		Ui.choose(ws);
		// A newly chosen workspace goes first, and the list is cut back to two entries, which
		// drops b.
		assertEquals(Arrays.asList(ws.getPath(), a.getPath()), Arrays.asList(items()));

		// the user closes the window; it is disposed here instead of ending the test's JVM
		Ui.edt(() -> {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// The closing event runs the window's own close handling, after which the saved file
			// must hold the new order and the maxpaths value.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		Properties saved = new Properties();
		try (InputStream is = new FileInputStream(cfg))
		{
			saved.load(is);
		}
		// Paths are joined with File.pathSeparator, the most recently chosen first.
		assertEquals(ws + File.pathSeparator + a, saved.getProperty("path"));
		assertEquals("2", saved.getProperty("maxpaths"));
	}

	@Test
	public void choosingAListedWorkspaceMovesItFirstWithoutDuplicate() throws Exception
	{
		start("A" + File.pathSeparator + "B" + File.pathSeparator + "C", "3");
		// These names need not be real folders. Selecting B, which is already listed, moves it to
		// the front without a second copy, so A,B,C becomes B,A,C.
		Ui.edt(() -> combo().setSelectedItem("B"));
		assertEquals(Arrays.asList("B", "A", "C"), Arrays.asList(items()));
		// D is new, so it goes first and, with maxpaths 3, pushes out the last entry, C.
		Ui.edt(() -> combo().setSelectedItem("D"));
		assertEquals(Arrays.asList("D", "B", "A"), Arrays.asList(items()));
	}

	@Test
	public void aWorkspaceThatCannotBeListedDoesNotBlockLaterChanges() throws Exception
	{
		File locked = tmp.newFolder("locked"), other = tmp.newFolder("other");
		new File(other, "p2").mkdir();
		// Read permission is removed for everyone, so listFiles gives null; the Assume skips the
		// test wherever it does not.
		locked.setReadable(false, false);
		// a run with root's rights lists every folder, so its refresh does not fail
		Assume.assumeTrue(locked.listFiles() == null);
		start(ws + File.pathSeparator + locked + File.pathSeparator + other, null);
		try
		{
			// Ui.edt wraps anything thrown on the event thread in a RuntimeException; it is
			// swallowed because the test only requires that a later selection still works.
			Ui.edt(() -> combo().setSelectedItem(locked.getPath()));
		}
		catch (RuntimeException refreshFailed) {}
		Ui.edt(() -> combo().setSelectedItem(other.getPath()));
		// Only p2, from the other workspace, is listed, so the list was refreshed after the failed
		// selection.
		assertEquals(Arrays.asList("p2"), Ui.names(frame));
	}

	@Test
	public void optionsAreKeptPerWorkspace() throws Exception
	{
		File other = tmp.newFolder("other");
		start(ws + File.pathSeparator + other, null);
		importDir();
		// These options are set while ws is the current workspace.
		Ui.check(frame, "exclude javadoc", true);
		Ui.check(frame, "fixed size", true);

		Ui.edt(() -> combo().setSelectedItem(other.getPath()));
		// The other workspace shows its own options, all unset, while ws's choices must already be
		// saved in its settings file under importdir, nojavadoc and fixedwindowsize.
		assertFalse(box("exclude javadoc") || box("fixed size"));
		Properties saved = new Properties();
		try (InputStream is = new FileInputStream(new File(ws, MultiProject.WORKSPACE_SETTINGS_FILE)))
		{
			saved.load(is);
		}
		assertEquals(in.getPath(), saved.getProperty("importdir"));
		assertEquals("true", saved.getProperty("nojavadoc"));
		assertEquals("true", saved.getProperty("fixedwindowsize"));

		Ui.edt(() -> combo().setSelectedItem(ws.getPath()));
		// Selecting ws again must bring its options back.
		assertTrue(box("exclude javadoc") && box("fixed size"));
	}

	boolean box(String text)
	{
		// Any button with this text; here it is the check box of that name.
		return Ui.find(frame, javax.swing.AbstractButton.class, text).isSelected();
	}

	@Test
	public void refreshListsWorkspaceAndImportProjects() throws Exception
	{
		new File(ws, "p1").mkdir();
		// The workspace holds folder p1 and a plain file, while the import folder holds p1.jar,
		// p2.JAR, folder p3 and a text file.
		Ui.files(ws, "notes.txt");
		Ui.zip(new File(in, "p1.jar"), "A.java");
		Ui.zip(new File(in, "p2.JAR"), "B.java");
		new File(in, "p3").mkdir();
		Ui.files(in, "readme.txt");
		start();
		importDir();
		// Workspace projects are listed plain and import projects with "*". Plain files are not
		// listed, the upper-case .JAR counts, and p1 appears only once and unstarred because it
		// already exists in the workspace.
		assertEquals(Arrays.asList("p1", "p2*", "p3*"), Ui.names(frame));

		new File(ws, "p4").mkdir();
		// A folder made after start is only listed once Refresh is pressed.
		Ui.press(frame, "Refresh");
		assertEquals(Arrays.asList("p1", "p2*", "p3*", "p4"), Ui.names(frame));
	}

	void assertOpened(File project)
	{
		// Open must leave bluej.pkg at the top and in sub, but none in the top-level doc or
		// META-INF.
		assertTrue(new File(project, "bluej.pkg").isFile());
		assertTrue(new File(project, "sub/bluej.pkg").isFile());
		assertFalse(new File(project, "doc/bluej.pkg").exists());
		assertFalse(new File(project, "META-INF/bluej.pkg").exists());
	}

	@Test
	public void openUnpacksAMissingProjectAndWritesBluejPkg() throws Exception
	{
		// The archive holds a source, a subpackage, javadoc and a manifest, so it covers both the
		// folders that get bluej.pkg and those that are skipped.
		Ui.zip(new File(in, "p2.jar"), "X.java", "sub/Y.java", "doc/index.html", "META-INF/MANIFEST.MF");
		start();
		importDir();
		// The entry is starred because p2 exists only as an archive; opening it unpacks it into
		// the workspace, after which it is listed without the star.
		Ui.select(frame, "p2*");
		Ui.press(frame, "Open");
		assertTrue(new File(ws, "p2/sub/Y.java").isFile());
		assertOpened(new File(ws, "p2"));
		assertEquals(Arrays.asList("p2"), Ui.names(frame));
	}

	@Test
	public void openPlusPlusUnpacksAndWritesBluejPkg() throws Exception
	{
		Ui.zip(new File(in, "p2.jar"), "X.java", "sub/Y.java", "doc/index.html", "META-INF/MANIFEST.MF");
		start();
		importDir();
		Ui.select(frame, "p2*");
		Ui.press(frame, "Open++");
		assertOpened(new File(ws, "p2"));
	}

	@Test
	public void openAllUnpacksEveryProject() throws Exception
	{
		Ui.zip(new File(in, "p2.jar"), "X.java", "sub/Y.java", "doc/index.html", "META-INF/MANIFEST.MF");
		// p1 already lives in the workspace while p2 comes from the archive, so Open all must
		// write the bluej.pkg files for both.
		Ui.files(ws, "p1/sub/A.java", "p1/doc/x.html", "p1/META-INF/m");
		start();
		importDir();
		Ui.press(frame, "Open all");
		Ui.answer(JOptionPane.YES_OPTION);
		assertOpened(new File(ws, "p1"));
		assertOpened(new File(ws, "p2"));
	}

	@Test
	public void newMakesTheProjectAndRejectsAPath() throws Exception
	{
		start();
		Ui.press(frame, "New");
		Ui.answer("fresh");
		assertTrue(new File(ws, "fresh").isDirectory());
		assertEquals(Arrays.asList("fresh"), Ui.names(frame));

		Ui.press(frame, "New");
		// A name holding a separator is refused: the message that starts with "Cannot create
		// project" is acknowledged, and no folder a is made.
		Ui.answer("a" + File.separator + "b");
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).startsWith("Cannot create project"));
		assertFalse(new File(ws, "a").exists());
	}

	@Test
	public void importUnpacksAnArchiveUnderTheGivenName() throws Exception
	{
		File archive = Ui.zip(tmp.newFile("src.jar"), "A.java", "pkg/B.java");
		start();
		Ui.press(frame, "Import");
		// Import asks for the archive first and then for the project name.
		Ui.choose(archive);
		Ui.answer("imported");
		assertTrue(new File(ws, "imported/pkg/B.java").isFile());
		assertEquals(Arrays.asList("imported"), Ui.names(frame));
	}

	@Test
	public void exportHonoursExcludeJavadoc() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p1/doc/index.html");
		File out = new File(tmp.getRoot(), "out.jar");
		start();
		// With exclude javadoc on, Export leaves out p1/doc, so the archive holds only A.java.
		Ui.check(frame, "exclude javadoc", true);
		Ui.select(frame, "p1");
		Ui.press(frame, "Export");
		Ui.choose(out);
		assertEquals(Arrays.asList("A.java"), Ui.entries(out));
	}

	@Test
	public void deleteRemovesTheProject() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p2/B.java");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Delete");
		// The project's folder is removed from disk, and the list keeps only p2.
		Ui.answer(JOptionPane.YES_OPTION);
		assertFalse(new File(ws, "p1").exists());
		assertEquals(Arrays.asList("p2"), Ui.names(frame));
	}

	@Test
	public void renameMovesTheProject() throws Exception
	{
		Ui.files(ws, "p1/A.java");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Rename");
		Ui.answer("p9");
		assertTrue(new File(ws, "p9/A.java").isFile());
		assertEquals(Arrays.asList("p9"), Ui.names(frame));
	}

	@Test
	public void clearDeletesEverythingInTheWorkspace() throws Exception
	{
		Ui.files(ws, "p1/A.java", "notes.txt");
		start();
		Ui.press(frame, "Clear");
		// Clear removes plain files as well as folders, so the workspace ends up empty.
		Ui.answer(JOptionPane.OK_OPTION);
		assertEquals(0, ws.list().length);
		assertEquals(Arrays.asList(), Ui.names(frame));
	}

	@Test
	public void unpackFromAnArchive() throws Exception
	{
		Ui.zip(new File(in, "p2.jar"), "X.java");
		start();
		importDir();
		Ui.select(frame, "p2*");
		Ui.press(frame, "Unpack");
		assertTrue(new File(ws, "p2/X.java").isFile());
		// Unpack only extracts the archive: unlike Open, it writes no bluej.pkg.
		assertFalse(new File(ws, "p2/bluej.pkg").exists());
	}

	@Test
	public void unpackFromASubfolderTakesWhatTheOptionsAllow() throws Exception
	{
		// p3 is a folder holding a jar, a subfolder and a plain file; with both subdir options
		// off, Unpack creates p3 but leaves it empty.
		Ui.zip(new File(in, "p3/lib.jar"), "L.java");
		Ui.files(in, "p3/notes/n.txt", "p3/r.txt");
		start();
		importDir();
		Ui.select(frame, "p3*");
		Ui.press(frame, "Unpack");
		assertEquals(0, new File(ws, "p3").list().length);

		// both options on: re-import over the existing project
		Ui.check(frame, "unzip *.jar from subdirs", true);
		Ui.check(frame, "copy files from subdirs", true);
		// p3 now exists in the workspace, so it is listed without a star, and the OK answers the
		// question about the existing project.
		Ui.select(frame, "p3");
		Ui.press(frame, "Unpack");
		Ui.answer(JOptionPane.OK_OPTION);
		assertTrue(new File(ws, "p3/L.java").isFile());
		assertTrue(new File(ws, "p3/notes/n.txt").isFile());
		assertTrue(new File(ws, "p3/r.txt").isFile());
		// The jar's contents are extracted and the file and subfolder are copied, but the jar
		// itself is not copied.
		assertFalse(new File(ws, "p3/lib.jar").exists());
	}

	@Test
	public void unpackAllCancelSkipsOrOverwrites() throws Exception
	{
		Ui.zip(new File(in, "p1.jar"), "X.java");
		Ui.files(in, "p2/Q.txt");
		Ui.files(ws, "p1/old.txt");
		start();
		importDir();
		Ui.check(frame, "copy files from subdirs", true);

		Ui.press(frame, "Unpack all");
		Ui.answer(JOptionPane.CANCEL_OPTION);
		// Cancel stops the whole run before anything is written, even p2, which has no project of
		// that name yet.
		assertFalse(new File(ws, "p2").exists());

		Ui.press(frame, "Unpack all");
		Ui.answer(JOptionPane.NO_OPTION);
		// No skips the existing p1 but still copies p2.
		assertTrue(new File(ws, "p2/Q.txt").isFile());
		assertTrue(new File(ws, "p1/old.txt").isFile());
		assertFalse(new File(ws, "p1/X.java").exists());

		Ui.press(frame, "Unpack all");
		Ui.answer(JOptionPane.YES_OPTION);
		assertTrue(new File(ws, "p1/X.java").isFile());
		// Yes replaces p1 as a whole, so old.txt is gone rather than kept beside the new file.
		assertFalse(new File(ws, "p1/old.txt").exists());
	}

	@Test
	public void packAndPackAllFollowExcludeJavadoc() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p1/doc/i.html", "p2/B.java", "p2/doc/i.html");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Pack");
		// Pack writes p1.jar into the workspace next to the folder; without the option, doc is
		// included.
		assertEquals(Arrays.asList("doc/", "A.java", "doc/i.html"), Ui.entries(new File(ws, "p1.jar")));

		Ui.check(frame, "exclude javadoc", true);
		Ui.press(frame, "Pack all");
		Ui.answer(JOptionPane.YES_OPTION);
		// p1.jar already exists, so this passes only if Pack all overwrites it, this time without
		// doc.
		assertEquals(Arrays.asList("A.java"), Ui.entries(new File(ws, "p1.jar")));
		assertEquals(Arrays.asList("B.java"), Ui.entries(new File(ws, "p2.jar")));
	}

	@Test
	public void browseSaysWhenNoLauncherIsThere() throws Exception
	{
		Assume.assumeTrue(System.getProperty("os.name").toLowerCase().startsWith("linux"));
		// The test runs only on Linux, and only when neither kfmclient nor gnome-open is in
		// /usr/bin; Browse must then show a message saying so.
		Assume.assumeFalse(new File("/usr/bin/kfmclient").exists() || new File("/usr/bin/gnome-open").exists());
		start();
		Ui.press(frame, "Browse");
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("neither"));
	}
}
