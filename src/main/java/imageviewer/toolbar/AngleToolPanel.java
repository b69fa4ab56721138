/*
 * Toolbar panel for the angle measuring tool. It shows the A and B angles of the newest visible
 * AngleMeasure on the active frame, and offers toggles for applying to the whole series, creating
 * annotations and showing values on screen, plus two delete buttons. buildLayout creates every
 * control in the constructor and registers this panel as their listener. actionPerformed then
 * routes each event by its source to a handler that writes straight into viewer.settings or
 * removes measurements. reset rescans the active frame's overlays and is called again after a
 * delete-all, so the displayed values follow the remaining measurements.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.graphics.ImageGraphic;
import renlador.util.NumberFormatter;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.input.KeyDispatcher;
import imageviewer.measure.AngleMeasure;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class AngleToolPanel extends ToolPanel implements ActionListener {
	
	/**
	 * When true the panel serves annotation selection: the tool label shows the selection icon and
	 * text, and the apply-to-series toggle starts disabled.
	 */
	private boolean annotateMode = false;
	
	private JLabel labelA;
	private JLabel angleAValue;
	private JLabel activeToolLabel;
	private JPanel activeToolPanel;
	private JLabel toolNameLabel;
	private JPanel anglesPanel;
	private JToggleButton applyToSeriesToggle;
	private JLabel labelB;
	private JLabel angleBValue;
	private JCheckBox createAnnotCheck;
	private JButton deleteAllButton;
	private JPanel buttonsPanel;
	private JButton deleteSelectedButton;
	private JPanel checkboxPanel;
	private JCheckBox showOnScreenCheck;
	
	/**
	 * buildLayout runs last because it reads annotateMode and dataSource to pick the tool label
	 * and the toggle's enabled state.
	 */
	public AngleToolPanel(ImageViewer viewer, Tool dataSource, boolean annotateMode) {
		super(viewer, dataSource);
		this.annotateMode = annotateMode;
		buildLayout();
	}
		
	public boolean isSelectionMode() {
		return annotateMode;
	}
	
	/**
	 * Shows the angles of the newest visible AngleMeasure on the active frame. It shows zeros when
	 * there is no active panel, frame, overlay list or matching measurement.
	 */
	@Override
	public void reset() {
		ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
		DicomFrame frame = null;
		if (imagePanel != null) {
			frame = imagePanel.getImageData();
		}
		
		// See if there is an angle Measurement in the current object, if not reset
		boolean found = false;		
		if (frame != null) {
			Vector overlays = frame.getOverlays();
			if (overlays != null) {
				// Walking backwards makes the last-added overlay win, and the !found test ends the
				// loop at the first match. With overlays [angle1, text, angle2] only angle2 is
				// shown, or angle1 if angle2 is hidden.
				for (int i = overlays.size() - 1; i >= 0 && !found; i--) {
					ImageGraphic constr = (ImageGraphic) overlays.elementAt(i);
					// Only consider visible overlays
					if (constr.isVisible()) {
						if (constr instanceof AngleMeasure) {
						found = true;
						updateFromAnnotation(constr);
						}
					}
					
				}
			}
		}
		
		// Nothing matched, so the null branch of updateFromAnnotation puts 0 into both values.
		if (!found) {
			updateFromAnnotation((ImageGraphic) null);
		}
	}
    
	/**
	 * A negative angle is shown as "?" rather than a number; others are formatted to one decimal
	 * place with a degree sign. The null check skips the update when the value labels do not exist
	 * yet.
	 */
	public void setAngleValues(float angleA, float angleB) {
		if (angleAValue != null && angleBValue != null) {
			if (angleA < 0f) {
				angleAValue.setText("?");
			} else {
				// Round to 1dp
				angleAValue.setText(NumberFormatter.formatFloat(angleA, 1) + "°");
			}
			
			if (angleB < 0f) {
				angleBValue.setText("?");
			} else {
				angleBValue.setText(NumberFormatter.formatFloat(angleB, 1) + "°");
			}
		}
	}
	
	/**
	 * Null clears both values to 0, while a non-null graphic that is not an AngleMeasure leaves
	 * the labels unchanged.
	 */
	public void updateFromAnnotation(ImageGraphic drawer) {
		if (drawer == null) {
			setAngleValues(0f, 0f);
			return;
		}
		
		if (drawer instanceof AngleMeasure) {
			AngleMeasure angle = (AngleMeasure) drawer;
			
			// Angles
			setAngleValues(angle.getAngleA(), angle.getAngleB());
		}
	}
	
	// *******************
	// LAYOUT
	// *******************
	
	private void buildLayout() {
		activeToolPanel = new JPanel();
		activeToolLabel = new JLabel();
		toolNameLabel = new JLabel();
		applyToSeriesToggle = new JToggleButton();
		checkboxPanel = new JPanel();
		createAnnotCheck = new JCheckBox();
		showOnScreenCheck = new JCheckBox();
		anglesPanel = new JPanel();
		labelA = new JLabel();
		labelB = new JLabel();
		angleAValue = new JLabel();
		angleBValue = new JLabel();
		buttonsPanel = new JPanel();
		deleteSelectedButton = new JButton();
		deleteAllButton = new JButton();
		
		// The panel flows its four sub-panels and the series toggle left to right with 3-pixel
		// gaps.
		setPreferredSize(new Dimension(150, 85));
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
		
		// Active tool panel
		
		activeToolPanel.setPreferredSize(new Dimension(155, 80));
		activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | Font.BOLD) );
		activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));
		// The default label is the first-angle tool; the branches below replace it in annotate
		// mode or for a tool named MeasAngleB.
		toolNameLabel.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
		toolNameLabel.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
		if (annotateMode) {
			toolNameLabel.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
			toolNameLabel.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
		} else {
			if (dataSource.getName().equals("MeasAngleB")) {
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
			}
		}
		
		// The heading sits above the tool name, with trailing gaps that can stretch to fill the
		// panel.
		GroupLayout activeToolPanelLayout = new GroupLayout(activeToolPanel);
		activeToolPanel.setLayout(activeToolPanelLayout);
		activeToolPanelLayout.setHorizontalGroup(activeToolPanelLayout.createParallelGroup(1)
				.add(activeToolPanelLayout.createSequentialGroup()
						.add(activeToolPanelLayout.createParallelGroup(1)
								.add(activeToolLabel)
								.add(toolNameLabel, -2, 137, -2)
							)
						.addContainerGap(18, Short.MAX_VALUE)
					)
			);

		activeToolPanelLayout.setVerticalGroup(activeToolPanelLayout.createParallelGroup(1)
				.add(activeToolPanelLayout.createSequentialGroup()
						.add(activeToolLabel)
						.addPreferredGap(0)
						.add(toolNameLabel)
						.addContainerGap(46, Short.MAX_VALUE)
					)
			);
		
		add(activeToolPanel);
		
		// Apply to series toggle
		
		applyToSeriesToggle.setSelected(viewer.settings.measApplyToSeries);
		applyToSeriesToggle.setText(viewer.appConfig.messages.getString("tool.meas.applyToWholeSeriesCaption"));
		// In annotate mode the toggle starts disabled, though onCreateAnnotChanged can later
		// enable it.
		applyToSeriesToggle.setEnabled(!annotateMode);
		applyToSeriesToggle.addActionListener(this);
		
		add(applyToSeriesToggle);
		
		// Create annotation and show on screen checkboxes
		
		checkboxPanel.setPreferredSize(new Dimension(155, 80));
		// Both checkboxes mirror settings fields and report to actionPerformed.
		createAnnotCheck.setSelected(viewer.settings.measCreateAnnot);
		createAnnotCheck.setText(viewer.appConfig.messages.getString("tool.meas.createAnnotCaption"));
		createAnnotCheck.addActionListener(this);
		showOnScreenCheck.setSelected(viewer.settings.showMeasureValues);
		showOnScreenCheck.setText(viewer.appConfig.messages.getString("tool.meas.showOnScreenMeasCaption"));
		showOnScreenCheck.addActionListener(this);
		
		GroupLayout checkboxPanelLayout = new GroupLayout(checkboxPanel);
		checkboxPanel.setLayout(checkboxPanelLayout);
		checkboxPanelLayout.setHorizontalGroup(checkboxPanelLayout.createParallelGroup(1)
				.add(checkboxPanelLayout.createSequentialGroup()
						.add(checkboxPanelLayout.createParallelGroup(1)
								.add(createAnnotCheck, -2, 145, -2)
								.add(showOnScreenCheck, -2, 145, -2)
							)
						.addContainerGap(10, Short.MAX_VALUE)
					)
			);

		checkboxPanelLayout.setVerticalGroup(checkboxPanelLayout.createParallelGroup(1)
				.add(checkboxPanelLayout.createSequentialGroup()
						.add(createAnnotCheck)
						.addPreferredGap(0)
						.add(showOnScreenCheck)
						.add(23, 23, 23)
					)
			);
				
		add(checkboxPanel);
		
		// A and B angle values
		
		anglesPanel.setPreferredSize(new Dimension(120, 80));
		labelA.setFont(labelA.getFont().deriveFont(labelA.getFont().getStyle() | Font.BOLD) );
		labelA.setText("A =");
		labelB.setFont(labelB.getFont().deriveFont(labelB.getFont().getStyle() | Font.BOLD) );
		labelB.setText("B =");
		// These placeholder values stay until reset or updateFromAnnotation supplies real angles.
		angleAValue.setText("0");
		angleBValue.setText("0");
		
		GroupLayout anglesPanelLayout = new GroupLayout(anglesPanel);
		anglesPanel.setLayout(anglesPanelLayout);
		anglesPanelLayout.setHorizontalGroup(anglesPanelLayout.createParallelGroup(1)
				.add(anglesPanelLayout.createSequentialGroup()
						.add(anglesPanelLayout.createParallelGroup(1)
								.add(labelA)
								.add(labelB)
							)
						.addPreferredGap(0)
						.add(anglesPanelLayout.createParallelGroup(1)
								.add(angleAValue)
								.add(angleBValue)
							)
						.addContainerGap(88, Short.MAX_VALUE)
					)
			);
		
		// Each name shares a row with its value, with A above B.
		anglesPanelLayout.setVerticalGroup(anglesPanelLayout.createParallelGroup(1)
				.add(anglesPanelLayout.createSequentialGroup()
						.add(anglesPanelLayout.createParallelGroup(3)
								.add(labelA)
								.add(angleAValue)
							)
						.addPreferredGap(0)
						.add(anglesPanelLayout.createParallelGroup(3)
								.add(labelB)
								.add(angleBValue)
							)
						.addContainerGap(46, Short.MAX_VALUE)
					)
			);
		
		add(anglesPanel);
		
		// Panel to hold delete buttons
		
		buttonsPanel.setPreferredSize(new Dimension(155, 80));
		deleteSelectedButton.setText(viewer.appConfig.messages.getString("tool.annot.delSelectedCaption"));
		// Zero margins leave room for caption and icon within the 145-pixel button width.
		deleteSelectedButton.setMargin(new Insets(0, 0, 0, 0));
		deleteSelectedButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
		deleteSelectedButton.addActionListener(this);
		deleteAllButton.setText(viewer.appConfig.messages.getString("tool.meas.delAllMeasCaption"));
		deleteAllButton.setMargin(new Insets(0, 0, 0, 0));
		deleteAllButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
		deleteAllButton.addActionListener(this);
		GroupLayout buttonsPanelLayout = new GroupLayout(buttonsPanel);
		buttonsPanel.setLayout(buttonsPanelLayout);
		buttonsPanelLayout.setHorizontalGroup(buttonsPanelLayout.createParallelGroup(1)
				.add(buttonsPanelLayout.createSequentialGroup()
						.add(buttonsPanelLayout.createParallelGroup(1)
								.add(deleteAllButton, -2, 145, -2)
								.add(deleteSelectedButton, -2, 145, -2)
							)
						.addContainerGap(-1, Short.MAX_VALUE)
					)
			);
		
		// Linking here and again after the vertical group keeps the two delete buttons the same
		// size on both axes.
		buttonsPanelLayout.linkSize(new Component[] {deleteAllButton, deleteSelectedButton}, 1);
		buttonsPanelLayout.setVerticalGroup(buttonsPanelLayout.createParallelGroup(1)
				.add(buttonsPanelLayout.createSequentialGroup()
						.add(deleteSelectedButton)
						.addPreferredGap(0)
						.add(deleteAllButton)
						.addContainerGap(36, Short.MAX_VALUE)
					)
			);
		buttonsPanelLayout.linkSize(new Component[] {deleteAllButton, deleteSelectedButton}, 2);
		
		add(buttonsPanel);
					
	}
	
	// *******************
	// EVENT HANDLERS
	// *******************
	
	public void actionPerformed(ActionEvent e) {
		// Compares the source with each registered control; events from any other source are
		// ignored.
		if (e.getSource() == applyToSeriesToggle) {
			onApplyToSeriesChanged(e);
		} else if (e.getSource() == createAnnotCheck) {
			onCreateAnnotChanged(e);
		} else if (e.getSource() == showOnScreenCheck) {
			onShowOnScreenChanged(e);
		} else if (e.getSource() == deleteSelectedButton) {
			onDeleteSelectedClicked(e);
		} else if (e.getSource() == deleteAllButton) {
			onDeleteAllClicked(e);
		}
	}
	
	/**
	 * Only the settings flag changes here; onDeleteAllClicked reads the toggle itself to choose
	 * series-wide deletion.
	 */
	private void onApplyToSeriesChanged(ActionEvent e) {
		// Store in settings
		viewer.settings.measApplyToSeries = applyToSeriesToggle.isSelected();
	}

	private void onCreateAnnotChanged(ActionEvent e) {
		// Create annotation check changed, store in settings
		viewer.settings.measCreateAnnot = createAnnotCheck.isSelected();
		// The apply-to-series toggle can only be used while creating annotations is switched on.
		applyToSeriesToggle.setEnabled(createAnnotCheck.isSelected());
	}

	private void onShowOnScreenChanged(ActionEvent e) {
		// Show on screen check changed, store in settings and refresh screen
		viewer.settings.showMeasureValues = showOnScreenCheck.isSelected();
		// Redraws the image panel so the new setting shows at once.
		viewer.imagePanel.refresh(false);
	}

	private void onDeleteSelectedClicked(ActionEvent e) {
		KeyDispatcher.deletePickedGraphics(viewer);
	}
	
	/**
	 * The series is taken from the active frame, so with no active panel or frame nothing is
	 * removed in either mode.
	 */
	private void onDeleteAllClicked(ActionEvent e) {
		// Remove measurements from whole series or just from this image
		ImagePanel imagePanel = viewer.imagePanel.getActivePanel();
		DicomFrame frame = null;
		ImageSeries series = null;
		if (imagePanel != null) {
			frame = imagePanel.getImageData();
			if (frame != null) {
				series = frame.getSeries();
			}
		}
		
		// The toggle's current state, not the settings field, picks the scope; null entries in the
		// instance list are skipped.
		if (applyToSeriesToggle.isSelected()) {
			// Apply to whole series, remove measurements from all images in the series
			if (series != null) {
				Vector seriesImages = series.getInstances();
				if (seriesImages != null) {
					for (int i = 0; i < seriesImages.size(); i++) {
						DicomFrame seriesImage = (DicomFrame) seriesImages.elementAt(i);
						if (seriesImage != null) {
							seriesImage.removeMeasurements();
						}
					}
				}
			}
		} else {
			// Just remove measurements from this image
			if (frame != null) {
				frame.removeMeasurements();
			}
		}
		
		// reset rereads the overlays so A and B drop to 0 once the measurements are gone, and the
		// refresh redraws the image without them.
		reset();
		viewer.imagePanel.refresh(false);
	}
	
}
