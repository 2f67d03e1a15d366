/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * the host's side of one extension. It keeps the extension's properties in a file in the working
 * directory, opens projects as one window per package, and tells the listeners.
 */
package bluej.extensions;

import bluej.extensions.event.ApplicationEvent;
import bluej.extensions.event.ApplicationListener;
import bluej.extensions.event.PackageEvent;
import bluej.extensions.event.PackageListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BlueJ
{
	/**
	 * Where the extension's properties are kept between starts.
	 */
	static final String PROPERTIES_FILE = "bluej_extension.properties";

	private final Properties properties = new Properties();
	private final List<ApplicationListener> applicationListeners = new ArrayList<ApplicationListener>();
	private final List<PackageListener> packageListeners = new ArrayList<PackageListener>();
	private final List<BProject> openProjects = new ArrayList<BProject>();
	MenuGenerator menuGenerator;

	/**
	 * Reads the properties that an earlier start stored.
	 */
	public BlueJ()
	{
		try (InputStream in = new FileInputStream(PROPERTIES_FILE))
		{
			properties.load(in);
		}
		catch (IOException e) {}
	}

	public String getExtensionPropertyString(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Stores the value and writes all properties to the file at once.
	 */
	public void setExtensionPropertyString(String key, String value)
	{
		properties.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(PROPERTIES_FILE))
		{
			properties.store(out, "extension properties");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void setMenuGenerator(MenuGenerator generator)
	{
		menuGenerator = generator;
	}

	public void addApplicationListener(ApplicationListener listener)
	{
		applicationListeners.add(listener);
	}

	public void removeApplicationListener(ApplicationListener listener)
	{
		applicationListeners.remove(listener);
	}

	public void addPackageListener(PackageListener listener)
	{
		packageListeners.add(listener);
	}

	public void removePackageListener(PackageListener listener)
	{
		packageListeners.remove(listener);
	}

	/**
	 * Opens the project in dir, which must hold bluej.pkg; returns null otherwise. A project that
	 * is open already is shown again.
	 */
	public BProject openProject(File dir)
	{
		File projectDir = dir.getAbsoluteFile();
		if (!new File(projectDir, "bluej.pkg").isFile())
		{
			return null;
		}
		for (BProject project : openProjects)
		{
			if (project.dir.equals(projectDir))
			{
				project.show();
				return project;
			}
		}
		BProject project = new BProject(this, projectDir);
		openProjects.add(project);
		project.show();
		for (BPackage pkg : project.packages)
		{
			packageEvent(pkg, true);
		}
		return project;
	}

	/**
	 * Makes the directory with its bluej.pkg and opens it as a project.
	 */
	public BProject newProject(File dir)
	{
		dir.mkdirs();
		try
		{
			new File(dir, "bluej.pkg").createNewFile();
		}
		catch (IOException e)
		{
			return null;
		}
		return openProject(dir);
	}

	public BProject[] getOpenProjects()
	{
		return openProjects.toArray(new BProject[0]);
	}

	/**
	 * The root package of the project opened last that is still open, or null.
	 */
	public BPackage getCurrentPackage()
	{
		// This stub returns the root package of the last project opened; BlueJ returns the package
		// currently selected in its interface.
		if (openProjects.isEmpty())
		{
			return null;
		}
		return openProjects.get(openProjects.size() - 1).packages.get(0);
	}

	/**
	 * Tells the application listeners that the host is ready. A listener may remove itself.
	 */
	void blueJReady()
	{
		for (ApplicationListener listener : new ArrayList<ApplicationListener>(applicationListeners))
		{
			listener.blueJReady(new ApplicationEvent());
		}
	}

	/**
	 * Tells the package listeners that the package's window has opened or is closing.
	 */
	void packageEvent(BPackage pkg, boolean opened)
	{
		for (PackageListener listener : new ArrayList<PackageListener>(packageListeners))
		{
			if (opened)
			{
				listener.packageOpened(new PackageEvent(pkg));
			}
			else
			{
				listener.packageClosing(new PackageEvent(pkg));
			}
		}
	}

	/**
	 * Drops a closed project.
	 */
	void closed(BProject project)
	{
		openProjects.remove(project);
	}
}
