/*
 * Drives the windows as a user would and makes and reads the archives the tests need. Every Swing
 * read or change goes through edt, which runs on the event thread and blocks until done. Button
 * presses are queued with invokeLater instead, so that a handler that opens a modal dialog cannot
 * block the test; dialog() then finds that dialog by polling Window.getWindows, and answer or
 * choose closes it. Waits are bounded: waitFor checks every 50 ms, at most 100 times.
 */
package net.sf.zalralio;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the windows from a test as a user would: presses buttons, picks list entries and
 * answers the dialogs that open. Also makes and reads archives.
 */
final class Ui
{
	/**
	 * Runs on the event thread and waits for it.
	 */
	static void edt(Runnable r)
	{
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			// invokeAndWait wraps a throw from r in InvocationTargetException; rethrowing it
			// unchecked lets callers catch it, as StandAloneTest does for a failing refresh.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses the button or menu item with this text; returns once its handler has finished or
	 * opened a dialog.
	 */
	static void press(Container root, String text)
	{
		final AbstractButton button = find(root, AbstractButton.class, text);
		// Queued rather than run here: a modal dialog opened by the handler would otherwise hold
		// invokeAndWait until the dialog was answered.
		SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
		// This empty round returns after the click has run, or once a modal dialog's own event
		// loop starts handling events.
		edt(new Runnable() { public void run() {} });
	}

	/**
	 * The first component of the type below root, with the text when one is given; menus count
	 * their items.
	 */
	static <T extends Component> T find(Component root, Class<T> type, String text)
	{
		// Matching on text reads AbstractButton.getText, so text is only given when type is a
		// button class.
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText())))
		{
			return type.cast(root);
		}
		List<Component> children = new ArrayList<Component>();
		// A menu's items are held in its popup menu, which is not one of its components, so the
		// popup is searched as well.
		if (root instanceof JMenu)
		{
			children.add(((JMenu) root).getPopupMenu());
		}
		if (root instanceof Container)
		{
			for (Component c : ((Container) root).getComponents()) children.add(c);
		}
		// The search is depth first in component order, so when texts repeat the earliest
		// component wins.
		for (Component c : children)
		{
			T found = find(c, type, text);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Waits for the condition, about five seconds at most.
	 */
	static boolean waitFor(java.util.function.BooleanSupplier condition)
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			sleep(50);
		}
		// The result comes from one last check after the loop, so a condition that turns true
		// during the final sleep still counts.
		return condition.getAsBoolean();
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}

	static JDialog dialog()
	{
		final JDialog[] found = new JDialog[1];
		// The array lets the lambda pass out what it finds; if several dialogs show, the last one
		// in window order is kept.
		waitFor(() -> {
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing()) found[0] = (JDialog) w;
			}
			return found[0] != null;
		});
		if (found[0] == null) fail("no dialog opened");
		return found[0];
	}

	/**
	 * Answers the option dialog that shows: a String is typed into an input dialog and confirmed,
	 * anything else is the option chosen. Returns the dialog's message.
	 */
	static String answer(final Object value)
	{
		final JOptionPane pane = find(dialog(), JOptionPane.class, null);
		// The message is read before answering, because setting a value on the pane closes its
		// dialog.
		String message = String.valueOf(pane.getMessage());
		edt(() -> {
			// For an input dialog, the typed text must be set as the input value before the value
			// is set, since setting the value ends the wait and the text is read afterwards.
			if (value instanceof String) pane.setInputValue(value);
			pane.setValue(value instanceof String ? JOptionPane.OK_OPTION : value);
		});
		// This round runs only after the waiting handler resumes and returns, or after it opens
		// its next modal dialog, so the caller sees the handler's effects.
		edt(() -> {});
		return message;
	}

	/**
	 * Picks the file in the file chooser that shows and approves it.
	 */
	static void choose(final File file)
	{
		final JFileChooser chooser = find(dialog(), JFileChooser.class, null);
		edt(() -> {
			// Approving the chooser hands the selected file back as approved to the code waiting
			// on the chooser.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		edt(() -> {});
	}

	/**
	 * The entries of the window's project list as shown.
	 */
	static List<String> names(Container root)
	{
		final JList list = find(root, JList.class, null);
		final List<String> names = new ArrayList<String>();
		edt(() -> {
			// Each entry is given as its shown string, such as "p2*" for an import project.
			for (int i = 0; i < list.getModel().getSize(); i++) names.add(list.getModel().getElementAt(i).toString());
		});
		return names;
	}

	/**
	 * Selects the project list entry shown as name.
	 */
	static void select(Container root, final String name)
	{
		final JList list = find(root, JList.class, null);
		// The index comes from the shown names, so a starred entry is selected by its starred
		// name.
		final int index = names(root).indexOf(name);
		if (index < 0) fail(name + " not listed in " + names(root));
		edt(() -> list.setSelectedIndex(index));
	}

	/**
	 * Sets the check box with this text.
	 */
	static void check(Container root, String text, final boolean selected)
	{
		final AbstractButton box = find(root, AbstractButton.class, text);
		// setSelected changes the state and fires item and change events but no action event.
		edt(() -> box.setSelected(selected));
	}

	/**
	 * The showing frame with this title, or null.
	 */
	static Frame frame(String title)
	{
		for (Frame f : Frame.getFrames())
		{
			// Only showing frames count, so frames disposed by earlier tests are ignored.
			if (f.isShowing() && f.getTitle().equals(title)) return f;
		}
		return null;
	}

	/**
	 * Writes a zip archive holding the named entries; a name ending in "/" is a directory, any
	 * other holds its own name as text.
	 */
	static File zip(File file, String... entries) throws IOException
	{
		// Parent folders are made so that an archive can be placed in a subfolder, such as
		// p3/lib.jar.
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (String name : entries)
			{
				out.putNextEntry(new ZipEntry(name));
				// Directory entries hold no data; every other entry holds its own name, so
				// unpacked files can be checked by their content.
				if (!name.endsWith("/")) out.write(name.getBytes("UTF-8"));
				out.closeEntry();
			}
		}
		return file;
	}

	static List<String> entries(File zip) throws IOException
	{
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip))
		{
			// Names come in the order stored in the archive, with directories keeping their
			// trailing "/".
			for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) names.add(e.nextElement().getName());
		}
		return names;
	}

	/**
	 * Makes the files, with parents, each holding its own name.
	 */
	static void files(File dir, String... names) throws IOException
	{
		for (String name : names)
		{
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			// The content is the name as given, such as "pkg/B.java", not only the last part of
			// the path.
			java.nio.file.Files.write(f.toPath(), name.getBytes("UTF-8"));
		}
	}

	/**
	 * Closes every window without exiting.
	 */
	static void closeAll()
	{
		edt(() -> {
			// Disposing sends no WINDOW_CLOSING event, so the windows' close handlers do not run.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}
}
