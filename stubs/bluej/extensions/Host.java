/*
 * Example host for the stand-in of BlueJ's extension API (see README): does BlueJ's part in
 * loading the MultiProject extension and no more.
 */
package bluej.extensions;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import net.sf.zalralio.MultiProject;

public class Host
{
	/**
	 * Loads the extension; closing the main window terminates it and exits.
	 */
	public static void main(String[] args)
	{
		final Extension extension = new MultiProject();
		start(new BlueJ(), extension).addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				extension.terminate();
				System.exit(0);
			}
		});
	}

	/**
	 * Starts a compatible extension, shows the main window that names it and holds its Tools menu
	 * item, then tells the listeners that the host is ready. Returns the main window, or null when
	 * the extension is not compatible.
	 */
	public static JFrame start(BlueJ bluej, Extension extension)
	{
		if (!extension.isCompatible())
		{
			System.err.println(extension.getName() + " is not compatible with this host.");
			return null;
		}
		extension.startup(bluej);
		JFrame frame = new JFrame("BlueJ (stand-in)");
		JMenu tools = new JMenu("Tools");
		// The Tools item is asked for only once, for the current package, when this window is
		// built, unlike BlueJ, which asks the generator again for each package window's Tools
		// menu.
		tools.add(bluej.menuGenerator.getToolsMenuItem(bluej.getCurrentPackage()));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(tools);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(new JLabel("<html>Installed extension: <b>" + extension.getName() + "</b> "
			+ extension.getVersion() + "<br>" + extension.getDescription() + "<br>" + extension.getURL() + "</html>"));
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
		bluej.blueJReady();
		return frame;
	}
}
