/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers.
 */
package bluej.extensions.event;

public interface PackageListener
{
}
