/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * an open project and its package windows.
 */
package bluej.extensions;

import java.io.File;
import java.util.ArrayList;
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
		packages.add(new BPackage(this, dir, ""));
	}

	public File getDir() throws ProjectNotOpenException
	{
		checkOpen();
		return dir;
	}

	/**
	 * Disposes the package windows and drops the project from the open projects.
	 */
	public void close() throws ProjectNotOpenException
	{
		checkOpen();
		open = false;
		for (BPackage pkg : packages)
		{
			pkg.frame.dispose();
		}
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
