/*
 * Picks a rendering component for each tree cell by the value's runtime type. Each listed record
 * or node type gets a fresh TreeRowView, built from the viewer, the node, whether the
 * query/retrieve level is StudyRoot, and the node's selected flag. A string value gets a JLabel
 * with the study icon, cached per string. Any other value gets null.
 */
package imageviewer.ui;

import renlador.model.DicomRecord;
import renlador.model.EncapsulatedDocument;
import renlador.model.ImageRecord;
import renlador.model.KeyObjectDocument;
import renlador.model.PatientNode;
import renlador.model.PresentationState;
import renlador.model.RtDose;
import renlador.model.RtPlanRecord;
import renlador.model.RtStructureSet;
import renlador.model.RtTreatmentRecord;
import renlador.model.SeriesNode;
import renlador.model.SrDocument;
import renlador.model.StudyNode;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * The TreeNode renderer builds an appropriate panel for the given tree node
 * object for display in a tree component.
 */
public class TreeNodeRenderer implements TreeCellRenderer {
  /**
   * Set once by the constructor; every render call reads the viewer's settings from it.
   */
  private ImageViewer viewer = null;
  /**
   * Loaded once for the class from the classpath and shared by every cached string label.
   */
  private static ImageIcon studyIcon = new ImageIcon( TreeNodeRenderer.class.getResource( "/imageviewer/images/Study.png"));
  /**
   * Maps each distinct string value to its label; nothing in this class removes entries, so it
   * grows by one per new string rendered.
   */
  private Hashtable templates = new Hashtable(2);

  /**
   * Constructor
   * @param view reference to the viewer main window
   */
  public TreeNodeRenderer(ImageViewer view) {
        viewer = view;
  }

  /**
   * Returns a row view for the given record node, or a cached label with
   * the study icon for a string value; null for any other value.
   */
  public Component getTreeCellRendererComponent(javax.swing.JTree tree,
          java.lang.Object value, boolean selected, boolean expanded,
          boolean leaf, int row, boolean hasFocus) 
   {
    // Stays false for values that are not a DicomRecord, such as string labels.
    boolean doSel = false;
        if (value instanceof DicomRecord) {
            doSel = ((DicomRecord)value).getSelected();
        }
    // Evaluated on every call, so a change to the setting shows at the next repaint; the
    // comparison ignores case, so "studyroot" also counts.
    boolean viewStudy = this.viewer.settings.queryRetrieveLevel.equalsIgnoreCase("StudyRoot");
    if (value instanceof PatientNode) {
      PatientNode node = (PatientNode) value;

      // A new row view is built on every call, and every type passes 0 as the last argument.
      TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
      return renderer;
    } else if (value instanceof StudyNode) {
        StudyNode node = (StudyNode) value;
        // The tree is compared with the find frame's patient tree, but both branches build an
        // identical row view.
        if ( tree.equals( this.viewer.findFrame.patientTree))
        {
          TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
          return renderer;
        }
        else
        {
          TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
          return renderer;
        }
    } else if (value instanceof SeriesNode) {
          SeriesNode node = (SeriesNode) value;
          
          TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
          return renderer;
     } else if (value instanceof ImageRecord) {
            ImageRecord node = (ImageRecord) value;

            TreeRowView renderer = new TreeRowView(this.viewer,node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof EncapsulatedDocument) {
            EncapsulatedDocument node = (EncapsulatedDocument) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof PresentationState) {
            PresentationState node = (PresentationState) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof RtDose) {
            RtDose node = (RtDose) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof RtStructureSet) {
            RtStructureSet node = (RtStructureSet) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof RtPlanRecord) {
            RtPlanRecord node = (RtPlanRecord) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof RtTreatmentRecord) {
            RtTreatmentRecord node = (RtTreatmentRecord) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof SrDocument) {
            SrDocument node = (SrDocument) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof KeyObjectDocument) {
            KeyObjectDocument node = (KeyObjectDocument) value;

            TreeRowView renderer = new TreeRowView(this.viewer, node, viewStudy, doSel, 0);
            return renderer;
     } else if (value instanceof String) {
        // A cached label is returned for a repeated string, so string rows ignore the selected,
        // expanded and focus arguments and look the same in every state.
        JLabel template = (JLabel) templates.get(value);
        if (template != null) {
            return template;
        }
        else {
            // Built only once per distinct string, so the font, icon and text set here persist for
            // all later renders of that value.
            template = new JLabel();
            template.setFont(SwingUtils.defaultFont);
            template.setIcon(studyIcon);
            template.setText((String) value);
            templates.put(value, template);
            return template;
        }
      } else
      {
         // Reached for unlisted types and for a null value, since instanceof is false for null.
         return(null);
      }
  }
}
