/*
 * Draws one fixed-size row of a DICOM browser tree for a single record, such as a patient, study,
 * series, image, or one of several document and RT objects. The constructor uses the record's
 * runtime type to pick the row's pixel size, fill and header colours, and icon. The record type
 * and the flags then choose which text columns paintComponent draws. Each column is drawn by
 * drawColumn or drawLabelColumn, which shorten the text to fit and return the x position where the
 * next column starts. paintComponent threads the xOffset field through these successive calls and
 * restores it at the end. When findFrame is set, most record types get a two-band row, with
 * captions from the viewer's message bundle on top and values below.
 */
package imageviewer.ui;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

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
import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import renlador.value.TimeValue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 *  Row view for a DICOM tree node.
 */
public final class TreeRowView extends JComponent
{
  /** Row height */
  public static int rowHeight = 20;

  /**
   * Pixel width, fixed in the constructor from the record type. The size getters, getWidth and
   * setBounds all report this value, so the row never stretches with its container.
   */
  private int width;
  /**
   * Either rowHeight or twice it. Any value other than rowHeight makes paintComponent draw the
   * two-band caption-and-value layout.
   */
  private int height;

  /** Application viewer */
  private ImageViewer viewer = null;

  /**
   * Record whose fields are shown. Its runtime type selects every layout branch, both in the
   * constructor and in paintComponent.
   */
  private DicomRecord node = null;
  /**
   * When true, a collapsed study row also shows the parent patient's columns. It is tested before
   * findFrame, so it wins when both are set.
   */
  private boolean showDetail = true;
  /**
   * Selects the captioned two-band layout for most record types. The captions are looked up
   * through viewer, so viewer must be non-null whenever such a row is painted with this flag on.
   */
  private boolean findFrame = false;
  /**
   * Numeric code used only to choose the icon: 1 and 2 for expanded studies, 3 for series, and 5
   * for the leaf record types. Any other value gives the type's normal icon.
   */
  private int state = 0;
  /**
   * Drawn at x 0 inside the left margin. It stays null for record types that match no branch, and
   * then no icon is painted.
   */
  private Image icon = null;
  private Color textColor = Color.BLACK;
  /**
   * Caption text colour, drawn on headerColor in the top band.
   */
  private Color labelColor = Color.WHITE;
  /**
   * Used both for the band outlines and for the vertical separator at the left of each column.
   */
  private Color borderColor = Color.WHITE;
  /**
   * Background of the value band, or of the whole row when it is a single band.
   */
  private Color fillColor = null;
  /**
   * Background of the caption band; it is painted only when height differs from rowHeight.
   */
  private Color headerColor = null;
  /**
   * Left margin reserved for the icon. During paintComponent it also serves as the running column
   * cursor, and it is reset to its starting value when painting ends.
   */
  private int xOffset = 20;

  /**
   * Icons are loaded once from the classpath when the class is initialised and are shared by every
   * row.
   */
  private static Image patientIcon =
    (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Patient.png"))).getImage();
  private static Image studyIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Study.png"))).getImage();
  /**
   * Replaces the normal icon when state carries the matching code for the row's type. This applies
   * to expanded studies, series and leaf records alike.
   */
  private static Image downloadStudyIcon =
    (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/DownloadStudy.png"))).getImage();
  private static Image studyPrefetchedIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/StudyPrefetched.png"))).getImage();
  private static Image seriesIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Series.png"))).getImage();
  private static Image imageIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Image.png"))).getImage();
  private static Image equipmentIcon =
    (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Equipment.png"))).getImage();
  private static Image reportIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Report.png"))).getImage();
  private static Image pdfIcon = (new ImageIcon(TreeRowView.class.getResource("/imageviewer/images/Pdf.png"))).getImage();

  /**
   * All sizing and icon decisions are made here once. Changing the node's expanded flag or any of
   * these arguments later does not resize an existing row, so a new view is needed for a different
   * layout.
   */
  public TreeRowView(ImageViewer viewer, DicomRecord node, boolean showDetail,
    boolean findFrame, int state)
  {
    this.viewer = viewer;
    this.node = node;
    this.showDetail = showDetail;
    this.findFrame = findFrame;
    this.state = state;

    // Each branch sets width to the margin plus the column widths that paintComponent draws for
    // that type. For a patient row, 315+150+125+125 plus 3 gives 718. Keep these constants in step
    // with the widths passed in paintComponent.
    if (node instanceof PatientNode)
    {
      PatientNode patientNode = (PatientNode) node;
      width = xOffset + 718;
      height = rowHeight;
      fillColor = new Color(235, 235, 235);
      headerColor = new Color(102, 102, 102);
      icon = patientIcon;
    }
    else if (node instanceof StudyNode)
    {
      StudyNode studyNode = (StudyNode) node;
      // An expanded study is always a single band, whatever findFrame and showDetail say.
      if (studyNode.isExpanded())
      {
        width = xOffset + 941;
        height = rowHeight;
      }
      else
      {
        if (this.showDetail)
          width = xOffset + 942;
        else
          width = xOffset + 633;

        // A collapsed study gets two bands only when findFrame is set and showDetail is not. This
        // matches paintComponent, where showDetail is tested first.
        if (findFrame)
        {
          if (!this.showDetail)
            height = rowHeight * 2;
          else
            height = rowHeight;
        }
        else
          height = rowHeight;
      }

      fillColor = new Color(207, 235, 255);
      headerColor = new Color(0, 99, 168);

      // The state codes 1 and 2 change only an expanded study's icon; a collapsed study always
      // shows the plain study icon.
      if(studyNode.isExpanded())
      {
        if(state == 1)
          icon = downloadStudyIcon;
        else if(state == 2)
          icon = studyPrefetchedIcon;
        else
          icon = studyIcon;
      }
      else
      {
        icon = studyIcon;
      }
    }
    else if (node instanceof SeriesNode)
    {
      SeriesNode seriesNode = (SeriesNode) node;
      width = xOffset + 482;
      // With rowHeight 20, a find-frame series row is 40 pixels tall: captions in y 0 to 20 and
      // values in y 20 to 40.
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(255, 231, 203);
      headerColor = new Color(157, 85, 1);

      // For series only state 3 swaps the icon; the leaf types below use state 5 instead.
      if (state == 3)
        icon = downloadStudyIcon;
      else
        icon = seriesIcon;
    }
    else if (node instanceof ImageRecord)
    {
      ImageRecord imageNode = (ImageRecord) node;
      width = xOffset + 301;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      // Image rows and all record types after them share this green fill and header colour. They
      // differ only in width and icon.
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = imageIcon;
    }
    else if (node instanceof EncapsulatedDocument)
    {
      EncapsulatedDocument encapsulatedDocNode = (EncapsulatedDocument) node;
      width = xOffset + 301;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = pdfIcon;
    }
    else if (node instanceof PresentationState)
    {
      PresentationState psNode = (PresentationState) node;
      // One 150-pixel column holds the instance number, so the width is just the margin plus 150.
      width = xOffset + 150;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = equipmentIcon;
    }
    else if (node instanceof RtDose)
    {
      RtDose rtDoseNode = (RtDose) node;
      width = xOffset + 150;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = equipmentIcon;
    }
    else if (node instanceof RtStructureSet)
    {
      RtStructureSet rtSsNode = (RtStructureSet) node;
      width = xOffset + 150;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = equipmentIcon;
    }
    else if (node instanceof RtPlanRecord)
    {
      RtPlanRecord rtPlanNode = (RtPlanRecord) node;
      width = xOffset + 150;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = equipmentIcon;
    }
    else if (node instanceof RtTreatmentRecord)
    {
      RtTreatmentRecord rtRecNode = (RtTreatmentRecord) node;
      width = xOffset + 150;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = equipmentIcon;
    }
    else if (node instanceof SrDocument)
    {
      SrDocument srDocNode = (SrDocument) node;
      // Four columns of 150+150+100+100 plus 3 give 503.
      width = xOffset + 503;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = reportIcon;
    }
    else if (node instanceof KeyObjectDocument)
    {
      KeyObjectDocument koNode = (KeyObjectDocument) node;
      width = xOffset + 352;
      if (findFrame)
        height = rowHeight * 2;
      else
        height = rowHeight;
      fillColor = new Color(211, 255, 218);
      headerColor = new Color(0, 106, 17);

      if (state == 5)
        icon = downloadStudyIcon;
      else
        icon = reportIcon;
    }
    else
    {
      // Any other record type ends up here: white background, no icon, and no text, since no paint
      // branch matches it. The height is the literal 20, so the single-band paint path is taken
      // only while rowHeight is 20.
      width = xOffset + 700;
      height = 20;
      fillColor = Color.WHITE;
      headerColor = new Color(0, 99, 168);
    }

    // No child components are laid out; all content is painted directly.
    this.setLayout(null);
    this.setPreferredSize(new Dimension(width, height));
  }

  // ========== overridden methods ========================

  public Dimension getMinimumSize()
  {
    // Minimum, preferred and maximum sizes all return a new Dimension of the fixed size, so a
    // layout manager sees a rigid row.
    return new Dimension(width, height);
  }

  public Dimension getPreferredSize()
  {
    return this.getMinimumSize();
  }

  public Dimension getMaximumSize()
  {
    return this.getMinimumSize();
  }

  /**
   * getWidth and getHeight report the constructor's size rather than the bounds Swing assigned.
   * Any code sizing or clipping against them always gets the fixed values.
   */
  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public void setBounds(int x, int y, int w, int h)
  {
    // The requested width and height are discarded and only the position is honoured, which keeps
    // the real bounds equal to the fixed size.
    super.setBounds(x, y, width, height);
  }

  /**
   * Painting writes the xOffset field while walking across the columns. Synchronizing on the view
   * keeps two overlapping calls on the same row from interleaving those writes.
   */
  public synchronized void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    // drawing the columns advances xOffset; remember the start to restore it afterwards
    int startOffset = xOffset;
    // Centres the icon vertically. For a 40-pixel row and a 16-pixel-high icon, the image is drawn
    // at y 12.
    if (icon != null)
      g2.drawImage(icon, 0, (height - icon.getHeight(null)) / 2, null);
    // A single band gets only the fill colour. A two-band row paints headerColor from y 0 to
    // rowHeight and fillColor from rowHeight to twice that, each outlined in borderColor.
    if (height == rowHeight)
    {
      g2.setColor(fillColor);
      g2.fillRect(xOffset, 0, width - xOffset, rowHeight);
      g2.setColor(borderColor);
      g2.drawRect(xOffset, 0, width - xOffset, rowHeight);
    }
    else
    {
      g2.setColor(headerColor);
      g2.fillRect(xOffset, 0, width - xOffset, rowHeight);
      g2.setColor(borderColor);
      g2.drawRect(xOffset, 0, width - xOffset, rowHeight);
      g2.setColor(fillColor);
      g2.fillRect(xOffset, rowHeight, width - xOffset, rowHeight);
      g2.setColor(borderColor);
      g2.drawRect(xOffset, rowHeight, width - xOffset, rowHeight);
    }

    // drawColumn and drawLabelColumn measure with the same defaultFont, so their shortening
    // matches what is actually drawn.
    g2.setFont(SwingUtils.defaultFont);
    /** Draw column value */

    if (node instanceof PatientNode)
    {
      // Patient rows have no findFrame variant and always use four single-band columns.
      PatientNode n = (PatientNode) node;
      xOffset = drawColumn(g2, PersonNameValue.formatName(n.getPatientName()), xOffset, 0, 315);
      xOffset = drawColumn(g2, n.getPatientId(), xOffset, 0, 150);
      xOffset = drawColumn(g2, DateValue.formatDate(n.getBirthDate()), xOffset, 0, 125);
      xOffset = drawColumn(g2, n.getPatientSex(), xOffset, 0, 125);
    }
    else if (node instanceof StudyNode)
    {
      StudyNode n = (StudyNode) node;
      // isExpanded is read again at paint time. This branch therefore follows the current flag,
      // while the size follows the flag as it was at construction.
      if (n.isExpanded())
      {
        // Patient columns fall back to empty strings when the study's parent is not a PatientNode.
        String patientName = "";
        String patientId = "";
        if (node.getParent() instanceof PatientNode)
        {
          PatientNode patientNode = (PatientNode) node.getParent();
          patientName = PersonNameValue.formatName(patientNode.getPatientName());
          patientId = patientNode.getPatientId();
        }
        // Builds a comma-separated list of fixed keywords, one for each flag that returns true, in
        // this order. The length check adds a comma only once something is already present. For
        // example, the study-date and accession-number flags give "READ,TRAN"; no flags give an
        // empty column.
        String optionalKey = "";
        if(n.isStudyDateShown())
          optionalKey = optionalKey + "READ";

        if(n.isStudyTimeShown())
        {
          if(optionalKey.length() > 1)
            optionalKey = optionalKey + ",";
          optionalKey = optionalKey + "DICT";
        }

        if(n.isAccessionNumberShown())
        {
          if(optionalKey.length() > 1)
            optionalKey = optionalKey + ",";
          optionalKey = optionalKey + "TRAN";
        }

        if(n.isStudyDescriptionShown())
        {
          if(optionalKey.length() > 1)
            optionalKey = optionalKey + ",";
          optionalKey = optionalKey + "REPORTED";
        }

        if(n.isReferringPhysicianShown())
        {
          if(optionalKey.length() > 1)
            optionalKey = optionalKey + ",";
          optionalKey = optionalKey + "COMPLETE";
        }

        if(n.isPatientNameShown())
        {
          if(optionalKey.length() > 1)
            optionalKey = optionalKey + ",";
          optionalKey = optionalKey + "VERIFIED";
        }

        // Eight single-band columns. Each call returns the start of the next column, which becomes
        // the next call's x.
        xOffset = drawColumn(g2, patientName, xOffset, 0, 190);
        xOffset = drawColumn(g2, patientId, xOffset, 0, 115);
        xOffset = drawColumn(g2, n.getStudyDescription(), xOffset, 0, 170);
        xOffset = drawColumn(g2, PersonNameValue.formatName(n.getReferringPhysician()), xOffset, 0, 130);
        xOffset = drawColumn(g2, DateValue.formatDate(n.getStudyDate()), xOffset, 0, 70);
        xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getStudyTime()), xOffset, 0, 65);
        xOffset = drawColumn(g2, n.getAccessionNumber(), xOffset, 0, 70);
        xOffset = drawColumn(g2, optionalKey, xOffset, 0, 125);
      }
      else
      {
        // showDetail is checked before findFrame, so a detail row is always single-band even when
        // findFrame is set. This agrees with the height chosen in the constructor.
        if (showDetail)
        {
          String patientName = "";
          String patientId = "";
          String birthDate = "";
          String patientSex = "";
          if (node.getParent() instanceof PatientNode)
          {
            PatientNode patientNode = (PatientNode) node.getParent();
            patientName = PersonNameValue.formatName(patientNode.getPatientName());
            patientId = patientNode.getPatientId();
            birthDate = DateValue.formatDate(patientNode.getBirthDate());
            patientSex = patientNode.getPatientSex();
          }
          xOffset = drawColumn(g2, patientName, xOffset, 0, 190);
          xOffset = drawColumn(g2, patientId, xOffset, 0, 110);
          xOffset = drawColumn(g2, birthDate, xOffset, 0, 70);
          xOffset = drawColumn(g2, patientSex, xOffset, 0, 30);
          xOffset = drawColumn(g2, n.getStudyDescription(), xOffset, 0, 170);
          xOffset = drawColumn(g2, PersonNameValue.formatName(n.getReferringPhysician()), xOffset, 0, 130);
          xOffset = drawColumn(g2, DateValue.formatDate(n.getStudyDate()), xOffset, 0, 70);
          xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getStudyTime()), xOffset, 0, 65);
          xOffset = drawColumn(g2, n.getAccessionNumber(), xOffset, 0, 100);
        }
        else if (findFrame)
        {
          // Captions go in the top band at y 0. The cursor is then rewound so the values below use
          // the same x positions and widths as their captions.
          int xOffsetBackup = xOffset;
          xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.studyDescrCaption"), xOffset, 220);
          xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.refPhysCaption"), xOffset, 150);
          xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.studyDateCaption"), xOffset, 70);
          xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.studyTimeCaption"), xOffset, 70);
          xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.studyAccNumCaption"), xOffset, 120);

          xOffset = xOffsetBackup;
          // A yOffset of rowHeight places each value in the lower band, directly beneath its
          // caption.
          xOffset = drawColumn(g2, n.getStudyDescription(), xOffset, TreeRowView.rowHeight, 220);
          xOffset = drawColumn(g2, PersonNameValue.formatName(n.getReferringPhysician()), xOffset, TreeRowView.rowHeight, 150);
          xOffset = drawColumn(g2, DateValue.formatDate(n.getStudyDate()), xOffset, TreeRowView.rowHeight, 70);
          xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getStudyTime()), xOffset, TreeRowView.rowHeight, 70);
          xOffset = drawColumn(g2, n.getAccessionNumber(), xOffset, TreeRowView.rowHeight, 120);
        }
        else
        {
          // Without detail or findFrame, the same five study columns are drawn in a single band.
          xOffset = drawColumn(g2, n.getStudyDescription(), xOffset, 0, 220);
          xOffset = drawColumn(g2, PersonNameValue.formatName(n.getReferringPhysician()), xOffset, 0, 150);
          xOffset = drawColumn(g2, DateValue.formatDate(n.getStudyDate()), xOffset, 0, 70);
          xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getStudyTime()), xOffset, 0, 70);
          xOffset = drawColumn(g2, n.getAccessionNumber(), xOffset, 0, 120);
        }
      }
    }
    else if (node instanceof SeriesNode)
    {
      SeriesNode n = (SeriesNode) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.seriesNumberCaption"), xOffset, 100);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.seriesModalityCaption"), xOffset, 80);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.seriesDescrCaption"), xOffset, 300);

        xOffset = xOffsetBackup;
        // The values reuse the caption widths 100, 80 and 300, so each value lines up under its
        // caption.
        xOffset = drawColumn(g2, n.getSeriesNumber(), xOffset, TreeRowView.rowHeight, 100);
        xOffset = drawColumn(g2, n.getModality(), xOffset, TreeRowView.rowHeight, 80);
        xOffset = drawColumn(g2, n.getDescription(), xOffset, TreeRowView.rowHeight, 300);
      }
      else
      {
        xOffset = drawColumn(g2, n.getSeriesNumber(), xOffset, 0, 100);
        xOffset = drawColumn(g2, n.getModality(), xOffset, 0, 80);
        xOffset = drawColumn(g2, n.getDescription(), xOffset, 0, 300);
      }
    }
    else if (node instanceof ImageRecord)
    {
      ImageRecord n = (ImageRecord) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.imageNumberCaption"), xOffset, 150);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.numOfFramesCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getImageNumber(), xOffset, TreeRowView.rowHeight, 150);
        // A frame count of zero or less is shown as an empty cell rather than a number.
        if (n.getNumberOfFrames() > 0)
          xOffset = drawColumn(g2, "" + n.getNumberOfFrames(), xOffset, TreeRowView.rowHeight, 150);
        else
          xOffset = drawColumn(g2, "", xOffset, TreeRowView.rowHeight, 150);
      }
      else
      {
        xOffset = drawColumn(g2, n.getImageNumber(), xOffset, 0, 150);
        // Same rule as the find-frame branch: only a positive frame count is printed.
        if (n.getNumberOfFrames() > 0)
          xOffset = drawColumn(g2, "" + n.getNumberOfFrames(), xOffset, 0, 150);
        else
          xOffset = drawColumn(g2, "", xOffset, 0, 150);
      }
    }
    else if (node instanceof EncapsulatedDocument)
    {
      EncapsulatedDocument n = (EncapsulatedDocument) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.docTitleCaption"), xOffset, 150);
        // The second caption reuses the image-number caption key for the column that holds
        // getNumber().
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.imageNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getDocumentTitle(), xOffset, TreeRowView.rowHeight, 150);
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
      {
        xOffset = drawColumn(g2, n.getDocumentTitle(), xOffset, 0, 150);
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
      }
    }
    else if (node instanceof PresentationState)
    {
      PresentationState n = (PresentationState) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.psNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
    }
    else if (node instanceof RtDose)
    {
      RtDose n = (RtDose) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        // The RT dose, structure set, plan and treatment branches each draw one 150-pixel column
        // under the same caption key. The plan row shows getPlanNumber() where the others show
        // getNumber().
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.instNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
    }
    else if (node instanceof RtStructureSet)
    {
      RtStructureSet n = (RtStructureSet) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.instNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
    }
    else if (node instanceof RtPlanRecord)
    {
      RtPlanRecord n = (RtPlanRecord) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.instNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getPlanNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
        xOffset = drawColumn(g2, n.getPlanNumber(), xOffset, 0, 150);
    }
    else if (node instanceof RtTreatmentRecord)
    {
      RtTreatmentRecord n = (RtTreatmentRecord) node;
      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.instNumberCaption"), xOffset, 150);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
      }
      else
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
    }
    else if (node instanceof SrDocument)
    {
      SrDocument n = (SrDocument) node;
      String darkRed = "";
      String contentName = "";
      // The coded concept's meaning is preferred; the description is used only when no concept
      // name is set.
      if (n.getConceptName() != null)
        contentName = n.getConceptName().getCodeMeaning();
      else
        contentName = n.getDescription();

      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.instNumberCaption"), xOffset, 150);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srConceptNameCaption"), xOffset, 150);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srContentDateCaption"), xOffset, 100);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srContentTimeCaption"), xOffset, 100);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, n.getNumber(), xOffset, TreeRowView.rowHeight, 150);
        xOffset = drawColumn(g2, contentName, xOffset, TreeRowView.rowHeight, 150);
        xOffset = drawColumn(g2, DateValue.formatDate(n.getContentDate()), xOffset, TreeRowView.rowHeight, 100);
        xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getContentTime()), xOffset, TreeRowView.rowHeight, 100);
      }
      else
      {
        xOffset = drawColumn(g2, n.getNumber(), xOffset, 0, 150);
        xOffset = drawColumn(g2, contentName, xOffset, 0, 150);
        xOffset = drawColumn(g2, DateValue.formatDate(n.getContentDate()), xOffset, 0, 100);
        xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getContentTime()), xOffset, 0, 100);
      }
    }
    else if (node instanceof KeyObjectDocument)
    {
      KeyObjectDocument n = (KeyObjectDocument) node;
      String darkRed = "";
      String contentName = "";
      // Same fallback as for SR documents. The key object row has no number column, so it is one
      // 151-pixel column shorter than the SR row.
      if (n.getConceptName() != null)
        contentName = n.getConceptName().getCodeMeaning();
      else
        contentName = n.getDescription();

      if (findFrame)
      {
        int xOffsetBackup = xOffset;
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srConceptNameCaption"), xOffset, 150);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srContentDateCaption"), xOffset, 100);
        xOffset = drawLabelColumn(g2, viewer.appConfig.messages.getString("findFrame.treeView.srContentTimeCaption"), xOffset, 100);

        xOffset = xOffsetBackup;
        xOffset = drawColumn(g2, contentName, xOffset, TreeRowView.rowHeight, 150);
        xOffset = drawColumn(g2, DateValue.formatDate(n.getContentDate()), xOffset, TreeRowView.rowHeight, 100);
        xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getContentTime()), xOffset, TreeRowView.rowHeight, 100);
      }
      else
      {
        xOffset = drawColumn(g2, contentName, xOffset, 0, 150);
        xOffset = drawColumn(g2, DateValue.formatDate(n.getContentDate()), xOffset, 0, 100);
        xOffset = drawColumn(g2, TimeValue.normalizeTime(n.getContentTime()), xOffset, 0, 100);
      }
    }
    // Restoring here makes the next paint start again at the 20-pixel margin, where the
    // constructor's width arithmetic assumes it. Without it, every later repaint would begin where
    // the previous one ended.
    xOffset = startOffset;
  }

  /**
   * Draws one value cell and returns xOffset + width + 1, the start of the next cell; for example,
   * 20 with width 315 gives 336. The parameter xOffset shadows the field, so the field changes
   * only through the caller's assignment.
   */
  private int drawColumn(Graphics2D g2, String value, int xOffset, int yOffset, int width)
  {
    String valueStr = value;
    g2.setColor(textColor);
    FontMetrics fontMetrics = g2.getFontMetrics(SwingUtils.defaultFont);

    // shorten the string if it is too wide for the column
    if (fontMetrics.stringWidth(valueStr) > width - 6)
    {
      // Text wider than the column minus 6 pixels of padding gets an ellipsis. Each loop pass cuts
      // 4 characters (the last original character plus the old "...") and appends "..." again. So
      // "ABCDEFG" becomes "ABCDEFG...", then "ABCDEF...", and so on until it fits.
      valueStr = valueStr + "...";
      while (fontMetrics.stringWidth(valueStr) > width - 6)
      {
        valueStr = valueStr.substring(0, valueStr.length() - 4) + "...";
      }
    }
    // The 3-pixel left inset pairs with the 6-pixel allowance above. The baseline sits half a row
    // plus half the font ascent down: with rowHeight 20 and ascent 12 that is 16, plus 20 more for
    // a lower-band value.
    g2.drawString(valueStr, xOffset + 3,
      (int) (rowHeight / 2.0 + (fontMetrics.getAscent() / 2.0)) + yOffset);
    int xOffsetEnd = xOffset + width;
    g2.setColor(borderColor);
    // Only the left separator of each cell is drawn. The right edge comes from the next cell's
    // separator or from the outline drawn in paintComponent.
    g2.drawLine(xOffset, yOffset, xOffset, yOffset + rowHeight);
    // This extra pixel per column is the source of the small additions in the constructor widths,
    // such as the 3 in a patient row's 718.
    xOffsetEnd = xOffsetEnd + 1;

    return xOffsetEnd;
  }
  
  /**
   * Draws a caption in the top band only, in labelColor. It uses the same shortening rule and the
   * same return value as drawColumn.
   */
  private int drawLabelColumn(Graphics2D g2, String value, int xOffset, int width)
  {
    String valueStr = value;
    g2.setColor(labelColor);
    FontMetrics fontMetrics = g2.getFontMetrics(SwingUtils.defaultFont);

    if (fontMetrics.stringWidth(valueStr) > width - 6)
    {
      valueStr = valueStr + "...";
      while (fontMetrics.stringWidth(valueStr) > width - 6)
      {
        valueStr = valueStr.substring(0, valueStr.length() - 4) + "...";
      }
    }
    
    // Centres by the visual bounds of the actual glyphs rather than by the font ascent. The
    // baseline is h + (rowHeight − h) / 2, so a glyph height of 10 in a 20-pixel row gives 15.
    GlyphVector vector =
      SwingUtils.defaultFont.createGlyphVector(g2.getFontRenderContext(), valueStr);
    Rectangle2D rectangle =  vector.getVisualBounds();
    
    g2.drawString(valueStr, xOffset + 3,
      (int) (rectangle.getHeight() + ((TreeRowView.rowHeight - rectangle.getHeight()) / 2.0d)));
    int xOffsetEnd = xOffset + width;
    g2.setColor(borderColor);
    // The separator spans only the top band; the value cell below draws its own at the same x.
    g2.drawLine(xOffset, 0, xOffset, rowHeight);
    xOffsetEnd = xOffsetEnd + 1;

    return xOffsetEnd;
  }
}
