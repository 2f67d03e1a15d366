/*
 * Runs the workspace window as a BlueJ extension: each test builds a BlueJ host object over a
 * fresh temporary workspace, starts it with Host.start, opens the Workspace frame from the host's
 * menu, drives it through Ui and then checks the host's open projects, the package window titles
 * and the files on disk. setUp must finish before Host.start so that the path property already
 * names the workspace. tearDown terminates the extension, resets the static started flag and
 * disposes every window, so each test begins with no frames showing.
 */
package net.sf.zalralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bluej.extensions.BProject;
import bluej.extensions.BlueJ;
import bluej.extensions.Host;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs under BlueJ, loaded by the example host with the stand-in BlueJ.
 */
public class BlueJTest
{
	/**
	 * JUnit makes this folder before each test and deletes it afterwards, so every test gets an
	 * empty workspace.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File ws;
	BlueJ bluej;
	MultiProject extension;
	JFrame host;
	/**
	 * The Workspace frame, looked up by title once start() has run; it stays null in tests that
	 * start the host another way.
	 */
	Frame frame;

	@Before
	public void setUp() throws Exception
	{
		ws = tmp.newFolder("ws");
		// Removed before the BlueJ object is built, because its constructor loads whatever an
		// earlier test left in that file, such as the startup flag.
		new File("bluej_extension.properties").delete();
		bluej = new BlueJ();
		// Setting a property rewrites the whole properties file, so a later new BlueJ() in the
		// same test reads this path back.
		bluej.setExtensionPropertyString("path", ws.getPath());
		extension = new MultiProject();
	}

	@After
	public void tearDown()
	{
		extension.terminate();
		// started is static and outlives both the test and the extension object, so it is reset
		// here before the next test builds a new extension.
		MultiProject.started = false;
		Ui.closeAll();
	}

	/**
	 * Starts the host and opens the workspace window from its Tools menu.
	 */
	void start()
	{
		host = Host.start(bluej, extension);
		Ui.press(host, MultiProject.MULTIPROJECT_MENUITEM);
		// Ui.press returns once the click has run; this extra empty round also lets any work
		// queued by the menu handler finish before the frame is looked up.
		Ui.edt(() -> {});
		frame = Ui.frame("Workspace");
	}

	List<String> openProjects() throws Exception
	{
		List<String> names = new ArrayList<String>();
		// The list follows the host's opening order, so assertions on these lists also check the
		// order in which projects were opened.
		for (BProject p : bluej.getOpenProjects()) names.add(p.getDir().getName());
		return names;
	}

	int workspaceWindows()
	{
		int n = 0;
		for (Window w : Window.getWindows())
		{
			// Only showing frames count, so a window that was disposed or hidden earlier is not
			// counted.
			if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().equals("Workspace")) n++;
		}
		return n;
	}

	@Test
	public void toolsMenuItemOpensTheOneWindow()
	{
		start();
		assertNotNull(frame);
		// Pressing the menu item a second time must bring back the same window, not add another
		// one.
		Ui.press(host, MultiProject.MULTIPROJECT_MENUITEM);
		Ui.edt(() -> {});
		assertEquals(1, workspaceWindows());
	}

	@Test
	public void startupPropertyOpensTheWindowAndTerminateSetsIt()
	{
		// Set before Host.start and without any menu press, so only the startup flag can make the
		// window appear.
		bluej.setExtensionPropertyString(MultiProject.PROPERTY_STARTUP, "true");
		host = Host.start(bluej, extension);
		// The window may come up later on the event thread, so the test polls for it for up to
		// about five seconds.
		assertTrue(Ui.waitFor(() -> workspaceWindows() == 1));
		extension.terminate();
		assertEquals(0, workspaceWindows());
		// A fresh BlueJ reads the properties file again, so this checks what terminate wrote to
		// disk rather than the value held in memory.
		assertEquals("true", new BlueJ().getExtensionPropertyString(MultiProject.PROPERTY_STARTUP, ""));

		// closed by the user before BlueJ ends: not opened at the next start
		extension = new MultiProject();
		// This BlueJ loads the file, which still holds "true" from the first run, so the window
		// must open again without any setting.
		host = Host.start(new BlueJ(), extension);
		assertTrue(Ui.waitFor(() -> workspaceWindows() == 1));
		Frame window = Ui.frame("Workspace");
		// The same event the window's close button sends; closing the window before terminate must
		// store "false".
		Ui.edt(() -> window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		extension.terminate();
		assertEquals("false", new BlueJ().getExtensionPropertyString(MultiProject.PROPERTY_STARTUP, ""));
	}

	@Test
	public void openClosesTheOthersAndOpensTheProject() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p2/B.java");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Open");
		Ui.select(frame, "p2");
		Ui.press(frame, "Open");
		// Open with p2 selected must leave only p2 open, so the second Open also closed p1.
		assertEquals(Arrays.asList("p2"), openProjects());
		// Package windows are titled with the folder name and the package, and "<root>" stands for
		// the unnamed package; p1's window must be gone.
		assertNotNull(Ui.frame("p2 [<root>]"));
		assertNull(Ui.frame("p1 [<root>]"));
	}

	@Test
	public void openPlusPlusKeepsTheOthersOpen() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p2/B.java");
		start();
		Ui.select(frame, "p1");
		// Open++ adds each project to those already open instead of replacing them, and the list
		// keeps the order in which they were opened.
		Ui.press(frame, "Open++");
		Ui.select(frame, "p2");
		Ui.press(frame, "Open++");
		assertEquals(Arrays.asList("p1", "p2"), openProjects());
	}

	@Test
	public void closeAllClosesEveryProject() throws Exception
	{
		Ui.files(ws, "p1/A.java", "p2/B.java");
		start();
		Ui.press(frame, "Open all");
		// Open all first asks for confirmation; the yes answer opens every project found in the
		// workspace.
		Ui.answer(JOptionPane.YES_OPTION);
		assertEquals(Arrays.asList("p1", "p2"), openProjects());
		Ui.press(frame, "Close all");
		assertEquals(Arrays.asList(), openProjects());
	}

	@Test
	public void newCreatesAndOpensTheProject() throws Exception
	{
		start();
		Ui.press(frame, "New");
		Ui.answer("fresh");
		assertTrue(new File(ws, "fresh/bluej.pkg").isFile());
		assertEquals(Arrays.asList("fresh"), openProjects());
		// Besides being created and opened, the new project must end up as the selected entry in
		// the window's list.
		assertEquals("fresh", ((javax.swing.JList) Ui.find(frame, javax.swing.JList.class, null)).getSelectedValue().toString());
	}

	@Test
	public void deleteClosesAnOpenProjectFirst() throws Exception
	{
		Ui.files(ws, "p1/A.java");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Open");
		Ui.press(frame, "Delete");
		// Once confirmed, deleting the open p1 must close it in the host as well as remove its
		// folder.
		Ui.answer(JOptionPane.YES_OPTION);
		assertEquals(Arrays.asList(), openProjects());
		assertFalse(new File(ws, "p1").exists());
	}

	@Test
	public void renameReopensAnOpenProjectAtItsNewPlace() throws Exception
	{
		Ui.files(ws, "p1/A.java");
		start();
		Ui.select(frame, "p1");
		Ui.press(frame, "Open");
		Ui.press(frame, "Rename");
		// After the rename, the open project must be reopened from the new folder, and its package
		// window must carry the new title.
		Ui.answer("p9");
		assertEquals(Arrays.asList("p9"), openProjects());
		assertTrue(new File(ws, "p9/bluej.pkg").isFile());
		assertNotNull(Ui.frame("p9 [<root>]"));
	}

	/**
	 * Opens the project nest (packages "", a, a.b), waits for the package windows to be placed
	 * and returns their bounds in that order.
	 */
	Rectangle[] openNest()
	{
		Ui.select(frame, "nest");
		Ui.press(frame, "Open");
		// Nothing signals when the windows have been placed, so a fixed 1.5 second pause comes
		// before their bounds are read.
		Ui.sleep(1500);
		Rectangle[] bounds = new Rectangle[3];
		String[] names = { "<root>", "a", "a.b" };
		for (int i = 0; i < 3; i++) bounds[i] = Ui.frame("nest [" + names[i] + "]").getBounds();
		return bounds;
	}

	@Test
	public void packageWindowOptionsPlaceLaterPackageWindows() throws Exception
	{
		// Three top-level classes and one class two levels down give the packages "", a and a.b.
		// The root window lists more entries than a's, so the two windows differ in height.
		Ui.files(ws, "nest/A.java", "nest/B.java", "nest/C.java", "nest/a/b/Deep.java");
		start();
		Rectangle[] none = openNest();
		Rectangle ref = none[0];
		// With no option set, the window for a keeps the host's own placement, 30 pixels further
		// per window (or back to 40 after ten). It therefore matches neither the root's location
		// nor the 20-pixel cascade step.
		assertFalse(none[1].getLocation().equals(ref.getLocation()) || none[1].getLocation().equals(new Point(ref.x + 20, ref.y + 20)));
		assertFalse(none[1].getSize().equals(ref.getSize()));

		Ui.check(frame, "fixed position", true);
		Ui.check(frame, "fixed size", true);
		// With fixed position and fixed size, every package window, the root included, must take
		// exactly the root bounds from the first opening.
		for (Rectangle r : openNest()) assertEquals(ref, r);

		Ui.check(frame, "cascading position", true);
		Ui.check(frame, "fixed size", false);
		Rectangle[] cascaded = openNest();
		// Cascading moves each package 20 pixels right and down for each level below the root: a,
		// one level down, lands at ref+20, and a.b, two levels down, at ref+40.
		assertEquals(new Point(ref.x + 20, ref.y + 20), cascaded[1].getLocation());
		assertEquals(new Point(ref.x + 40, ref.y + 40), cascaded[2].getLocation());
		// With fixed size turned off again, a.b must keep the size it had when no option was set.
		assertEquals(none[2].getSize(), cascaded[2].getSize());
	}
}
