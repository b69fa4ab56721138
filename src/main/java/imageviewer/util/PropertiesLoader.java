/*
 * Fills the inherited labels table from a properties file, reading a path ending in .zip, in any
 * letter case, as an archive and parsing only its first entry.
 */
package imageviewer.util;

import renlador.labels.DisplayLabels;

import imageviewer.LocalEye;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PropertiesLoader extends DisplayLabels
{
	public PropertiesLoader(LocalEye viewer, String fileName) throws IOException
	{
		super();
		labels = new Properties();
		
		//If file is a ZIP - load from ZIP
		if(fileName.toLowerCase().endsWith(".zip"))
		{
			//Open ZIP file
			InputStream is = new FileInputStream(fileName);
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = zis.getNextEntry();
			// An empty archive leaves the labels table empty; a directory as the first entry does
			// the same.
			if(entry != null)
			{
				if(!entry.isDirectory())	
				{
					labels.load(zis);
				}
				zis.closeEntry();
				zis.close();
				is.close();
			}
		}
		else
		{
			InputStream is = new FileInputStream(fileName);
			labels.load(is);
			is.close();
		}
	}
}
