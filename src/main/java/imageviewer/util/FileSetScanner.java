package imageviewer.util;

import renlador.DicomObject;
import renlador.io.CachingInputStream;
import renlador.io.FileUtils;
import renlador.images.ImageSet;
import renlador.listener.Cancellable;
import renlador.model.DicomTree;
import renlador.model.SeriesNode;
import renlador.util.NamedVectorList;
import renlador.util.TextUtils;

import imageviewer.ImageViewer;
import imageviewer.dialogs.ProgressDialog;
import imageviewer.loader.FilesetLoader;
import imageviewer.net.UrlDownloader;
import imageviewer.net.UrlRequest;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

@SuppressWarnings("unchecked")
public class FileSetScanner implements Cancellable, Runnable
{
	/**
	 * Holds 128 KB and is never read or written in this class.
	 */
	byte[] buffer = new byte[128*1024];
	private ImageViewer viewer = null;
	private ProgressDialog progressDialog = null;

	//Tree that stores file-level representation of all loaded images
	private DicomTree seriesIndex = null;
	/**
	 * Vector of NamedVectorList file sets; each is scanned in order, and its entries may be
	 * renamed, removed or expanded in place during the scan.
	 */
	private Vector fileSets = null;

	//Results of scan operation
	private Vector results = null;
	
	//Thread that performs scan operation
	private Thread scanThread = null;

	//true if cancel is requested
	private boolean cancelRequested = false;

	//Total no. of files to scan
	private int totalFiles = 0;
	//Num of files that were already scanned
	private int filesScanned = 0;

	//Base path for relative URLs
	private String basePath = "";

	//true if results are to be loaded after scanning complete
	private boolean displayResults = true;

	//If true - load scanned results directly
	private boolean quickScan = false;

	//If true - download and decompress ZIP files
	private boolean downloadZips = true;

	//If true - add detected images to the file tree
	private boolean addToSeries = true;

	//If true - download progress dialog was displayed previously
	private boolean progressShown = false;

	/**
	 * Creates scanner.
	 * @param viewer Reference to viewer.
	 * @param fileSet NamedVectorList record that specifies elements to load.
	 * @param displayResults true if results are to be loaded after scanning.
	 * @param basePath Base path for relative URLs.
	 */
	public FileSetScanner(ImageViewer viewer, NamedVectorList fileSet, boolean displayResults, String basePath)
	{
		// Wraps the single file set in a one-element vector so scan() can treat both constructors
		// the same way.
		this.viewer = viewer;
		this.fileSets = new Vector();
		this.fileSets.addElement(fileSet);
		this.displayResults = displayResults;
		this.basePath = basePath;
	}
	
	/**
	 * Creates scanner.
	 * @param viewer Reference to viewer.
	 * @param fileSets Array of NamedVectorList records that specify elements to load.
	 * @param displayResults true if results are to be loaded after scanning.
	 * @param basePath Base path for relative URLs.
	 */
	public FileSetScanner(ImageViewer viewer, Vector fileSets, boolean displayResults, String basePath)
	{
		this.viewer = viewer;
		this.fileSets = fileSets;
		this.displayResults = displayResults;
		this.basePath = basePath;
	}
	
	/**
	 * Returns reference to scanner thread object.
	 * @return Reference to scanner thread object.
	 */
	public Thread getScanThread()
	{
		return(scanThread);
	}

	/**
	 * Enables or disables ZIP processing.
	 * @param enable true if ZIP archives should be downloaded.
	 */
	public void setDownloadZips(boolean enable)
	{
		this.downloadZips = enable;
	}
	
	/**
	 * Enables or disables quick scanning.
	 * @param quickScan true if scanned results are to be loaded directly.
	 */
	public void setQuickScan(boolean quickScan)
	{
		this.quickScan = quickScan;
	}

	/**
	 * Performs loading and decoding operation.
	 */
	public void run()
	{
		// This scanner becomes the image panel's listener only while scan() runs, and the previous
		// listener is restored afterwards.
		Cancellable listener = viewer.imagePanel.getStopListener();
		viewer.imagePanel.setListener(this);
		results = scan();
		viewer.imagePanel.setListener(listener);
		//If file set is for a single image
		//or quick scan is requested,
		//start loader thread
		if(results != null && displayResults)
		{
			// A single unmarked image, or a quick scan, is loaded right away on a maximum-priority
			// thread; otherwise the open-studies view is shown, but only if at least one series
			// was found.
			if(ImageSet.countUnmarked(results) == 1  || quickScan)
			{
				FilesetLoader loader = new FilesetLoader(viewer, results, viewer.settings.loadBehavior);
				loader.setEnabled(!viewer.appConfig.skipDecoding);
				Thread t = new Thread(loader);
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
			else
			{
				if(seriesIndex.findRecords("SERIES", false).size() > 0){ viewer.showOpenStudies(); }
			}
		}
	}
	
	/**
	 * Scans file set and returns list of series.
	 * @return Vector of display images created from SERIES level records,
	 * or null if cancel operation requested.
	 */
	public Vector scan()
	{
		//Store reference to current thread
		this.scanThread = Thread.currentThread();

		//Reset cancel flag
		this.cancelRequested = false;

		//Create series index
		this.seriesIndex = new DicomTree();
		// Cleared on every call, so results from an earlier scan never carry over.
		this.results = new Vector();

		//Init all playback segments
		viewer.playbackControl.reset();

		//Compute  total num of files to load
		totalFiles = 0;
		// The total counts only the entries present before the scan. Extracted ZIP entries and
		// entries added by the service can make filesScanned larger than totalFiles.
		filesScanned = 0;
		for(int i=0; i<fileSets.size(); i++)
		{
			NamedVectorList fileSet = (NamedVectorList)fileSets.elementAt(i);
			totalFiles += fileSet.size();
		}
		
		String msg = "Scanning load filesets (total num of files to scan = " + totalFiles + ")...";
		ConsoleLog.log(viewer, msg);
		viewer.onStep(totalFiles, viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));

		for(int i=0; i<fileSets.size(); i++)
		{
			//Display progress dialog
			if(!progressShown)
			{
				// The progress dialog needs a Frame owner: the viewer's own frame if it has one,
				// otherwise the window that holds the applet.
				if(viewer.frame != null)
					progressDialog = new ProgressDialog(viewer.appConfig.messages, viewer.appConfig.dialogStyle, viewer.frame, viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.title"), viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.downloadProgressLabel"), true, viewer.appConfig.messages.getString("frame.generic.stopCaption"));
				else
					progressDialog = new ProgressDialog(viewer.appConfig.messages, viewer.appConfig.dialogStyle, (Frame)SwingUtilities.getWindowAncestor(viewer.applet), viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.title"), viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.downloadProgressLabel"), true, viewer.appConfig.messages.getString("frame.generic.stopCaption"));
			}

			//Get file set
			NamedVectorList fileSet = (NamedVectorList)fileSets.elementAt(i);
			
			//Request missing images via web service
			requestMissingInstances(fileSet);

			//Check if file set contains ZIP
			if(downloadZips)
			{
				ConsoleLog.log(viewer, "Downloading ZIP files to local...");
				downloadZipArchives(fileSet);
				// A cancel in the ZIP download dialog stops the whole scan and returns null, the
				// same result as a cancel through cancel().
				if(progressDialog != null && progressDialog.isCancelled())
				{
					viewer.onStatus(viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));
					viewer.playbackControl.finish();
					return(null);
				}
			}

			// The loop condition checks the cancel flag, so a cancel stops the scan between files
			// and never in the middle of one.
			for(int j=0; j<fileSet.size() && !isCancelled(); j++)
			{
				try
				{
					String name = fileSet.getNameAt(j);

					//Create URL
					UrlRequest request = UrlDownloader.openConnection(viewer, name);
					// The entry is replaced with the resolved URL, so later passes and the loader
					// see the final location.
					fileSet.setNameAt(request.getUrl().toString(), j);
					ConsoleLog.log(viewer, "Scanning file " + request.getUrl().toString() + " (fileset # " + i + ")...");

					//Determine if file is a ZIP archive
					if(request.getContentType().equalsIgnoreCase("application/zip") ||
						request.getContentType().equalsIgnoreCase("application/x-zip-compressed") ||
						request.getUrl().toString().toLowerCase().endsWith(".zip") ||
						request.getUrl().toString().toLowerCase().endsWith(".dcz"))
					{
						//If downloadZips == false - skip processing for this one
						if(!downloadZips){ request.close(); continue; }
						
						//Determine if ZIP contains DICOMDIR
						if(containsDicomdir(viewer, request.getUrl()))
						{
							//Remove zip archive from our list of fileset
							fileSet.removeAt(j); j--;
							
							//Determine the name of the new temp directory
							//to extract ZIP archive to
							String dirName = "";
							// A non-empty cacheDir takes priority over the temp dir, and each
							// archive gets its own ZIP_ directory named with a fresh stamp.
							if(viewer.settings.tempFolder.length() != 0)
								dirName = viewer.settings.tempFolder + "/ZIP_" + TextUtils.nextUniqueStamp();
							else
								dirName = viewer.appConfig.tempFilePath + "/ZIP_" + TextUtils.nextUniqueStamp();
							
							//Create ZIP input stream
							ZipInputStream zis = new ZipInputStream(request.getInputStream());
	
							//Parse ZIP entries 1 -by-1
							ZipEntry entry = null; int entryCount = 0;
							// Reads entries until the end of the stream; any exception while
							// reading stops extraction for this archive.
							while(true)
							{
								try
								{
									//Get next entry from ZIP
									entry = zis.getNextEntry();
									if(entry == null) break;
									
									//Handle files
									if(!entry.isDirectory())
									{
										if(entry.getName().toUpperCase().endsWith("DICOMDIR"))
										{
											//Found DICOMDIR - create DicomTree
											CachingInputStream cis = new CachingInputStream(zis);
											// The content length is not known inside a ZIP, so a
											// large fixed length is passed as the upper bound.
											DicomObject dicomdir = new DicomObject(request.getUrl().toString(), cis, 999999999L);
											dicomdir.readFile(true, 2);
											
											//Instantiate DicomTree
											DicomTree tree = new DicomTree(dicomdir);
											
											//Search for previously computed temp directory
											String key = request.getUrl().toString() + " -> " + entry.getName();
											// The URL cache maps an archive entry to the base URL
											// it was given earlier, so a second scan reuses that
											// directory instead of the new, empty one.
											String previousDir = (String)viewer.appConfig.urlCache.get(key);
											if(previousDir == null)
											{
												//Set Base URL for this tree
												File dir = new File(dirName);
												tree.setBaseDir(dir.toURI().toURL().toString() + "/" + entry.getName());													
												
												//Add path to URL cache
												viewer.appConfig.urlCache.put(key, dir.toURI().toURL().toString() + "/" + entry.getName());
											}
											else
											{
												//Set base URL to previous directory
												tree.setBaseDir(previousDir);													
											}										
											
											//Scan directory
											tree.loadDirectory(false);
											
											//Store scanned instances
											viewer.appConfig.getLocalTree().importPatients(tree, false);
											// When results are not shown at once, the tree is kept
											// in loadedTrees so it can be used later.
											if(!displayResults){ viewer.appConfig.loadedTrees.addElement(tree); }

											//If enabled - add to series index for file-level management
											if(addToSeries){ seriesIndex.importPatients(tree, false); }
										}
										else
										{
											//Extract non-zipped file(normal scenario)
											String zipContentName = entry.getName();
											String key = request.getUrl().toString() + " -> " + zipContentName;
	
											//Skip entries that were extracted before or point outside of the temp directory
											if(viewer.appConfig.urlCache.get(key) == null && isInsideDirectory(dirName, zipContentName))
											{
												//Create new temp file
												String path = dirName + "/" + zipContentName;
												File unzippedFile = new File(path);
												// Any stale file is deleted first, so createNewFile
												// succeeds and the copy starts from an empty file.
												if(unzippedFile.exists()) unzippedFile.delete();
												String parentPath = unzippedFile.getParent();
												if(parentPath != null)
												{
													File parDir = new File(parentPath);
													if(!parDir.exists()) parDir.mkdirs();
												}
	
												if(unzippedFile.createNewFile())
												{
													//Copy unzipped data to file
													FileUtils.copyToFile(new BufferedInputStream(zis), unzippedFile);
													
													//Add to cache
													viewer.appConfig.urlCache.put(key, unzippedFile.toURI().toURL().toString());
												}
											}

										}
									}
									else
									{
										//Create tmp dir
										String zipDirName = entry.getName();
										// Directory keys use "->" with a "(d)" suffix, while file
										// keys use " -> ", so a directory and a file with the same
										// name never share a cache entry.
										String key = request.getUrl().toString() + "->" + zipDirName + "(d)";
										String dcmDirPath = (String)viewer.appConfig.urlCache.get(key);
										if(dcmDirPath == null && isInsideDirectory(dirName, zipDirName))
										{
											String unzippedPath = dirName + "/" + zipDirName;
											File unzippedFile = new File(unzippedPath);
											if(!unzippedFile.exists()) unzippedFile.mkdirs();
											viewer.appConfig.urlCache.put(key, unzippedFile.toURI().toURL().toString());
										}
									}

									//Close current entry
									if(entry != null){ zis.closeEntry(); }
								}
								catch(Exception ex){ ex.printStackTrace(); break; }
								entryCount++;
							}
						}
						else
						{
							//Remove ZIP from fileset
							fileSet.removeAt(j);
							
							//Create ZIP input stream
							ZipInputStream zis = new ZipInputStream(request.getInputStream());
							
							//Parse ZIP entries 1 -by-1
							ZipEntry entry = null; int entryCount = 0; int insertCount = 0;
							while(true)
							{
								try
								{
									//Get next entry from ZIP
									entry = zis.getNextEntry();
									// No DICOMDIR was found, so each file entry is unpacked to its
									// own .dcm file and inserted where the archive was, keeping
									// the entries in archive order.
									if(entry == null){ break; }
									
									//Handle files
									if(!entry.isDirectory())
									{
										//Determine caching key for this ZIP entry
										String key = request.getUrl().toString() + "->" + entry.getName();

										//Try to get previously computed file
										String dcmFilePath = (String)viewer.appConfig.urlCache.get(key);
										// Entries that are already in the cache are inserted from
										// their earlier path and are not unpacked again.
										if(dcmFilePath == null)
										{
											//Determine where to unpack ZIP
											String dirName = "";
											if(viewer.settings.tempFolder.length() == 0)
												dirName = viewer.appConfig.tempFilePath;
											else
												dirName = viewer.settings.tempFolder;
											
											//Create new temp file
											String path = dirName + "/DcmFile_" + TextUtils.nextUniqueStamp() + ".dcm";
											File unzippedFile = new File(path);
											if(unzippedFile.exists()) unzippedFile.delete();
											String parentPath = unzippedFile.getParent();
											if(parentPath != null)
											{
												File parDir = new File(parentPath);
												if(!parDir.exists()) parDir.mkdirs();
											}
											
											//Unpack DICOM file from ZIP
											if(unzippedFile.createNewFile())
											{
												//Copy unzipped data to file
												FileUtils.copyToFile(new BufferedInputStream(zis), unzippedFile);
												
												//Insert extracted file into file set
												fileSet.insert(unzippedFile.toURI().toURL().toString(), null, j+insertCount);
												insertCount++;

												//Add to cache
												viewer.appConfig.urlCache.put(key, unzippedFile.toURI().toURL().toString());
											}
										}
										else
										{
											//Insert previously extracted file into file set
											fileSet.insert(dcmFilePath, null, j+insertCount);
											insertCount++;
										}
									}
									
									//Close current entry
									if(entry != null){ zis.closeEntry(); }
								}
								catch(Exception ex){ ex.printStackTrace(); break; }
								entryCount++;
							}
							
							//Reset iterator to reload new fileset
							if(insertCount > 0){ j--; }
							
							//Close streams
							zis.close();
							request.close();
						}
					}
					else
					{
						//Create caching input stream
						CachingInputStream cis = new CachingInputStream(request.getInputStream());

						//Open DICOM PART 10 file and read first fragment
						DicomObject dicom = null;
						// The real content length is used when there is a connection; otherwise a
						// large fixed upper bound is used.
						if(request.getConnection() != null)
							dicom = new DicomObject(request.getUrl().toString(), cis, request.getConnection().getContentLength());
						else
							dicom = new DicomObject(request.getUrl().toString(), cis, 999999999L);
						// Reads only the first part of the file, which is enough to tell a
						// DICOMDIR from a single instance and to place it in the tree.
						dicom.readFile(true, 1);

						//If DICOMDIR -> insert to tree
						if(dicom.isMediaStorageDirectory())
						{
							DicomTree tree = new DicomTree(dicom);
							tree.setBaseDir(request.getUrl().toString());
							tree.loadDirectory(false);
							
							//Store scanned instances
							viewer.appConfig.getLocalTree().importPatients(tree, false);
							if(!displayResults){ viewer.appConfig.loadedTrees.addElement(tree); }
							
							//If enabled - add to series index for file-level management
							if(addToSeries){ seriesIndex.importPatients(tree, false); }
						}
						else
						{
							//Otherwise insert to viewer's series tree
							dicom.insertHierarchy(viewer.appConfig.getLocalTree(), false);
							//If enabled - add to series index for file-level management
							if(addToSeries){ dicom.insertHierarchy(seriesIndex, false); }
						}
						
						//Close connection 
						request.close();
						dicom.close();
						// Yields after each file so other threads, such as the UI, can run during
						// a long scan.
						Thread.yield();
					}
				}
				catch(Exception ex){ ex.printStackTrace(); }
				
				//Increment num of objects scanned
				filesScanned++;
				// Progress is reported through onWarning with the running count of files scanned.
				if(!isCancelled())
					viewer.onWarning(filesScanned, viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));
			}
		}
		
		if(!isCancelled())
			viewer.onStatus(viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));

		//If scan was cancelled - return null
		if(isCancelled()){ return(null); }

		//Convert Series to fileSets
		//and store for display
		DicomObject imageSet = null;
		// Each SERIES record in the index becomes one display image in the results.
		Vector seriesObjects = seriesIndex.findRecords("SERIES", true);
		for(int i=0; i<seriesObjects.size(); i++)
		{
			SeriesNode series = (SeriesNode)seriesObjects.elementAt(i);

			//Store series for display
			results.addElement(series.createDisplayImage());
		}
		if(!isCancelled())
		{
			//Reload tree
			viewer.appConfig.getLocalTree().reload();	
			// The open-studies frame shows the file-level index built by this scan, not the
			// viewer's full tree.
			viewer.openStudiesFrame.setTreeModel(seriesIndex);
			
			//Reset playback controls
			viewer.playbackControl.finish();
		}
		//Return reduced file set
		return(results);
	}

	/**
	 * Returns true if the ZIP entry resolves to a location inside the specified directory.
	 * @param dirName Directory the entry is extracted to.
	 * @param entryName Name of the ZIP entry.
	 * @return true if the entry stays inside the directory.
	 */
	private static boolean isInsideDirectory(String dirName, String entryName) throws IOException
	{
		// Both paths are made canonical, so ".." parts and links are resolved before the prefix
		// check. For example, with dirName "/tmp/ZIP_1", the entry "a/b.dcm" passes and "../x"
		// fails.
		File dir = new File(dirName).getCanonicalFile();
		File target = new File(dirName + "/" + entryName).getCanonicalFile();
		// Path.startsWith compares whole path parts, so "/tmp/ZIP_10" does not count as inside
		// "/tmp/ZIP_1".
		return(target.toPath().startsWith(dir.toPath()));
	}

	/**
	 * Scans file set for ZIP files,
	 * downloads and loads their contens in place of each each ZIP file.
	 * @param fileSet Array of URLs to be scanned.
	 */
	private void downloadZipArchives(NamedVectorList fileSet)
	{
		if(fileSet == null) return;

		int totalFiles = fileSet.size();

		//Collect URLs of ZIP archives
		Vector zipFileSet = new Vector();
		for(int i=0; i<totalFiles; i++)
		{
			try
			{
				//Set base url
				URL baseUrl = null;
				if(viewer.applet != null){ baseUrl = viewer.applet.getDocumentBase(); }

				//Create URL
				URL url = new URL(baseUrl, fileSet.getNameAt(i));
				URL oldUrl = null;

				//Check if file is in local index
				URL cachedFile = viewer.settingsStore.resolveUrl(url, (String)null);
				// The entry is replaced with its resolved or indexed location even when the entry
				// turns out not to be a ZIP.
				fileSet.setNameAt(cachedFile.toString(), i);
				if(!FileIndex.isFileUrl(cachedFile))
				{
					//Check if it is a service URL
					if(cachedFile.getQuery() != null && cachedFile.getQuery().length() > 0)
					{
						oldUrl = cachedFile;
						// For a service URL, "&headersOnly=true" is added only for the
						// content-type check. The original URL is saved in oldUrl and used for the
						// download.
						cachedFile = new URL(cachedFile.toString() + "&headersOnly=true");
					}
				}
				
				//Download only necessary amount of data
				String contentType = "";
				ConsoleLog.log(viewer, "Verifying if file " + cachedFile.toString() + " is a ZIP archive...");
				String protocol = cachedFile.getProtocol();
				if(protocol.equalsIgnoreCase("FILE") || protocol.equalsIgnoreCase("FTP"))
				{
					//Content type is not checked for local and FTP files
					contentType = "";
				}
				else
				{
					// Requests to the configured service URL are treated as ZIPs without opening a
					// connection.
					if(viewer.appConfig.serviceUrl.length() > 0 && cachedFile.toString().indexOf(viewer.appConfig.serviceUrl) != -1)
					{
						//This file request goes to the web service
						contentType = "application/x-zip-compressed";
					}
					else
					{
						//Try to determine if file is a ZIP archive
						UrlRequest request = UrlDownloader.openConnection(viewer, cachedFile.toString());
						contentType = request.getContentType();
						request.close();
					}
				}
				
				//Store ZIP archives for download
				if(!protocol.equalsIgnoreCase("FILE") &&
						(contentType.equalsIgnoreCase("application/zip") ||
					contentType.equalsIgnoreCase("application/x-zip-compressed") ||
					cachedFile.toString().toLowerCase().endsWith(".zip") ||
					cachedFile.toString().toLowerCase().endsWith(".dcz")))
				{
					zipFileSet.addElement((oldUrl != null) ? oldUrl.toString() : cachedFile.toString());
				}
			}
			catch(Exception ex){  }
		}

		//Perform file download
		ConsoleLog.log(viewer, "Num of found ZIP archives: " + zipFileSet.size());
		if(zipFileSet.size() == 0){ return; }

		//Display progress dialog
		if(progressDialog != null)
		{
			// Each archive takes 100 progress units. For example, 3 archives give a range of 300,
			// and archive i fills units 100*i up to 100*(i+1).
			progressDialog.onStep(zipFileSet.size() * 100, viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.downloadProgressLabel"));
		}

		//Download ZIP archives	to local disk
		for(int i=0; i<zipFileSet.size(); i++)
		{
			//Compute status
			String text = viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.downloadProgressLabel");
			int startValue = 100 * i;
			int endValue = 100 * (i + 1);

			//Determine temporary file name for the ZIP archive
			String zipFilePath = viewer.appConfig.tempFilePath + "/DcmFile_" + TextUtils.nextUniqueStamp() + ".dcm.zip";

			//Download ZIP file
			ConsoleLog.log(viewer, "Downloading " + (String)zipFileSet.elementAt(i) + "...");
			UrlDownloader.downloadFile(viewer, (String)zipFileSet.elementAt(i), zipFilePath, progressDialog, startValue, endValue, text, progressDialog, true);
		}
		
		//Update progress dialog status
		if(progressDialog != null)
		{
			progressDialog.onStatus(viewer.appConfig.messages.getString("zipArchiveDownloadingFrame.downloadProgressLabel"));
		}
	}

	/**
	 * Returns true if ZIP contains DICOMDIR file.
	 * @param viewer Reference to viewer.
	 * @param location Location of the ZIP file.
	 * @return true if ZIP may contain DICOMDIR file.
	 */
	public static boolean containsDicomdir(ImageViewer viewer, URL location)
	{
		//Open connecion to the ZIP file
		UrlRequest request = null;
		ZipInputStream zis = null;
		ZipEntry entry = null;
		try
		{
			request =  UrlDownloader.openConnection(viewer, location.toString());

			//Create ZIP input stream
			zis = new ZipInputStream(request.getInputStream());

			//Parse ZIP entries 1 -by-1
			int entryCount = 0;
			// Stops at the first entry whose name ends in DICOMDIR (any case), so only the start
			// of the archive may need to be read.
			while(true)
			{
				try
				{
					//Get next entry from ZIP
					entry = zis.getNextEntry(); if(entry == null) break;
					if(entry.getName().toUpperCase().endsWith("DICOMDIR"))
					{
						if(entry != null){ zis.closeEntry(); }
						zis.close();
						request.close();
						return(true);
					}
					
					//Close current entry
					if(entry != null){ zis.closeEntry(); }
				}
				catch(Exception ex){ ex.printStackTrace(); break; }
				entryCount++;
			}
		}
		catch(Exception ex){ ex.printStackTrace(); }
		finally
		{
			try
			{				
				//Close streams
				if(entry != null){ zis.closeEntry(); }
				if(zis != null){ zis.close(); }
				
				//Close request
				request.close();
			}
			catch(Exception ex2){}
		}
		return(false);
	}
	
	/**
	 * Request missing instances for the file set.
	 * @param fileSet File set to update.
	 */
	private void requestMissingInstances(NamedVectorList fileSet)
	{
		// Entries whose SOP UIDs are all indexed are replaced with one entry per UID that points
		// to its local location. The remaining UIDs are gathered into a single web service
		// request.
		Vector missingInstances = new Vector();
		NamedVectorList nonDicomFiles = new NamedVectorList("");
		boolean allIndexed = true;
		for(int i=0; i<fileSet.size(); i++)
		{
			try
			{
				//Get list of all instances referenced in a file set
				//URL can reference several instances
				Vector sopUids = fileSet.getValuesAt(i);
				// An entry without a UID list turns off the service request for the whole file
				// set.
				if(sopUids == null){ allIndexed = false; continue; }

				//Count instances found in the index
				int instanceCount = 0;
				for(int j=0; j<sopUids.size(); j++)
				{
					String sopInstanceUid = (String)sopUids.elementAt(j);
					
					//Look up instance location in the index
					if(viewer.settingsStore.isIndexed(sopInstanceUid))
					{
						instanceCount++;
						continue;
					}
					else
						missingInstances.addElement(sopInstanceUid);					
				}
				
				//If all objects were found in the index -
				//replace instances with location in the index
				if(instanceCount == sopUids.size())
				{
					//Insert all instances separately,
					//so they are assigned the same SOP instance UID as in the index
					int index = i;
					fileSet.removeAt(index);
					for(int j=0; j<sopUids.size(); j++)
					{
						String sopInstanceUid = (String)sopUids.elementAt(j);
						Vector v = new Vector();
						v.addElement(sopInstanceUid);
						fileSet.insert(viewer.settingsStore.resolveUrl((URL)null, sopInstanceUid).toString(), v, index + j);
					}
					// Moves i to the last inserted entry, so the loop continues after all of them.
					// For example, with i=2 and 3 UIDs, i becomes 4 and the next entry checked is
					// 5.
					i = index + sopUids.size() - 1;
				}
				else
				{
					//Ensure that instances retrieved from index are loaded locally
					for(int j=0; j<sopUids.size(); j++)
					{
						String sopInstanceUid = (String)sopUids.elementAt(j);
						URL fileUrl = viewer.settingsStore.resolveUrl((URL)null, sopInstanceUid);
						// UIDs from a partly indexed entry that are already stored as local files
						// are kept, so they survive removeNonFileUrls below.
						if(fileUrl != null && FileIndex.isFileUrl(fileUrl))
						{
							Vector v = new Vector();
							v.addElement(sopInstanceUid);
							nonDicomFiles.add(fileUrl.toString(), v);
						}
					}
				}
			}
			catch(Exception ex){ ex.printStackTrace(); }
		}
		
		//If some instances are missing -
		//insert request to web service to retrieve them
		if(missingInstances.size() > 0 &&  allIndexed && viewer.appConfig.serviceUrl.length() > 0)
		{
			//Create request to the web service
			String fileName = "SOPInstanceUIDs=";
			for(int j=0; j<missingInstances.size(); j++)
			{
				// Builds a comma-separated list, for example "SOPInstanceUIDs=a,b,c".
				if(j != 0)
					fileName += "," + (String)missingInstances.elementAt(j);
				else
					fileName += (String)missingInstances.elementAt(j);
			}

			//Build request to the web service
			String serviceRequest = "";
			// Adds the parameters with "&" if the service URL already has a query, and with "?"
			// otherwise.
			if(viewer.appConfig.serviceUrl.indexOf('?') != -1)
				serviceRequest = viewer.appConfig.serviceUrl + "&" + fileName + "&post=true";
			else
				serviceRequest = viewer.appConfig.serviceUrl + "?" + fileName + "&post=true";

			//Update fill set
			fileSet.addAll(nonDicomFiles);
			// The service request then stands in for all remote entries. Only file URLs stay,
			// together with the local copies added just before.
			fileSet.removeNonFileUrls();
			fileSet.add(serviceRequest, missingInstances);
		}
	}

	public void cancel()
	{
		this.cancelRequested = true;
		
		//Stop thread
		Thread scanner = getScanThread();
		try
		{
			if((scanner != null) && (scanner.isAlive()))
			{
				// Interrupts the scan thread so blocking I/O can end early. The loop itself stops
				// by checking cancelRequested.
				scanner.interrupt();
			}
		}
		catch(Throwable ex) {}

		viewer.onStatus(viewer.appConfig.messages.getString("mainStatusAndProgrPanel.status.scanning"));
		viewer.playbackControl.finish();
	}

	public boolean isCancelled()
	{
		return(this.cancelRequested);
	}
}
