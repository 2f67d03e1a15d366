/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers.
 */
package bluej.extensions.event;

import bluej.extensions.BPackage;

public class PackageEvent
{
	private final BPackage pkg;

	public PackageEvent(BPackage pkg)
	{
		this.pkg = pkg;
	}

	public BPackage getPackage()
	{
		return pkg;
	}
}
