package net.sf.zalralio;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;
import bluej.extensions.BPackage;
import bluej.extensions.BlueJ;
import bluej.extensions.Extension;
import bluej.extensions.MenuGenerator;
import bluej.extensions.event.ApplicationEvent;
import bluej.extensions.event.ApplicationListener;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * MultiProject extension for BlueJ.
 * This class is only responsible
 * for startup of the extension.
 */
public class MultiProject extends Extension
{
	/**
	 * Version of the extension
	 */
	final static String MULTIPROJECT_VERSION = "2008.06.25";
	/**
	 * Name of the extension
	 * used by GUI
	 */
	final static String MULTIPROJECT_NAME = "Multi-Project Workspace";
	/**
	 * Name of the menu item for this extension
	 */
	final static String MULTIPROJECT_MENUITEM = MULTIPROJECT_NAME+"...";
	/**
	 * Description of the extension
	 * presented to the user in extensionlist
	 */
	private final static String MULTIPROJECT_DESC = "A workspace for BlueJ which allows for easy importing/exporting"+
		" and opening/switching between multiple projects.";
	/**
	 * URL to web site
	 */
	private final static String MULTIPROJECT_URL = "http://workspace-extension.example";
	/**
	 * Main windows of Multi-Project Workspace
	 */
	private GUI gui;
	/**
	 * BlueJ proxy, set on extension startup
	 */
	BlueJ bluej;
	/** semaphore to protect access to property started */
	final static Semaphore startedSem = new Semaphore(1);
	/**
	 * Does gui was opened before?
	 */
	static boolean started = false;
	/** 
	 * Semaphore to prevent simultanious access to gui object
	 */
	final static Semaphore guiSem = new Semaphore(1);
	/**
	 * application wide property, specifies the workspace directory
	 */
	final static String PROPERTY_WORKSPACE="path";
	/**
	 * workspace property, specifies the directory from where to import
	 */
	final static String PROPERTY_IN="importdir";
	/**
	 * application wide property specifying if multiproject window is opened at the startup of bluej.
	 * The window is only opened if the property is "true".
	 */
	final static String PROPERTY_STARTUP = "startup";
	/**
	 * These strings are the keys under which settings are stored. Changing one makes values saved
	 * under the old key unreadable.
	 */
	final static String PROPERTY_FILESFROMSUBDIRS = "filesfromsubdirs";
	final static String PROPERTY_JARSFROMSUBDIRS = "jarsfromsubdirs";
	final static String PROPERTY_NOJAVADOC = "nojavadoc";
	final static String PROPERTY_FIXEDWINDOWSIZE = "fixedwindowsize";
	final static String PROPERTY_FIXEDWINDOWPOSITION = "fixedwindowpos";
	final static String PROPERTY_CASCADINGWINDOWPOSITION = "cascadingwindowpos";
	final static String PROPERTY_HISTORY_SIZE="maxpaths";
	/**
	 * Name of the properties file which is stored in workspace
	 */
	final static String WORKSPACE_SETTINGS_FILE = "multiproject.ini";
	/**
	 * Name of the global properties file
	 */
	final static String GLOBAL_SETTINGS_FILE = "multiproject_cfg.ini";
	
	/**
	 * Supplies the Tools menu entry that opens the workspace window for the MultiProject instance
	 * it holds.
	 */
	static class MenuBuilder extends MenuGenerator
	{
		final MultiProject multiProject;
		/**
		 * Constructor just saves Multiproject instance pointer
		 * @param aMultiProject pointer to MultiProject instance
		 */
		MenuBuilder(MultiProject aMultiProject)
		{
			multiProject=aMultiProject;
		}
		/**
		 * method for BlueJ menu mechanism:
		 * creates the extensions menu item.
		 */
		public JMenuItem getToolsMenuItem(BPackage aPackage)
		{
			// A new item is built on every call, and the package argument is not used.
			return new JMenuItem(new SimpleAction(this,MULTIPROJECT_MENUITEM)); 
		}
		/**
		 * Class for actions from extension menu.
		 * Only one action is needed: open multiproject workspace frame
		 */
		static class SimpleAction extends AbstractAction 
		{
			private static final long serialVersionUID = 1L;
			final MenuBuilder menuBuilder;
			/**
			 * Constructor.
			 * @param aMenuBuilder pointer to MenuBuilder instance
			 * @param menuName name of the menu item
			 */
			public SimpleAction(MenuBuilder aMenuBuilder, String menuName) 
			{
				menuBuilder=aMenuBuilder;
				putValue(Action.NAME, menuName); 
			}
			/**
			 * action method for gui call from menu item
			 */
			public void actionPerformed(ActionEvent anEvent)
			{
				try
				{
					// guiSem makes sure that menu actions, the startup listener and terminate
					// never create or start the GUI at the same time. As a result only one GUI
					// instance exists.
					guiSem.acquire();
					if(menuBuilder.multiProject.gui==null)
						menuBuilder.multiProject.gui = new GUI();					
					menuBuilder.multiProject.gui.startup(menuBuilder.multiProject.bluej);
					guiSem.release();
				} 
				catch(InterruptedException e) {}			
			}
		}
	}
	/**
	 * Main method.
	 * Starts the standalone gui.
	 */
	public static void main(String[] args)
	{
		// Runs without BlueJ, so the bluej field stays null and the closable startup variant is
		// used.
		MultiProject mp = new MultiProject();
		try
		{
			guiSem.acquire();
			mp.gui=new GUI();
			mp.gui.startupClosable();
			guiSem.release();
		} 
		catch(InterruptedException e) {}			
	}
	/**
	 * Returns the description of the extension.
	 * This description is shown to the user in BlueJ extension
	 * selection dialog.
	 * @return the description of the extension
	 */
	public String getDescription()
	{
		return MULTIPROJECT_DESC;
	}
	/**
	 * Returns the name of the extension.
	 * @return the name of the extension
	 */
	public String getName()
	{
		return MULTIPROJECT_NAME;
	}
	/**
	 * Returns the URL of the web site.
	 * Returns null if MULTIPROJECT_URL is malformed.
	 * @return the web site URL
	 */
	public URL getURL()
	{
		URL result = null;
		try
		{
			result = new URL(MULTIPROJECT_URL);
		}
		catch (MalformedURLException e) {}
		return result;
	}
	/**
	 * Returns the version of the extension.
	 * @return the version of the extension
	 */
	public String getVersion()
	{
		return MULTIPROJECT_VERSION;
	}
	/**
	 * Returns true if the extension is compatible with the
	 * current BlueJ version. 
	 * MultiProject is compatible with version 2.4 and higher.
	 * @return true if the extension is compatible with the
	 * current BlueJ version.
	 */
	public boolean isCompatible()
	{
		// Accepts 2.4 and anything newer. For example, 3.0 and 2.5 pass, while 2.3 fails.
		if(VERSION_MAJOR>2||(VERSION_MAJOR==2&&VERSION_MINOR>=4)) 
			return true;
		return false;
	}
	/**
	 * Method called by BlueJ on extension startup.
	 * Registers the method for later extension menu creation.
	 * @param aBlueJ BlueJ object for this extension.
	 */
	public void startup(BlueJ aBlueJ)
	{
		// Stored before the listener is added, because the listener reads bluej.
		bluej = aBlueJ;	
		MenuBuilder myMenus = new MenuBuilder(this);
		aBlueJ.setMenuGenerator(myMenus);
		aBlueJ.addApplicationListener(new ApplicationListener()
		{
			/** 
			 * Method for bluej startup. 
			 * Open gui if property startup is "true".
			 */
			public void blueJReady(ApplicationEvent arg0) 
			{
				// Only the exact value "true" opens the window. A missing property reads as "" and
				// does not.
				if(bluej.getExtensionPropertyString(PROPERTY_STARTUP,"")
					.equals("true"))
				{
					try
					{
						guiSem.acquire();
						if(gui == null) gui = new GUI();
						gui.startup(bluej);			
						guiSem.release();
					}
					catch(InterruptedException e){}
				}
				// The listener removes itself, so the startup check runs only once.
				bluej.removeApplicationListener(this);
			}
			
		});
	}
	/**
	 * Called on application termination.
	 * Terminates an open gui and marks it to be opened at next startup.
	 */
	public void terminate()
	{
		try
		{
			guiSem.acquire();
			// If the window is still open at shutdown, the startup flag is set so it reopens next
			// time. Otherwise the stored flag is left unchanged.
			if(gui!=null && !gui.isTerminated()) 
			{
				gui.terminate();
				bluej.setExtensionPropertyString(PROPERTY_STARTUP,"true");
			}
			guiSem.release();
		}
		catch(InterruptedException e){}
	}
}
