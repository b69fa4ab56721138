/*
 * Shows one study as a horizontal strip: an HTML label with patient name, study description and
 * date, a right-arrow label, then one ThumbnailPanel per frame in sorted order. The static create
 * method builds the panel and adds the two labels first. addImage relies on that by inserting each
 * thumbnail at child position insertPosition+2, while the entries Vector holds only the
 * thumbnails. The selection methods walk entries and set each thumbnail's selected flag, and
 * collectSelected gathers the selected ones for callers. setRowIndex needs infoLabel, so it works
 * only on panels made by create.
 */
package imageviewer.toolbar;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import renlador.value.UnsignedShortElement;

import imageviewer.ImageViewer;
import imageviewer.display.ThumbnailPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SeriesPanel extends JPanel {

   private ImageViewer viewer = null;
   private String title = "";
   private int rowIndex = 0;

   private JLabel infoLabel = null;
   private JLabel arrowLabel = null;
   /**
    * Holds the ThumbnailPanel objects in the same order as the thumbnail children, which follow
    * the two labels.
    */
   private Vector entries = new Vector();

   /**
    * Orders panels by their first frame's compareTo. A panel with no frames sorts before one that
    * has frames, and a non-SeriesPanel argument gives -1.
    */
   public int compareTo2(Object obj) {
      if (obj instanceof SeriesPanel) {
         SeriesPanel seriesPanel = (SeriesPanel)obj;
         DicomFrame frame1 = getImageAt(0);
         DicomFrame frame2 = seriesPanel.getImageAt(0);

         if (frame1 == null) return -1;
         else if (frame2 == null) return 1;

         return frame1.compareTo(frame2);
      }
      else {
         return -1;
      }
   }

   public SeriesPanel(ImageViewer viewer, String title) {
      this.viewer = viewer;
      this.title = title;
   }

   /**
    * Returns the frame shown by the thumbnail at that position, or null when the index is out of
    * range, as on an empty panel.
    */
   public DicomFrame getImageAt(int index) {
      if (index >= 0 && index < entries.size())
         return ((ThumbnailPanel)entries.elementAt(index)).getImage2();
      else
         return null;
   }

   public String getTitle() {
      return this.title;
   }

   /**
    * Alternates stripe colours: even rows get a dark grey background with light grey text, and odd
    * rows get light grey with black text. infoLabel must already exist, as set by create.
    */
   public void setRowIndex(int index) {
      rowIndex = index;
      Color color1 = null;
      Color color2 = null;
      if (rowIndex % 2 == 0) {
         color1 = Color.DARK_GRAY;
         color2 = Color.LIGHT_GRAY;
      }
      else {
         color1 = Color.LIGHT_GRAY;
         color2 = Color.BLACK;
      }
      setBackground(color1);
      infoLabel.setForeground(color2);
   }

   /**
    * Thumbnails whose frame index is not 0 are gathered first and removed afterwards, so the
    * entries Vector is not changed while it is being indexed. Each one is removed from both the
    * Vector and the panel's children.
    */
   public void removeDeleted() {
      Vector v = new Vector();

      for (int index = 0;index < entries.size(); index++) {
         ThumbnailPanel ttp = (ThumbnailPanel)entries.elementAt(index);
         if (ttp.getImage2().getIndex() != 0) {
            v.addElement(ttp);
         }
      }

      if (v.size() > 0) {
         entries.removeAll(v);
         for (int index = 0; index < v.size(); index++)
            remove((ThumbnailPanel)v.elementAt(index));
      }
   }

   public void addImage(DicomFrame frame) {

      ImageSeries series = frame.getSeries();

      boolean shiftMode = false;

      int insertPosition = -1;
      int index;

      // One pass both rejects a duplicate frame (by equals) and finds the first entry that
      // compares greater than the new frame, which is where the new frame goes. Example: with
      // entries A, C, D and new frame B, C is the first greater entry, so insertPosition is 1, B
      // becomes child 3, and C and D are renumbered to 2 and 3. With no greater entry, the frame
      // is appended.
      for (index = 0; index < entries.size(); index++) {
         ThumbnailPanel tp = (ThumbnailPanel)entries.elementAt(index);

         if (tp.getImage2().equals(frame))
            return;

         else if (tp.getImage2().compareTo(frame) > 0) {
            if (insertPosition < 0) {
               insertPosition = index;
               shiftMode = true;
            }
         }
      }

      if (insertPosition == -1) insertPosition = index;

      ThumbnailPanel tp = new ThumbnailPanel(viewer, this, insertPosition);
      tp.setPosition(0);
      // The tooltip shows the frame's series UID.
      tp.setToolTipText(series.getSeriesUid());

      BufferedImage image = null;

      tp.setImage(frame, createThumbnail(frame, insertPosition+1));

      entries.insertElementAt(tp, insertPosition);

      if (shiftMode) {
         for (index = insertPosition+1; index < entries.size(); index++)
            ((ThumbnailPanel)entries.elementAt(index)).setIndex(index);
      }

      // The offset is 2 because the info and arrow labels occupy the first two child positions.
      add(tp, insertPosition+2);
      revalidate();
   }

   public void deselectAll() {
      for (int sPos = 0; sPos < entries.size();sPos++) {
         ThumbnailPanel ttp = (ThumbnailPanel)entries.elementAt(sPos);
         if (ttp.isSelected())
            ttp.setSelected(false);
      }
   }

   /**
    * Selects a contiguous run: selection starts at the first entry already selected and stops once
    * an entry's index exceeds the given index. Example: with indexes 0 to 4 and only 1 selected,
    * selectUpTo(3) leaves 1, 2 and 3 selected and clears 0 and 4.
    */
   public void selectUpTo(int index) {
      boolean selecting = false;

      for (int sPos = 0; sPos < entries.size();sPos++) {
         ThumbnailPanel ttp = (ThumbnailPanel)entries.elementAt(sPos);
         if (ttp.isSelected())
            selecting = true;

         if (ttp.getIndex() > index)
            selecting = false;

         ttp.setSelected(selecting);
      }
   }

   /**
    * Every thumbnail whose frame equals f is changed, not only the first one.
    */
   public void setImageSelected(DicomFrame f, boolean selected) {
      for (int sPos = 0; sPos < entries.size();sPos++) {
         ThumbnailPanel ttp = (ThumbnailPanel)entries.elementAt(sPos);
         if (ttp.getImage2().equals(f))
            ttp.setSelected(selected);
      }
   }

   /**
    * Adds the ThumbnailPanel objects, not their frames, in strip order.
    */
   public void collectSelected(Vector someVector) {
      for (int sPos = 0; sPos < entries.size();sPos++) {
         ThumbnailPanel ttp = (ThumbnailPanel)entries.elementAt(sPos);
         if (ttp.isSelected())
            someVector.addElement(ttp);
      }
   }

   private BufferedImage createThumbnail(DicomFrame frame, int pos) {

      int width = 0;
      float resizeFactor = 1f;

      DicomObject dicom = frame.getDicomObject();

      // Without a DICOM object there is no thumbnail, and addImage then passes a null image to
      // setImage.
      if (dicom == null) return null;

      // image rows element
      DicomElement e = dicom.getElement("0028,0010");
      int height = 0;

      // The rows value from the DICOM header is used only when the frame's source UID is empty;
      // otherwise the height comes from the rendered image.
      if (e != null && frame.getSourceUid().length() == 0)
         height = ((UnsignedShortElement)e).getValues()[0];
      else
         height = frame.getRenderedImage().getHeight();

      // Scales the frame's height to the thumbnail size minus 6 pixels, never enlarging it.
      // Example: thumbnailsSize 70 and 512 rows give 64/512 = 0.125, while a 40-row image gives
      // 1.6, which is capped to 1.
      resizeFactor = (viewer.settings.thumbnailsSize-6f)/(float)height;
      if (resizeFactor > 1)
         resizeFactor = 1f;

      BufferedImage image = frame.getBufferedImage(resizeFactor, 1);
      return image;
   }

   /**
    * Returns the x position of the first thumbnail whose frame belongs to the series, or -1 when
    * none does.
    */
   public int getEntryX(ImageSeries series) {
      for (int pos = 0; pos < entries.size(); pos++) {
         ThumbnailPanel tp = (ThumbnailPanel)entries.elementAt(pos);
         if (tp.getImage2().getSeries().equals(series))
            return tp.getX();
      }
      return -1;
   }


   public static SeriesPanel create(ImageViewer viewer, DicomFrame frame) {
      BufferedImage thumbnail = null;

      ImageSeries series = frame.getSeries();

      DicomObject dicom = frame.getDicomObject();

      // Without a DICOM object or a series, no panel is made and null is returned, so callers must
      // check the result.
      if (dicom == null || series == null) return null;

      String name = dicom.getPatientName();
      String desc = dicom.getStudyDescription();
      String date = dicom.getStudyDate();

      // Each field is HTML-escaped because JLabel renders text that starts with <html> as markup.
      String finalText = "<html>" + escapeHtml(PersonNameValue.formatName(name)) + "<br/>" + escapeHtml(desc) + "<br/>" + escapeHtml(DateValue.formatDate(date)) + "</html>";

      // The study UID becomes the title that getTitle returns.
      SeriesPanel sp = new SeriesPanel(viewer, dicom.getStudyUid());

      Color color1 = Color.DARK_GRAY;
      Color color2 = Color.LIGHT_GRAY;

      sp.setBackground(color1);

      sp.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));

      sp.infoLabel = new JLabel(finalText);
      sp.infoLabel.setForeground(color2);
      sp.infoLabel.setBackground(Color.GRAY);
      // The label keeps its natural width, but its height is forced to the thumbnail size so it
      // lines up with the thumbnails.
      sp.infoLabel.setPreferredSize(new Dimension((int)sp.infoLabel.getPreferredSize().getWidth(), viewer.settings.thumbnailsSize));

      // Adding the info label and then the arrow label fixes them at child positions 0 and 1,
      // which addImage's +2 offset depends on.
      sp.add(sp.infoLabel);
      sp.arrowLabel = new JLabel();
      viewer.configureLabel(sp.arrowLabel, null, null, null, "RightArrow.png", false);
      sp.arrowLabel.setForeground(color2);
      sp.add(sp.arrowLabel);

      return sp;
   }

   /**
    * Replaces the five HTML-special characters with entities; for example, Tom & Jerry becomes Tom
    * &amp; Jerry. A null argument becomes the text null through String.valueOf.
    */
   private static String escapeHtml(String s) {
      String text = String.valueOf(s);
      StringBuffer sb = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
}
