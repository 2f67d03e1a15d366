/*
 * Runs a Swing window that manages a workspace, a directory whose subdirectories are BlueJ
 * projects. It lists, opens, creates, renames, deletes and clears projects, packs them into .jar
 * archives, and unpacks them from a per-workspace import directory. Started through startup, it
 * keeps the BlueJ handle and positions newly opened package windows; started through main, bluej
 * stays null and BlueJ calls are skipped. Global settings live in BlueJ extension properties or in
 * a file in the working directory, and workspace settings live in a file inside the workspace.
 * Most project-changing handlers take projectChangeMutex then projectChange, and myRefreshList
 * rebuilds the list from disk afterwards.
 */
package net.sf.zalralio;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;
import bluej.extensions.BPackage;
import bluej.extensions.BProject;
import bluej.extensions.BlueJ;
import bluej.extensions.PackageNotFoundException;
import bluej.extensions.ProjectNotOpenException;
import bluej.extensions.event.PackageEvent;
import bluej.extensions.event.PackageListener;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GUI
{

    /**
     * Null in stand-alone mode. Every BlueJ call below either checks it first or sits in a method
     * (myFindOpen, myFindClose, myCloseAll, myFindDelete) whose callers reach it only when it is
     * set.
     */
    BlueJ bluej = null;
    /**
     * Per-workspace settings. loadWorkspaceConfig replaces this object with a fresh one for each
     * workspace, and saveWorkspaceConfig writes it back, so keys the fields do not cover survive a
     * load/save round trip.
     */
    private Properties workspaceProps = new Properties(); 
    /**
     * Created only by loadConfig in stand-alone mode. Under BlueJ it stays null, so
     * getGlobalProperty and setGlobalProperty then use the BlueJ extension properties alone.
     */
    private Properties globalProps = null;
    /**
     * Path of the workspace whose projects are listed and whose settings are loaded. While null,
     * saveWorkspaceConfig writes nothing. New, Import, Unpack all, Clear and Browse use it as
     * their base directory.
     */
    String lastRefreshedWorkspace = null;
    /**
     * Set by terminate and cleared by startup; it is only read through isTerminated.
     */
    private boolean terminated = false;
    /**
     * Shared by Select workspace and Set import dir. It is created on first use, and its mode and
     * title are set again on each use, because both buttons configure it differently.
     */
    private JFileChooser fileChooser;
    JFileChooser fileChooser2; // for import & export
    /**
     * Registered with BlueJ in startup and removed in terminate.
     */
    PackageListener pkgListener = null;
    /**
     * Bounds and name of the first package opened after startup; later package windows are placed
     * by them.
     */
    Rectangle pkgBounds = null;
    /**
     * Package name of the reference window in pkgBounds. Cascading placement uses its dot depth to
     * undo the reference window's own offset.
     */
    String pkgBoundsName = null;
    private final Semaphore comboChange = new Semaphore(1); // prevents comboBoxChange from running concurrently
    final Semaphore projectChange = new Semaphore(1); // guards project changes (open, close, delete, rename, ...)
    final Semaphore projectChangeMutex = new Semaphore(1); // always acquired before projectChange
    /**
     * Cap on the workspace history kept in the combo box. It defaults to 5; loadConfig replaces it
     * with the stored history size and never lets it drop below 1.
     */
    private int maxWorkspaces = 5;

    /**
     * Non-blocking acquire: attempt(0) returns at once with false when no permit is free. An
     * interrupt is swallowed and also yields false. Callers must release the semaphore only when
     * this returned true.
     */
    public static boolean tryAcquire(Semaphore sem) {
    	boolean result = false;
    	try
    	{
    	  result = sem.attempt(0);
    	}
    	catch (InterruptedException ex)
    	{}
    	return result;
    }
    
    /**
     * This method initializes jFrame	
     * 	
     * @return javax.swing.JFrame	
     */
    JFrame jFrame = null;
    /**
     * Builds the main window once. Through getJContentPane it builds every child component, so
     * after the first call jList, jComboBox, the checkboxes and the import field all exist.
     * terminate disposes the frame and nulls this field, so the next call makes a new frame around
     * the same content pane.
     */
    final JFrame getJFrame() {
        if (jFrame == null) {
            jFrame = new JFrame();
            jFrame.setSize(new Dimension(180, 480));
            jFrame.setTitle("Workspace");
            jFrame.setContentPane(getJContentPane());
            jFrame.addWindowListener(new WindowListener() {

				public void windowActivated(WindowEvent arg0) {
				}

				public void windowClosed(WindowEvent arg0) {

				}

				// terminate saves the settings only when MultiProject.started is set, which
				// startup does. In stand-alone mode, saving is done by the extra listener that
				// startupClosable adds.
				public void windowClosing(WindowEvent arg0) {
					terminate();
				}

				public void windowDeactivated(WindowEvent arg0) {

				}

				public void windowDeiconified(WindowEvent arg0) {

				}

				public void windowIconified(WindowEvent arg0) {

				}

				public void windowOpened(WindowEvent arg0) {

				}
            	
            });
        }
        return jFrame;
    }

    /**
     * This method initializes jContentPane	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jContentPane = null;
    /**
     * Stacks three rows vertically: the Select workspace button, the editable workspace combo box,
     * and the tabbed pane that holds the project list and the options.
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BoxLayout(jContentPane, BoxLayout.PAGE_AXIS));
            jContentPane.add(getJPanel5());
            jContentPane.add(getJPanel6());
            jContentPane.add(getJPanel1());
        }
        return jContentPane;
    }

    /**
     * This method initializes jPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel = null;
    private JPanel getJPanel() {
        if (jPanel == null) {
            jPanel = new JPanel();
            jPanel.add(getSetImportDirButton());
        }
        return jPanel;
    }

    /**
     * This method initializes importDirField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField importDirField = null;
    /**
     * The text here is read by myGetImportDir and myRefreshList and stored by saveWorkspaceConfig.
     * Pressing Enter refreshes the list so that projects from a newly typed import directory
     * appear at once.
     */
    private JTextField getImportDirField() {
        if (importDirField == null) {
            importDirField = new JTextField();
            importDirField.setColumns(10);
            importDirField.setToolTipText("Enter path to import dir for Unpack (workspace-specific, must contain Java Archive files).");
            importDirField.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					myRefreshList();
				}
            });

        }
        return importDirField;
    }

    /**
     * This method initializes jPanel2	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel2 = null;
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            // Two-column grid filled row by row, giving the pairs Open/New, Export/Import,
            // Delete/Close all and Browse/Refresh.
            jPanel2.setLayout(new GridLayout(0, 2));
            jPanel2.add(getOpenButton());
            jPanel2.add(getNewButton());
            jPanel2.add(getExportButton());
            jPanel2.add(getImportButton());
            jPanel2.add(getDeleteButton());
            jPanel2.add(getCloseAllButton());
            jPanel2.add(getBrowseButton());
            jPanel2.add(getRefreshButton());
        }
        return jPanel2;
    }

    /**
     * This method initializes jPanel3	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel3 = null;
    private JPanel getJPanel3() {
        if (jPanel3 == null) {
            jPanel3 = new JPanel();
            // List on top, with the Basic and Advanced button tabs underneath.
            jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.PAGE_AXIS));
            jPanel3.add(getJPanel8());
            jPanel3.add(getJTabbedPane1());
        }
        return jPanel3;
    }

    /**
     * This method initializes unpackButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton unpackButton = null;
    private JButton getUnpackButton() {
        if (unpackButton == null) {
            unpackButton = new JButton();
            unpackButton.setText("Unpack");
            unpackButton.setToolTipText("Import/Unpack selected project from import dir (no open, ask before overwrite).");
            unpackButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// Without a selection there is nothing to unpack; getSelectedValue would
                	// return null below.
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}

                	File file = ((MyFile)jList.getSelectedValue()).getFile();
                	boolean deleted = false;
                	// An existing project is replaced by re-import, so a source (a <name>.jar in
                	// the import dir, or a same-named import subdir) must exist before anything is
                	// deleted.
                	if (file.isDirectory()) {
                		if (!myUnpackJarfileExists(file) && myGetUnpackSubdir(file) == null) {
                    		JOptionPane.showMessageDialog(null, "Cannot re-import project:\n" + "There is no import file or subdir for this project.");
                    		return;
                		}
                		// showConfirmDialog returns 0 for OK. Cancel or closing the dialog leaves
                		// deleted false, so neither a deletion nor an unpack happens.
                		if (JOptionPane.showConfirmDialog(null, "Really overwrite project by re-import?\n" + file.getAbsolutePath(), "Import project", JOptionPane.OK_CANCEL_OPTION) == 0) {
                        	try {
                        		projectChangeMutex.acquire();
                                projectChange.acquire();
                                if (bluej != null) {
                                	// myFindDelete closes the project in BlueJ and deletes it only
                                	// when it was open. It returns false for a closed project or
                                	// after failed retries, and the plain delete below then runs.
                                	deleted = myFindDelete(file);
                                }
                            }
                            catch (InterruptedException ex) {}
                            finally {
                                projectChange.release();
                                projectChangeMutex.release();
                            }
                        	if (!deleted) {
                        		deleted = FileHelpers.deleteDir(file);
                        	}
                		}
                	}
                	else {
                		// The entry exists only in the import dir (it is shown with a *), so there
                		// is nothing to remove before unpacking.
                		deleted = true;
                	}
                	if (deleted) {
                		// myUnpack recreates the directory from the archive and/or the import
                		// subdir. The refresh then shows the entry without the * marker, because
                		// the directory now exists.
                		myUnpack();
                		myRefreshList();
                	}
                }
            });

        }
        return unpackButton;
    }

    /**
     * This method initializes jList	
     * 	
     * @return javax.swing.JList	
     */
    JList jList = null;
    private JList getJList() {
        if (jList == null) {
            jList = new JList();
            jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            jList.setToolTipText("Double-click or press Enter to open a project (*unpack if non-existing).");
            jList.addMouseListener(new MouseListener() { 
                public void mouseClicked(java.awt.event.MouseEvent e) {
                	// A double-click runs mySwitch under both project semaphores: unpack if
                	// missing, close every BlueJ project, and open the selected one.
                	if (e.getClickCount() == 2) {
                        try {
                        	projectChangeMutex.acquire();
                        	projectChange.acquire();
                        	mySwitch();
                        }
                        catch (InterruptedException ex) {}
                        finally {
                            projectChange.release();
                            projectChangeMutex.release();
                        }
                	}
                }
                public void mousePressed(java.awt.event.MouseEvent e) {
                }
                public void mouseReleased(java.awt.event.MouseEvent e) {
                }
                public void mouseEntered(java.awt.event.MouseEvent e) {
                }
                public void mouseExited(java.awt.event.MouseEvent e) {
                }
            });
            jList.addKeyListener(new KeyListener() { 
                public void keyTyped(KeyEvent e) {
                }
                public void keyPressed(KeyEvent e) {
                }
                public void keyReleased(KeyEvent e) {
                	// Enter on the list does the same as a double-click.
                	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        try {
                        	projectChangeMutex.acquire();
                        	projectChange.acquire();
                        	mySwitch();
                        }
                        catch (InterruptedException ex) {}
                        finally {
                            projectChange.release();
                            projectChangeMutex.release();
                        }
                	}
                }
            });
        }
        return jList;
    }

    /**
     * This method initializes jScrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane jScrollPane = null;
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getJList());
        }
        return jScrollPane;
    }

    /**
     * This method initializes refreshButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton refreshButton = null;
    private JButton getRefreshButton() {
        if (refreshButton == null) {
            refreshButton = new JButton();
            refreshButton.setText("Refresh");
            refreshButton.setToolTipText("Re-Scan workspace (*and import dir) for project subdirs.");
            refreshButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// Re-reads the workspace and import directories from disk. Workspace settings
                	// are not reloaded here.
                	myRefreshList();
                }
            });
        }
        return refreshButton;
    }

    /**
     * This method initializes openPlusButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton openPlusButton = null;
    private JButton getOpenPlusButton() {
        if (openPlusButton == null) {
            openPlusButton = new JButton();
            openPlusButton.setText("Open++");
            openPlusButton.setToolTipText("Open selected project without closing the others (*unpack if non-existing).");
            openPlusButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// Open++ unpacks a missing project and opens it, but unlike mySwitch it leaves
                	// the other BlueJ projects open.
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}
                    try {
                    	projectChangeMutex.acquire();
                        projectChange.acquire();
                        myUnpack();
                        myOpen();
                    }
                    catch (InterruptedException ex) {}
                    finally {
                        projectChange.release();
                    	projectChangeMutex.release();
                    }
                }
            });
        }
        return openPlusButton;
    }

    /**
     * This method initializes deleteButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton deleteButton = null;
    private JButton getDeleteButton() {
        if (deleteButton == null) {
            deleteButton = new JButton();
            deleteButton.setText("Delete");
            deleteButton.setToolTipText("Delete selected project from workspace (ask before).");
            deleteButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}

                	File file = ((MyFile)jList.getSelectedValue()).getFile();
                	boolean deleted = false;
                	// Only a directory that exists is deleted. An entry marked * keeps deleted
                	// false and ends in the failure message below.
                	if (file.isDirectory()) {
                		// Any answer except Yes, including closing the dialog, aborts.
                		if (JOptionPane.showConfirmDialog(null, "Really delete?\n" + file.getAbsolutePath(), "Delete project", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                			return;
                		}
                    	try {
                    		projectChangeMutex.acquire();
                            projectChange.acquire();
                            // Under BlueJ, an open project is closed before deletion. If it was
                            // not open, myFindDelete returns false and the plain directory delete
                            // runs instead.
                            if (bluej != null) {
                            	deleted = myFindDelete(file);
                            }
                        }
                        catch (InterruptedException ex) {}
                        finally {
                            projectChange.release();
                            projectChangeMutex.release();
                        }
                    	if (!deleted) {
                    		deleted = FileHelpers.deleteDir(file);
                    	}
                	}
                	// The refresh drops the entry unless the import dir still offers the same
                	// name, in which case it returns marked *.
                	if (deleted) {
                		myRefreshList();
                	}
                	else {
                		JOptionPane.showMessageDialog(null, "Could not delete project:\n" + file.getAbsolutePath());
                	}
                }
            });
        }
        return deleteButton;
    }

    /**
     * This method initializes jPanel5	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel5 = null;
    private JPanel getJPanel5() {
        if (jPanel5 == null) {
            jPanel5 = new JPanel();
            jPanel5.add(getSelectWorkspaceButton());
        }
        return jPanel5;
    }

    /**
     * This method initializes packButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton packButton = null;
    private JButton getPackButton() {
        if (packButton == null) {
            packButton = new JButton();
            packButton.setText("Pack");
            packButton.setToolTipText("Pack selected project to Java Archive (ask before overwrite).");
            packButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}
                	// myPack writes <workspace>/<project>.jar.
                	myPack();
                }
            });
        }
        return packButton;
    }

    /**
     * This method initializes packAllButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton packAllButton = null;
    private JButton getPackAllButton() {
        if (packAllButton == null) {
            packAllButton = new JButton();
            packAllButton.setText("Pack all");
            packAllButton.setToolTipText("Pack all projects to Java Archives (ask before overwrite).");
            packAllButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// myPackAll asks once about overwriting and then packs every listed entry.
                	myPackAll();
                }
            });
        }
        return packAllButton;
    }

    /**
     * Background thread that moves and/or resizes one BlueJ package window to match the reference
     * bounds, according to the three window-option checkboxes. Frame changes are posted to the
     * Swing event thread. Up to attempts times, it posts them again 100 ms later until the frame
     * reports the requested location and size.
     */
    static class MyPkgPositioner
    extends Thread
    {
    	Frame pkgFrame;
    	String pkgName;
    	/**
    	 * Copy of the reference bounds taken at construction, so later changes to the passed
    	 * Rectangle do not affect this thread.
    	 */
    	int x, y;
    	int width, height;
    	String boundsPkgName;
    	/**
    	 * Number of post-and-check rounds in run.
    	 */
    	int attempts;

        /**
         * Used to read the window-option checkboxes and to compute the cascading location.
         */
        final GUI gui;

    	/**
    	 * Allows 10 rounds, because a just-opened package window may not keep its first placement.
    	 * If the package is not open or not found, pkgFrame and pkgName stay null and run returns
    	 * at once.
    	 */
    	public MyPkgPositioner(final GUI gui, BPackage pkg, Rectangle bounds, String boundsPkgName)
    	{
            this(gui, null, null, bounds, boundsPkgName);
            attempts = 10;
            try
            {
                pkgFrame = pkg.getFrame();
                pkgName = pkg.getName();
            }
            catch (ProjectNotOpenException e)
            {
            }
            catch (PackageNotFoundException e)
            {
            }

    	}
    	
    	/**
    	 * Takes the frame and name directly and allows a single round, which setAttempts can
    	 * raise. bounds must not be null, since its fields are read at once.
    	 */
    	public MyPkgPositioner(final GUI gui, Frame pkgFrame, String pkgName, Rectangle bounds, String boundsPkgName)
    	{
            this.gui = gui;
    		this.pkgFrame = pkgFrame;
    		this.pkgName = pkgName;
    		this.x = bounds.x;
    		this.y = bounds.y;
    		this.width = bounds.width;
    		this.height = bounds.height;
    		this.boundsPkgName = boundsPkgName;
    		attempts = 1;
    	}
    	
    	public void setAttempts(int attempts)
    	{
    		this.attempts = attempts;
    	}
    	
    	public void run()
    	{
    		if (pkgFrame == null || pkgName == null) { return; }
    		
    		Point newLocation;
    		// Cascading wins if both position boxes are ticked. The checkbox listeners normally
    		// leave at most one of them ticked.
    		if (gui.cascadingWindowPositionCheckBox.isSelected())
    		{
    			// myCascadePackage returns null when it cannot compute a location, and the frame
    			// then keeps its position.
    			newLocation = gui.myCascadePackage(pkgName, new Point(x, y), boundsPkgName);
    		}
    		else if (gui.fixedWindowPositionCheckBox.isSelected())
    		{
    			newLocation = new Point(x, y);
    		}
    		else
    		{
    			newLocation = null;
    		}
    		// Null means the location is not changed.
    		
    		Dimension newSize;
    		if (gui.fixedWindowSizeCheckBox.isSelected())
    		{
    			newSize = new Dimension(width, height);
    		}
    		else
    		{
    			newSize = null;
    		}
    		
    		for (int i = 0; i < attempts; i++)
    		{
                // Swing components are changed only on the event thread. show() is repeated each
                // round and also brings the frame forward.
                SwingUtilities.invokeLater( new Runnable () {
                    public void run() {
                        if (newLocation != null) {
                        	pkgFrame.setLocation(newLocation);
                        }
                        if (newSize != null) {
                        	pkgFrame.setSize(newSize);
                        }
                        pkgFrame.show();
                    }
                });
    			// Gives the posted change time to run before the frame is checked.
    			try
    			{
    				Thread.sleep(100);
    			}
    			catch (InterruptedException ex)
    			{}
                // Stops once every requested property matches; a property that was not requested
                // (null) counts as matching. With neither requested, the loop ends after one
                // round. Otherwise up to attempts×100 ms are spent, for example about one second
                // for 10 rounds.
                if ((newLocation == null || pkgFrame.getLocation().equals(newLocation)) && (newSize == null || pkgFrame.getSize().equals(newSize)))
                {
                    break;
                }
    		}
    	}
    }
    
    /**
     * Startup method, connects to BlueJ
     * 
     * @param bluej
     */
    protected void startup(BlueJ bluej)
    {
        try
        {
            // startedSem makes startup and terminate run one at a time. MultiProject.started
            // records whether the window is currently live.
            MultiProject.startedSem.acquire();
            // A repeated startup while the window is live only brings the existing frame forward.
            if (MultiProject.started)
            {
                jFrame.requestFocusInWindow();
                jFrame.toFront();
            }
            if (!MultiProject.started)
            {
            	this.bluej = bluej;
            	// The listener is registered only once. pkgBounds is reset, so the next package
            	// opened becomes the reference for placing later windows.
            	if (pkgListener == null)
            	{
            		pkgBounds = null;
            		pkgListener = new PackageListener()
            		{
            			public void packageOpened(PackageEvent ev)
            			{
            				// Once a reference exists, each newly opened package gets its own
            				// positioner thread. Otherwise the first opened package's frame bounds
            				// and name become the reference, and that window itself is left where
            				// it is.
            				if (pkgBounds != null)
            				{
            					new MyPkgPositioner(GUI.this, ev.getPackage(), pkgBounds, pkgBoundsName).start();
            					return;
            				}
            				try
            				{
            					pkgBounds = ev.getPackage().getFrame().getBounds();
            					pkgBoundsName = ev.getPackage().getName();
            				}
            				catch (ProjectNotOpenException ex) {}
            				catch (PackageNotFoundException ex) {}
            			}
            			public void packageClosing(PackageEvent ev) {}
            		};
            		bluej.addPackageListener(pkgListener);
            	}

                // Runs on the Swing event thread. The order matters: getJFrame creates the combo
                // box, field and checkboxes that loadConfig and loadWorkspaceConfig fill, and
                // myRefreshList needs the workspace and import dir those calls set.
                SwingUtilities.invokeLater(
                		new Runnable() {
                			public void run() {
                               getJFrame();
                               loadConfig();
                               loadWorkspaceConfig();
                               myRefreshList();
                               jFrame.setVisible(true);
                		}}
                );
                
                // Marked started as soon as the runnable is posted, before the frame is actually
                // shown.
                MultiProject.started = true;
                terminated = false;
            }
            MultiProject.startedSem.release();
        }
        catch (InterruptedException ex)
        {
        }

    }

    /**
     * Startup method, standalone
     * 
     */
    protected void startupClosable() {
        // Stand-alone start: bluej stays null, so loadConfig reads the settings file in the
        // working directory. Window listeners are notified before EXIT_ON_CLOSE ends the JVM, so
        // the listener added here saves both configurations first.
        SwingUtilities.invokeLater( new Runnable () {
            public void run() {
            	getJFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            	jFrame.addWindowListener(new WindowListener() {
    				public void windowActivated(WindowEvent arg0) {
    				}

    				public void windowClosed(WindowEvent arg0) {

    				}

    				public void windowClosing(WindowEvent arg0) {
    					saveWorkspaceConfig();
    					saveConfig();
    				}

    				public void windowDeactivated(WindowEvent arg0) {

    				}

    				public void windowDeiconified(WindowEvent arg0) {

    				}

    				public void windowIconified(WindowEvent arg0) {

    				}

    				public void windowOpened(WindowEvent arg0) {

    				}
                	
                });
    			loadConfig();
    			loadWorkspaceConfig();
    			myRefreshList();
    			jFrame.setVisible(true);
            }
        });

    }    
    
    /**
     * Terminate method (remove package listener)
     */
    protected void terminate()
    {
        try
        {
            // Settings are saved and the listener removed only when startup had marked the window
            // started. The frame is always disposed and the field nulled, so a later getJFrame
            // builds a new frame.
            MultiProject.startedSem.acquire();
            if (MultiProject.started)
            {
            	if (pkgListener != null && bluej != null)
            	{
            		bluej.removePackageListener(pkgListener);
            		// Clearing the field lets a later startup register a fresh listener, since
            		// startup checks pkgListener for null.
            		pkgListener = null;
            	}
            	saveWorkspaceConfig();
            	saveConfig();
                MultiProject.started = false;
                terminated = true;
            }
            jFrame.dispose();
            jFrame = null;
            MultiProject.startedSem.release();
        }
        catch (InterruptedException ex)
        {
        }

    }

    /**
     * Terminate method (query for terminated status)
     */
    protected boolean isTerminated()
    {
    	return terminated;
    }

    /**
     * Refills the combo box with the workspace history, stored as one property of paths joined by
     * File.pathSeparator, and selects the first path. Under BlueJ the values come from extension
     * properties; in stand-alone mode they come from the settings file in the working directory.
     */
    final void loadConfig()
    {
    	if (bluej == null)
    	{
    		// read the stand-alone configuration
    		
        	globalProps = new Properties();
        	File dir = new File(".").getAbsoluteFile();
        	if (dir.isDirectory())
        	{
        		String filename = FileHelpers.addFileSeparator(dir.getAbsolutePath()) + MultiProject.GLOBAL_SETTINGS_FILE;
        		File configFile = new File(filename);
        		if (configFile.exists())
        		{
        			try
        			{
        				InputStream is = new FileInputStream(configFile);
        				globalProps.load(is);
        				is.close();
        			}
        			catch (Exception ex) {}
        		}
        	}
    	}

    	// max. number of paths / workspaces to remember
    	int maxpaths = maxWorkspaces;
    	try {
    		// A history size that is not a number keeps the current cap, and values below 1 become
    		// 1. For example, "0" gives 1, and "abc" on the first load gives 5.
    		maxpaths = Integer.parseInt(getGlobalProperty(MultiProject.PROPERTY_HISTORY_SIZE, "" + maxWorkspaces));
    	}
    	catch (java.lang.NumberFormatException e) {
    		maxpaths = maxWorkspaces;
    	}
    	maxWorkspaces = Math.max(1, maxpaths);
    	
        // This also drops the "." entry added in getJComboBox. Adding the first item to an empty
        // box selects it, which fires the item listener and so comboBoxChange. If the property is
        // empty, the box stays empty and the selection is null.
        jComboBox.removeAllItems();
        StringTokenizer st = new StringTokenizer(getGlobalProperty(MultiProject.PROPERTY_WORKSPACE, ""), File.pathSeparator);
        // Only the first maxWorkspaces paths are kept; for example, 8 stored paths with a cap of 5
        // keep the first 5.
        while (st.hasMoreTokens() && jComboBox.getItemCount() < maxWorkspaces)
        {
            String token = st.nextToken();
            if (!token.equals(""))
            {
            	jComboBox.addItem(token);
            }
        }
        if (jComboBox.getItemCount() > 0)
        {
        	jComboBox.setSelectedIndex(0);
        }
    }
    
	private String getGlobalProperty(String key, String defaultValue)
	{
        // BlueJ extension properties take precedence. In stand-alone mode globalProps is used, and
        // before loadConfig has run the default is returned.
        if (bluej != null)
        {
            return bluej.getExtensionPropertyString(key, defaultValue);
        }
        if (globalProps != null)
        {
        	return globalProps.getProperty(key, defaultValue);
        }
        return defaultValue;
	}

	private void setGlobalProperty(String key, String value)
	{
        // Writes to whichever stores exist. Under BlueJ globalProps is null, so only the extension
        // property changes.
        if (bluej != null)
        {
            bluej.setExtensionPropertyString(key, value);
        }
        if (globalProps != null)
        {
        	globalProps.setProperty(key, value);
        }
	}
	
    /**
     * Moves the chosen workspace to the front of the history, keeps the other distinct entries up
     * to maxWorkspaces, saves the old workspace's settings, then loads the new ones and refreshes.
     * Refilling the box fires the item listener again. The non-blocking semaphore makes those
     * nested calls return at once instead of recursing.
     */
    private void comboBoxChange(Object newItem)
    {
        if (newItem == null)
        {
        	// A null item becomes "", so it can head the history. loadWorkspaceConfig then returns
        	// false and the list is not refreshed.
        	newItem = "";
        }

        if (tryAcquire(comboChange)) // only one change at a time
        {
          try // released in finally, so a refresh that throws does not block later changes
          {
            boolean validWS;
            // Must run before loadWorkspaceConfig changes lastRefreshedWorkspace, so that the
            // current field values are written to the previous workspace's file.
            saveWorkspaceConfig();
            
            Vector v = new Vector();
            v.add(newItem);
            // Earlier entries win and duplicates are dropped. With history [A,B,C], choosing B
            // gives [B,A,C]; with cap 3, choosing D gives [D,A,B].
            for (int i = 0; i < jComboBox.getItemCount() && v.size() < maxWorkspaces; i++)
            {
            	if (!v.contains(jComboBox.getItemAt(i)))
            	{
            		v.add(jComboBox.getItemAt(i));
            	}
            }
            jComboBox.removeAllItems();
            for (Iterator it = v.iterator(); it.hasNext();)
            {
            	jComboBox.addItem(it.next());
            }
            jComboBox.setSelectedItem(newItem);
            validWS = loadWorkspaceConfig();

            if (validWS)
            {
            	myRefreshList();
            }
          }
          finally
          {
            comboChange.release();
          }
        }
    }
    
    /**
     * Reads the selected workspace's settings file into a fresh Properties and pushes it into the
     * import field and six checkboxes. A missing file or key yields an empty path and an unticked
     * box. It returns false only for no selection or an empty one, leaving everything unchanged; a
     * non-existent directory still returns true.
     */
    final boolean loadWorkspaceConfig()
    {
    	Object item = jComboBox.getSelectedItem();
    	if (item == null || item.toString().equals(""))
    	{
    		return false;
    	}
    	
    	String workspacePath = item.toString();

    	// Set before reading, so that a later saveWorkspaceConfig writes back to this same
    	// workspace.
    	lastRefreshedWorkspace = workspacePath;
    	
    	workspaceProps = new Properties(); 
    	File dir = new File(workspacePath).getAbsoluteFile();
    	if (dir.isDirectory())
    	{
    		String filename = FileHelpers.addFileSeparator(dir.getAbsolutePath()) + MultiProject.WORKSPACE_SETTINGS_FILE;
    		File configFile = new File(filename);
    		if (configFile.exists())
    		{
    			try
    			{
    				InputStream is = new FileInputStream(configFile);
    				workspaceProps.load(is);
    				is.close();
    			}
    			catch (Exception ex) {}
    		}
    	}
    	
    	importDirField.setText(workspaceProps.getProperty(MultiProject.PROPERTY_IN, ""));
    	// Only the exact text "true" ticks a box, which matches Boolean.toString used when saving.
    	filesFromSubdirsCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_FILESFROMSUBDIRS, "false").equals("true"));
    	jarsFromSubdirsCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_JARSFROMSUBDIRS, "false").equals("true"));
    	noJavadocCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_NOJAVADOC, "false").equals("true"));
    	fixedWindowSizeCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_FIXEDWINDOWSIZE, "false").equals("true"));
    	// setSelected fires the checkbox item listeners. If both position options are stored as
    	// true, the fixed box is ticked first and then cleared when cascading is set last, so only
    	// cascading stays ticked.
    	fixedWindowPositionCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_FIXEDWINDOWPOSITION, "false").equals("true"));
    	cascadingWindowPositionCheckBox.setSelected(workspaceProps.getProperty(MultiProject.PROPERTY_CASCADINGWINDOWPOSITION, "false").equals("true"));

    	return true;
    }

    /**
     * Copies the import field and checkbox states into workspaceProps and rewrites the file in the
     * last loaded workspace. Nothing is written if no workspace was loaded or its directory is
     * gone.
     */
    private void saveWorkspaceConfig()
    {
    	if (lastRefreshedWorkspace == null)
    	{
    		return;
    	}
    	String workspacePath = lastRefreshedWorkspace;

    	workspaceProps.setProperty(MultiProject.PROPERTY_IN, importDirField.getText());
    	workspaceProps.setProperty(MultiProject.PROPERTY_FILESFROMSUBDIRS, Boolean.toString(filesFromSubdirsCheckBox.isSelected()));
    	workspaceProps.setProperty(MultiProject.PROPERTY_JARSFROMSUBDIRS, Boolean.toString(jarsFromSubdirsCheckBox.isSelected()));
    	workspaceProps.setProperty(MultiProject.PROPERTY_NOJAVADOC, Boolean.toString(noJavadocCheckBox.isSelected()));
    	workspaceProps.setProperty(MultiProject.PROPERTY_FIXEDWINDOWSIZE, Boolean.toString(fixedWindowSizeCheckBox.isSelected()));
    	workspaceProps.setProperty(MultiProject.PROPERTY_FIXEDWINDOWPOSITION, Boolean.toString(fixedWindowPositionCheckBox.isSelected()));
    	workspaceProps.setProperty(MultiProject.PROPERTY_CASCADINGWINDOWPOSITION, Boolean.toString(cascadingWindowPositionCheckBox.isSelected()));
    	
    	File dir = new File(workspacePath).getAbsoluteFile();
    	if (dir.isDirectory())
    	{
    		String filename = FileHelpers.addFileSeparator(dir.getAbsolutePath()) + MultiProject.WORKSPACE_SETTINGS_FILE;
    		File configFile = new File(filename);
    		// An existing file is deleted first; if that deletion fails, the file is not
    		// rewritten. Write errors are ignored.
    		if (!configFile.exists() || configFile.delete())
    		{
    			try
    			{
    				OutputStream os = new FileOutputStream(configFile);
    				workspaceProps.store(os, "Multi-Project Workspace 2008.06.25");
    				os.close();
    			}
    			catch (Exception ex) {}
    		}
    	}
    }

    /**
     * Stores the history in combo-box order, so that loadConfig restores the same order with the
     * most recent path first. For example, items /a and /b on a system whose path separator is ':'
     * are stored as "/a:/b".
     */
    private void saveConfig()
    {
    	// store the list of workspaces
    	
    	String workspaces = "";
    	for (int i = 0; i < jComboBox.getItemCount(); i++)
    	{
    		workspaces += jComboBox.getItemAt(i);
    		if (i + 1 < jComboBox.getItemCount())
    		{
    			workspaces += File.pathSeparator;
    		}
    	}


    	setGlobalProperty(MultiProject.PROPERTY_WORKSPACE, workspaces);
    	setGlobalProperty(MultiProject.PROPERTY_HISTORY_SIZE, "" + maxWorkspaces);

        if (bluej != null)
        {
        	// Under BlueJ, the startup extension property is also written as "false".
        	bluej.setExtensionPropertyString(MultiProject.PROPERTY_STARTUP, "false");
        }

        // In stand-alone mode, the settings go to the file in the working directory, using the
        // same delete-then-write rule as the workspace file.
        if (bluej == null)
    	{
    		// write the stand-alone configuration

        	File dir = new File(".").getAbsoluteFile();
        	if (dir.isDirectory())
        	{
        		String filename = FileHelpers.addFileSeparator(dir.getAbsolutePath()) + MultiProject.GLOBAL_SETTINGS_FILE;
        		File configFile = new File(filename);
        		if (!configFile.exists() || configFile.delete())
        		{
        			try
        			{
        				OutputStream os = new FileOutputStream(configFile);
        				globalProps.store(os, "Multi-Project Workspace 2008.06.25 stand-alone settings");
        				os.close();
        			}
        			catch (Exception ex) {}
        		}
        	}
    	}
    }

    /**
     * ListModel backed by a fixed array
     *
     */
    static class MyListModel extends AbstractListModel
    {
		private static final long serialVersionUID = 1L;
		private Object[] data;
        final GUI gui;

        /**
         * Wraps the given array without copying it. getSize is its length, and getElementAt
         * indexes it directly.
         */
        public MyListModel(final GUI gui, Object[] data)
        {
            this.gui = gui;
            this.data = data;
        }

		public Object getElementAt(int index)
		{
			return data[index];
		}

		public int getSize()
		{
			return data.length;
		}
    }

    // get current unpack import path --> workspace-specific
    
    private File myGetImportDir()
    {
    	// Returns the import directory only when the field is non-empty and names an existing
    	// directory; a relative path resolves against the working directory. A null result turns
    	// the unpack helpers into no-ops.
    	String importDirPath = importDirField.getText();
    	File importDir = new File(importDirPath);
    	if (importDirPath.equals("") || !importDir.isDirectory())
    	{
    		return null;
    	}
    	return importDir;
    }

    // -------- Unpack --------

    private boolean myUnpackJarfileExists(File file)
    {
    	// True when the import dir holds a file named exactly <project>.jar. The prefix test is
    	// case-sensitive, but the extension test is not. For project "Foo": "Foo.JAR" matches,
    	// "Foo2.jar" fails the length test, and "foo.jar" fails the prefix test.
    	File importDir = myGetImportDir();
    	if (importDir == null) { return false; }
    	
        File[] rootFiles = importDir.listFiles();
        for (int i = 0; i < rootFiles.length; i++)
        {
        	if (rootFiles[i].isFile() &&
        		rootFiles[i].getName().startsWith(file.getName()) &&
        		rootFiles[i].getName().length() == file.getName().length() + ".jar".length() &&
        		rootFiles[i].getName().toLowerCase().endsWith(".jar"))
        	{
        		return true;
        	}
        }
        
        return false;
    }

    private void myUnpack(File file)
    {

    	// Never overwrites: an existing project returns at once, so callers that re-import must
    	// delete the project first.
    	if (file.isDirectory()) { return; }

    	// The directory is created before any source is checked, so it stays empty if there is no
    	// import dir or no matching source.
    	file.mkdirs();
    	if (!file.isDirectory()) { return; }
    	
    	File importDir = myGetImportDir();
    	if (importDir == null) { return; }

        File[] rootFiles = importDir.listFiles();
        for (int i = 0; i < rootFiles.length; i++)
        {
        	if (rootFiles[i].isFile() &&
        		rootFiles[i].getName().startsWith(file.getName()) &&
        		rootFiles[i].getName().length() == file.getName().length() + ".jar".length() &&
        		rootFiles[i].getName().toLowerCase().endsWith(".jar"))
        	{
    			// Same exact-name rule as myUnpackJarfileExists, so at most one archive matches,
    			// and it is unpacked before the subdir contents are copied in.
    			FileHelpers.unpack(rootFiles[i], file, false);
        	}
        }

    	// Null also when the import dir is the workspace itself, because that subdir would then be
    	// the project directory.
    	File importSubdir = myGetUnpackSubdir(file);
    	if (importSubdir == null) { return; }
        // copy the import subdir contents into the projects folder
        
        File[] subdirFiles = importSubdir.listFiles();

        for (int i= 0; i < subdirFiles.length; i++)
        {
        	myDoUnpackCopy(subdirFiles[i], file);
        }
    }

	/**
	 * Yes overwrites, No only creates missing projects, and Cancel or closing the dialog aborts.
	 * Each archive, and each subdir when the import dir differs from the workspace, feeds the
	 * workspace project of the same name.
	 */
	private void myUnpackAll()
	{
		// get confirmation first
		
		int option = JOptionPane.showConfirmDialog(null, "Overwrite existing projects?", "Import all projects", JOptionPane.YES_NO_CANCEL_OPTION);
		if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
		{
			return;
		}
		boolean overwrite = (option == JOptionPane.YES_OPTION);

		// Names handled in this run. A later archive or subdir with the same name adds to that
		// project instead of deleting what was just unpacked.
		Set createdProjects = new TreeSet();

		// When the import dir is the workspace, its subdirs are the projects themselves and must
		// not be copied onto themselves.
		boolean checkSubdirs = !myImportDirEqualsWorkspaceDir();
		
    	File importDir = myGetImportDir();
    	if (importDir == null) { return; }

		File[] rootFiles = importDir.listFiles();
        for (int i = 0; i < rootFiles.length; i++)
        {
        	if (rootFiles[i].isFile() &&
        		rootFiles[i].getName().toLowerCase().endsWith(".jar"))
        	{
        		// The last four characters are cut after a case-insensitive test, so both
        		// "Foo.jar" and "Foo.JAR" map to <workspace>/Foo.
        		File file = new File(FileHelpers.addFileSeparator(lastRefreshedWorkspace) + rootFiles[i].getName().substring(0, rootFiles[i].getName().length() - ".jar".length()));
        		if (file.isDirectory() && !createdProjects.contains(file.getName()))
        		{
        			// An existing project is skipped when not overwriting. The continue cannot
        			// skip a subdir branch for the same entry, since an entry is never both a file
        			// and a directory.
        			if (!overwrite) { continue; }
        			
        			boolean deleted = false;
        			if (bluej != null)
        			{
        				deleted = myFindDelete(file);
        			}
        			if (!deleted)
        			{
        				deleted = FileHelpers.deleteDir(file);
        			}
        			if (!deleted) { continue; }
        		}
    			createdProjects.add(file.getName());
    			try{
                    // An archive that fails to unpack is skipped, and the remaining entries are
                    // still processed.
                    FileHelpers.unpack(rootFiles[i], file, false);
        		}
        		catch (Exception ex) {}
        	}
        	
        	// Entries are handled in listFiles order, so with Foo.jar and a Foo subdir, whichever
        	// comes second adds onto the project the first one created.
        	if (checkSubdirs && rootFiles[i].isDirectory())
        	{
        		File importSubdir = rootFiles[i];
        		File file = new File(FileHelpers.addFileSeparator(lastRefreshedWorkspace) + importSubdir.getName());
        		if (file.isDirectory() && !createdProjects.contains(file.getName()))
        		{
        			if (!overwrite) { continue; }
            		
        			boolean deleted = false;
        			if (bluej != null)
        			{
        				deleted = myFindDelete(file);
        			}
        			if (!deleted)
        			{
        				deleted = FileHelpers.deleteDir(file);
        			}
        			if (!deleted) { continue; }
        		}
    			createdProjects.add(file.getName());
        		
        		file.mkdirs();
        		
            	File[] subdirFiles = importSubdir.listFiles();
            	try
            	{
                    for (int j= 0; j < subdirFiles.length; j++)
                    {
                    	myDoUnpackCopy(subdirFiles[j], file);
                    }
	            }
	            catch (Exception ex) {}
        	}
        }
	}
    
    /**
     * Copies one entry of an import subdir into the project. Subdirectories are copied only with
     * "copy files from subdirs". .jar files are unpacked when "unzip *.jar" is ticked, and
     * otherwise copied like any other file when "copy files" is ticked. For example, lib.jar with
     * only "copy files" ticked is copied as lib.jar; with both unticked, nothing is copied.
     */
    private void myDoUnpackCopy(File subdirFile, File file)
    {
    	if (subdirFile.isDirectory() && filesFromSubdirsCheckBox.isSelected())
    	{
    		FileHelpers.copyDirectory(subdirFile, new File(FileHelpers.addFileSeparator(file.getAbsolutePath()) + subdirFile.getName()), false);
    	}
    	
    	if (subdirFile.isFile())
    	{
    		if (jarsFromSubdirsCheckBox.isSelected() &&
    				subdirFile.getName().toLowerCase().endsWith(".jar"))
    		{
    			FileHelpers.unpack(subdirFile, file, false);
    		}
    		else
    		{
    			if (filesFromSubdirsCheckBox.isSelected())
    			{
    				FileHelpers.copyFile(subdirFile, new File(FileHelpers.addFileSeparator(file.getAbsolutePath()) + subdirFile.getName()), false);
    			}
    		}
    	}
    	
    }
    
    private boolean myImportDirEqualsWorkspaceDir()
    {
    	File importDir = myGetImportDir();
    	// A missing or invalid import dir counts as equal, so callers skip subdir handling.
    	if (importDir == null) { return true; }

    	File workspaceDir = new File(lastRefreshedWorkspace);
    	// Compares absolute path strings, not canonical paths.
    	if (importDir.getAbsolutePath().equals(workspaceDir.getAbsolutePath()))
		{
    		return true;
		}
    	
    	return false;
    }
    
    private File myGetUnpackSubdir(File file)
    {
    	if (myImportDirEqualsWorkspaceDir()) { return null; }
    	
    	File importDir = myGetImportDir();
    	if (importDir == null) { return null; }

    	String importDirPath = FileHelpers.addFileSeparator(importDir.getAbsolutePath());
		
    	// <import dir>/<project name>, returned only if it is an existing directory.
    	File importFile = new File(importDirPath + file.getName()).getAbsoluteFile();
		if (importFile.exists() && importFile.isDirectory())
		{
			return importFile;
		}
		
		return null;
    }

    private void myUnpack()
    {
    	// Requires a selection; the cast relies on the list holding only MyFile entries.
    	File file = ((MyFile)jList.getSelectedValue()).getFile();
    	
    	myUnpack(file);
    }

    // -------- Open --------
    
    private void myOpen()
    {
    	File file = ((MyFile)jList.getSelectedValue()).getFile();
    	
    	// Runs in stand-alone mode too, where nothing is opened afterwards.
    	FileHelpers.createBluejpkg(file);
    	if (bluej != null)
    	{
    		bluej.openProject(file);
    	}
    }
    
    // -------- Refresh and Helpers --------
    
    class MyFile
    implements Comparable {

    	/**
    	 * Project directory inside the workspace that a list entry stands for. It may not exist
    	 * yet when the entry comes from the import dir.
    	 */
    	private File file;
    	
		public MyFile(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}
		
		public String toString()
		{
			// Checked on every call, so the * marker follows the disk state each time the list
			// paints: "Foo*" while missing, "Foo" once created.
			if (!file.exists())
			{
				return file.getName() + "*";
			}
			else
			{
				return file.getName();
			}
		}
		
		public boolean equals(Object o)
		{
			// Only the directory names are compared, so same-named directories in different
			// parents are equal.
			if (o instanceof MyFile && ((MyFile)o).file.getName().equals(file.getName()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public int compareTo(Object o)
		{
			if (o instanceof MyFile)
			{
				// Orders by displayed text, which lets the TreeSet in myRefreshList merge
				// duplicates. An existing Foo and an import Foo.jar both display as "Foo", compare
				// as 0, and appear once.
				return toString().compareTo(((MyFile)o).toString());
			}
			else
			{
				return -1;
			}
		}
    	
    }
    
    /**
     * Rebuilds the list from disk: existing subdirs of the selected workspace, plus one entry per
     * archive or subdir in the import field's directory, each pointing to <workspace>/<name>. It
     * returns without changes if nothing is selected.
     */
    final void myRefreshList()
    {
    	SortedSet s = new TreeSet();
    	
    	if (jComboBox.getSelectedItem() == null) return;
    	
    	// scan all subdirs of the workspace folder
    	
    	lastRefreshedWorkspace = jComboBox.getSelectedItem().toString();
    	File file = new File(lastRefreshedWorkspace).getAbsoluteFile();
    	if (file.isDirectory())
    	{
        	File[] childArr = file.listFiles();
        	for (int i = 0; i < childArr.length; i++)
        	{
        		if (childArr[i].isDirectory()) { s.add(new MyFile(childArr[i])); }
        	}
    	}

    	// add the projects available from the import dir (archives and subdirs);
    	// those not yet present in the workspace are marked by MyFile.toString()
    	
    	String importDir = importDirField.getText();
    	if (!importDir.equals(""))
    	{
        	file = new File(importDir).getAbsoluteFile();
        	String toDir = FileHelpers.addFileSeparator(lastRefreshedWorkspace);

        	if (file.isDirectory())
        	{
            	File[] childArr = file.listFiles();
            	for (int i = 0; i < childArr.length; i++)
            	{
        			if (childArr[i].isFile() &&
        					childArr[i].getName().toLowerCase().endsWith(".jar"))
        			{
        				// For example, import file Foo.jar becomes an entry for <workspace>/Foo,
        				// shown as "Foo*" until that directory exists.
        				s.add(new MyFile(new File(toDir + childArr[i].getName().substring(0, childArr[i].getName().length() - ".jar".length())).getAbsoluteFile()));
        			}

            		if (childArr[i].isDirectory())
            		{
            			s.add(new MyFile(new File(toDir + childArr[i].getName()).getAbsoluteFile()));
            		}
            	}
        	}	
    	}
    	
        // Replacing the data clears the list selection.
        jList.setListData(s.toArray(new MyFile[0] ));
    }
    
    // --- pack button ----    
    private void myPack()
    {
    	// Packs the selected project into <workspace>/<name>.jar, honouring "exclude javadoc".
    	// Entries not on disk are ignored.
    	File dir = ((MyFile)jList.getSelectedValue()).getFile();
    	if (!dir.isDirectory()) { return; }

    	String toDir = FileHelpers.addFileSeparator(jComboBox.getSelectedItem().toString());
        // Adds a separator if the helper's result lacks one, so the archive name joins as a child
        // of the workspace.
        if (!toDir.endsWith(File.separator))
        {
        	toDir += File.separator;
        }
    	File destFile = new File(toDir + dir.getName() + ".jar");
    	if (destFile.exists())
    	{
    		// Only OK deletes the old archive before pack is called.
    		if (JOptionPane.showConfirmDialog(null, "File exists, overwrite?\n" + destFile.toString(), "Pack project", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
    		{
    			destFile.delete();
    		}
    	}
    	FileHelpers.pack(dir, destFile, noJavadocCheckBox.isSelected());
    }

    private void myPackAll()
    {
    	// With an empty list, no question is asked.
    	if (jList.getModel().getSize() == 0) { return; }

    	int result = JOptionPane.showConfirmDialog(null, "Shall existing files be overwritten?", "Pack all projects", JOptionPane.YES_NO_CANCEL_OPTION);
    	if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
    	{
    		return;
    	}
    	// Yes deletes existing archives before packing; No leaves them in place before pack is
    	// called.
    	boolean overwrite = (result == JOptionPane.YES_OPTION);

    	for (int i = 0; i < jList.getModel().getSize(); i++)
    	{
    		// A failure on one entry is swallowed, so the remaining entries are still packed.
    		try{
	            File dir = ((MyFile)jList.getModel().getElementAt(i)).getFile();
		    	String toDir = FileHelpers.addFileSeparator(jComboBox.getSelectedItem().toString());
		        if (!toDir.endsWith(File.separator))
		        {
		        	toDir += File.separator;
		        }
		    	File destFile = new File(toDir + dir.getName() + ".jar");
		    	if (destFile.exists() && overwrite)
		    	{
		    		destFile.delete();
		    	}
		    	FileHelpers.pack(dir, destFile, noJavadocCheckBox.isSelected());
    		}
    		catch (Exception ex) {}
    	}

    }

    // select workspace button
    
    /**
     * This method initializes selectWorkspaceButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton selectWorkspaceButton = null;
    private JButton getSelectWorkspaceButton() {
        if (selectWorkspaceButton == null) {
            selectWorkspaceButton = new JButton();
            selectWorkspaceButton.setText("Select workspace...");
            selectWorkspaceButton.setToolTipText("Open a file requester to select a workspace (dir with projects).");
            selectWorkspaceButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// The chooser starts at the current workspace if it exists. A chosen directory
                	// is appended to the combo box, selected, and passed to comboBoxChange, which
                	// moves it to the front and drops the appended copy, because earlier entries
                	// win.
                	if (fileChooser == null)
                	{
                		fileChooser = new JFileChooser();
                	}
                	fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                	fileChooser.setMultiSelectionEnabled(false);
                	fileChooser.setDialogTitle("Open workspace...");
                	Object comboSelected = jComboBox.getSelectedItem();
                	if (comboSelected != null)
                	{
                		File dir = new File(comboSelected.toString()).getAbsoluteFile();
                		if (dir.isDirectory())
                		{
                			fileChooser.setSelectedFile(dir);
                		}
                	}
                	if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                	{
                		if (fileChooser.getSelectedFile().isDirectory())
                		{
                			Object workspace = fileChooser.getSelectedFile().getPath();
                			jComboBox.addItem(workspace);
                			jComboBox.setSelectedItem(workspace);
                			comboBoxChange(workspace);
                		}
                	}
                }
            });
        }
        return selectWorkspaceButton;
    }
    

    // unpack import folder button
    
    /**
     * This method initializes setImportDirButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton setImportDirButton = null;
    private JButton getSetImportDirButton() {
        if (setImportDirButton == null) {
            setImportDirButton = new JButton();
            setImportDirButton.setText("Set import dir...");
            setImportDirButton.setToolTipText("Open a file requester to select an import dir for Unpack (workspace-specific, must contain Java Archive files).");
            setImportDirButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (fileChooser == null)
                	{
                		fileChooser = new JFileChooser();
                	}
                	fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                	fileChooser.setMultiSelectionEnabled(false);
                	fileChooser.setDialogTitle("Select import directory...");
                	// The chooser starts at the current import dir if it is valid, otherwise at
                	// the workspace. A chosen directory replaces the field text and refreshes the
                	// list; saveWorkspaceConfig stores the new path later.
                	String currentImportDir = importDirField.getText();
                	Object startDir = lastRefreshedWorkspace;
                	if (!currentImportDir.equals("") && new File(currentImportDir).isDirectory())
                	{
                		startDir = currentImportDir;
                	}
                	if (startDir != null)
                	{
                		File dir = new File(startDir.toString()).getAbsoluteFile();
                		if (dir.isDirectory())
                		{
                			fileChooser.setSelectedFile(dir);
                		}
                	}
                	if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                	{
                		if (fileChooser.getSelectedFile().isDirectory())
                		{
                			importDirField.setText(fileChooser.getSelectedFile().getPath());
                			myRefreshList();
                		}
                	}
                }
            });
        }
        return setImportDirButton;
    }

    /**
     * This method initializes jPanel4	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel4 = null;
    private JPanel getJPanel4() {
        if (jPanel4 == null) {
            jPanel4 = new JPanel();
            jPanel4.setLayout(new GridLayout());
            jPanel4.add(getImportDirField());
        }
        return jPanel4;
    }

    // workspace combo box
    
    /**
     * This method initializes jComboBox	
     * 	
     * @return javax.swing.JComboBox	
     */
    private JComboBox jComboBox = null;
    private JComboBox getJComboBox() {
        if (jComboBox == null) {
            jComboBox = new JComboBox();
            // Editable, so that a typed path becomes the selection. The "." entry, the working
            // directory, is replaced once loadConfig reads a stored history.
            jComboBox.setEditable(true);
            jComboBox.setToolTipText("Enter path to workspace (dir with projects).");
            jComboBox.addItem(".");
            jComboBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getID() == ItemEvent.ITEM_STATE_CHANGED && e.getStateChange() == ItemEvent.SELECTED)
					{
					    // Selection changes while the popup is open are ignored here, so moving
					    // through the popup does not switch workspace at each item. The popup
					    // listener handles the final choice when the popup closes.
					    if (!jComboBox.isPopupVisible()) {
							comboBoxChange(e.getItem());
	                    }
					}
				}
            });
            jComboBox.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Also runs when the popup is dismissed unchanged; comboBoxChange then saves
					// and reloads the same workspace.
					comboBoxChange(jComboBox.getSelectedItem());
				}
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}
            });
        }
        return jComboBox;
    }

    /**
     * This method initializes jPanel6	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel6 = null;
    private JPanel getJPanel6() {
        if (jPanel6 == null) {
            jPanel6 = new JPanel();
            jPanel6.setLayout(new GridLayout());
            jPanel6.add(getJComboBox());
        }
        return jPanel6;
    }
    
    // Workspace explorer

    /**
     * This method initializes browseButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton browseButton = null;
    private JButton getBrowseButton() {
        if (browseButton == null) {
            browseButton = new JButton();
            browseButton.setText("Browse");
            browseButton.setToolTipText("Open directory of selected project by the default directory browser.");
            browseButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	
                	File file = null;
                	// With no selection, the workspace directory is opened. Otherwise the selected
                	// project's directory is opened, but only if it exists, so * entries do
                	// nothing.
                	if (jList.getSelectedIndex() == -1)
                	{
                		if (lastRefreshedWorkspace != null)
                		{
                			file = new File(lastRefreshedWorkspace);
                		}
                	}
                	else
                	{
                		file = ((MyFile)jList.getSelectedValue()).getFile();
                	}
                	
                	if (file != null && file.isDirectory())
                	{
                		FileHelpers.openDocument(file);
                	}
                }
            });
        }
        return browseButton;
    }

    // Config panels
    
    /**
     * This method initializes jPanel7	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel7 = null;
    private JPanel getJPanel7() {
        if (jPanel7 == null) {
            jPanel7 = new JPanel();
            // The Options tab: unpack options, export/pack options, window options, and an empty
            // GridBag panel.
            jPanel7.setLayout(new BoxLayout(jPanel7, BoxLayout.PAGE_AXIS));
            jPanel7.add(getJPanel11());
            jPanel7.add(getJPanel10());
            jPanel7.add(getJPanel12());
            jPanel7.add(getJPanel19());
        }
        return jPanel7;
    }
    
    /**
     * This method initializes unpackAllButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton unpackAllButton = null;
    private JButton getUnpackAllButton() {
        if (unpackAllButton == null) {
            unpackAllButton = new JButton();
            unpackAllButton.setText("Unpack all");
            unpackAllButton.setToolTipText("Import/Unpack all projects from import dir (no open, ask before overwrite).");
            unpackAllButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The whole bulk import, including its dialog, runs while both project
                    // semaphores are held. The refresh runs after they are released.
                    try{
                    	projectChangeMutex.acquire();
                        projectChange.acquire();
                        myUnpackAll();
                    }
                    catch (InterruptedException ex) {}
                    finally {
                        projectChange.release();
                        projectChangeMutex.release();
                    }
                    myRefreshList();
                }
            });
        }
        return unpackAllButton;
    }

    /**
     * Callers hold both project semaphores. The project is unpacked if missing, and the repaint
     * re-evaluates the * markers at once. BlueJ projects are closed before the selected one opens,
     * so it ends up as the only open project.
     */
    final void mySwitch()
    {
    	myUnpack();
    	jList.repaint();
    	if (bluej != null) { myCloseAll(); }
        myOpen();
    }

    /**
     * This method initializes jTabbedPane	
     * 	
     * @return javax.swing.JTabbedPane	
     */
    private JTabbedPane jTabbedPane = null;
    private JTabbedPane getJTabbedPane() {
        if (jTabbedPane == null) {
            jTabbedPane = new JTabbedPane();
            jTabbedPane.addTab("Projects", null, getJPanel3(), "All projects in workspace.");
            jTabbedPane.addTab("Options", null, getJPanel7(), "Set workspace-specific options.");
        }
        return jTabbedPane;
    }

    /**
     * This method initializes jPanel1	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel1 = null;
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
        	GridBagConstraints gridBagConstraints = new GridBagConstraints();
        	// Weights of 1.0 with BOTH fill let the tabbed pane take all the remaining height of
        	// the window.
        	gridBagConstraints.fill = GridBagConstraints.BOTH;
        	gridBagConstraints.gridy = 0;
        	gridBagConstraints.weightx = 1.0;
        	gridBagConstraints.weighty = 1.0;
        	gridBagConstraints.gridx = 0;
            jPanel1 = new JPanel();
            jPanel1.setLayout(new GridBagLayout());
            jPanel1.add(getJTabbedPane(), gridBagConstraints);
        }
        return jPanel1;
    }

    /**
     * This method initializes jPanel8	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel8 = null;
    private JPanel getJPanel8() {
        if (jPanel8 == null) {
        	GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        	// Same as in getJPanel1: the scroll pane with the project list fills the space the
        	// Projects tab gives it.
        	gridBagConstraints1.fill = GridBagConstraints.BOTH;
        	gridBagConstraints1.gridy = 0;
        	gridBagConstraints1.weightx = 1.0;
        	gridBagConstraints1.weighty = 1.0;
        	gridBagConstraints1.gridx = 0;
            jPanel8 = new JPanel();
            jPanel8.setLayout(new GridBagLayout());
            jPanel8.add(getJScrollPane(), gridBagConstraints1);
        }
        return jPanel8;
    }

    /**
     * This method initializes jPanel9	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel9 = null;
    private JPanel getJPanel9() {
        if (jPanel9 == null) {
            jPanel9 = new JPanel();
            // One column holding the two unpack checkboxes that myDoUnpackCopy reads.
            jPanel9.setLayout(new GridLayout(0, 1));
            jPanel9.add(getJarsFromSubdirsCheckBox());
            jPanel9.add(getFilesFromSubdirsCheckBox());
        }
        return jPanel9;
    }

    /**
     * This method initializes jPanel10	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel10 = null;
    private JPanel getJPanel10() {
        if (jPanel10 == null) {
            jPanel10 = new JPanel();
            jPanel10.setLayout(new BoxLayout(jPanel10, BoxLayout.PAGE_AXIS));
            jPanel10.setBorder(BorderFactory.createTitledBorder("Export / Pack options"));
            jPanel10.add(getJPanel13());
        }
        return jPanel10;
    }

    /**
     * This method initializes filesFromSubdirsCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox filesFromSubdirsCheckBox = null;
    private JCheckBox getFilesFromSubdirsCheckBox() {
        if (filesFromSubdirsCheckBox == null) {
            filesFromSubdirsCheckBox = new JCheckBox();
            filesFromSubdirsCheckBox.setText("copy files from subdirs");
            filesFromSubdirsCheckBox.setToolTipText("If checked, remaining files will be copied from project-specific subdirs.");
        }
        return filesFromSubdirsCheckBox;
    }

    /**
     * This method initializes jPanel11	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel11 = null;
    private JPanel getJPanel11() {
        if (jPanel11 == null) {
            jPanel11 = new JPanel();
            jPanel11.setLayout(new BoxLayout(jPanel11, BoxLayout.PAGE_AXIS));
            // Import dir button, import path field and unpack checkboxes, all saved per workspace.
            jPanel11.setBorder(BorderFactory.createTitledBorder("Unpack options"));
            jPanel11.add(getJPanel());
            jPanel11.add(getJPanel4());
            jPanel11.add(getJPanel9());
        }
        return jPanel11;
    }

    /**
     * This method initializes jPanel12	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel12 = null;
    private JPanel getJPanel12() {
        if (jPanel12 == null) {
            jPanel12 = new JPanel();
            jPanel12.setLayout(new BoxLayout(jPanel12, BoxLayout.PAGE_AXIS));
            jPanel12.setBorder(BorderFactory.createTitledBorder("BlueJ window options"));
            jPanel12.add(getJPanel20(), null);
        }
        return jPanel12;
    }

    /**
     * This method initializes jPanel13	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel13 = null;
    private JPanel getJPanel13() {
        if (jPanel13 == null) {
            jPanel13 = new JPanel();
            jPanel13.setLayout(new GridLayout());
            jPanel13.add(getNoJavadocCheckBox());
        }
        return jPanel13;
    }

    /**
     * This method initializes noJavadocCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    JCheckBox noJavadocCheckBox = null;
    /**
     * Read by Export, Pack and Pack all.
     */
    private JCheckBox getNoJavadocCheckBox() {
        if (noJavadocCheckBox == null) {
            noJavadocCheckBox = new JCheckBox();
            noJavadocCheckBox.setText("exclude javadoc");
            noJavadocCheckBox.setToolTipText("If checked, the \"doc\" directory will not appear in the output archive.");
        }
        return noJavadocCheckBox;
    }

    /**
     * This method initializes newButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton newButton = null;
    private JButton getNewButton() {
        if (newButton == null) {
            newButton = new JButton();
            newButton.setText("New");
            newButton.setToolTipText("Create new project (ask for name).");
            newButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
    				String name = JOptionPane.showInputDialog( null,
                	        "Enter project name:", "New project",
                	        JOptionPane.QUESTION_MESSAGE );
                	// Cancel returns null, and then nothing happens and no message is shown.
                	if (name != null)
                	{
                		File file = new File(FileHelpers.addFileSeparator(lastRefreshedWorkspace) + name);
                		boolean created = false;
                		// The name must be non-empty, a single path element, and not yet taken.
                		// "a/b" is refused because getName gives "b".
                		if (!name.equals("") && file.getName().equals(name) && !file.exists())
                		{
                            if (bluej == null)
                            {
                            	// In stand-alone mode, a plain directory is created.
                            	created = file.mkdir();
                            	myRefreshList();
                            }
                            else
                            {
                                try{
                                	projectChangeMutex.acquire();
                                    projectChange.acquire();
                                    // Under BlueJ, all projects are closed, and the new one is
                                    // created and opened through BlueJ. The list is refreshed
                                    // before myFindOpen, because myFindOpen searches the list for
                                    // BlueJ's current project.
                                    myCloseAll();
                                    bluej.newProject(file);
                                    myRefreshList();
                                    created = (myFindOpen() != null);
                                }
                                catch (InterruptedException ex) {}
                                finally {
                                    projectChange.release();
                                    projectChangeMutex.release();
                                }

                            }
                		}
                		if (!created)
                		{
                			JOptionPane.showMessageDialog(null, "Cannot create project:\n" + file.getAbsolutePath());
                		}
                	}
                }
            });
        }
        return newButton;
    }

    /**
     * This method initializes closeAllButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton closeAllButton = null;
    private JButton getCloseAllButton() {
        if (closeAllButton == null) {
            closeAllButton = new JButton();
            closeAllButton.setText("Close all");
            closeAllButton.setToolTipText("Close all currently open projects.");
            closeAllButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// Clearing the selection happens in both modes; closing projects needs BlueJ.
                	jList.clearSelection();
                	if (bluej != null)
                	{
                		myCloseAll();
                	}
                }
            });
        }
        return closeAllButton;
    }

    /**
     * Clears the selection, then selects the list entry whose absolute path equals the directory
     * of the project owning BlueJ's current package. It returns that project, or null when there
     * is no current package, the project is not open, or it is not listed. Requires bluej to be
     * set.
     */
    final BProject myFindOpen()
    {
		jList.clearSelection();
		BPackage currentPackage = bluej.getCurrentPackage();
		if (currentPackage != null)
		{
			try
			{
				BProject lastOpened = currentPackage.getProject();
				File lastOpenedFile = lastOpened.getDir();
				for (int i = 0; i < jList.getModel().getSize(); i++)
				{
					File listFile = ((MyFile) jList.getModel().getElementAt(i)).getFile();
					if (listFile != null && listFile.getAbsolutePath().equals(lastOpenedFile.getAbsolutePath()))
					{
						jList.setSelectedIndex(i);
						return lastOpened;
					}
				}
			}
			catch (ProjectNotOpenException ex)
			{
			}
		}
		return null;
    }

    /**
     * Deletes a project only when it was open in BlueJ: it closes the project, then tries
     * deleteDir up to 10 times 100 ms apart, about one second in all. A project that was not open
     * returns false untouched, leaving the delete to the caller.
     */
    final boolean myFindDelete(File file)
    {
        boolean deleted = false;
    	boolean projectFound = myFindClose(file);

    	if (projectFound)
        {
        	try {
	        	// retry while BlueJ is still closing the project
        		for (int j = 0; j < 10 && !deleted; j++)
    	        {
    	            deleted = FileHelpers.deleteDir(file);
    	            Thread.sleep(100);
    	        }
        	}
        	catch (InterruptedException ex) {}
        }
    	
    	return deleted;
    }
    
	/**
	 * Closes every open BlueJ project whose directory has the same absolute path string as file,
	 * and reports whether any matched. Projects that are no longer open are skipped.
	 */
	private boolean myFindClose(File file)
	{
		boolean projectFound = false;
		BProject[] openProjects = bluej.getOpenProjects();
		for (int k = 0; k < openProjects.length; k++)
		{
			try {
				if (openProjects[k].getDir().getAbsolutePath().equals(file.getAbsolutePath()))
				{
					projectFound = true;
					openProjects[k].close();
				}
			}
			catch (ProjectNotOpenException ex) {}
		}
		return projectFound;
	}
    
    final void myCloseAll()
    {
		// Closes every project BlueJ reports as open, skipping ones that are already closed.
		BProject[] openProjects = bluej.getOpenProjects();
		for (int k = 0; k < openProjects.length; k++)
    	{
    		try { openProjects[k].close(); }
    		catch (ProjectNotOpenException ex) {}
    	}
    }

    // file chooser is saved in variable fileChooser2
    
    /**
     * This method initializes importButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton importButton = null;
    private JButton getImportButton() {
        if (importButton == null) {
            importButton = new JButton();
            importButton.setText("Import");
            importButton.setToolTipText("Import a Java Archive file into workspace (open file requester, ask for name).");
            importButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	
                	// fileChooser2 is shared with Export and reset on each use. Only an existing
                	// file whose name ends in .jar, in any case, is accepted.
                	if (fileChooser2 == null)
                	{
                		fileChooser2 = new JFileChooser();
                	}
                	fileChooser2.setFileSelectionMode(JFileChooser.FILES_ONLY);
                	fileChooser2.setMultiSelectionEnabled(false);
                	fileChooser2.setDialogTitle("Import project from Java Archive...");
                	fileChooser2.setSelectedFile(null);
                	
                	if (fileChooser2.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                	{
                		if (fileChooser2.getSelectedFile().isFile() && fileChooser2.getSelectedFile().getName().toLowerCase().endsWith(".jar"))
                		{
                			String newPrjName = JOptionPane.showInputDialog( null,
                    	        "Enter project name:", "Import project from Java Archive",
                    	        JOptionPane.QUESTION_MESSAGE );
                    	    // Cancel or an empty name aborts before any directory is created.
                    	    if (newPrjName != null && !newPrjName.equals(""))
                    	    {
                    	        File importDir = new File(FileHelpers.addFileSeparator(lastRefreshedWorkspace) + newPrjName);
                    	        importDir.mkdirs();
                    	        // isDirectory is also true for an existing project, so the archive
                    	        // is then unpacked into that directory.
                    	        if (importDir.isDirectory())
                    	        {
                                    FileHelpers.unpack(fileChooser2.getSelectedFile(), importDir, false);
                    	        }
                        	    myRefreshList();
                    	    }
                		}
                	}
                }
            });
        }
        return importButton;
    }

    // file chooser is saved in variable fileChooser2
    
    /**
     * This method initializes exportButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton exportButton = null;
    private JButton getExportButton() {
        if (exportButton == null) {
            exportButton = new JButton();
            exportButton.setText("Export");
            exportButton.setToolTipText("Export selected project as Java Archive file (open file requester).");
            exportButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}
                	
                	if (fileChooser2 == null)
                	{
                		fileChooser2 = new JFileChooser();
                	}
                	fileChooser2.setFileSelectionMode(JFileChooser.FILES_ONLY);
                	fileChooser2.setMultiSelectionEnabled(false);
                	fileChooser2.setDialogTitle("Export project into Java Archive...");
                	// The suggested target is the project path plus ".jar", which places the
                	// archive beside the project in the workspace.
                	fileChooser2.setSelectedFile(new File(((MyFile)jList.getSelectedValue()).getFile() + ".jar"));
                	
                	if (fileChooser2.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                	{
                		boolean save = true;
                		if (fileChooser2.getSelectedFile().exists() && fileChooser2.getSelectedFile().isFile())
                		{
                			// Only OK deletes the old archive; Cancel skips packing altogether.
                			if (JOptionPane.showConfirmDialog(null, "Java Archive exists, overwrite?", "Export project", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                			{
                				fileChooser2.getSelectedFile().delete();
                			}
                			else
                			{
                				save = false;
                			}
                		}
                		if (save)
                		{
                			// Honours the "exclude javadoc" box, as Pack does.
                			FileHelpers.pack(((MyFile)jList.getSelectedValue()).getFile(), fileChooser2.getSelectedFile(), noJavadocCheckBox.isSelected());
                		}
                	}
                }
            });
        }
        return exportButton;
    }

    /**
     * This method initializes jTabbedPane1	
     * 	
     * @return javax.swing.JTabbedPane	
     */
    private JTabbedPane jTabbedPane1 = null;
    private JTabbedPane getJTabbedPane1() {
        if (jTabbedPane1 == null) {
            jTabbedPane1 = new JTabbedPane();
            // Basic holds the everyday buttons; Advanced holds bulk operations, Open++, Rename and
            // Clear.
            jTabbedPane1.addTab("Basic", null, getJPanel14(), "Basic project operations.");
            jTabbedPane1.addTab("Advanced", null, getJPanel15(), "Advanced project operations.");
        }
        return jTabbedPane1;
    }

    /**
     * This method initializes jPanel14	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel14 = null;
    private JPanel getJPanel14() {
        if (jPanel14 == null) {
            jPanel14 = new JPanel();
            jPanel14.setLayout(new BoxLayout(jPanel14, BoxLayout.PAGE_AXIS));
            jPanel14.add(getJPanel2());
            jPanel14.add(getJPanel18());
        }
        return jPanel14;
    }

    /**
     * This method initializes jPanel15	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel15 = null;
    private JPanel getJPanel15() {
        if (jPanel15 == null) {
            jPanel15 = new JPanel();
            jPanel15.setLayout(new BoxLayout(jPanel15, BoxLayout.PAGE_AXIS));
            jPanel15.add(getJPanel16());
            jPanel15.add(getJPanel17());
        }
        return jPanel15;
    }

    /**
     * This method initializes jPanel16	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel16 = null;
    private JPanel getJPanel16() {
        if (jPanel16 == null) {
            jPanel16 = new JPanel();
            // Two-column grid filled row by row: Open++/Open all, Rename/Clear, Unpack/Unpack all,
            // Pack/Pack all.
            jPanel16.setLayout(new GridLayout(0, 2));
            jPanel16.add(getOpenPlusButton());
            jPanel16.add(getOpenAllButton());
            jPanel16.add(getRenameButton());
            jPanel16.add(getClearButton());
            jPanel16.add(getUnpackButton());
            jPanel16.add(getUnpackAllButton());
            jPanel16.add(getPackButton());
            jPanel16.add(getPackAllButton());
        }
        return jPanel16;
    }

    /**
     * This method initializes jPanel17	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel17 = null;
    private JPanel getJPanel17() {
        if (jPanel17 == null) {
            jPanel17 = new JPanel();
            jPanel17.setLayout(new GridBagLayout());
        }
        return jPanel17;
    }

    /**
     * This method initializes jPanel18	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel18 = null;
    private JPanel getJPanel18() {
        if (jPanel18 == null) {
            jPanel18 = new JPanel();
            jPanel18.setLayout(new GridBagLayout());
        }
        return jPanel18;
    }

    /**
     * This method initializes renameButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton renameButton = null;
    private JButton getRenameButton() {
        if (renameButton == null) {
            renameButton = new JButton();
            renameButton.setText("Rename");
            renameButton.setToolTipText("Rename selected project (ask for name).");
            renameButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}

                	File file = ((MyFile)jList.getSelectedValue()).getFile();
                	boolean renamed = false;
                	boolean projectFound = false;
                	File destFile = null;
                	// Only an existing directory is renamed; an entry marked * ends in the failure
                	// message.
                	if (file.isDirectory()) {
                		String name = JOptionPane.showInputDialog( null,
                    	        "Enter new project name:", file.getName());
                    	// Cancel or an empty name aborts silently.
                    	if (name == null || name.equals("")) {
                    		return;
                    	}
                        if (bluej != null)
                        {
                            try{
                            	projectChangeMutex.acquire();
                                projectChange.acquire();
                                // Under BlueJ, an open project is closed first. The semaphores are
                                // held only for the close and are taken again later for the
                                // reopen.
                                projectFound = myFindClose(file);
                            }
                            catch (InterruptedException ex) {}
                            finally {
                                projectChange.release();
                                projectChangeMutex.release();
                            }
                        }
                		// Replaces the last path element by cutting the old name off the absolute
                		// path. For example, /ws/Foo renamed to Bar gives /ws/Bar. A name
                		// containing a separator fails the getName check, and the rename is
                		// refused.
                		String newPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()) + name;
						destFile = new File(newPath);
                		if (destFile.getName().equals(name)) {
                        	if (projectFound)
                        	{
                        		try
                        		{
            				        // retry while BlueJ is still closing the project
                        			for (int j = 0; j < 10 && !renamed; j++)
                    		        {
                        				renamed = file.renameTo(destFile);
                        				
            						    Thread.sleep(100);
                    		        }
                        		}
                        		catch (InterruptedException ex) {}
                        	}
                        	// One more attempt, and the only one for a project that was not open.
                        	if (!renamed)
                        	{
                                renamed = file.renameTo(destFile);
                        	}
                		}
                	}

                	if (renamed) {
                		myRefreshList();
                		// A project that was open before is reopened under its new path, and
                		// myFindOpen selects it in the refreshed list.
                		if (bluej != null && projectFound)
                		{
                            try{
                            	projectChangeMutex.acquire();
                                projectChange.acquire();
	                			bluej.openProject(destFile);
	                    		myFindOpen();
                            }
                            catch (InterruptedException ex){}
                            finally {
                                projectChange.release();
                                projectChangeMutex.release();
                            }
                		}
                	}
                	if (!renamed)
            		{
            			JOptionPane.showMessageDialog(null, "Could not rename project:\n" + file.getAbsolutePath());
            		}
                }
            });
        }
        return renameButton;
    }

    /**
     * This method initializes openButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton openButton = null;
    private JButton getOpenButton() {
        if (openButton == null) {
            openButton = new JButton();
            openButton.setText("Open");
            openButton.setToolTipText("Open the selected project (*unpack if non-existing).");
            openButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	if (jList.getSelectedIndex() == -1) {
                		return;
                	}
                    try {
                    	projectChangeMutex.acquire();
                        projectChange.acquire();
                        // Same as a double-click: unpack if missing, close all, open the
                        // selection.
                        mySwitch();
                    }
                    catch (InterruptedException ex) {}
                    finally {
                        projectChange.release();
                    	projectChangeMutex.release();
                    }
                }
            });
        }
        return openButton;
    }

    /**
     * This method initializes jarsFromSubdirsCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox jarsFromSubdirsCheckBox = null;
    private JCheckBox getJarsFromSubdirsCheckBox() {
        if (jarsFromSubdirsCheckBox == null) {
            jarsFromSubdirsCheckBox = new JCheckBox();
            jarsFromSubdirsCheckBox.setText("unzip *.jar from subdirs");
            jarsFromSubdirsCheckBox.setToolTipText("If checked, unpack Java Archive files from project-specific subdirs.");
        }
        return jarsFromSubdirsCheckBox;
    }

    /**
     * This method initializes openAllButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton openAllButton = null;
    private JButton getOpenAllButton() {
        if (openAllButton == null) {
            openAllButton = new JButton();
            openAllButton.setText("Open all");
            openAllButton.setToolTipText("Open all projects simultaneously (ask before, *unpack if non-existing).");
            openAllButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// An empty list returns without asking.
                	if (jList.getModel().getSize() == 0) { return; }
                	
                	int result = JOptionPane.showConfirmDialog(null, "Really open all projects now?", "Open all projects", JOptionPane.YES_NO_OPTION);
                	if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION)
                	{
                		return;
                	}
                        try{
                        	projectChangeMutex.acquire();
                            projectChange.acquire();
	                    	// Each entry is unpacked if missing and opened alongside the others; a
	                    	// failure on one entry is swallowed. Open projects are not closed
	                    	// first.
	                    	for (int i = 0; i < jList.getModel().getSize(); i++)
	                    	{
	                    		try{
		                            File file = ((MyFile)jList.getModel().getElementAt(i)).getFile();
		                            myUnpack(file);
		                            FileHelpers.createBluejpkg(file);
		                        	if (bluej != null)
		                        	{
		                        		bluej.openProject(file);
		                        	}
	                    		}
	                    		catch (Exception ex) {}
	                    	}
                    	}
                        catch (InterruptedException ex) {}
                        finally {
                            projectChange.release();
                        	projectChangeMutex.release();
                        }
                }
            });
        }
        return openAllButton;
    }

    /**
     * This method initializes clearButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton clearButton = null;
    private JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton();
            clearButton.setText("Clear");
            clearButton.setToolTipText("Delete ALL projects and files in workspace (ask first).");
            clearButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) {
                	// OK deletes every directory and file directly in the workspace, including the
                	// workspace settings file, which saveWorkspaceConfig writes again later.
                	if (JOptionPane.showConfirmDialog(null, "Really clear workspace?\nThis will delete ALL files and projects!", "Clear workspace", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                	{
                		File workspace = new File(lastRefreshedWorkspace);
                		boolean deleted = true;
                        try{
                        	projectChangeMutex.acquire();
                            projectChange.acquire();
	                		if (workspace.isDirectory())
	                		{
	                	        File[] files = workspace.listFiles();
	                	        for (int i = 0; i < files.length; i++)
	                	        {
	                	        	if (files[i].isDirectory())
	                	        	{
	                	        		boolean found = false;
	                                    if (bluej != null) {
	                                        // A false result means the project was not open or its
	                                        // retries failed; in both cases a plain delete is
	                                        // tried, and its result is counted.
	                                        found = myFindDelete(files[i]);
	                                    }
	                                    if (!found) {
	                	        		    // deleted is combined with &=, so one failure triggers
	                	        		    // the message below while the remaining entries are
	                	        		    // still attempted.
	                	        		    deleted &= FileHelpers.deleteDir(files[i]);
	                                    }
	                	        	}
	                	        	
	                	        	if (files[i].isFile())
	                	        	{
	                    				deleted &= files[i].delete();
	                    	        }                	        	
	                	        }
	                		}
                        }
                        catch (InterruptedException ex) {}
                        finally {
                            projectChange.release();
                        	projectChangeMutex.release();
                        }
                		// Both branches refresh the list; only a partial failure adds the message.
                		if (deleted)
                		{
                    		myRefreshList();
		                }
                		else
                		{
                			myRefreshList();
                			JOptionPane.showMessageDialog(null, "Could not clear workspace completely.");
                		}
                	}
                }
            });
        }
        return clearButton;
    }

    /**
     * This method initializes jPanel19	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel19 = null;
    private JPanel getJPanel19() {
        if (jPanel19 == null) {
            jPanel19 = new JPanel();
            jPanel19.setLayout(new GridBagLayout());
        }
        return jPanel19;
    }

    /**
     * This method initializes fixedWindowPositionCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    JCheckBox fixedWindowPositionCheckBox = null;
    private JCheckBox getFixedWindowPositionCheckBox() {
        if (fixedWindowPositionCheckBox == null) {
            fixedWindowPositionCheckBox = new JCheckBox();
            fixedWindowPositionCheckBox.setText("fixed position");
            fixedWindowPositionCheckBox.setToolTipText("If checked, all newly opened package windows will keep the initial location.");
			fixedWindowPositionCheckBox.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Ticking this box unticks cascading, and the cascading box does the reverse,
					// so the UI leaves at most one position mode on.
					if (fixedWindowPositionCheckBox.isSelected())
					{
						cascadingWindowPositionCheckBox.setSelected(false);
					}
				}
			});
        }
        return fixedWindowPositionCheckBox;
    }

    /**
     * This method initializes jPanel20	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel jPanel20 = null;
    private JPanel getJPanel20() {
        if (jPanel20 == null) {
            jPanel20 = new JPanel();
            // One column with the three checkboxes that MyPkgPositioner reads when a package
            // window opens.
            jPanel20.setLayout(new GridLayout(0, 1));
            jPanel20.add(getFixedWindowSizeCheckBox());
            jPanel20.add(getFixedWindowPositionCheckBox());
            jPanel20.add(getCascadingWindowPositionCheckBox());
        }
        return jPanel20;
    }

    /**
     * Shifts the reference location by 20 px for each level of package depth. The depth is 0 for
     * "" and otherwise the number of dots plus one. The reference is first moved back by its own
     * depth, clamped at 0, then forward by the new depth. Reference "a" at (100,100) and new
     * package "a.b.c" give (140,140). Reference "a.b" at (30,30) and new package "a" give (20,20),
     * because 30-40 clamps to 0.
     */
    private Point myCascadePackage(String pkgName, Point location, String locationPkgName)
    {
    	Point newLocation = null;
    	try
    	{
			if (location != null && locationPkgName != null)
			{
		        int pkgLevel = 0;
				if (!locationPkgName.equals("")) { pkgLevel++; }
		        for (int i = 0; i < locationPkgName.length(); i++)
		        {
		        	if (locationPkgName.charAt(i) == '.') { pkgLevel++; }
		        }
    		
		        int level = 0;
				if (!pkgName.equals("")) { level++; }
		        for (int i = 0; i < pkgName.length(); i++)
		        {
		        	if (pkgName.charAt(i) == '.') { level++; }
		        }

		        newLocation = new Point(Math.max(0, location.x - pkgLevel * 20) + level * 20, Math.max(0, location.y - pkgLevel * 20) + level * 20);
                return newLocation;
			}
    	}
    	catch (Exception ex) {}
    	// Null when the reference location or name is missing, or when an exception such as a null
    	// pkgName occurs; the positioner then leaves the location unchanged.
    	return newLocation;
    }
    
    /**
     * This method initializes cascadingWindowPositionCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    JCheckBox cascadingWindowPositionCheckBox = null;
    private JCheckBox getCascadingWindowPositionCheckBox() {
        if (cascadingWindowPositionCheckBox == null) {
            cascadingWindowPositionCheckBox = new JCheckBox();
            cascadingWindowPositionCheckBox.setText("cascading position");
            cascadingWindowPositionCheckBox.setToolTipText("If checked, subpackage windows will be located relative to each other.");
			cascadingWindowPositionCheckBox.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					if (cascadingWindowPositionCheckBox.isSelected())
					{
						fixedWindowPositionCheckBox.setSelected(false);
					}
				}
			});
        }
        return cascadingWindowPositionCheckBox;
    }

    /**
     * This method initializes fixedWindowSizeCheckBox	
     * 	
     * @return javax.swing.JCheckBox	
     */
    JCheckBox fixedWindowSizeCheckBox = null;
	/**
	 * Stand-alone entry point: bluej stays null, and closing the window saves the settings and
	 * ends the JVM.
	 */
	public static void main(String[] args)
	{
		GUI gui = new GUI();
		gui.startupClosable();
	}
    private JCheckBox getFixedWindowSizeCheckBox() {
        // When ticked, MyPkgPositioner resizes newly opened package windows to the reference
        // window's size.
        if (fixedWindowSizeCheckBox == null) {
            fixedWindowSizeCheckBox = new JCheckBox();
            fixedWindowSizeCheckBox.setText("fixed size");
            fixedWindowSizeCheckBox.setToolTipText("If checked, all newly opened package windows will keep the initial size.");
        }
        return fixedWindowSizeCheckBox;
    }

}
