package imageviewer.util;

import renlador.DicomObject;
import renlador.listener.Cancellable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Maps SOP Instance UIDs to local file paths both ways, plus URL redirects; entries pointing at
 * files that no longer exist are dropped when they are looked up.
 */
public class FileIndex 
{
  private Hashtable redirects;
  private Properties forwardIndex;
  private Properties reverseIndex;
  
  public FileIndex()
  {
    redirects = new Hashtable();
    forwardIndex = new Properties();
    reverseIndex = new Properties();
  }
  
  /**
   * adds a url to be redirected from a to b
   * @param a url
   * @param b new url which should be used for the accessed item a
   */
  public void addRedirect(URL a, URL b)
  {
	redirects.put(a, b);
  }
  
  public void addIndexEntry(String a, String b)
  {
	forwardIndex.setProperty(a, b);
	// The reverse map lets indexing skip files already known by path without reopening them.
	reverseIndex.setProperty(b, a);
  }
  
  public boolean isIndexed(String sopInstanceAddress)
  {
	  URL testIndexedUrl = resolveUrl(null, sopInstanceAddress);
	  // Only a file URL counts as indexed; with a null url, resolveUrl returns null unless the
	  // forward index points at an existing file.
	  if (isFileUrl(testIndexedUrl))
		  return true;
	  else
		  return false;
  }
  
  public void indexDirectory(String path, Cancellable cancel)
  {
	  indexDirectoryRecursive(path, cancel, 0);
  }
  
  /**
   * starts indexing the files in a path (recursive)
   * @param rootPath a specific folder or file
   * @param cancel cancel flag to stop the traversal long before it is done
   */
  private void indexDirectoryRecursive(String rootPath, Cancellable cancel, int recursion)
  {
	  if (cancel != null && cancel.isCancelled())
		  return;
	  
	  // Only the top-level call loads and later saves the index files, so they live in the root
	  // folder passed to indexDirectory.
	  if (recursion == 0)
	  {
		  // load saved index files
		  try
		  {
			  String indexName = rootPath + "/RE_Index.properties";
			  File indexFile = new File(indexName);
			  if (indexFile.exists())
			  {
				FileInputStream indexStream = new FileInputStream(indexFile);
				forwardIndex.load(indexStream);
				indexStream.close();
			  }

			  String reverseIndexName = rootPath + "/RE_ReverseIndex.properties";
			  File reverseIndexFile = new File(reverseIndexName);
			  if (reverseIndexFile.exists())
			  {
				FileInputStream reverseIndexStream = new FileInputStream(reverseIndexFile);
				reverseIndex.load(reverseIndexStream);
				reverseIndexStream.close();
			  }
		  }
		  catch (Exception e)
		  {
				e.printStackTrace();
		  }
	  }
	  
	  File rootFile = new File(rootPath);
	  
	  if (rootFile.isDirectory())
	  {
		  // recursive
		File[] files = rootFile.listFiles();
		// listFiles can return null for unreadable directories, which are then skipped.
		for (int i = 0; files != null && i < files.length; ++i)
		{
		  indexDirectoryRecursive(files[i].getAbsolutePath(), cancel, recursion + 1);
		}
	  }
	  else if (rootFile.isFile())
	  {
		  // index current file name
		  if (rootFile.getName().equalsIgnoreCase("RE_Index.properties") == true)
			  return;
		  
		  if (rootFile.getName().equalsIgnoreCase("RE_ReverseIndex.properties") == true)
			  return;

		  if (rootFile.getName().startsWith("_dwnl_"))
			  return; // don't recognize temp-file
			  
		  // Files already in the reverse index are skipped, so reindexing a loaded tree only
		  // parses new files.
		  if (reverseIndex.getProperty(rootFile.getAbsolutePath()) != null)
			  return;
			  
		  DicomObject dco;
		  try
		  {
			dco = new DicomObject(rootFile.getAbsolutePath(), false);
			dco.open();
			dco.readFile(true, 0);
			// Files with no or empty UID are not added; parse failures are silently ignored below.
			if (dco.getSopInstanceUid() != null && dco.getSopInstanceUid().length() > 0)
				addIndexEntry(dco.getSopInstanceUid(), rootFile.getAbsolutePath());
			dco.close();
		  }
		  catch (Exception e)
		  {
			// no really handling here, if problems
		  }		  
	  }
	  
	  // Saving runs after the whole traversal, and also after a cancel, keeping what was found so
	  // far.
	  if (recursion == 0)
	  {
		  // save index files
		  File rootDir = new File(rootPath);
		  if (rootDir.exists() && rootDir.isDirectory())
		  {
			  try
			  {
				String indexName = rootPath + "/RE_Index.properties";
				FileOutputStream indexStream = new FileOutputStream(indexName);
				forwardIndex.store(indexStream, "RemotEye Local Storage Index");
				indexStream.close();

				String reverseIndexName = rootPath + "/RE_ReverseIndex.properties";
				FileOutputStream reverseIndexStream = new FileOutputStream(reverseIndexName);
				reverseIndex.store(reverseIndexStream, "RemotEye Local Storage Reverse Index");
				reverseIndexStream.close();
			  }
			  catch (Exception e)
			  {
				  e.printStackTrace();
			  }
		  }
	  }
  }
  
  /**
   * Tries to resolve a URL from both the redirection-index as well as the forward-index by
   * the SOP-Instance-UID.
   * @param url  Optional: null or the URL to be redirected
   * @param uid  Optional with url: may give a hint to another file which actually contains the object
   * @return the resolved URL of an existing file, otherwise the given url
   */
  public URL resolveUrl(URL url, String uid)
  {
	  URL result = null;
	  
	  if (url != null)
	  {
		  // try redirected url first
		  result = (URL)redirects.get(url);
		  
		  if (result != null)
		  {
			  // map file-uri to existing on-disk file 
			  File rootFile = null;

			  try
			  {
			   rootFile = new File(result.toURI());
			  }
			  catch (Exception ex)
			  {
				  rootFile = null;
				  ex.printStackTrace();
				  result = null;
			  }
			  
			  // A redirect whose target file is gone is removed, so later calls fall through to
			  // the UID lookup.
			  if (rootFile != null && rootFile.exists() == true)
			  {
				return result;
			  }
			  else // resulting file has been removed, or somehow is not there anymore
			  {
				  result = null;
				  redirects.remove(url); // remove unused redirect mapping
			  }
		  }
	  }
	  
	  if (uid != null && uid.length() > 0)
	  {
		  String targetPath = forwardIndex.getProperty(uid);
		  if (targetPath != null)
		  {
		  	URI targetUri = null;
		  	try
		  	{
			  File tempTargetFile = new File(targetPath);
			  if (tempTargetFile.exists())
			  {
				targetUri = tempTargetFile.toURI();
				result = targetUri.toURL();
			  }
			  else
				  targetUri = null;
		  	}
		  	catch (Exception ex)
		  	{
		  		targetUri = null;
		  		ex.printStackTrace();
		  		result = null;
		  	}

		  	// A missing or unconvertible target path removes the UID entry from the forward index
		  	// only; the reverse entry remains.
		  	if (result != null)        
		  	{
		  		return result;
		  	}
		  	else
		  	{
		  		result = null;
		  		forwardIndex.remove(uid); // remove unused forward index entry
		  	}
		  }
	  }

	  // Falls back to the given url unchanged, which is null when only a UID was passed and
	  // nothing was found.
	  return url; // last-resort (also if URL == null: => result = null too)
  }
  
  public static boolean isFileUrl(URL url) 
  {	  
	if (url == null)
		return false;
	
    // Protocol comparison ignores case, so "FILE:" URLs count as files too.
    if (url.getProtocol().equalsIgnoreCase("file"))
    {   
      return true;
    }
    
    return false;
  }  
}
