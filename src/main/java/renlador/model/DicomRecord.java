package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.ImageSet;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.UidValue;
import renlador.value.UnsignedLongElement;
import renlador.value.UnsignedShortElement;

import java.util.Collections;
import java.util.Vector;

/**
 * A node of a tree built from directory records. Subclasses read their own fields in readFields.
 * Equality and order here go by the display string, so a subclass that changes toString also
 * changes which records count as duplicates.
 */
public abstract class DicomRecord implements Cloneable, Comparable
{
  protected DicomRecord previousSibling = null;
  protected DicomRecord nextSibling = null;
  protected DicomRecord parent = null;
  protected Vector children = new Vector();

  protected boolean active = true;
  protected boolean fileBased = false;
  protected boolean hidden = false;

  protected String charset = "ISO_IR 100";
  protected String type = "";
  protected String fileId = "";
  protected String refPrimary = "";
  protected String refSecondary = "";
  protected String refTertiary = "";

  protected long offset;
  protected long childOffset;
  protected DicomObject file = null;
  protected DicomTree tree = null;
  protected SequenceItem dataSet = null;

  protected boolean placeholder = false;
  protected boolean selected = false;


  public DicomRecord(DicomObject file, DicomTree tree, SequenceItem dataSet)
  {
    this.file = file;
    this.tree = tree;
    this.dataSet = dataSet;
  }


  public DicomRecord(String type,
                     String fileId,
                     String refPrimary,
                     String refSecondary,
                     DicomTree tree)
  {
    this.type = type;
    this.fileId = fileId;
    this.refPrimary = refPrimary;
    this.refSecondary = refSecondary;
    this.tree = tree;
  }


  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }


  /**
   * Returns a record of the same class with this record's values but no links, children, file,
   * tree or dataset. Returns null if cloning fails. The clone is shallow, so field objects are
   * shared with this record.
   */
  public DicomRecord copyDetached()
  {
    //
    // Create a record of the same class as this one to
    // copy selected fields
    //
    DicomRecord copy = null;

    try
    {
      copy = (DicomRecord)this.clone();
      copy.previousSibling = null;
      copy.nextSibling = null;
      copy.parent = null;
      // A fresh list, because the clone would otherwise share this record's children vector.
      copy.children = new Vector();

      //
      // The copy does not share the file, tree or
      // dataset of this record
      //
      copy.file = null;
      copy.tree = null;
      copy.dataSet = null;
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
    }

    return copy;
  }


  public boolean isFileBased()
  {
    return fileBased;
  }


  public ImageSet createDisplayImage()
  {
    //
    // Create an image set for the file that this
    // record refers to
    //
    ImageSet displayImage = new ImageSet(toString());
    displayImage.addImage(getFullPath(), refPrimary, refSecondary, this);

    return displayImage;
  }


  /**
   * The dataset must be non-null. The type in 0004,1430 is matched ignoring case. An absent, empty
   * or unmatched type gives an UnknownRecord.
   */
  public static DicomRecord createRecord(DicomObject file,
                                         DicomTree tree,
                                         SequenceItem dataset)
  {
    //
    // Create a record object corresponding to the type of this one,
    // e.g. a PatientNode for a patient record etc
    //
    String type = "";
    DicomElement element = dataset.findChild("0004,1430");
    if ((element != null) && (element.getLength() != 0))
    {
      type = ((CodeStringElement)element).getValue();
      if (type.equalsIgnoreCase("PATIENT"))
      {
        return new PatientNode(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("STUDY"))
      {
        return new StudyNode(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("SERIES"))
      {
        return new SeriesNode(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("IMAGE"))
      {
        return new ImageRecord(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("PRESENTATION"))
      {
        return new PresentationState(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("ENCAP DOC"))
      {
        return new EncapsulatedDocument(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("SR DOCUMENT"))
      {
        return new SrDocument(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("RT DOSE"))
      {
        return new RtDose(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("RT STRUCTURE SET"))
      {
        return new RtStructureSet(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("RT PLAN"))
      {
        return new RtPlanRecord(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("RT TREAT RECORD"))
      {
        return new RtTreatmentRecord(file, tree, dataset);
      }
      else if (type.equalsIgnoreCase("KEY OBJECT DOC"))
      {
        return new KeyObjectDocument(file, tree, dataset);
      }
    }

    return new UnknownRecord(file, tree, dataset);
  }


  public boolean hasChildren()
  {
    return children.size() > 0;
  }


  public DicomTree getTree()
  {
    return tree;
  }


  /**
   * Without sorting, the live children vector is returned, so changes to it change this record.
   * With sorting, a copy is ordered by compareTo.
   */
  public Vector getChildren(boolean sort)
  {
    //
    // If caller has not requested that it's
    // children are sorted, we don't do anything
    //
    if (!sort)
      return children;

    //
    // Sort a copy of the children
    //
    Vector result = (Vector)children.clone();
    Collections.sort(result);

    return result;
  }


  public Vector getChildrenOfType(String type, boolean sort)
  {
    //
    // Collect the children of the specified type
    //
    Vector result = new Vector();

    for (int i = 0; i < children.size(); i++)
    {
      DicomRecord child = (DicomRecord)children.elementAt(i);
      if (child.getType().equalsIgnoreCase(type))
        result.addElement(child);
    }

    if (sort)
      Collections.sort(result);

    return result;
  }


  public void addChildrenOfType(Vector v, String type, boolean sort)
  {
    //
    // Get the children of the specified type of this
    // node, and add them to the supplied vector
    //
    if (v == null)
      return;

    Vector t = getChildrenOfType(type, sort);
    v.addAll(t);
  }


  public boolean isPlaceholder()
  {
    return placeholder;
  }


  /**
   * Only the first child is checked.
   */
  public boolean hasPlaceholderChild()
  {
    if (children.size() == 0)
      return false;

    //
    // Assume that a placeholder is either the only child,
    // or the first one in the list
    //
    DicomRecord child = (DicomRecord)getChildren(false).elementAt(0);
    return child.isPlaceholder();
  }


  /**
   * Removes at most one placeholder, the first one found.
   */
  public void removePlaceholder()
  {
    for (int i = 0; i < children.size(); i++)
    {
      DicomRecord child = (DicomRecord)children.elementAt(i);
      if (child.isPlaceholder())
      {
        children.removeElementAt(i);
        break;
      }
    }
  }


  public boolean getSelected()
  {
    return selected;
  }


  public DicomRecord getParent()
  {
    return parent;
  }


  public String getType()
  {
    return type;
  }


  public String getFileId()
  {
    return fileId;
  }


  public String getRefPrimary()
  {
    return refPrimary;
  }


  public String getRefSecondary()
  {
    return refSecondary;
  }


  public String getFullPath()
  {
    //
    // Return a qualified filename for the file Id.
    //
    // A file Id that is an http, https, ftp or file URL is
    // used as it is.  Otherwise it is taken relative to the
    // directory of the tree's base path
    //
    String fileName = fileId;
    String baseDir = "";

    if (tree != null)
    {
      // URL prefixes are matched ignoring case. With no tree, the file Id is used alone.
      if (!fileId.toLowerCase().startsWith("http:") &&
          !fileId.toLowerCase().startsWith("https:") &&
          !fileId.toLowerCase().startsWith("ftp:") &&
          !fileId.toLowerCase().startsWith("file:"))
      {
        baseDir = tree.getBaseDir();
        if ((baseDir != null) && (baseDir.length() > 0))
        {
          //
          // Keep only the directory part of the base path
          //
          int pos = baseDir.lastIndexOf("/");
          if (pos != -1)
            baseDir = baseDir.substring(0, pos+1);
        }
      }
    }

    // For a base path "/cd/DICOMDIR" and file Id "IMAGES\IM1" this gives "/cd/IMAGES/IM1".
    fileName = baseDir + fileId;
    fileName = fileName.replace('\\', '/');

    return fileName;
  }


  public void setParent(DicomRecord parent)
  {
    this.parent = parent;
  }


  public void setPreviousSibling(DicomRecord previousSibling)
  {
    this.previousSibling = previousSibling;
  }


  public void setNextSibling(DicomRecord nextSibling)
  {
    this.nextSibling = nextSibling;
  }


  public void setOffset(long offset)
  {
    this.offset = offset;

    //
    // Also set any offset in the underlying dataset
    //
    if (dataSet != null)
    {
      UnsignedLongElement offsetElement =
	(UnsignedLongElement)dataSet.findChild("0004,1400");

      if (offsetElement != null)
      {
	long[] values = offsetElement.getValues();
	// A non-null array is assumed to hold at least one value.
	if (values != null)
	  values[0] = offset;
      }
    }
  }


  public void setTree(DicomTree tree)
  {
    this.tree = tree;
  }


  public void setFileId(String fileId)
  {
    this.fileId = fileId;
  }


  public void setRefPrimary(String refPrimary)
  {
    this.refPrimary = refPrimary;
  }


  public void setRefSecondary(String refSecondary)
  {
    this.refSecondary = refSecondary;
  }


  public void setRefTertiary(String refTertiary)
  {
    this.refTertiary = refTertiary;
  }


  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }


  /**
   * Returns the record actually held: an existing equal child if there is one, otherwise the given
   * one. Callers must go on with the returned record. A placeholder is removed even when the child
   * turns out to be a duplicate.
   */
  public DicomRecord addChild(DicomRecord child, boolean reload)
  {
    //
    // Remove a placeholder child if it exists
    //
    removePlaceholder();

    //
    // Check whether the specified child is already in the
    // list of children of this record
    //
    int pos = children.indexOf(child);
    // Duplicates are found with equals, so the given record is dropped and gets no parent or
    // sibling links.
    if (pos != -1)
      return (DicomRecord)children.elementAt(pos);

    //
    // The child is new, so append it to the children of this record
    // and set links for adjacent siblings
    //
    DicomRecord previousDicomRecord = null;
    int count = children.size();

    if (count > 0)
    {
      previousDicomRecord =
	(DicomRecord)children.elementAt(count - 1);

      previousDicomRecord.setNextSibling(child);
      child.setPreviousSibling(previousDicomRecord);
    }

    child.setParent(this);
    children.addElement(child);

    if (tree != null)
      tree.registerRecord(child);

    if (reload && ((tree != null) && (tree.treeModel != null)))
      tree.treeModel.reload(this);

    return child;
  }


  /**
   * The dataset and file must be set, and the tree too when parent is null.
   */
  public void initFromDataSet(DicomRecord parent, int level)
  {
    //
    // Read the record tags from the data set, add this record
    // to the tree and load its children
    //
    // Set the record active status from the in-use flag
    //
    DicomElement element = dataSet.findChild("0004,1410");
    if ((element != null) && (element.getLength() != 0))
    {
      // The record is active only when the in-use flag is 0xffff.
      active = (((UnsignedShortElement)element).getValues()[0]
                == 0xffff);
    }

    //
    // Get the record type
    //
    element = dataSet.findChild("0004,1430");
    if ((element != null) && (element.getLength() != 0))
    {
      type = ((CodeStringElement)element).getValue();
    }

    //
    // Get the file Id
    //
    element = dataSet.findChild("0004,1500");
    if ((element != null) && (element.getLength() != 0))
    {
      fileId = ((CodeStringElement)element).getValue();
    }
    else
    {
      //
      // There is no Id, so take the file Id from the record
      // at the offset in 0004,1504 if there is one
      //
      element = dataSet.findChild("0004,1504");
      if (element != null)
      {
        long offset = ((UnsignedLongElement)element).getValues()[0];
        // The referenced item is loaded with this record passed as its parent.
        SequenceItem item = file.getOffsetEntry(offset);

        if (item != null)
        {
         ItemOffsetNode child = new ItemOffsetNode(file, tree, item);
         child.initFromDataSet(this, level + 1);
         fileId = child.getFileId();
        }
      }
    }

    //
    // Get the primary reference UID
    //
    element = dataSet.findChild("0004,1510");
    if ((element != null) && (element.getLength() != 0))
    {
      refPrimary = ((UidValue)element).getValue();
    }

    //
    // Get the secondary reference UID
    //
    element = dataSet.findChild("0004,1511");
    if ((element != null) && (element.getLength() != 0))
    {
      refSecondary = ((UidValue)element).getValue();
    }

    //
    // Get the tertiary reference UID
    //
    element = dataSet.findChild("0004,1512");
    if ((element != null) && (element.getLength() != 0))
    {
      refTertiary = ((UidValue)element).getValue();
    }

    //
    // Take the character set of the dataset, unless the
    // record specifies its own one
    //
    charset = dataSet.getCharacterSet();

    DicomElement charsetElement = dataSet.findChild("0008,0005");
    if ((charsetElement != null) && (charsetElement.getLength() != 0))
    {
      //
      // We have an explicit character set, overriding
      // the default one
      //
      charset = charsetElement.getValue();
    }

    //
    // Get the attributes from the dataset that this
    // record is (in part) based on
    //
    readFields();

    //
    // Then add this record to the tree of those for
    // the file, and load its children from each
    // offset
    //
    DicomRecord thisRecord = null;
    // Fields are read before this point because adding compares records by display strings built
    // from them.
    setParent(parent);

    // This may return an existing equal record. The children read below are then added under that
    // one, merging the two.
    if (parent != null)
      thisRecord = parent.addChild(this, false);
    else
      thisRecord = tree.addRecord(this, false);

    //
    // Children start at the offset of the first child record
    // and follow the next record offsets on their level
    //
    long newOffset = 0;
    element = dataSet.findChild("0004,1420");
    if ((element != null) && (element.getLength() != 0))
    {
      childOffset = ((UnsignedLongElement)element).getValues()[0];
    }

    // If 0004,1420 is absent, childOffset keeps its previous value, zero for a new record, and no
    // children are read.
    newOffset = childOffset;

    // An offset of zero, or one with no data item, ends the chain.
    while (newOffset != 0)
    {
      //
      // Look for a data item at this offset
      //
      SequenceItem newDataSet = file.getOffsetEntry(newOffset);
      DicomRecord record = null;

      if (newDataSet != null)
      {
        //
        // Use the factory method to create a DicomRecord of the
        // correct type (patient, study, series, etc) and load it
        // below this record
        //
        record = createRecord(file, tree, newDataSet);
        record.initFromDataSet(thisRecord, level + 1);

        //
        // Get the offset of the next record on this level
        //
        element = newDataSet.findChild("0004,1400");

        // An absent or empty 0004,1400 leaves zero and ends the chain after this child. The child
        // is then given this next offset, not its own position.
        long nextOffset = 0;

        if ((element != null) && (element.getLength() != 0))
          nextOffset = ((UnsignedLongElement)element).getValues()[0];

        //
        // Save the offset of the next record in the child
        //
        record.setOffset(nextOffset);

        //
        // Move on to the next child
        //
        newOffset = nextOffset;
      }
      else
        newOffset = 0;
    }
  }


  public abstract void readFields();


  /**
   * o must be non-null. Records of different classes with the same display string count as equal.
   */
  @Override
  public boolean equals(Object o)
  {
    //
    // Records are equal when their display strings are equal
    //
    return toString().equals(o.toString());
  }


  public int compareTo(Object o)
  {
    return toString().compareTo(o.toString());
  }
}
