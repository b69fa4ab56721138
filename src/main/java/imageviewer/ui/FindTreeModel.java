package imageviewer.ui;

import imageviewer.ImageViewer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import renlador.model.DicomRecord;
import renlador.model.DicomTree;
import renlador.model.PatientNode;
import renlador.model.ReloadableTreeModel;
import renlador.model.SeriesNode;
import renlador.model.StudyNode;
import renlador.value.DateValue;

/**
 * This class provides a tree model implementation for the find dialog.
 * Display of returned records is controlled by setLevel().
 * Level "0" = Display patients only; children of patient are displayed under
 *             each patient node
 * Level "1" = Display studies only; children of study are displayed
 *             under each study node.
 */

public class FindTreeModel implements ReloadableTreeModel {

  /**
   * Match modes for the text filters, compared with == in the match methods; any other value
   * matches nothing in the prefix, contains and exact branches.
   */
  public static int MATCH_PREFIX=0;
  public static int MATCH_CONTAINS=1;
  public static int MATCH_EXACT=2;

	private ImageViewer viewer = null;
  private DicomTree dataSource = null;
	Vector treeListeners = new Vector();
	int level = 1;
	private String rootHtml = null;              // Text to display at the root node
  private boolean incomplete = false;          // If true, then current result set is incomplete and the root node will indicate as much
  private boolean worklist = false;            // If true, then display is setup for worklist mode
  private int displayedCount = 0;              // The displayed number of records
  /**
   * Child lists keyed by parent node, so each parent's children are loaded once until reload()
   * clears the whole cache.
   */
  private Hashtable childCache = new Hashtable();

  // Filters
  private boolean filtering = false;               // If true, then show only records matching the selected filters
  private String patientNameText = "";             // Patient name filter text
  private int patientNameMode = MATCH_PREFIX;
  private String patientIdText = "";               // PatientID filter text
  private int patientIdMode = MATCH_PREFIX;
  private String studyDescrText = "";              // Study description filter text
  private int studyDescrMode = MATCH_PREFIX;
  private String refPhysText = "";                 // Referring physician filter text
  private int refPhysMode = MATCH_PREFIX;
  private String accNumText = "";                  // Accession number filter text
  private int accNumMode = MATCH_PREFIX;
  private Date studyDateFrom = null;               // Study date "from"
  private Date studyDateTo = null;                 // Study date "to"

  private String modalityText = "";                // Modality filter text
  private String patientSexText = "";              // Patient sex filter text
  private String patientBirthdateText = "";        // Patient birthday filter text

// Member functions

	public FindTreeModel(ImageViewer viewer, DicomTree dataSource) {
	  this.viewer = viewer;
		this.dataSource = dataSource;
		if (this.dataSource != null)
  		this.dataSource.setTreeModel(this);
	}

	public Object getRoot() {
	  // The root node is this HTML string, built lazily; setting rootHtml to null forces a rebuild
	  // with the current level, mode and count.
	  if (rootHtml == null) rootHtml = buildRootHtml();
		return rootHtml;
	}

	public int getChildCount(Object parent) {
	  int count = 0;

	  if (dataSource == null) return 0;
    // While the result set is marked incomplete, the root shows no children at all and nothing is
    // loaded.
    if (!incomplete) {
    	Vector v;
      v = (Vector)childCache.get(parent);
      if (v == null) {
        // Loading may query remote servers, so the result is cached to avoid repeating the query
        // on every JTree call.
        v = loadChildren(parent,true);
        childCache.put(parent,v);
      }
      count = v.size();
    }
    return count;
	}

	public Object getChild(Object parent, int index) {
	  Vector v;

	  if (dataSource == null) return null;
    if (!incomplete) {
      v = (Vector)childCache.get(parent);
      if (v == null) {
        v = loadChildren(parent,true);
        childCache.put(parent,v);
      }
      if (index < v.size()) {
        DicomRecord r = (DicomRecord)v.elementAt(index);
        // Only the first child is marked as selected
        if (index == 0) r.setSelected(true);
        else r.setSelected(false);
        return r;
      }
      else return null;
    }
    else return null;
	}

	public int getIndexOfChild(Object parent, Object child) {
	  Vector v;

	  if (dataSource != null && parent != null && child != null && !incomplete) {
      v = (Vector)childCache.get(parent);
      if (v == null) {
        v = loadChildren(parent,true);
        childCache.put(parent,v);
    }
    // Returns -1 if the child is not in the parent's current (possibly filtered) list.
    return v.indexOf(child);
    }
    else return -1;
	}

	public boolean isLeaf(Object node) {
		// Asking whether a node is a leaf loads and caches its children.
		return (getChildCount(node)==0);
  }
  
  /**
   * Called by JTree to add a listener for tree events
   */
  public void addTreeModelListener(TreeModelListener listener) {
    treeListeners.addElement(listener);
  }
  
  /**
   * Called by JTree to remove a listener for tree events
   */
  public void removeTreeModelListener(TreeModelListener listener) {
    treeListeners.removeElement(listener);
  }
  
  /**
   * Nodes are not editable, so nothing is done here.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {
    
  }
  
  public void reload(Object node) {
    // The cache is cleared at once, but listeners are notified later on the event thread, so the
    // tree rereads the model after this call returns.
    childCache.clear();
    SwingUtilities.invokeLater(new TreeStructureNotifier(this,node));
  }

  public void setDataSource(DicomTree dataSource) {
    // Detach the previous source so it no longer drives this model.
    if (this.dataSource != null) this.dataSource.setTreeModel(null);
    this.dataSource = dataSource;
    // The new source must not be null, since it is registered here without a check.
    this.dataSource.setTreeModel(this);
    reload(null);
  }

  /**
   * Returns the children of the given node. If par is not a DicomRecord, the
   * top level records (patients or studies, depending on the level) are returned.
   * When filtering is enabled, records not matching the filters are removed.
   */
  public Vector loadChildren(Object par, boolean queryRemoteServers) {
    Vector list = new Vector();
    if (dataSource == null) return list;
    if (!(par instanceof DicomRecord)) {
      // Load the list of patients
  	  if (level == 0) {
          list = dataSource.findRecords("PATIENT",queryRemoteServers);
          if (filtering) {
            // Remove all patients that do not match the filters or that do not
            // have any studies matching the filters
            for (int i = 0; i < list.size(); i++) {
              if (!matchesPatient((PatientNode)(list.elementAt(i)))) {
                // Step back so the element shifted into slot i is also tested.
                list.removeElementAt(i); i--;
              }
            }
          }
          // If the # of displayed items has changed then reload the root node
          if (list.size() != displayedCount) {
            displayedCount = list.size();
            rootHtml = null;
            reload(getRoot());
          }
	  }
	  // Load the list of studies
      else if (level == 1) {
          list = dataSource.findRecords("STUDY",queryRemoteServers);
          if (filtering) {
            // Remove all studies that do not match the filters
            for (int i = 0; i < list.size(); i++) {
              if (!matchesStudy((StudyNode)(list.elementAt(i)))) {
                list.removeElementAt(i); i--;
              }
            }
          }
          // If the # of displayed items has changed then reload the root node
          if (list.size() != displayedCount) {
            displayedCount = list.size();
            rootHtml = null;
            reload(getRoot());
          }
      }
      return list;
    }
    else {
      if (par instanceof PatientNode) {
        list = ((PatientNode)par).getChildren(true);
        if (filtering) {
          // Remove all studies that do not match the filters
          for (int i = 0; i < list.size(); i++) {
            if (!matchesStudy((StudyNode)(list.elementAt(i)))) {
              list.removeElementAt(i); i--;
            }
          }
        }
      }
      else if (par instanceof StudyNode) {
        list = ((StudyNode)par).getChildren(true);
        if (filtering) {
          // Remove all series that do not match the filters
          for (int i = 0; i < list.size(); i++) {
            if (!matchesSeries((SeriesNode)(list.elementAt(i)))) {
              list.removeElementAt(i); i--;
            }
          }
        }
      }
      else list = ((DicomRecord)par).getChildren(true);
      return list;
    }
  }

  private String buildRootHtml() {
	  StringBuffer s = new StringBuffer("");
	  // Level 1 shows studies. The title cell spans 8 columns in worklist mode and 9 otherwise,
	  // matching the number of header cells below it.
	  if (level == 1) {
      s.append("<html>");
      s.append("<table border=0 bgcolor='#FFFFFF' cellspacing=1 cellpadding=1>");
      s.append("<tr>");
      s.append("<td bgcolor='#FFFFFF' width='19'>&nbsp;</td>");
      if (worklist) s.append("<td bgcolor='#0063A8' colspan='8' align='center'><strong><font color='#FFFFFF' size='+1'><em>");
      else s.append("<td bgcolor='#0063A8' colspan='9' align='center'><strong><font color='#FFFFFF' size='+1'><em>");
      if (incomplete) {
        if (worklist) s.append( viewer.appConfig.messages.getString("findFrame.worklist.rootNodeIncompleteCaption"));
        else s.append( viewer.appConfig.messages.getString("findFrame.rootNodeIncompleteCaption"));
      }
      else s.append( viewer.appConfig.messages.getString("findFrame.worklist.rootNodeCompleteCaption") + "   (" + displayedCount + " " + viewer.appConfig.messages.getString("findFrame.itemsDisplayedCaption") + ")");
      // Worklist header: name, ID, description, physician, date, time, accession number, status (8
      // columns).
      if (worklist) {
        s.append("</em></font></strong></td>");
        s.append("</tr>");
        s.append("<tr>");
        s.append("<td bgcolor='#FFFFFF' width='19'>&nbsp;</td>");
        s.append("<td bgcolor='#0063A8' width='190'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientNameCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='115'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientIDCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='170'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyDescrCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='130'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.refPhysCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='70'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyDateCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='65'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyTimeCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='70'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyAccNumCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='125'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyStatusCaption"));
        s.append("</font></td>");
        s.append("</tr>");
        s.append("</table>");
        s.append("</html>");
      }
      else {
        s.append("</em></font></strong></td>");
        s.append("</tr>");
        s.append("<tr>");
        s.append("<td bgcolor='#FFFFFF' width='19'>&nbsp;</td>");
        s.append("<td bgcolor='#0063A8' width='190'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientNameCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='110'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientIDCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='70'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientBirthdateCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='30'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientSexCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='170'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyDescrCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='130'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.refPhysCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='70'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyDateCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='65'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyTimeCaption"));
        s.append("</font></td>");
        s.append("<td bgcolor='#0063A8' width='100'><font color='#FFFFFF'>");
        s.append(viewer.appConfig.messages.getString("findFrame.treeView.studyAccNumCaption"));
        s.append("</font></td>");
        s.append("</tr>");
        s.append("</table>");
        s.append("</html>");
      }
	  }
    else {
      s.append("<html>");
      s.append("<table border=0 bgcolor='#FFFFFF' cellspacing=1 cellpadding=1>");
      s.append("<tr>");
      s.append("<td bgcolor='#FFFFFF' width='19'>&nbsp;</td>");
      s.append("<td bgcolor='#666666' colspan='4' align='center'><strong><font color='#FFFFFF' size='+1'><em>");
      if (incomplete) s.append( viewer.appConfig.messages.getString("findFrame.rootNodeIncompleteCaption"));
      else s.append( viewer.appConfig.messages.getString("findFrame.rootNodeCompleteCaption") + "   (" + displayedCount + " " + viewer.appConfig.messages.getString("findFrame.itemsDisplayedCaption") + ")");
      s.append("</em></font></strong></td>");
      s.append("</tr>");
      s.append("<tr>");
      s.append("<td bgcolor='#FFFFFF' width='19'>&nbsp;</td>");
      s.append("<td bgcolor='#666666' width='315'><font color='#FFFFFF'>");
      s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientNameCaption"));
      s.append("</font></td>");
      s.append("<td bgcolor='#666666' width='150'><font color='#FFFFFF'>");
      s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientIDCaption"));
      s.append("</font></td>");
      s.append("<td bgcolor='#666666' width='125'><font color='#FFFFFF'>");
      s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientBirthdateCaption"));
      s.append("</font></td>");
      s.append("<td bgcolor='#666666' width='125'><font color='#FFFFFF'>");
      s.append(viewer.appConfig.messages.getString("findFrame.treeView.patientSexCaption"));
      s.append("</font></td>");
      s.append("</tr>");
      s.append("</table>");
      s.append("</html>");
    }
		return s.toString();
  }

	public void setLevel(int level) {
		this.level = level;
    rootHtml = null;
    reload(rootHtml);
	}

	public void setWorklistMode(boolean b) {
		this.worklist = b;
    rootHtml = null;
    reload(getRoot());
	}

	public void setBusy(boolean b) {
    this.incomplete = b;
    rootHtml = null;
    reload(getRoot());
	}
	
  /**
   * This function is called to enable the filtering feature.
   */
  public void applyFilter() {
    // Filter setters do not reload by themselves; this call applies whatever filters are set.
    filtering = true;
    reload(getRoot());
  }
  
  /**
   * This function clears all the current filters.
   */
  public void clearFilter() {
    patientNameText = "";
    patientNameMode = MATCH_PREFIX;
    patientIdText = "";
    patientIdMode = MATCH_PREFIX;
    studyDescrText = "";
    studyDescrMode = MATCH_PREFIX;
    refPhysText = "";
    refPhysMode = MATCH_PREFIX;
    accNumText = "";
    accNumMode = MATCH_PREFIX;
    modalityText = "";
    patientSexText = "";
    patientBirthdateText = "";
    studyDateFrom = null;
    studyDateTo = null;
    filtering = false;
    reload(getRoot());
  }
  
  /**
   * This function is called to specify the desired patient name filter
   * @param s the desired text
   * @param matchMode either MATCH_PREFIX, MATCH_CONTAINS or MATCH_EXACT
   */
  public void setPatientNameFilter(String s, int matchMode) {
    // Takes effect only at the next reload, such as the one triggered by applyFilter().
    patientNameText = s;
    patientNameMode = matchMode;
  }

  /**
   * This function is called to specify the desired patient ID filter
   * @param s the desired text
   * @param matchMode either MATCH_PREFIX, MATCH_CONTAINS or MATCH_EXACT
   */
  public void setPatientIdFilter(String s, int matchMode) {
    patientIdText = s;
    patientIdMode = matchMode;
  }

  /**
   * This function is called to specify the desired study description filter
   * @param s the desired text
   * @param matchMode either MATCH_PREFIX, MATCH_CONTAINS or MATCH_EXACT
   */
  public void setStudyDescrFilter(String s, int matchMode) {
    studyDescrText = s;
    studyDescrMode = matchMode;
  }
  
  /**
   * This function is called to specify the desired referring physician filter
   * @param s the desired text
   * @param matchMode either MATCH_PREFIX, MATCH_CONTAINS or MATCH_EXACT
   */
  public void setRefPhysFilter(String s, int matchMode) {
    refPhysText = s;
    refPhysMode = matchMode;
  }

  /**
   * This function is called to specify the desired accession # filter
   * @param s the desired text
   * @param matchMode either MATCH_PREFIX, MATCH_CONTAINS or MATCH_EXACT
   */
  public void setAccessionFilter(String s, int matchMode) {
    accNumText = s;
    accNumMode = matchMode;
  }
  
  /**
   * This function is called to specify the desired modality filter
   * @param s the desired modality
   */
  public void setModalityFilter(String s) {
    modalityText = s;
  }
  
  /**
   * This function is called to specify the start date in the desired date range
   * @param date the desired date
   */
  public void setFromDate(Date date) {
    studyDateFrom = date;
  }

  /**
   * This function is called to specify the end date in the desired date range
   * @param date the desired date
   */
  public void setToDate(Date date) {
    studyDateTo = date;
  }
  
  /**
   * This function is called when filtering patients.
   * Returns true if the patient itself matches the current filters and, at
   * level 0, at least one study of this patient matches them as well;
   * otherwise, it returns false.
   */
  private boolean matchesPatient(PatientNode patient) {
    String patientName = (patient.getPatientName()).toUpperCase().trim();
    String patientId = (patient.getPatientId()).toUpperCase().trim();
    boolean nameOK = false, idOK = false;
    
    // At level 0 a patient is kept only if one of its studies matches. matchesStudy skips the
    // patient check at level 0, so the two methods never call each other in a loop.
    if (level == 0) {
      Vector studies = patient.getChildrenOfType("STUDY",false);
      boolean ok = false;
      for (int i =  0; i < studies.size(); i++) {
        ok = matchesStudy((StudyNode)(studies.elementAt(i)));
        if (ok) break;
      }
      if (!ok) return false;
    }

    // An empty filter text matches every patient.
    if (patientNameText.equalsIgnoreCase("")) nameOK = true;
    else {
      if (patientNameMode == MATCH_PREFIX) {
        // Both sides are upper-cased and trimmed, so matching ignores case and surrounding spaces.
        if (patientName.startsWith(patientNameText.toUpperCase().trim())) nameOK = true;
      }
      else if (patientNameMode == MATCH_CONTAINS) {
        if (patientName.indexOf(patientNameText.toUpperCase().trim()) != -1) nameOK = true;
      }
      if (patientNameMode == MATCH_EXACT) {
        if (patientName.equalsIgnoreCase(patientNameText.trim())) nameOK = true;
      }
    }
    if (!nameOK) return false;

    if (patientIdText.equalsIgnoreCase("")) idOK = true;
    else {
      if (patientIdMode == MATCH_PREFIX) {
        if (patientId.startsWith(patientIdText.toUpperCase().trim())) idOK = true;
      }
      else if (patientIdMode == MATCH_CONTAINS) {
        if (patientId.indexOf(patientIdText.toUpperCase().trim()) != -1) idOK = true;
      }
      else if (patientIdMode == MATCH_EXACT) {
        if (patientId.equalsIgnoreCase(patientIdText.trim())) idOK = true;
      }
    }
    if (!idOK) return false;

    return true;
  }
  
  /**
   * This function is called when filtering studies.
   * If at least one series for this study matches the current filters and if the
   * study itself (and, at level 1, its patient) matches the current filters then
   * this function returns true; otherwise, it returns false.
   */
  private boolean matchesStudy(StudyNode study) {
    if (level == 1) {
      // At level 1 the study's patient must also pass; matchesPatient skips its study check at
      // this level, so no recursion results.
      PatientNode patient = (PatientNode)study.getParent();
      if (patient != null && !matchesPatient(patient)) return false;
    }
    // A study with no series, or with no series that passes the modality filter, is always
    // rejected.
    Vector series = study.getChildrenOfType("SERIES",false);
    boolean ok = false;
    for (int i =  0; i < series.size(); i++) {
      ok = matchesSeries((SeriesNode)(series.elementAt(i)));
      if (ok) break;
    }
    if (!ok) return false;
    
    String descr = study.getStudyDescription().toUpperCase().trim();
    String acc = study.getAccessionNumber().toUpperCase().trim();
    String refPhys = study.getReferringPhysician().toUpperCase().trim();
    // The study date is formatted and reparsed strictly as "y.M.d". If that fails, d becomes empty
    // and any date bound then rejects the study.
    String d = DateValue.formatDate(study.getStudyDate());
    Date studyDate = null;
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("y.M.d");
      dateFormat.setLenient(false);
      studyDate = dateFormat.parse(d); 
    }
    catch (Exception e) { d = "";}
    boolean descrOK = false;
    boolean refPhysOK = false;
    boolean accOK = false;
    boolean fromOK = false;
    boolean toOK = false;
    
    if (studyDescrText.equalsIgnoreCase("")) descrOK = true;
    else {
      if (studyDescrMode == MATCH_PREFIX) {
        if (descr.startsWith(studyDescrText.trim().toUpperCase())) descrOK = true;
      }
      else if (studyDescrMode == MATCH_CONTAINS) {
        if (descr.indexOf(studyDescrText.trim().toUpperCase()) != -1) descrOK = true;
      }
      else if (studyDescrMode == MATCH_EXACT) {
        if (descr.equalsIgnoreCase(studyDescrText.trim())) descrOK = true;
      }
    }
    if (!descrOK) return false;
    
    if (refPhysText.equalsIgnoreCase("")) refPhysOK = true;
    else {
      if (refPhysMode == MATCH_PREFIX) {
        if (refPhys.startsWith(refPhysText.trim().toUpperCase())) refPhysOK = true;
      }
      else if (refPhysMode == MATCH_CONTAINS) {
        if (refPhys.indexOf(refPhysText.trim().toUpperCase()) != -1) refPhysOK = true;
      }
      else if (refPhysMode == MATCH_EXACT) {
        if (refPhys.equalsIgnoreCase(refPhysText.trim())) refPhysOK = true;
      }
    }
    if (!refPhysOK) return false;
    
    if (accNumText.equalsIgnoreCase("")) accOK = true;
    else {
      if (accNumMode == MATCH_PREFIX) {
        if (acc.startsWith(accNumText.trim().toUpperCase())) accOK = true;
      }
      else if (accNumMode == MATCH_CONTAINS) {
        if (acc.indexOf(accNumText.trim().toUpperCase()) != -1) accOK = true;
      }
      else if (accNumMode == MATCH_EXACT) {
        if (acc.equalsIgnoreCase(accNumText.trim())) accOK = true;
      }
    }
    if (!accOK) return false;
    
    // With no "from" date set, every study passes, including those without a parsable date.
    if (studyDateFrom == null) fromOK = true;
    else if (d.equalsIgnoreCase("")) fromOK = false;
    else {
      // Both date bounds are inclusive: a study dated exactly on the bound passes.
      if (studyDate.after(studyDateFrom) || studyDate.equals(studyDateFrom)) fromOK = true;
    }
    if (!fromOK) return false;
    
    if (studyDateTo == null) toOK = true;
    else if (d.equalsIgnoreCase("")) toOK = false;
    else {
      if (studyDate.before(studyDateTo) || studyDate.equals(studyDateTo)) toOK = true;
    }
    if (!toOK) return false;
    
    return true;
  }
  
  /**
   * This function is called when filtering series.
   */
  private boolean matchesSeries(SeriesNode series) {
    String mod = series.getModality().toUpperCase().trim();
    boolean modOK = false;
    
    // An empty modality filter accepts any series; otherwise the match is exact and ignores case.
    if (modalityText.equalsIgnoreCase("")) modOK = true;
    else {
      if (mod.equalsIgnoreCase(modalityText.toUpperCase().trim())) modOK = true;
    }
    return modOK;
  }

}
