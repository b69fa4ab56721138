/*
 * Toolbar panel for the density tool that shows the pixel value under the cursor. buildUi builds a
 * tool-name block and a value block; showValue removes the active frame's pixel offset, rounds the
 * result, and writes it with an optional HU suffix and a <= or >= prefix. showValue reads the
 * active frame on every call, so the label shows "-" whenever there is no frame or no value.
 */
package imageviewer.toolbar;

import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides the control positions for the measurement tool.
 */
public class DensityToolPanel
	extends ToolPanel
{
	public DensityToolPanel(ImageViewer viewer, Tool dataSource)
	{
		super(viewer, dataSource);
		buildUi();
	}

	/**
	 * Sets the density text based on the input pixel value.
	 *
	 * @param density the density to show
	 * @param lower true if the value is lower than the selectable range
	 * @param upper true if the value is higher than the selectable range
	 */
	public void showValue(int density, boolean lower, boolean upper)
	{
		// The label is reset first so that every early return below leaves "-" rather than a stale
		// reading.
		valueLabel.setText("-");

		// A density of -1 means there is no value to show.
		if (density == -1)
		{
			return;
		}

		int displayValue = 0;
		ImagePanel p = viewer.imagePanel.getActivePanel();
		DicomFrame objToBeViewed = null;
		if (p != null)
		{
			objToBeViewed = p.getImageData();
		}
		else
		{
			return;
		}

		if (objToBeViewed == null)
		{
			return;
		}
		// Subtracts the frame's pixel offset from the stored value before display.
		double rawValue = (double) density - objToBeViewed.getPixelOffset();

		// round half away from zero
		if (rawValue >= 0.0)
		{
			// Adding 0.5 and then truncating gives rounding half away from zero: a raw value of
			// 2.5 gives 3 and -2.5 gives -3, because the (int) cast truncates toward zero.
			displayValue = (int) (rawValue + 0.5);
		}
		else
		{
			displayValue = (int) (rawValue - 0.5);
		}

		// The HU unit is appended only when both the X and Y offsets are non-zero; if either is
		// zero, the number is shown bare.
		if ( (objToBeViewed.getOffsetX() != 0) &&	(objToBeViewed.getOffsetY() != 0))
		{
			// The lower flag takes precedence when both flags are set.
			if (lower == true)
			{
				valueLabel.setText("<=" + (int) (displayValue) + " HU");
			}
			else if (upper == true)
			{
				valueLabel.setText(">=" + (int) (displayValue) + " HU");
			}
			else
			{
				valueLabel.setText("" + (int) (displayValue) + " HU");
			}
		}
		else
		{
			if (lower == true)
			{
				valueLabel.setText("<=" + (int) (displayValue));
			}
			else if (upper == true)
			{
				valueLabel.setText(">=" + (int) (displayValue));
			}
			else
			{
				valueLabel.setText("" + (int) (displayValue));
			}
		}
	}

	private JLabel activeToolLabel;
	private JPanel labelPanel;
	private JLabel densityNameLabel;
	private JLabel rangeLabel;
	private JPanel rangePanel;
	private JLabel valueLabel;

	/**
	 * Builds the two fixed-size blocks, the tool label and the density readout, placed left to
	 * right.
	 */
	private void buildUi()
	{
		labelPanel = new JPanel();
		activeToolLabel = new JLabel();
		densityNameLabel = new JLabel();
		rangePanel = new JPanel();
		rangeLabel = new JLabel();
		valueLabel = new JLabel();

		//======== this ========
		setPreferredSize(new Dimension(150, 85));
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

		//======== labelPanel ========
		{
			labelPanel.setPreferredSize(new Dimension(155, 80));

			//---- activeToolLabel ----
			activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | 1));
			activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

			//---- densityNameLabel ----
			densityNameLabel.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
			densityNameLabel.setIcon(SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale));

			GroupLayout lb1 = new GroupLayout(labelPanel);
			labelPanel.setLayout(lb1);
			lb1.setHorizontalGroup(
				lb1.createParallelGroup(1)
				.add(lb1.createSequentialGroup()
				.add(lb1.createParallelGroup(1)
				.add(activeToolLabel)
				.add(densityNameLabel,
				-2,
				137,
				-2)
				)
				.addContainerGap(18, 32767)
				)
				);
			lb1.setVerticalGroup(
				lb1.createParallelGroup(1)
				.add(lb1.createSequentialGroup()
				.add(activeToolLabel)
				.addPreferredGap(0)
				.add(densityNameLabel)
				.addContainerGap(46, 32767)
				)
				);
		}
		add(labelPanel);

		//======== rangePanel ========
		{
			rangePanel.setPreferredSize(new Dimension(155, 80));

			//---- rangeLabel ----
			rangeLabel.setFont(rangeLabel.getFont().deriveFont(rangeLabel.getFont().getStyle() | 1));
			rangeLabel.setText(viewer.appConfig.messages.getString("tool.measDens.densityLabel"));

			//---- valueLabel ----
			valueLabel.setText("-");

			GroupLayout lb2 = new GroupLayout(rangePanel);
			rangePanel.setLayout(lb2);
			// The -1 is DEFAULT_SIZE for the trailing gap, and the value label is 145 pixels wide
			// at its preferred size.
			lb2.setHorizontalGroup(
				lb2.createParallelGroup(1)
				.add(lb2.createSequentialGroup()
				.add(lb2.createParallelGroup(1)
				.add(rangeLabel)
				.add(valueLabel,
				-2,
				145,
				-2))
				.addContainerGap(-1, 32767)
				)
				);
			lb2.setVerticalGroup(
				lb2.createParallelGroup(1)
				.add(lb2.createSequentialGroup()
				.add(rangeLabel)
				.addPreferredGap(0)
				.add(valueLabel)
				.addContainerGap(46, 32767)
				)
				);
		}
		add(rangePanel);

	}

}
