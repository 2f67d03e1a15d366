/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * an open project and its package windows.
 */
package bluej.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BProject
{
	private final BlueJ bluej;
	final File dir;
	/**
	 * The root package first.
	 */
	final List<BPackage> packages = new ArrayList<BPackage>();
	private boolean open = true;

	BProject(BlueJ bluej, File dir)
	{
		this.bluej = bluej;
		this.dir = dir;
		addPackages(dir, "");
	}

	/**
	 * Adds the package in folder, then, below it, each subfolder that holds bluej.pkg; a
	 * subpackage is named by its dotted path, as "a.b".
	 */
	private void addPackages(File folder, String name)
	{
		packages.add(new BPackage(this, folder, name));
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children)
		{
			if (new File(child, "bluej.pkg").isFile())
			{
				addPackages(child, name.equals("") ? child.getName() : name + "." + child.getName());
			}
		}
	}

	public File getDir() throws ProjectNotOpenException
	{
		checkOpen();
		return dir;
	}

	/**
	 * Closes the package windows, telling the listeners, and drops the project from the open
	 * projects.
	 */
	public void close() throws ProjectNotOpenException
	{
		checkOpen();
		for (BPackage pkg : packages)
		{
			bluej.packageEvent(pkg, false);
			pkg.frame.dispose();
		}
		open = false;
		bluej.closed(this);
	}

	/**
	 * Shows the package windows.
	 */
	void show()
	{
		for (BPackage pkg : packages)
		{
			pkg.frame.setVisible(true);
			pkg.frame.toFront();
		}
	}

	void checkOpen() throws ProjectNotOpenException
	{
		if (!open)
		{
			throw new ProjectNotOpenException("Project is closed: " + dir);
		}
	}
}
