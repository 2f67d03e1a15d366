/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * the base class of an extension that the host loads.
 */
package bluej.extensions;

import java.net.URL;

public abstract class Extension
{
	/**
	 * Version of the host that this stand-in plays.
	 */
	public static final int VERSION_MAJOR = 2;
	public static final int VERSION_MINOR = 8;

	public abstract boolean isCompatible();

	public abstract void startup(BlueJ bluej);

	/**
	 * Called by the host when it shuts down.
	 */
	public void terminate()
	{
	}

	public abstract String getName();

	public abstract String getVersion();

	public abstract String getDescription();

	public abstract URL getURL();
}
