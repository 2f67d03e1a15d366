/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers.
 */
package bluej.extensions;

public class PackageNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
}
