/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * a package of an open project, shown in a window that lists its folder.
 */
package bluej.extensions;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class BPackage
{
	/**
	 * Where the next package window goes: each is placed a step further down and right, as a
	 * desktop places new windows.
	 */
	private static int windowCount = 0;

	private final BProject project;
	private final String name;
	final JFrame frame;

	BPackage(BProject project, File dir, String name)
	{
		this.project = project;
		this.name = name;
		frame = new JFrame(project.dir.getName() + " [" + (name.equals("") ? "<root>" : name) + "]");
		String[] entries = dir.list();
		Arrays.sort(entries);
		JList<String> list = new JList<String>(entries);
		list.setVisibleRowCount(entries.length);
		frame.getContentPane().add(new JScrollPane(list));
		frame.pack();
		int step = windowCount++ % 10;
		frame.setLocation(40 + 30 * step, 40 + 30 * step);
	}

	public Frame getFrame() throws ProjectNotOpenException, PackageNotFoundException
	{
		// This stub only checks that the project is open and never throws
		// PackageNotFoundException, which BlueJ throws once the package no longer exists.
		project.checkOpen();
		return frame;
	}

	/**
	 * "" for the unnamed root package, else the dotted path below the project.
	 */
	public String getName() throws ProjectNotOpenException, PackageNotFoundException
	{
		project.checkOpen();
		return name;
	}

	public BProject getProject()
	{
		return project;
	}
}
