/*
 * Toolbar panel for the annotation drawing tools, which connects checkbox options to per-shape
 * defaults in viewer.settings. The constructor stores the tool name and select flag, builds every
 * widget in buildUi, and then shows only the Closed, Filled and Show-anchor checkboxes that suit
 * that tool. A checkbox change writes the matching setting and calls applySettings, which pushes
 * the settings onto the topmost visible overlay of the active frame and redraws it.
 * updateFromAnnotation copies a graphic's filled, closed or arrow state back into the checkboxes.
 * The delete buttons clear the picked graphic, or all non-measurement overlays of the current
 * frame or of its whole series.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.graphics.ImageGraphic;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.input.KeyDispatcher;
import imageviewer.measure.EllipseAnnotation;
import imageviewer.measure.PolylineRoi;
import imageviewer.measure.TextAnnotation;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Provides the control positions for the annotation tools.
 *
 */
public class AnnotationToolPanel
	extends ToolPanel
	implements ActionListener
{
	/** the tool */
	private String selectMode = "";
	/**
	 * True when the panel serves the selection tool; buildUi then shows the select icon and label
	 * and disables the apply-to-series toggle.
	 */
	private boolean selectModeFlag = false;
	/**
	 * These three flags record the last visibility passed to setOptionVisibility.
	 */
	private boolean closedVisible = true;
	private boolean filledVisible = true;
	private boolean anchorVisible = true;

	/**
	 * Returns whether or not the selected mode is a select mode.
	 */
	public boolean isSelectionMode()
	{
		return selectModeFlag;
	}

	/**
	 * Returns the tool name given to the constructor, which is the string the option handlers
	 * compare against names such as "AnnotPolyline".
	 */
	public String getToolName()
	{
		return selectMode;
	}

	/**
	 * Instantiates a new AnnotationToolPanel.
	 *
	 * @param viewer the image viewer
	 * @param dataSource the toolbar source
	 * @param selectMode the tool
	 * @param selectModeFlag true if the tool is a select tool
	 */
	public AnnotationToolPanel(ImageViewer viewer, Tool dataSource, String selectMode, boolean selectModeFlag)
	{
		super(viewer, dataSource);
		this.selectMode = selectMode;
		this.selectModeFlag = selectModeFlag;

		// buildUi must run before setOptionVisibility below, because that method dereferences the
		// checkbox fields, which stay null until buildUi creates them.
		buildUi();

		// Names are matched exactly. A name not listed here leaves all three checkboxes in their
		// default Swing state, which is visible.
		if (selectMode.equals("AnnotLine"))
		{
			// A plain line has no options, so all three checkboxes are hidden.
			setOptionVisibility(false, false, false);
		}
		else if (selectMode.equals("AnnotPolyline"))
		{
			// The polyline, interpolated and free-hand kinds can be both closed and filled.
			setOptionVisibility(true, true, false);
		}
		else if (selectMode.equals("AnnotInterpolated"))
		{
			setOptionVisibility(true, true, false);
		}
		else if (selectMode.equals("AnnotFreeHand"))
		{
			setOptionVisibility(true, true, false);
		}
		else if (selectMode.equals("AnnotRectangle"))
		{
			// Rectangles and ellipses offer only the Filled option, because they are always closed
			// shapes.
			setOptionVisibility(false, true, false);
		}
		else if (selectMode.equals("AnnotEllipse"))
		{
			setOptionVisibility(false, true, false);
		}
		else if (selectMode.equals("AnnotText"))
		{
			// Text annotations offer only the anchor option.
			setOptionVisibility(false, false, true);
		}
	}

	/**
	 * Shows or hides tool bar controls depending on the input values.
	 * @param showClosed true if the Closed checkbox should be shown
	 * @param showFilled true if the Filled checkbox should be shown
	 * @param showAnchor true if the Show anchor checkbox should be shown
	 */
	public void setOptionVisibility(boolean showClosed, boolean showFilled, boolean showAnchor)
	{
		// The flags are stored first, then the checkbox visibility is changed, then the panel is
		// repainted.
		closedVisible = showClosed;
		this.filledVisible = showFilled;
		this.anchorVisible = showAnchor;
		closedCheckBox.setVisible(showClosed);
		filledCheckBox.setVisible(showFilled);
		anchorCheckBox.setVisible(showAnchor);
		this.repaint();
	}

	/**
	 * Updates the controls on the tool bar for consistency with the input
	 * annotation.
	 *
	 * @param g the annotation to use as a reference
	 */
	public void updateFromAnnotation(ImageGraphic g)
	{
		// The PolylineRoi mode numbers used here are the ones applySettings uses: modes 1, 2 and 4
		// carry both filled and closed, and mode 3 carries only filled. Any other mode, or any
		// other graphic type, leaves the checkboxes untouched.
		if (g instanceof EllipseAnnotation)
		{
			if (filledCheckBox != null)
			{
				filledCheckBox.setSelected(((EllipseAnnotation) g).isFilled());
			}
		}
		else if (g instanceof PolylineRoi)
		{
			// Modes 1, 2 and 4 copy the same two flags. They are kept as separate branches to
			// mirror the per-mode settings in applySettings.
			if ( ( (PolylineRoi) g).getMode() == 1)
			{
				if (filledCheckBox != null)
				{
					filledCheckBox.setSelected( ( (PolylineRoi) g).isFilled());
				}

				if (closedCheckBox != null)
				{
					closedCheckBox.setSelected( ( (PolylineRoi) g).isClosed());
				}
			}
			else if ( ( (PolylineRoi) g).getMode() == 2)
			{
				if (filledCheckBox != null)
				{
					filledCheckBox.setSelected( ( (PolylineRoi) g).isFilled());
				}

				if (closedCheckBox != null)
				{
					closedCheckBox.setSelected( ( (PolylineRoi) g).isClosed());
				}
			}
			else if ( ( (PolylineRoi) g).getMode() == 4)
			{
				if (filledCheckBox != null)
				{
					filledCheckBox.setSelected( ( (PolylineRoi) g).isFilled());
				}

				if (closedCheckBox != null)
				{
					closedCheckBox.setSelected( ( (PolylineRoi) g).isClosed());
				}
			}
			else if ( ( (PolylineRoi) g).getMode() == 3)
			{
				// Mode 3 is the mode that applySettings pairs with the rectangle setting, so only
				// Filled is synced.
				if (filledCheckBox != null)
				{
					filledCheckBox.setSelected( ( (PolylineRoi) g).isFilled());
				}
			}

		}
		else if (g instanceof TextAnnotation)
		{
			// For text, the anchor checkbox mirrors whether the arrow is shown.
			if (anchorCheckBox != null)
			{
				anchorCheckBox.setSelected( ( (TextAnnotation) g).isArrowShown());
			}
		}
	}

	/**
	 * Applies any selected settings that should apply to other annotations of
	 * the same type.
	 */
	public void applySettings()
	{
		// Returns without any refresh when there is no active panel or the panel has no frame.
		ImagePanel p = viewer.imagePanel.getActivePanel();
		DicomFrame objToBeViewed = null;

		if (p != null)
		{
			objToBeViewed = p.getImageData();
		}

		if (objToBeViewed == null)
		{
			return;
		}

		// only the last visible annotation is updated
		boolean found = false;
		int i = 0;
		// When getOverlays returns null, no graphic changes, but the frame is still refreshed
		// below.
		Vector overlays = objToBeViewed.getOverlays();
		if (overlays != null)
		{
			// Walks from the end and stops at the first visible graphic. Example: with overlays [A
			// visible, B visible, C hidden], i=2 skips C, i=1 updates B and sets found, and A is
			// never touched.
			for (i = overlays.size() - 1; (i >= 0) && (found == false); i--)
			{
				ImageGraphic imageGraphic = (ImageGraphic) overlays.elementAt(i);
				if (imageGraphic.isVisible() == true)
				{
					if (imageGraphic instanceof EllipseAnnotation)
					{
						( (EllipseAnnotation) imageGraphic).setFilled(viewer.settings.ellipseFilled);
					}
					else if (imageGraphic instanceof PolylineRoi)
					{
						// Each mode reads its own group of settings: 1 polyline, 2 interpolated, 4
						// free-hand, 3 rectangle (filled only).
						if ( ( (PolylineRoi) imageGraphic).getMode() == 1)
						{
							( (PolylineRoi) imageGraphic).setFilled(viewer.settings.polylineFilled);
							( (PolylineRoi) imageGraphic).setClosed(viewer.settings.polylineClosed);
						}
						else if ( ( (PolylineRoi) imageGraphic).getMode() == 2)
						{
							( (PolylineRoi) imageGraphic).setFilled(viewer.settings.interpolatedFilled);
							( (PolylineRoi) imageGraphic).setClosed(viewer.settings.interpolatedClosed);
						}
						else if ( ( (PolylineRoi) imageGraphic).getMode() == 4)
						{
							( (PolylineRoi) imageGraphic).setFilled(viewer.settings.freeHandFilled);
							( (PolylineRoi) imageGraphic).setClosed(viewer.settings.freeHandClosed);
						}
						else if ( ( (PolylineRoi) imageGraphic).getMode() == 3)
						{
							( (PolylineRoi) imageGraphic).setFilled(viewer.settings.rectangleFilled);
						}
					}
					else if (imageGraphic instanceof TextAnnotation)
					{
						( (TextAnnotation) imageGraphic).setArrowShown(viewer.settings.textAnchorShown);
					}

					// found is set for any visible graphic, even one that matched no branch above.
					// A visible graphic of another type that sits on top therefore stops the
					// search, and no annotation beneath it is updated.
					found = true;
				}

			}
		}

		if (objToBeViewed != null)
		{
			// Redraws the frame so that the changed fill, closed or arrow state appears.
			viewer.imagePanel.refreshFrame(objToBeViewed, false);
		}

	}

	/**
	 * All widget fields are created in buildUi and stay null until it runs.
	 */
	private JLabel activeToolLabel;
	private JPanel labelPanel;
	private JLabel toolNameLabel;
	private JPanel optionsPanel;
	private JToggleButton applyToSeriesButton;
	private JCheckBox closedCheckBox;
	private JButton deleteAllButton;
	private JPanel buttonPanel;
	private JButton deleteSelectedButton;
	private JCheckBox filledCheckBox;
	private JCheckBox anchorCheckBox;

	/**
	 * Creates every widget and then adds four blocks left to right: the tool label panel, the
	 * apply-to-series toggle, the options panel and the delete-button panel. The three sub-panels
	 * each have a preferred size of 155x80.
	 */
	private void buildUi()
	{
		labelPanel = new JPanel();
		activeToolLabel = new JLabel();
		toolNameLabel = new JLabel();
		applyToSeriesButton = new JToggleButton();
		optionsPanel = new JPanel();
		anchorCheckBox = new JCheckBox();
		filledCheckBox = new JCheckBox();
		closedCheckBox = new JCheckBox();
		buttonPanel = new JPanel();
		deleteSelectedButton = new JButton();
		deleteAllButton = new JButton();

		//======== this ========
		setPreferredSize(new Dimension(150, 85));
		// The panel lays out its blocks left-aligned with 3-pixel horizontal and vertical gaps.
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

		//======== labelPanel ========
		{
			labelPanel.setPreferredSize(new Dimension(155, 80));

			//---- activeToolLabel ----
			activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | 1));
			// Every caption comes from the viewer's message bundle by key.
			activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

			//---- toolNameLabel ----
			toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale));
			// The line tool's icon and name are the default. The branches below overwrite them for
			// the select flag or for another tool name; note that they test dataSource.getName(),
			// not selectMode.
			toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));

			// The select flag takes precedence over any tool name.
			if (selectModeFlag == true)
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
			}
			else
			if (dataSource.getName().equals("AnnotPolyline"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
			}
			else if (dataSource.getName().equals("AnnotInterpolated"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
			}
			else if (dataSource.getName().equals("AnnotFreeHand"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
			}
			else if (dataSource.getName().equals("AnnotRectangle"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
			}
			else if (dataSource.getName().equals("AnnotEllipse"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
			}
			else if (dataSource.getName().equals("AnnotText"))
			{
				toolNameLabel.setIcon(SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale));
				toolNameLabel.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
			}

			// In the swing-layout GroupLayout, 1 is LEADING and -2 is PREFERRED_SIZE, so the name
			// label is fixed at 137 pixels wide. The gap grows up to 32767, which is
			// Short.MAX_VALUE.
			GroupLayout lb1 = new GroupLayout(labelPanel);
			labelPanel.setLayout(lb1);
			lb1.setHorizontalGroup(
				lb1.createParallelGroup(1)
				.add(lb1.createSequentialGroup()
				.add(lb1.createParallelGroup(1)
				.add(activeToolLabel)
				.add(toolNameLabel,
				-2,
				137,
				-2)
				)
				.addContainerGap(18, 32767)
				)
				);
			// addPreferredGap(0) asks for the related-component gap between the two labels.
			lb1.setVerticalGroup(
				lb1.createParallelGroup(1)
				.add(lb1.createSequentialGroup()
				.add(activeToolLabel)
				.addPreferredGap(0)
				.add(toolNameLabel)
				.addContainerGap(46, 32767)
				)
				);
		}
		add(labelPanel);

		//---- applyToSeriesButton ----
		applyToSeriesButton.setSelected(viewer.settings.applyToWholeSeriesAnnotEnabledOnStartup);
		// The toggle starts from the stored startup setting, which onApplyToSeriesToggled writes
		// back.
		applyToSeriesButton.setText(viewer.appConfig.messages.getString("tool.meas.applyToWholeSeriesCaption"));
		// The toggle is disabled in select mode, but onDeleteAll still reads its selected state.
		applyToSeriesButton.setEnabled(!selectModeFlag);
		// The toggle, the checkboxes and both delete buttons all report to actionPerformed, which
		// dispatches on the event source.
		applyToSeriesButton.addActionListener(this);
		add(applyToSeriesButton);

		//======== optionsPanel ========
		{
			optionsPanel.setPreferredSize(new Dimension(155, 80));

			//---- anchorCheckBox ----
			anchorCheckBox.setText(viewer.appConfig.messages.getString("tool.annot.showAnchorPointCaption"));
			// All three checkboxes share this panel as their listener.
			anchorCheckBox.addActionListener(this);

			//---- filledCheckBox ----
			filledCheckBox.setText(viewer.appConfig.messages.getString("tool.annot.filledCaption"));
			filledCheckBox.addActionListener(this);

			//---- closedCheckBox ----
			closedCheckBox.setText(viewer.appConfig.messages.getString("tool.annot.closedCaption"));
			closedCheckBox.addActionListener(this);

			// The options stack vertically as Filled, Closed, Anchor; hidden boxes still appear in
			// the group.
			GroupLayout lb2 = new GroupLayout(optionsPanel);
			optionsPanel.setLayout(lb2);
			lb2.setHorizontalGroup(
				lb2.createParallelGroup(1)
				.add(lb2.createSequentialGroup()
				.add(lb2.createParallelGroup(1)
				.add(anchorCheckBox)
				.add(closedCheckBox)
				.add(filledCheckBox))
				.addContainerGap(40, 32767)
				)
				);
			lb2.setVerticalGroup(
				lb2.createParallelGroup(1)
				.add(lb2.createSequentialGroup()
				.add(filledCheckBox)
				.addPreferredGap(0)
				.add(closedCheckBox)
				.addPreferredGap(0)
				.add(anchorCheckBox)
				.addContainerGap(11, 32767)
				)
				);
		}
		add(optionsPanel);

		//======== buttonPanel ========
		{
			buttonPanel.setPreferredSize(new Dimension(155, 80));

			//---- deleteSelectedButton ----
			deleteSelectedButton.setText(viewer.appConfig.messages.getString("tool.annot.delSelectedCaption"));
			deleteSelectedButton.setMargin(new Insets(0, 0, 0, 0));
			deleteSelectedButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
			deleteSelectedButton.addActionListener(this);

			//---- deleteAllButton ----
			deleteAllButton.setText(viewer.appConfig.messages.getString("tool.annotText.delAllAnnotCaption"));
			deleteAllButton.setMargin(new Insets(0, 0, 0, 0));
			deleteAllButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
			deleteAllButton.addActionListener(this);

			GroupLayout lb3 = new GroupLayout(buttonPanel);
			buttonPanel.setLayout(lb3);
			lb3.setHorizontalGroup(
				lb3.createParallelGroup(1)
				.add(lb3.createSequentialGroup()
				.add(lb3.createParallelGroup(1)
				.add(deleteSelectedButton)
				.add(deleteAllButton))
				.addContainerGap(68, 32767)
				)
				);
			// Linking on axis 1 (horizontal) gives both delete buttons the same width.
			lb3.linkSize(new Component[]
				 {
				 deleteAllButton, deleteSelectedButton}, 1);
			lb3.setVerticalGroup(
				lb3.createParallelGroup(1)
				.add(lb3.createSequentialGroup()
				.add(deleteSelectedButton)
				.addPreferredGap(0)
				.add(deleteAllButton)
				.addContainerGap(36, 32767)
				)
				);
			// Axis 2 (vertical) gives them the same height as well.
			lb3.linkSize(new Component[]
				 {
				 deleteAllButton, deleteSelectedButton}, 2);
		}
		add(buttonPanel);

	}

	/**
	 * Performs the appropriate task based on the identity of the sender.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		// Dispatch compares references with the field components. An event from any other source
		// is ignored.
		if (ev.getSource() == applyToSeriesButton)
		{
			onApplyToSeriesToggled(ev);
		}
		else if (ev.getSource() == anchorCheckBox)
		{
			onAnchorToggled(ev);
		}
		else if (ev.getSource() == filledCheckBox)
		{
			onFilledToggled(ev);
		}
		else if (ev.getSource() == closedCheckBox)
		{
			onClosedToggled(ev);
		}
		else if (ev.getSource() == deleteSelectedButton)
		{
			onDeleteSelected(ev);
		}
		else if (ev.getSource() == deleteAllButton)
		{
			onDeleteAll(ev);
		}
	}

	/**
	 * Reacts to the change in the filled setting.
	 *
	 * @param ev an action event for the control
	 */
	private void onFilledToggled(ActionEvent ev)
	{
		// Stores the checkbox state in the default for the current tool. For any other name, such
		// as the line, text or select tools, no setting changes, but applySettings still runs and
		// reapplies the current settings to the topmost visible graphic.
		if (selectMode.equals("AnnotPolyline"))
		{
			viewer.settings.polylineFilled = filledCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotInterpolated"))
		{
			viewer.settings.interpolatedFilled = filledCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotFreeHand"))
		{
			viewer.settings.freeHandFilled = filledCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotRectangle"))
		{
			viewer.settings.rectangleFilled = filledCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotEllipse"))
		{
			viewer.settings.ellipseFilled = filledCheckBox.isSelected();
		}

		applySettings();
	}

	/**
	 * Reacts to the change in the closed setting.
	 *
	 * @param ev an action event for the checkbox
	 */
	private void onClosedToggled(ActionEvent ev)
	{
		// Only the three polyline kinds have a closed setting.
		if (selectMode.equals("AnnotPolyline"))
		{
			viewer.settings.polylineClosed = closedCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotInterpolated"))
		{
			viewer.settings.interpolatedClosed = closedCheckBox.isSelected();
		}
		else if (selectMode.equals("AnnotFreeHand"))
		{
			viewer.settings.freeHandClosed = closedCheckBox.isSelected();
		}

		applySettings();
	}

	/**
	 * Reacts to the change in the text box anchor setting.
	 *
	 * @param ev an action event for the checkbox
	 */
	private void onAnchorToggled(ActionEvent ev)
	{
		// Only the text tool stores the anchor setting; applySettings runs in every case.
		if (selectMode.equals("AnnotText"))
		{
			viewer.settings.textAnchorShown = anchorCheckBox.isSelected();
		}

		applySettings();
	}

	/**
	 * Reacts to the change in the apply-to-series setting.
	 *
	 * @param ev an action event for the button
	 */
	private void onApplyToSeriesToggled(ActionEvent ev)
	{
		// Writing back the startup setting means the next panel built by buildUi starts with the
		// toggle in this state.
		viewer.settings.applyToWholeSeriesAnnotEnabledOnStartup = applyToSeriesButton.isSelected();
	}

	/**
	 * Deletes the currently selected annotation from the current image.
	 *
	 * @param ev an action event for the button
	 */
	private void onDeleteSelected(ActionEvent ev)
	{
		// Delegates to the key dispatcher's deletion of the picked graphics.
		KeyDispatcher.deletePickedGraphics(viewer);
	}

	/**
	 * Deletes all annotations from the current image or the series as determined
	 * by the apply-to-all setting.
	 *
	 * @param ev an action event for the button
	 */
	private void onDeleteAll(ActionEvent ev)
	{
		// The frame and the series each stay null if there is no active panel or no frame, and
		// then nothing is removed.
		ImagePanel p = viewer.imagePanel.getActivePanel();
		DicomFrame img = null;
		ImageSeries s = null;

		if (p != null)
		{
			img = p.getImageData();
			if (img != null)
			{
				s = img.getSeries();
			}
		}

		// When the toggle is on, every instance of the series loses its non-measurement graphics
		// and null instances are skipped. When the toggle is on but there is no series, nothing is
		// removed.
		if (applyToSeriesButton.isSelected() == true)
		{
			if (s != null)
			{
				Vector v = s.getInstances();
				if (v != null)
				{
					for (int i = 0; i < v.size(); i++)
					{
						DicomFrame obj = (DicomFrame) v.elementAt(i);
						if (obj != null)
						{
							obj.removeNonMeasurements();
						}
					}
				}
			}
		}
		else
		{
			if (img != null)
			{
				img.removeNonMeasurements();
			}
		}

		// The inherited reset is empty in ToolPanel. The whole image panel is then refreshed
		// because many frames may have changed.
		reset();
		viewer.imagePanel.refresh(false);
	}

}
