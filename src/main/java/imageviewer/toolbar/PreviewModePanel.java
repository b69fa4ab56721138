/*
 * Shows two mutually exclusive toggle buttons that switch the viewer's thumbnail panel between
 * mode 0, labelled series, and mode 1, labelled images. The initial selection comes from
 * viewer.settings.thumbnailsType, and each click both changes the thumbnail panel's mode and
 * stores the choice back in that setting.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import org.jdesktop.layout.GroupLayout;

/**
 * @description The PreviewModePanel displays buttons to change
 *              the content of the image preview panel
 *              (series or images).
 */
public class PreviewModePanel extends JPanel implements ActionListener
{

	private ImageViewer viewer = null;

	// Variables declaration
	private JToggleButton imagesButton;
	private JToggleButton seriesButton;
	private ButtonGroup buttonGroup;
	// End of variables declaration

	public PreviewModePanel(ImageViewer parent)
	{
		viewer = parent;
		buildLayout();
	}

	private void buildLayout()
	{
		buttonGroup = new ButtonGroup();
		seriesButton = new JToggleButton();
		imagesButton = new JToggleButton();

		setBackground(Color.darkGray);

		// Both buttons join the group before either is selected, so at most one is ever selected;
		// a thumbnailsType other than 0 or 1 leaves both unselected.
		buttonGroup.add(seriesButton);

		// Set initial selection
		if (viewer.settings.thumbnailsType == 0)
		{
			// setSelected fires no ActionEvent, so this initial selection does not call setMode.
			seriesButton.setSelected(true);
		}

		seriesButton.setText(viewer.appConfig.messages
			.getString("previewPanel.seriesCaption"));
		seriesButton.setMargin(new Insets(2, 2, 2, 2));
		seriesButton.addActionListener(this);

		buttonGroup.add(imagesButton);

		// Set initial selection
		if (viewer.settings.thumbnailsType == 1)
		{
			imagesButton.setSelected(true);
		}

		imagesButton.setText(viewer.appConfig.messages
			.getString("previewPanel.imagesCaption"));
		imagesButton.setMargin(new Insets(2, 2, 2, 2));
		imagesButton.addActionListener(this);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		layout
			.setHorizontalGroup(layout
				.createParallelGroup(1)
				.add(layout
					.createSequentialGroup()
					.addContainerGap()
					.add(
						layout.createParallelGroup(1)
							.add(seriesButton)
							.add(imagesButton)).addContainerGap(-1, Short.MAX_VALUE)));
		// Axis 1 links widths and axis 2 below links heights, giving both buttons the size of the
		// larger one.
		layout.linkSize(new Component[] { imagesButton, seriesButton },
			1);
		layout.setVerticalGroup(layout.createParallelGroup(1).add(
			layout.createSequentialGroup().addContainerGap().add(seriesButton)
				.addPreferredGap(0).add(imagesButton)
				.addContainerGap(-1, Short.MAX_VALUE)));
		layout.linkSize(new Component[] { imagesButton, seriesButton },
			2);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == seriesButton)
		{
			onSeriesSelected(e);
		}
		else if (e.getSource() == imagesButton)
		{
			onImagesSelected(e);
		}
	}

	private void onSeriesSelected(ActionEvent e)
	{
		// setMode is skipped when the panel already shows this mode, so clicking the selected
		// button only rewrites the setting.
		if (viewer.thumbnailPanel.getMode() != 0)
		{
			viewer.thumbnailPanel.setMode(0);
		}
		viewer.settings.thumbnailsType = 0;
	}

	private void onImagesSelected(ActionEvent e)
	{
		if (viewer.thumbnailPanel.getMode() != 1)
		{
			viewer.thumbnailPanel.setMode(1);
		}
		viewer.settings.thumbnailsType = 1;
	}

}
