package imageviewer.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * Filter usable by both Swing file choosers and File.listFiles; matching is case-insensitive
 * because keys are stored lowercased.
 */
public class FileExtensionFilter extends FileFilter implements java.io.FileFilter {
    private static String TYPE_UNKNOWN = "Type Unknown";
    private static String HIDDEN_FILE = "Hidden File";
	
	private Hashtable filters = null;	 
	private Hashtable fileNames = null;          
	private String fullDescription = null;
	private String description = null;            
	private boolean useExtensionsInDescription = true;
	
	private boolean acceptDirectories = true;
	
    /**
     * Creates a file filter without any extensions or file names;
     * directories are accepted.
     */
    public FileExtensionFilter() {
    	filters = new Hashtable();
    }

    /**
     * Return true if this file should be shown in the directory pane, false if
     * it shouldn't.
     *
     * @see FileExtensionFilter#getExtension
     * @see FileFilter#accept
     */
     @Override
     public boolean accept(File f) {
      if(f != null) {  
        if (f.isDirectory() && acceptDirectories) {
            return true;
        }
        
        // File names match whole names after trim and lowercasing, so "ReadMe " matches an entry
        // added as "readme".
        if (fileNames != null) {
        	String fileName = f.getName();
        	
        	// Test regular file names
        	if (fileNames.get(fileName.trim().toLowerCase()) != null)
        		return  true;
        }
        
        if (filters != null)
        {
            String extension = getExtension(f);
            // Extension keys were lowercased on insert and getExtension lowercases too, so ".JPG"
            // and ".jpg" match the same entry.
            if(extension != null && filters.get(getExtension(f)) != null){
                    return true;
            }
        }
      }
      return false;
    }
    
    /**
     * Returns the text after the last dot, lowercased, or null when the dot is first or last:
     * "a.tar.GZ" gives "gz", ".hidden" and "name." give null.
     */
    public String getExtension(File f) {
        if(f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            if(i>0 && i<filename.length()-1) {
                return filename.substring(i+1).toLowerCase();
            };
        }
        return null;
    }
    
    /**
     * Adds a filetype "dot" extension to filter against.
     */
    public void addExtension(String extension) {
        if(filters == null) {
        	filters = new Hashtable(5);
        }
        // Adding a key clears the cached description so getDescription rebuilds it with the new
        // entry.
        filters.put(extension.toLowerCase(), this);
        fullDescription = null;
    }

	public void addFileName(String fname) {
		if(fileNames == null) {
			fileNames = new Hashtable(5);
		}
		fileNames.put(fname.toLowerCase(), this);
		fullDescription = null;		
	}    
    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see FileExtensionFilter#setDescription
     * @see FileExtensionFilter#isExtensionsShown
     * @see FileFilter#getDescription
     */	

    @Override
    public String getDescription() {
        if(fullDescription == null) {
        	// With no description set, output is just the list, e.g. "(readme, .jpg, .gif)"; the
        	// order follows the table's iteration order, not insertion order.
        	if (description == null || isExtensionsShown()) {
        		fullDescription = description == null ? "(" : description + " (";

        		// Create extensions string
	            Enumeration extensions = filters.keys();

	            // add file names
		        if (fileNames != null) {
			            Enumeration f_names = fileNames.keys();
			            if (f_names != null) {
			            	fullDescription += (String)f_names.nextElement();
		
				            while (f_names.hasMoreElements()) {
				                fullDescription += ", " + (String) f_names.nextElement();
				            }
				            
				            // Adds a separator only when extensions follow, so a filter with names
				            // only ends without a trailing comma.
				            if (extensions != null && extensions.hasMoreElements() == true)
				                fullDescription += ", ";
			            }
		        }

	            // add extensions
	            if (extensions != null && extensions.hasMoreElements()) {
	                fullDescription += "." + (String) extensions.nextElement();
	
	                while (extensions.hasMoreElements()) {
	                    fullDescription += ", ." + (String) extensions.nextElement();
	                }
	            }
	            fullDescription += ")";
            } else {
                fullDescription = description;
            }
        }
        return fullDescription;
    }

    /**
     * Sets the human readable description of this filter. For
     * example: filter.setDescription("Gif and JPG Images");
     *
     * @see FileExtensionFilter#getDescription
     * @see FileExtensionFilter#isExtensionsShown
     */
    public void setDescription(String description) {
        // Clearing the cache makes the next getDescription rebuild the text.
        this.description = description;
        fullDescription = null;
    }
    
    /**
     * Determines whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     *
     * Only relevant if a description was set using setDescription();
     *
     * @see FileExtensionFilter#getDescription
     * @see FileExtensionFilter#setDescription
     */
    public boolean isExtensionsShown() {
        return useExtensionsInDescription;
    }
}
