/*
 * Builds the option strip of the magnifier tool from three fixed-size sub-panels placed left to
 * right. The first names the active tool, the second has a slider for the magnifier size in
 * pixels, and the third has a slider for its zoom factor. Both sliders feed this panel's
 * stateChanged, which routes by event source to a handler that rewrites the value label and writes
 * the new value straight into viewer.settings. That settings object is the only state shared with
 * the rest of the viewer, and the initial slider positions are read from it after the listeners
 * are attached.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;
import org.jdesktop.layout.GroupLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @description The MagnifierPanel displays the options of the
 *              magnifier tool.
 */
public class MagnifierPanel extends ToolPanel implements ChangeListener
{

	// Variables declaration
	private JLabel activeToolLabel;
	private JPanel activeToolPanel;
	private JLabel nameLabel;
	private JLabel sizeLabel;
	private JPanel sizePanel;
	private JSlider sizeSlider;
	private JLabel sizeValueLabel;
	private JLabel zoomLabel;
	private JPanel zoomPanel;
	private JSlider zoomSlider;
	private JLabel zoomValueLabel;
	// End of variables declaration

	public MagnifierPanel(ImageViewer parent, Tool tool)
	{
		// buildLayout reads the inherited viewer field, so it runs only after the superclass
		// constructor has finished.
		super(parent, tool);
		buildLayout();
	}

	private void buildLayout()
	{
		activeToolPanel = new JPanel();
		activeToolLabel = new JLabel();
		nameLabel = new JLabel();
		sizePanel = new JPanel();
		sizeLabel = new JLabel();
		sizeValueLabel = new JLabel();
		sizeSlider = new JSlider();
		zoomPanel = new JPanel();
		zoomValueLabel = new JLabel();
		zoomSlider = new JSlider();
		zoomLabel = new JLabel();

		setPreferredSize(new Dimension(150, 85));
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

		activeToolPanel.setPreferredSize(new Dimension(155, 80));

		activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(
			activeToolLabel.getFont().getStyle() | Font.BOLD));
		activeToolLabel.setText(viewer.appConfig.messages
			.getString("tool.activeToolLabel"));

		nameLabel.setText(viewer.appConfig.messages
			.getString("tool.magnifier.name"));
		nameLabel.setIcon(SwingUtils.loadScaledIcon(
			"Zoom.gif",
			viewer.settings.iconScale));

		// In these GroupLayout calls 1 selects leading alignment and addPreferredGap(0) a related
		// gap; -2 as minimum and maximum pins a component to its preferred size, so the name label
		// stays 137 px wide.
		GroupLayout activeToolPanelLayout = new GroupLayout(activeToolPanel);
		activeToolPanel.setLayout(activeToolPanelLayout);
		activeToolPanelLayout.setHorizontalGroup(activeToolPanelLayout
			.createParallelGroup(1)
			.add(activeToolPanelLayout.createSequentialGroup()
				.add(activeToolPanelLayout.createParallelGroup(1)
					.add(activeToolLabel)
					.add(nameLabel, -2, 137, -2))
				.addContainerGap(18, Short.MAX_VALUE)));
		activeToolPanelLayout.setVerticalGroup(activeToolPanelLayout
			.createParallelGroup(1)
			.add(activeToolPanelLayout.createSequentialGroup()
				.add(activeToolLabel)
				.addPreferredGap(0)
				.add(nameLabel)
				.addContainerGap(46, Short.MAX_VALUE)));

		add(activeToolPanel);

		sizePanel.setPreferredSize(new Dimension(155, 80));

		sizeLabel.setFont(sizeLabel.getFont().deriveFont(
			sizeLabel.getFont().getStyle() | Font.BOLD));
		sizeLabel.setText(viewer.appConfig.messages
			.getString("tool.magnifier.magnifierSizeLabel"));

		// Placeholder text, overwritten from settings just before this sub-panel is added.
		sizeValueLabel.setText("150 px");

		// The slider covers 50 to 500 px; minor spacing 1 allows every whole pixel value in
		// between.
		sizeSlider.setMajorTickSpacing(50);
		sizeSlider.setMaximum(500);
		sizeSlider.setMinimum(50);
		sizeSlider.setMinorTickSpacing(1);
		// The listener is attached before the initial setValue below, so that call goes through
		// onSizeChanged whenever it moves the slider.
		sizeSlider.addChangeListener(this);

		GroupLayout sizePanelLayout = new GroupLayout(sizePanel);
		sizePanel.setLayout(sizePanelLayout);
		sizePanelLayout.setHorizontalGroup(sizePanelLayout
			.createParallelGroup(1)
			.add(sizePanelLayout.createSequentialGroup()
				.add(sizePanelLayout.createParallelGroup(1)
					.add(sizeLabel)
					.add(sizeSlider, -2, 120, -2)
					.add(sizeValueLabel))
				.addContainerGap(35, Short.MAX_VALUE)));
		sizePanelLayout.setVerticalGroup(sizePanelLayout.createParallelGroup(
			1).add(
			sizePanelLayout
				.createSequentialGroup()
				.add(sizeLabel)
				.addPreferredGap(0)
				.add(sizeSlider, -1, 24, Short.MAX_VALUE)
				.addPreferredGap(0)
				.add(sizeValueLabel).add(23, 23, 23)));

		// A stored size outside 50 to 500 is clamped by the slider, e.g. 600 becomes 500, and the
		// resulting change event writes 500 back into settings and the label. If the stored value
		// equals the slider's default 50, no event fires and only this explicit label text
		// applies.
		sizeValueLabel.setText(viewer.settings.magnifierSize + " px");
		sizeSlider.setValue(viewer.settings.magnifierSize);

		add(sizePanel);

		zoomPanel.setPreferredSize(new Dimension(155, 80));

		// Placeholder text, overwritten from settings just before this sub-panel is added.
		zoomValueLabel.setText("3.0 x");

		zoomSlider.setMajorTickSpacing(10);
		// JSlider's default maximum of 100 is kept, so with minimum 10 the slider spans zoom
		// factors 1.0 to 10.0 in steps of 0.1.
		zoomSlider.setMinimum(10);
		zoomSlider.setMinorTickSpacing(1);
		zoomSlider.setPreferredSize(new Dimension(150, 24));
		zoomSlider.addChangeListener(this);

		zoomLabel.setFont(zoomLabel.getFont().deriveFont(
			zoomLabel.getFont().getStyle() | Font.BOLD));
		zoomLabel.setText(viewer.appConfig.messages
			.getString("tool.magnifier.magnifierZoomFactorLabel"));

		GroupLayout zoomPanelLayout = new GroupLayout(zoomPanel);
		zoomPanel.setLayout(zoomPanelLayout);
		zoomPanelLayout.setHorizontalGroup(zoomPanelLayout
			.createParallelGroup(1)
			.add(zoomPanelLayout.createSequentialGroup()
				.add(zoomPanelLayout.createParallelGroup(1)
					.add(zoomLabel)
					.add(zoomSlider, -2, 120, -2)
					.add(zoomValueLabel))
				.addContainerGap(35, Short.MAX_VALUE)));
		zoomPanelLayout.setVerticalGroup(zoomPanelLayout.createParallelGroup(
			1).add(
			zoomPanelLayout
				.createSequentialGroup()
				.add(zoomLabel)
				.addPreferredGap(0)
				.add(zoomSlider, -2, -1,
					-2)
				.addPreferredGap(0)
				.add(zoomValueLabel).addContainerGap(16, Short.MAX_VALUE)));

		zoomValueLabel.setText(viewer.settings.magnifierZoom + " x");
		// The float zoom is scaled by ten and truncated, e.g. 2.57 becomes 25; when that moves the
		// slider, onZoomChanged stores 2.5 back into settings.
		zoomSlider.setValue((int)(viewer.settings.magnifierZoom * 10f));

		add(zoomPanel);
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Sources are compared by identity; events from any other component are ignored.
		if (e.getSource() == sizeSlider)
		{
			onSizeChanged(e);
		}
		else if (e.getSource() == zoomSlider)
		{
			onZoomChanged(e);
		}
	}

	/**
	 * Runs on every value change, including each step while the slider is dragged, so settings
	 * follow the thumb live.
	 */
	private void onSizeChanged(ChangeEvent e)
	{
		sizeValueLabel.setText(sizeSlider.getValue() + " px");
		viewer.settings.magnifierSize = sizeSlider.getValue();
	}

	private void onZoomChanged(ChangeEvent e)
	{
		// Slider units are tenths: a value of 37 is shown as 3.7 x and stored as 3.7f.
		zoomValueLabel.setText((zoomSlider.getValue() / 10f) + " x");
		viewer.settings.magnifierZoom = zoomSlider.getValue() / 10f;
	}

}
