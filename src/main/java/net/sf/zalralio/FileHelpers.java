/*
 * Static helpers for a project workspace: opening a file with the desktop's own launcher,
 * unpacking and packing zip archives, deleting and copying directory trees, and placing empty
 * bluej.pkg marker files through a directory tree. The methods share no state and can be called in
 * any order. addFileSeparator underlies most path work: it gives a directory path a trailing
 * separator, so that paths can be built by concatenation and whole directory names can be compared
 * by prefix.
 */
package net.sf.zalralio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class FileHelpers
{
	public static void openDocument(File f)
	{
		try 
		{
			// Lowercasing lets each prefix test match values such as "Windows XP" or "Mac OS X".
			String os = System.getProperty("os.name").toLowerCase();
			if(os.startsWith("windows")) 
			{
				// Passing an argument array, not one command string, keeps a path with spaces as a
				// single argument.
				Runtime.getRuntime().exec(new String[] { "rundll32", "SHELL32.DLL,ShellExec_RunDLL",f.getAbsolutePath() });  
			}
			else if(os.startsWith("linux") || os.startsWith("solaris") || os.startsWith("sunos")) 
			{
				File kde = new File("/usr/bin/kfmclient");
				File gnome = new File("/usr/bin/gnome-open");
				// When both launchers are installed the KDE one is used; when neither is, the user
				// only sees a dialog.
				if(kde.exists())
					Runtime.getRuntime().exec(new String[] { "/usr/bin/kfmclient", "exec",f.getAbsolutePath() });
				else if(gnome.exists())
					Runtime.getRuntime().exec(new String[] { "/usr/bin/gnome-open",f.getAbsolutePath() });
				else
					JOptionPane.showMessageDialog(null, "Linux detected, but neither\n/usr/bin/gnome-open (Gnome) nor\n/usr/bin/kfmclient (KDE) found.");
			}
			else if(os.startsWith("mac")) 
			{
				Runtime.getRuntime().exec(new String[] { "open", f.getAbsolutePath() });
			}
			else
			{
				JOptionPane.showMessageDialog(null, "No supported document launcher detected.");
			}
		} 
		catch (IOException e) 
		{
			// A launcher that cannot be started is only printed, and the caller gets no signal of
			// it.
			e.printStackTrace();
		}
	}
	public static void unpack(File aZipFile, File aDest, boolean overwrite)
	{
		ZipFile zipFile = null;
		System.out.println("Unpack "+aZipFile.getAbsolutePath()+"\n to "+aDest.getAbsolutePath());
		aDest.mkdirs();
		try
		{
			zipFile = new ZipFile(aZipFile);
			String dest = FileHelpers.addFileSeparator(aDest.getAbsolutePath());
			// The canonical form resolves ".." and links, and the trailing separator makes the
			// prefix test compare whole directory names: "/tmp/out/" is not a prefix of
			// "/tmp/outside/x/".
			String canonicalDest = FileHelpers.addFileSeparator(aDest.getCanonicalPath());
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while(e.hasMoreElements())
			{
				ZipEntry ze = e.nextElement();
				System.out.println(ze.getName());
				// An entry named "a/../../x" is joined here and then canonicalised to a path above
				// the destination, so the test below fails for it.
				File newfile = new File(dest+ze.getName());
				// entries resolving outside the destination directory are skipped
				if(!FileHelpers.addFileSeparator(newfile.getCanonicalPath()).startsWith(canonicalDest))
				{
					continue;
				}
				if(ze.isDirectory())
				{
					newfile.mkdirs();
					// The timestamp is applied only when the directory exists after mkdirs.
					if(newfile.isDirectory())
						newfile.setLastModified(ze.getTime());
					continue;
				}
				// existing files are only replaced when overwrite is set
				if(newfile.isFile())
				{
					if(!overwrite) continue;
					// If the old file cannot be deleted, the entry is skipped rather than written
					// over.
					if(!newfile.delete()) continue;
				}
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = new BufferedInputStream(zipFile.getInputStream(ze));
					int c;
					// Parent directories are created here because a file entry may come before its
					// directory entry, or have none.
					File newdir = new File(newfile.getParent());
					newdir.mkdirs();
					out = new BufferedOutputStream(new FileOutputStream(newfile));
					// Bytes are copied one read at a time; the buffered streams keep this from
					// becoming one system call per byte.
					while((c=in.read())!=-1){out.write(c);}
				}
				catch(IOException ex){ex.printStackTrace();}
				finally
				{
					try{if(in!=null) in.close();}catch(IOException ex){}
					try{if(out!=null) out.close();}catch(IOException ex){}
				}
				// The entry time is set after both streams are closed, so no later write changes
				// the modification time.
				if(newfile.exists()) newfile.setLastModified(ze.getTime());
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try{if(zipFile!=null) zipFile.close();} catch(IOException ioe){}
		}
	}
	/**
	 * Packs the contents of the source directory into a zip file.
	 * Nothing is done if the source is empty or the zip file already exists.
	 */
	public static void pack(File source, File aDest, boolean noJavadoc)
	{
		// An empty source directory yields no archive at all.
		if(source.listFiles().length==0)
		{
			return;
		}
		if(aDest.exists()) 
		{
			return;			
		}
		// Each file's absolute path has this prefix removed to form its entry name: source "/w/p"
		// and file "/w/p/src/A.java" give "src/A.java".
		String sourceAsString = FileHelpers.addFileSeparator(source.getAbsolutePath());
		System.out.println("Pack "+sourceAsString+"\n to "+aDest.getAbsolutePath());
		System.out.println(" nojavadoc:"+noJavadoc);
		ZipOutputStream zout = null;
		BufferedInputStream is = null;
		try
		{
			zout = new ZipOutputStream(new FileOutputStream(aDest));
			LinkedList<File> queue = new LinkedList<File>();
			queue.add(source);
			while(queue.size()!=0)
			{
				File f = queue.removeFirst();
				// The queue makes the walk breadth-first and starts with the source directory
				// itself.
				if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals(".."))
				{
					String dirName = addFileSeparator(f.getAbsolutePath());
					if(dirName.startsWith(sourceAsString))
					{
						dirName = dirName.substring(sourceAsString.length());
						// The check is on the path relative to the source, so with noJavadoc only
						// the top-level "doc" directory and all its contents are left out, while
						// "x/doc" is still packed.
						if(noJavadoc && dirName.equals(addFileSeparator("doc"))) continue;
						File[] fs = f.listFiles();
						for(int i = 0; i < fs.length;i++)
							queue.add(fs[i]);
						// For the source directory dirName is "", which becomes the bare separator
						// and then "/", so no entry is written for it.
						if(!addFileSeparator(dirName).replace(File.separatorChar, '/').equals("/")) // no entry for the root directory itself
						{
							// Zip directory entries end with "/" and use forward slashes on every
							// platform.
							ZipEntry ze = new ZipEntry(addFileSeparator(dirName).replace(File.separatorChar, '/'));
							System.out.println(addFileSeparator(dirName).replace(File.separatorChar, '/'));
							ze.setTime(f.lastModified());
							zout.putNextEntry(ze);
							zout.closeEntry();
						}
					}
				}
				else if(f.isFile())
				{
					String fileName = f.getAbsolutePath();
					if(fileName.startsWith(sourceAsString))
					{
						fileName = fileName.substring(sourceAsString.length());		
						ZipEntry ze = new ZipEntry(fileName.replace(File.separatorChar, '/'));
						System.out.println(fileName.replace(File.separatorChar, '/'));
						ze.setTime(f.lastModified());
						zout.putNextEntry(ze);
						is = new BufferedInputStream(new FileInputStream(f));
						// Files are copied in chunks of up to 1024 bytes, and the size of each
						// chunk is printed.
						byte[] buffer = new byte[1024];
						int i;
						while((i=is.read(buffer))!=-1)
						{
							zout.write(buffer, 0, i);
							System.out.print(i+" ");
						}
						is.close();
						System.out.println();
						zout.closeEntry();
					}
				}
			}
			// Closing the stream writes the archive's central directory; without it the zip is not
			// readable.
			zout.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The streams are closed and the partial archive removed, so a later pack does not
			// skip it as existing.
			try{if(is!=null) is.close();}catch(IOException e){}
			try{if(zout!=null) zout.close();}catch(IOException e){}
			aDest.delete();
		}	
	}
	/**
	 * Children are deleted first, because a directory is only removed once it is empty; the result
	 * reports only the delete of aDir itself.
	 */
	public static boolean deleteDir(File aDir)
	{
		if(aDir.isDirectory())
		{
			File[] children = aDir.listFiles();
			for (int i = 0; i < children.length; i++) {
				deleteDir(children[i]);
			}
		}
		return aDir.delete();
	}
	public static boolean copyFile(File srcFile, File destFile, boolean overwrite)
	{
		System.out.println("Copy "+srcFile+"\n to "+destFile);
		// copyFile returns false when the target exists and overwrite is off, when the target
		// cannot be deleted, when its parent directory cannot be created, or on an I/O error.
		if(destFile.exists())
		{
			if(!overwrite) return false;
			if(!destFile.delete()) return false;
		}
		File dirfile = new File(destFile.getParent());
		dirfile.mkdirs();
		if(!dirfile.isDirectory()) return false;
		InputStream in = null;
		OutputStream out = null;
		boolean result = true;
		try
		{
			in = new BufferedInputStream(new FileInputStream(srcFile));
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			byte[] buffer = new byte[1024];
			int i;
			while((i=in.read(buffer))!=-1)
				out.write(buffer, 0, i);
		}
		catch(IOException ex){result = false;}
		finally
		{
			try{if(in!=null) in.close();}catch(IOException ex){}
			try{if(out!=null) out.close();}catch(IOException ex){}
			// The source timestamp is applied after closing, so the final flush does not replace
			// it.
			destFile.setLastModified(srcFile.lastModified());
		}
		return result;
	}
	/**
	 * Copy the contents of <src> directory into <dest> directory. 
	 * <dest> is created if not exists. 
	 * @param src the source directory
	 * @param dest the destination directory
	 * @param overwrite if true will overwrite existing files
	 * @return true if all files and directories were copied successfully.
	 */
	public static boolean copyDirectory(File src, File dest, boolean overwrite)
	{
		System.out.println("Copydir "+src.getAbsolutePath()+"\n to "+dest.getAbsolutePath());
		dest.mkdirs();
		if(!dest.isDirectory())
		{
			return false;
		}
		File[] files = src.listFiles();
		for(int i = 0; i < files.length; i++) 
		{
			if(files[i].isFile())
			{
				// The first failed copy stops the walk and returns false, and files already copied
				// are left in place; with overwrite off, a single existing target is enough to
				// stop it.
				if(!copyFile(
					files[i],new File(
						addFileSeparator(dest.getAbsolutePath())+files[i].getName()),
						overwrite
				))
					return false;
			}
			if(files[i].isDirectory())
			{
				if(!copyDirectory(
					files[i],
					new File(addFileSeparator(dest.getAbsolutePath())+files[i].getName()),
					overwrite
				))
					return false;
			}
		}
		return true;
	}
	public static String addFileSeparator(String aStr)
	{
		// A separator is added only when missing, so "/a" becomes "/a/" and "/a/" is returned
		// unchanged.
		if(!aStr.endsWith(File.separator))
			aStr = aStr+File.separator;
		return aStr;
	}
	public static boolean createBluejpkg(File dir)
	{
		// The absolute form keeps the concatenated marker paths complete, and true marks this
		// directory as the root.
		return createBluejpkg(dir.getAbsoluteFile(),true);
	}
	/**
	 * The result is false only when the root already holds bluej.pkg; below the root an existing
	 * marker is kept and its directory is still searched. Non-directories return true, and a
	 * marker that cannot be created is skipped without notice.
	 */
	private static boolean createBluejpkg(File dir, boolean root)
	{
		if(!dir.isDirectory())
		{
			return true;
		}
		File pkgFile = new File(dir.getAbsolutePath()+File.separator+"bluej.pkg");
		if(pkgFile.exists() && root)
		{
			return false;
		}
		else
		{
			if(!pkgFile.exists()) 
			{
				try
				{
					pkgFile.createNewFile();
				}
				catch(IOException ioe)
				{

				}
			}
			File[] files = dir.listFiles();
			for(int i =0;i<files.length;i++)
			{
				if(files[i].getName().equals(".")) continue;
				if(files[i].getName().equals("..")) continue;
				// doc and META-INF are skipped only directly under the root; directories with
				// those names deeper in the tree still get markers.
				if(files[i].getName().equals("doc") && root) continue;
				if(files[i].getName().equals("META-INF") && root) continue;
				createBluejpkg(files[i],false);
			}
			return true;
		}
	}
}
