/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers.
 */
package bluej.extensions.event;

public interface PackageListener
{
	/**
	 * Called once the package's window shows.
	 */
	void packageOpened(PackageEvent event);

	/**
	 * Called before the package's window is closed.
	 */
	void packageClosing(PackageEvent event);
}
