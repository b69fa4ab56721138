/*
 * Builds the option strip of the zoom area tool from three fixed-size sub-panels: the active
 * tool's name, the current zoom of the active image panel, and a three-step slider that picks the
 * interpolation mode. reset refreshes the zoom readout from whichever image panel is active when
 * it is called; nothing in this class updates that readout on its own. The slider's stateChanged
 * goes through onInterpolationChanged, which keeps the slider tooltip, the description label and
 * viewer.settings.interpolationMode in step. buildLayout seeds all three of these from that
 * setting.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;
import org.jdesktop.layout.GroupLayout;
import renlador.util.NumberFormatter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @description The ZoomOptionsPanel displays the options of the
 *              zoom area tool.
 */
public class ZoomOptionsPanel extends ToolPanel implements ChangeListener
{

	// Variables declaration
	private JLabel activeToolLabel;
	private JPanel activeToolPanel;
	private JLabel nameLabel;
	private JLabel curZoomLabel;
	private JPanel curZoomPanel;
	private JLabel curZoomValueLabel;
	private JLabel interpolLabel;
	private JPanel interpolPanel;
	private JSlider interpolSlider;
	private JLabel interpolDescLabel;
	// End of variables declaration

	public ZoomOptionsPanel(ImageViewer parent, Tool tool)
	{
		super(parent, tool);
		buildLayout();
	}

	/**
	 * The zoom factor is converted to a percentage before formatting, e.g. 1.5 becomes 150 and
	 * 0.25 becomes 25; with no active panel the readout shows a dash instead.
	 */
	@Override
	public void reset()
	{
		// Show the zoom of the active panel
		ImagePanel panel = viewer.imagePanel.getActivePanel();
		if (panel != null)
		{
			float zoom = panel.getZoom();
			curZoomValueLabel
				.setText(NumberFormatter.formatFloat(zoom * 100.0f, 1) + " %");
		}
		else
		{
			curZoomValueLabel.setText("-");
		}
	}

	private void buildLayout()
	{
		activeToolPanel = new JPanel();
		activeToolLabel = new JLabel();
		nameLabel = new JLabel();
		curZoomPanel = new JPanel();
		curZoomLabel = new JLabel();
		curZoomValueLabel = new JLabel();
		interpolPanel = new JPanel();
		interpolLabel = new JLabel();
		interpolDescLabel = new JLabel();
		interpolSlider = new JSlider();

		setPreferredSize(new Dimension(150, 85));
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

		activeToolPanel.setPreferredSize(new Dimension(155, 80));

		activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(
			activeToolLabel.getFont().getStyle() | Font.BOLD));
		activeToolLabel.setText(viewer.appConfig.messages
			.getString("tool.activeToolLabel"));

		nameLabel.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
		nameLabel.setIcon(SwingUtils.loadScaledIcon(
			"ZoomArea.gif",
			viewer.settings.iconScale));

		GroupLayout activeToolPanelLayout = new GroupLayout(activeToolPanel);
		activeToolPanel.setLayout(activeToolPanelLayout);
		activeToolPanelLayout.setHorizontalGroup(activeToolPanelLayout
			.createParallelGroup(1)
			.add(activeToolPanelLayout
				.createSequentialGroup()
				.add(activeToolPanelLayout
					.createParallelGroup(1)
					.add(activeToolLabel)
					.add(nameLabel)).addContainerGap(91, Short.MAX_VALUE)));
		activeToolPanelLayout.setVerticalGroup(activeToolPanelLayout
			.createParallelGroup(1)
			.add(activeToolPanelLayout.createSequentialGroup()
				.add(activeToolLabel)
				.addPreferredGap(0)
				.add(nameLabel)
				.addContainerGap(46, Short.MAX_VALUE)));

		add(activeToolPanel);

		curZoomPanel.setPreferredSize(new Dimension(155, 80));

		curZoomLabel.setFont(curZoomLabel.getFont().deriveFont(
			curZoomLabel.getFont().getStyle() | Font.BOLD));
		curZoomLabel.setText(viewer.appConfig.messages
			.getString("tool.selectStack.curZoomLabel"));

		// Shown until reset runs; buildLayout itself never calls reset.
		curZoomValueLabel.setText("100.0 %");

		GroupLayout curZoomPanelLayout = new GroupLayout(curZoomPanel);
		curZoomPanel.setLayout(curZoomPanelLayout);
		curZoomPanelLayout.setHorizontalGroup(curZoomPanelLayout
			.createParallelGroup(1)
			.add(curZoomPanelLayout
				.createSequentialGroup()
				.add(curZoomPanelLayout
					.createParallelGroup(1)
					.add(curZoomValueLabel)
					.add(curZoomLabel)).addContainerGap(75, Short.MAX_VALUE)));
		curZoomPanelLayout.setVerticalGroup(curZoomPanelLayout
			.createParallelGroup(1)
			.add(curZoomPanelLayout.createSequentialGroup()
				.add(curZoomLabel)
				.addPreferredGap(0)
				.add(curZoomValueLabel)
				.addContainerGap(46, Short.MAX_VALUE)));

		add(curZoomPanel);

		interpolPanel.setPreferredSize(new Dimension(155, 80));

		interpolLabel.setFont(interpolLabel.getFont().deriveFont(
			interpolLabel.getFont().getStyle() | Font.BOLD));
		interpolLabel.setText(viewer.appConfig.messages
			.getString("tool.zoom.interpolLabel"));

		// Default description for position 1. It stays when interpolationMode is none of 0, 1 or
		// 2, in which case the slider also keeps position 1 and gets no tooltip. The setting is
		// then left unchanged until the user moves the slider.
		interpolDescLabel.setText(viewer.appConfig.messages
			.getString("tool.zoom.bilinearSliderTooltip"));

		// The minimum stays at JSlider's default 0, so with maximum 2 and snapping the slider has
		// exactly the positions 0, 1 and 2, each handled by onInterpolationChanged.
		interpolSlider.setMajorTickSpacing(1);
		interpolSlider.setMaximum(2);
		interpolSlider.setMinorTickSpacing(1);
		interpolSlider.setSnapToTicks(true);
		// This value is set before the listener is attached, so the call never reaches
		// onInterpolationChanged.
		interpolSlider.setValue(1);
		interpolSlider.addChangeListener(this);

		// Set interpolation value
		if (viewer.settings.interpolationMode == 0)
		{
			// When this moves the slider off 1, the listener fires and repeats the same tooltip,
			// label and setting writes. At position 1 no event fires, which is why each branch
			// also sets the texts explicitly.
			interpolSlider.setValue(0);
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.nearestSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.nearestSliderTooltip"));
		}
		else if (viewer.settings.interpolationMode == 1)
		{
			interpolSlider.setValue(1);
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.bilinearSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.bilinearSliderTooltip"));
		}
		else if (viewer.settings.interpolationMode == 2)
		{
			interpolSlider.setValue(2);
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.bicubicSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.bicubicSliderTooltip"));
		}

		GroupLayout interpolPanelLayout = new GroupLayout(interpolPanel);
		interpolPanel.setLayout(interpolPanelLayout);
		// The values -2, 100, -2 pin the slider at a preferred width of 100 px; -1 in the vertical
		// group below keeps its default height.
		interpolPanelLayout.setHorizontalGroup(interpolPanelLayout
			.createParallelGroup(1)
			.add(interpolPanelLayout
				.createSequentialGroup()
				.add(interpolPanelLayout
					.createParallelGroup(1)
					.add(interpolSlider, -2, 100,
						-2)
					.add(interpolLabel)
					.add(interpolDescLabel)).addContainerGap(35, Short.MAX_VALUE)));
		interpolPanelLayout.setVerticalGroup(interpolPanelLayout
			.createParallelGroup(1)
			.add(interpolPanelLayout
				.createSequentialGroup()
				.add(interpolLabel)
				.addPreferredGap(0)
				.add(interpolSlider, -2, -1,
					-2)
				.addPreferredGap(0)
				.add(interpolDescLabel)
				.addContainerGap(16, Short.MAX_VALUE)));

		add(interpolPanel);
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Events from any other source are ignored.
		if (e.getSource() == interpolSlider)
		{
			onInterpolationChanged(e);
		}
	}

	/**
	 * Each position uses one message key for both tooltip and description: 0 takes the nearest
	 * key, 1 the bilinear key and 2 the bicubic key. The position number is stored unchanged as
	 * interpolationMode, on every change including while dragging.
	 */
	private void onInterpolationChanged(ChangeEvent e)
	{
		if (interpolSlider.getValue() == 0)
		{
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.nearestSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.nearestSliderTooltip"));
			viewer.settings.interpolationMode = 0;
		}
		else if (interpolSlider.getValue() == 1)
		{
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.bilinearSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.bilinearSliderTooltip"));
			viewer.settings.interpolationMode = 1;
		}
		else if (interpolSlider.getValue() == 2)
		{
			interpolSlider.setToolTipText(viewer.appConfig.messages
				.getString("tool.zoom.bicubicSliderTooltip"));
			interpolDescLabel.setText(viewer.appConfig.messages
				.getString("tool.zoom.bicubicSliderTooltip"));
			viewer.settings.interpolationMode = 2;
		}
	}

}
