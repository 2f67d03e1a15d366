/*
 * Stand-in for BlueJ's extension API (see README), written for this project from its callers:
 * an extension hands one to the host to put its items in the host's menus.
 */
package bluej.extensions;

import javax.swing.JMenuItem;

public abstract class MenuGenerator
{
	/**
	 * The item for the Tools menu, or null for none.
	 */
	public JMenuItem getToolsMenuItem(BPackage aPackage)
	{
		return null;
	}
}
