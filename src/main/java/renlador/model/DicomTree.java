package renlador.model;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.UnsignedLongElement;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the top-level records of a directory and an index of records by type string. Index keys
 * are the type strings as read, so lookups by key match case exactly.
 */
public class DicomTree
{
  protected String baseDir = "";
  protected String label = "";
  protected Vector records = new Vector();
  protected Hashtable recordsByType = new Hashtable();
  protected boolean dirty = false;
  protected DicomObject file =  null;
  protected ReloadableTreeModel treeModel = null;

  private int maxDepth = 2;
  private boolean autoLoad = false;


  public DicomTree()
  {
  }


  public DicomTree(DicomObject file)
  {
    this.file = file;
  }


  public int getMaxDepth()
  {
    return maxDepth;
  }


  public boolean getAutoLoad()
  {
    return autoLoad;
  }


  public void setSortField(int maxDepth)
  {
    this.maxDepth = maxDepth;
  }


  public void setAutoLoad(boolean autoLoad)
  {
    this.autoLoad = autoLoad;
  }


  public void setTreeModel(ReloadableTreeModel treeModel)
  {
    this.treeModel = treeModel;
  }


  /**
   * Returns an existing equal record of the same type if there is one. Otherwise the given record
   * is appended at the top level. The index also holds records registered below the top level, so
   * an equal nested record can be returned too.
   */
  public DicomRecord addRecord(DicomRecord record, boolean reload)
  {
    //
    // Check whether an equal record of the same type
    // already exists, and return that one if so
    //
    Vector records = (Vector)recordsByType.get(record.getType());
    if (records != null)
    {
      int pos = records.indexOf(record);
      if (pos != -1)
        return (DicomRecord)records.elementAt(pos);
    }

    DicomRecord previousDicomRecord = null;

    if (this.records.size() > 0)
    {
      previousDicomRecord =
        (DicomRecord)this.records.elementAt(this.records.size() - 1);

      previousDicomRecord.setNextSibling(record);
      record.setPreviousSibling(previousDicomRecord);
    }

    record.setParent((DicomRecord)null);
    record.setTree(this);
    this.records.addElement(record);

    if (records == null)
    {
      records = new Vector();
      recordsByType.put(record.getType(), records);
    }

    records.addElement(record);

    if (reload && (treeModel != null))
      treeModel.reload(treeModel.getRoot());

    return record;
  }


  /**
   * Adds the record to the index for its type once. An equal record already indexed is not added
   * again.
   */
  public void registerRecord(DicomRecord record)
  {
    //
    // Index the record by its type in the table of
    // all records of the tree
    //
    Vector records = (Vector)recordsByType.get(record.getType());
    if (records == null)
    {
      records = new Vector();
      recordsByType.put(record.getType(), records);
    }

    if (!records.contains(record))
      records.addElement(record);
  }


  public void reload()
  {
    if (treeModel != null)
      treeModel.reload(null);
  }


  /**
   * Only patients found by findRecords are copied. The tree is reloaded once at the end, if asked.
   */
  public void importPatients(DicomTree tree, boolean reload)
  {
    //
    // Copy the patient branches of another tree into this one
    //
    Vector patients = tree.findRecords("PATIENT", false);
    for (int i = 0; i < patients.size(); i++)
    {
      DicomRecord patient = (DicomRecord)patients.elementAt(i);
      copyBranch(null, patient, 0);
    }

    if (reload)
      reload();
  }


  private void copyBranch(DicomRecord parent,
                          DicomRecord branch,
                          int level)
  {
    //
    // Add a copy of the supplied branch record to the specified
    // parent and recurse into its children.  If parent is null,
    // the copy is added as a top-level record of this tree.
    //
    // We import only non-empty series, i.e. those that include
    // at least one image, document, etc
    //
    if (branch.getType().equalsIgnoreCase("SERIES") &&
        (branch.getChildrenOfType("IMAGE", false).size() == 0) &&
        (branch.getChildrenOfType("PRESENTATION", false).size() == 0) &&
        (branch.getChildrenOfType("ENCAP DOC", false).size() == 0) &&
        (branch.getChildrenOfType("SR DOCUMENT", false).size() == 0) &&
        (branch.getChildrenOfType("RT DOSE", false).size() == 0) &&
        (branch.getChildrenOfType("RT STRUCTURE SET", false).size() == 0) &&
        (branch.getChildrenOfType("RT PLAN", false).size() == 0) &&
        (branch.getChildrenOfType("RT TREAT RECORD", false).size() == 0) &&
        (branch.getChildrenOfType("KEY OBJECT DOC", false).size() == 0))
    {
      return;
    }

    DicomRecord newRecord = null;

    // The returned record may be an existing equal one, and the copied children are then merged
    // into it. A detached copy has no tree, so its own getFullPath would give only the bare file
    // Id. For that reason the source's full path is stored below.
    if (parent == null)
      newRecord = addRecord(branch.copyDetached(), false);
    else
      newRecord = parent.addChild(branch.copyDetached(), false);

    //
    // A file based copy takes the full path of the source
    // record as its file Id
    //
    if (newRecord.isFileBased())
      newRecord.setFileId(branch.getFullPath());

    // Needed because copyDetached cleared the tree and addChild does not set it.
    newRecord.setTree(this);
    registerRecord(newRecord);

    if (branch.hasChildren())
    {
      //
      // Get the children at the next level down
      //
      Vector children = null;

      // Only studies under a patient and series under a study are copied; other child types there
      // are left out. Series children follow the listed type order, images first.
      if (branch.getType().equalsIgnoreCase("PATIENT"))
      {
        //
        // Copy the patient's child studies
        //
        children = branch.getChildrenOfType("STUDY", false);
      }
      else if (branch.getType().equalsIgnoreCase("STUDY"))
      {
        //
        // Copy the study's child serieses
        //
        children = branch.getChildrenOfType("SERIES", false);
      }
      else if (branch.getType().equalsIgnoreCase("SERIES"))
      {
        //
        // Copy the series's child images, presentations, documents,
        // RT objects and key object documents
        //
        children = branch.getChildrenOfType("IMAGE", false);

        branch.addChildrenOfType(children, "PRESENTATION", false);
        branch.addChildrenOfType(children, "ENCAP DOC", false);
        branch.addChildrenOfType(children, "SR DOCUMENT", false);
        branch.addChildrenOfType(children, "RT DOSE", false);
        branch.addChildrenOfType(children, "RT STRUCTURE SET", false);
        branch.addChildrenOfType(children, "RT PLAN", false);
        branch.addChildrenOfType(children, "RT TREAT RECORD", false);
        branch.addChildrenOfType(children, "KEY OBJECT DOC", false);
      }
      else
      {
        //
        // Copy all children of any other record type
        //
        children = branch.getChildren(false);
      }

      for (int i = 0; i < children.size(); i++)
      {
        DicomRecord child = (DicomRecord)children.elementAt(i);
        copyBranch(newRecord, child, level + 1);
      }
    }
  }


  public void setBaseDir(String baseDir)
  {
    this.baseDir = baseDir;
  }


  public String getBaseDir()
  {
    return baseDir;
  }


  /**
   * Returns the first record indexed for the exact type string, or null.
   */
  public DicomRecord findFirstRecord(String type)
  {
    Vector records = (Vector)recordsByType.get(type);

    return (records != null) ? (DicomRecord)records.elementAt(0) : null;
  }


  public Vector findRecords(String type, boolean sort)
  {
    Vector results = new Vector();

    //
    // Look for records of the specified type in each
    // top-level record of the tree, optionally sorting
    // the results
    //
    for (int i = 0; i < records.size(); i++)
    {
      collectRecords((DicomRecord)records.elementAt(i), type, results);
    }

    if (sort && (results.size() > 1))
      Collections.sort(results);

    return results;
  }


  /**
   * Does not search below a matching record, so records of the same type nested under a match are
   * not collected.
   */
  private void collectRecords(DicomRecord node,
                              String type,
                              Vector results)
  {
    if (node == null)
      return;

    if (node.getType().equalsIgnoreCase(type))
    {
      results.addElement(node);
      return;
    }

    Vector children = node.getChildren(false);
    for (int i = 0; i < children.size(); i++)
    {
      collectRecords((DicomRecord)children.elementAt(i), type, results);
    }
  }


  public PatientNode findPatient(String patientId)
  {
    //
    // Find a patient record matching the specified patient's ID.
    // We return a non-null value only if a matching record is
    // found
    //
    PatientNode result = null;
    Vector patients = findRecords("PATIENT", false);

    for (int i = 0; i < patients.size(); i++)
    {
      PatientNode patient = (PatientNode)patients.elementAt(i);
      // Patient IDs must match exactly, while series UIDs below are matched ignoring case.
      if (patient.getPatientId().equals(patientId))
      {
        result = patient;
        break;
      }
    }

    return result;
  }


  public StudyNode findStudy(String studyUid)
  {
    //
    // Find a study record matching the specified study's UID.
    // We return a non-null value only if a matching record is
    // found
    //
    StudyNode result = null;
    Vector studies = findRecords("STUDY", false);

    for (int i = 0; i < studies.size(); i++)
    {
      StudyNode study = (StudyNode)studies.elementAt(i);
      if (study.getStudyUid().equals(studyUid))
      {
        result = study;
        break;
      }
    }

    return result;
  }


  public SeriesNode findSeries(String seriesUid)
  {
    //
    // Find a series record matching the specified series' UID.
    // We return a non-null value only if a matching record is
    // found
    //
    SeriesNode result = null;
    Vector series = findRecords("SERIES", false);

    for (int i = 0; i < series.size(); i++)
    {
      SeriesNode entry = (SeriesNode)series.elementAt(i);
      if (entry.getSeriesUid().equalsIgnoreCase(seriesUid))
      {
        result = entry;
        break;
      }
    }

    return result;
  }


  public Vector getOrdinarySeries()
  {
    //
    // Collect all series records that are not presentation states,
    // SR documents, RT objects, or key image sets and return them
    // as a new Vector
    //
    Vector series = findRecords("SERIES", false);
    Vector results = new Vector();

    for (int i = 0; i < series.size(); i++)
    {
      SeriesNode entry = (SeriesNode)series.elementAt(i);
      if (!entry.isPresentation() &&
          !entry.isSrDocument() &&
          !entry.isRtDose() &&
          !entry.isRtStructureSet() &&
          !entry.isRtPlan() &&
          !entry.isRtTreatRecord() &&
          !entry.isKeyObjectDoc())
      {
        results.addElement(entry);
      }
    }

    return results;
  }


  /**
   * The tree must have been built with a file. Nothing is loaded when 0004,1200 is absent or
   * empty.
   */
  public void loadDirectory(boolean reload)
  {
    //
    // Build the tree from the directory records of the file
    //
    DicomElement offsetElement = file.getElement("0004,1200");

    if ((offsetElement == null) ||
        (offsetElement.getLength() == 0))
    {
      return;
    }

    //
    // Offset of the first top-level directory record
    //
    long offset = ((UnsignedLongElement)offsetElement).getValues()[0];

    //
    // Read each data item and its children
    //
    while (offset != 0)
    {
      //
      // Look for a data item at this offset
      //
      SequenceItem item = null;
      DicomRecord record = null;
      
      item = file.getOffsetEntry(offset);
      
      if (item != null)
      {
        //
        // Create a record of the matching type and load it
        // together with its children
        //
        record = DicomRecord.createRecord(file, this, item);
        record.initFromDataSet(null, 0);
        
        //
        // Get the offset of the next record on this level
        //
        offsetElement = item.findChild("0004,1400");
        
        long newOffset = 0;
        
        if ((offsetElement != null) && (offsetElement.getLength() != 0))
          newOffset = ((UnsignedLongElement)offsetElement).getValues()[0];
        
        //
        // Save the offset of the next record in this one
        //
        record.setOffset(newOffset);
        
        //
        // Move on to the next record
        //
        offset = newOffset;
      }
      else
        offset = 0;
    }
    
    if (reload)
      reload();
  }
}
