/*
 * Builds one row of the series preview: a header with patient, study and series text, an arrow,
 * then up to settings.maxPreviewImages thumbnails kept in sorted order, and a label counting the
 * images left out. create must build the panel, because it adds the header and arrow first and
 * addImage inserts thumbnails at their vector position plus 2. addImage keeps the thumbnails
 * vector and the child components in step. The selection and position methods walk that vector in
 * display order, and setRowIndex colours rows alternately.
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
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SeriesPreviewPanel extends JPanel {

	private ImageViewer viewer = null;
	private ImageSeries series = null;
	
	/**
	 * rowIndex parity picks the row colours; maxImageIndex is the highest image index seen and
	 * feeds the left-out count.
	 */
	private int rowIndex = 0;
	private int maxImageIndex = 0;
	
	private JLabel headerLabel = null;
	private JLabel arrowLabel = null;
	private JLabel otherImagesLabel = null;
	
	/**
	 * ThumbnailPanel entries in display order; each one's component position is its vector
	 * position plus 2.
	 */
	private Vector thumbnails = new Vector();
	
	public SeriesPreviewPanel(ImageViewer viewer, ImageSeries series) {
		this.viewer = viewer;
		this.series = series;
	}
	
	/**
	 * Orders panels by series index, ranks any argument that is not a SeriesPreviewPanel before
	 * this one, and returns 0 for equal indexes.
	 */
	public int compareTo3(Object o) {
		if (!(o instanceof SeriesPreviewPanel)) {
			return -1;
		}
		
		SeriesPreviewPanel other = (SeriesPreviewPanel) o;
		if (this.series.getSeriesIndex() < other.getSeries().getSeriesIndex()) {
			return -1;
		} else if (this.series.getSeriesIndex() > other.getSeries().getSeriesIndex()) {
			return 1;
		}
		
		return 0;
	}
	
	public ImageSeries getSeries() {
		return series;
	}
	
	/**
	 * Even rows get light grey text on dark grey, odd rows black on light grey. headerLabel is
	 * only set by create, so this needs a panel built there.
	 */
	public void setRowIndex(int index) {
		rowIndex = index;
		
		Color bgColor = null;
		Color fgColor = null;
		if (rowIndex % 2 == 0) { // even
			bgColor = Color.DARK_GRAY;
			fgColor = Color.LIGHT_GRAY;
		} else {
			bgColor = Color.LIGHT_GRAY;
			fgColor = Color.BLACK;
		}
		
		this.setBackground(bgColor);
		headerLabel.setForeground(fgColor);
		if (otherImagesLabel != null) {
			otherImagesLabel.setForeground(fgColor);
		}
	}
	
	public void addImage(DicomFrame image) {
		boolean invalidate = false;
		boolean showOtherImages = false;
		int insertedAt = -1;
		boolean updateIndexes = false; 
		
		// Check if this image should be added to series preview
		if (image.getIndex() >= viewer.settings.maxPreviewImages) {
			showOtherImages = true;
		} else {
			// Add to series preview
			invalidate = true;
			
			// Finds the first thumbnail whose image compares greater than the new one; with
			// thumbnails for images 0, 2 and 5, image 3 gets insertedAt 2. An equal image returns
			// at once, leaving counts and layout unchanged.
			for (int i = 0; i < thumbnails.size(); i++) {
				ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
				if (thumbnailPanel.getImage2().equals(image)) {
					return;
				} else {
					if (thumbnailPanel.getImage2().compareTo(image) > 0) {
						if (insertedAt < 0) { // set index to insert at
							insertedAt = i;
							updateIndexes = true;
						}
					}
				}
			}
			
			// No greater image was found, so the thumbnail is appended.
			if (insertedAt == -1) {
				insertedAt = thumbnails.size();
			}
			
			ThumbnailPanel thumbnail = new ThumbnailPanel(viewer, this, insertedAt);
			thumbnail.setPosition(1);
			
			// Add image label as tooltip
			thumbnail.setToolTipText(image.getLabelHtml());
			String thumbnailFormat = null;	
			
			thumbnail.setImage(image, createThumbnail(image, insertedAt + 1));
			thumbnails.insertElementAt(thumbnail, insertedAt);
			// Thumbnails after the insert point have moved right by one, so each stored index is
			// reset to its new vector position.
			if(updateIndexes) {
	
				for (int i = insertedAt + 1; i < thumbnails.size(); i++) {
					ThumbnailPanel affected = (ThumbnailPanel) thumbnails.elementAt(i);
					affected.setIndex(i);
				}
									
			}
				
			// Header and arrow labels come first
			add(thumbnail, insertedAt + 2);
			
			// Remove images if the maximum number are being shown 
			while (thumbnails.size() > viewer.settings.maxPreviewImages) {
				ThumbnailPanel t = (ThumbnailPanel) thumbnails.elementAt(thumbnails.size() - 1);
				thumbnails.remove(t);
				remove(t);
			}			
		}
		
		// Update count of images not part of series preview
		if (image.getIndex() > maxImageIndex) {
			maxImageIndex = image.getIndex(); // Highest image index
			if (otherImagesLabel != null) {
				otherImagesLabel.setText(viewer.appConfig.messages.getString("previewPanel.otherImagesInSeriesPre") + " " + (maxImageIndex + 1 - thumbnails.size()) + " " + viewer.appConfig.messages.getString("previewPanel.otherImagesInSeriesPost")); 
			}
		}
		
		if (showOtherImages) {
			// Series preview is full, add label indicating there are other images in this series
			if (otherImagesLabel == null) {
				otherImagesLabel = new JLabel(viewer.appConfig.messages.getString("previewPanel.otherImagesInSeriesPre") + " " + (maxImageIndex + 1 - thumbnails.size()) + " " + viewer.appConfig.messages.getString("previewPanel.otherImagesInSeriesPost"));
				otherImagesLabel.setBackground(Color.GRAY);
				if (rowIndex % 2 == 0) { // even
					otherImagesLabel.setForeground(Color.LIGHT_GRAY);
				} else {
					otherImagesLabel.setForeground(Color.BLACK);
				}
				
				add(otherImagesLabel);
				invalidate = true;
			}
		}
		
		// revalidate runs only when a thumbnail or the label was added.
		if (invalidate) {
			revalidate();
		}
	}
	
	public void deselectAll() {
		for (int i = 0; i < thumbnails.size(); i++) {
			ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
			if (thumbnailPanel.isSelected()) {
				thumbnailPanel.setSelected(false);
			}
		}
	}

	public void selectImage(DicomFrame image, boolean selected) {
		for (int i = 0; i < thumbnails.size(); i++) {
			ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
			if (thumbnailPanel.getImage2().equals(image)) {
				thumbnailPanel.setSelected(selected);
			}
		}
	}
	
	/**
	 * Selects a run from the first selected thumbnail up to the last one whose index does not
	 * exceed index, and clears all others. With the selection at 2 and index 5, thumbnails 2 to 5
	 * end up selected.
	 */
	public void updateSelectionForIndex(int index) {
		boolean doSelect = false;
		
		for (int i = 0; i < thumbnails.size(); i++) {
			ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
			if (thumbnailPanel.isSelected()) { // Start selecting after this
				doSelect = true;
			}
			
			if (thumbnailPanel.getIndex() > index) { // Stop at this thumbnail
				doSelect = false;
			}
			
			thumbnailPanel.setSelected(doSelect);
		}
	}
	
	public void collectSelected(Vector collection) {
		for (int i = 0; i < thumbnails.size(); i++) {
			ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
			if (thumbnailPanel.isSelected()) {
				collection.addElement(thumbnailPanel);
			}
		}
	}
	
	/**
	 * The scale fits the image height into thumbnailsSize minus 6 pixels and never enlarges. A
	 * size of 70 with 512 rows gives 64/512 = 0.125; a zero height gives an infinite float, which
	 * is capped at 1.
	 */
	private BufferedImage createThumbnail(DicomFrame image, int index) {
		int resolution = 0;
		float scale = 1.0f;
		
		// Read image height to compute the thumbnail scale
		DicomObject dco = image.getDicomObject();
		if (dco == null) {
			return null;
		}
		
		// The height comes from the DICOM Rows element (0028,0010) when the source UID is empty;
		// otherwise it comes from the rendered image.
		DicomElement theElement = dco.getElement("0028,0010");
		if (theElement != null && image.getSourceUid().length() == 0) {
			resolution = ((UnsignedShortElement)theElement).getValues()[0];
		} else {
			resolution = image.getRenderedImage().getHeight();
		}
		
		scale = ((float) viewer.settings.thumbnailsSize - 6) / resolution;
		if(scale > 1f)
			scale = 1f;
		
		return image.getBufferedImage(scale, 1);
	}
	
	/**
	 * Returns the thumbnail's x position within this panel, or -1 when the image has no thumbnail.
	 */
	public int getThumbnailX(DicomFrame image) {
		for (int i = 0; i < thumbnails.size(); i++) {
			ThumbnailPanel thumbnailPanel = (ThumbnailPanel) thumbnails.elementAt(i);
			if (thumbnailPanel.getImage2().equals(image)) {
				return thumbnailPanel.getX();
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null when the image has no DICOM object or series.
	 */
	public static SeriesPreviewPanel create(ImageViewer viewer, DicomFrame image) {
		SeriesPreviewPanel preview = null;
		ImageSeries series = image.getSeries(); 
		DicomObject dco = image.getDicomObject();
		if (dco == null || series == null) {
			return null;
		}

		String headerText = "<html>" + 
				PersonNameValue.formatName(dco.getPatientName()) + "<br/>" + 
				dco.getStudyDescription() + ", " + DateValue.formatDate(dco.getStudyDate()) + "<br/>" + 
				"# " + dco.getSeriesNumber() + ", " + dco.getModality() + ", " + dco.getSeriesDescription() + "</html>";
		
		preview = new SeriesPreviewPanel(viewer, series);
		Color bgColor = Color.DARK_GRAY;
		Color fgColor = Color.LIGHT_GRAY;
		preview.setBackground(bgColor);
		preview.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
		preview.headerLabel = new JLabel(headerText);
		preview.headerLabel.setForeground(fgColor);
		preview.headerLabel.setBackground(Color.GRAY);
		// The header keeps its natural width but takes the thumbnail height, so the row lines up.
		preview.headerLabel.setPreferredSize(new Dimension((int) preview.headerLabel.getPreferredSize().getWidth(), viewer.settings.thumbnailsSize));
		preview.add(preview.headerLabel);
		preview.arrowLabel = new JLabel();
		viewer.configureLabel(preview.arrowLabel, null, null, null, "RightArrow.png", false);
		preview.arrowLabel.setForeground(fgColor);
		preview.add(preview.arrowLabel);
		return preview;
	}
}
