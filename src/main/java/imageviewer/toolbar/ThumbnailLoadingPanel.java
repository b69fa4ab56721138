/*
 * Panel shown while thumbnails are generated, with a message, an indeterminate orange progress bar
 * and a stop button. The stop button asks viewer.thumbnailPanel to cancel its load. As a
 * ProgressListener, each callback only queues an updater object with SwingUtilities.invokeLater.
 * The bar is therefore changed on the event dispatch thread, whichever thread reports progress.
 */
package imageviewer.toolbar;

import renlador.listener.ProgressListener;

import imageviewer.ImageViewer;

import org.jdesktop.layout.GroupLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ThumbnailLoadingPanel extends JPanel implements ProgressListener, ActionListener {

	private ImageViewer viewer = null;
	private JButton stopButton;
	JProgressBar progressBar;
	private JLabel messageLabel;
	
	public ThumbnailLoadingPanel(ImageViewer viewer) {
		this.viewer = viewer;
		buildLayout();
	}
	
	/**
	 * The message text is dropped; only the number reaches the queued updater, and onStatus passes
	 * neither.
	 */
	public void onStep(int number, String message) {
		SwingUtilities.invokeLater(new ProgressRangeUpdater(this, number));
	}
	
	public void onWarning(int number, String message) {
		SwingUtilities.invokeLater(new ProgressValueUpdater(this, number));
	}
	
	public void onStatus(String message) {
		SwingUtilities.invokeLater(new ProgressMaxUpdater(this));
	}
	
	// *******************
	// LAYOUT
	// *******************
	
	private void buildLayout() {
		messageLabel = new JLabel();
		progressBar = new JProgressBar();
		stopButton = new JButton();
		
		setBackground(Color.darkGray);
				
		messageLabel.setForeground(Color.lightGray);
		messageLabel.setText(viewer.appConfig.messages.getString("previewPanel.generatingThumbsLabel")); //$NON-NLS-1$
		
		progressBar.setForeground(Color.orange);
		progressBar.setIndeterminate(true);
		
		stopButton.setText(viewer.appConfig.messages.getString("frame.generic.stopCaption")); //$NON-NLS-1$
		stopButton.addActionListener(this);
		GroupLayout imageLoadPanelLayout = new GroupLayout(this);
		setLayout(imageLoadPanelLayout);
		imageLoadPanelLayout.setHorizontalGroup(imageLoadPanelLayout.createParallelGroup(1)
				.add(imageLoadPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(imageLoadPanelLayout.createParallelGroup(1)
								.add(progressBar, -1, 334, Short.MAX_VALUE)
								.add(messageLabel)
								.add(stopButton)
							)
						.addContainerGap()
					)
			);

		imageLoadPanelLayout.setVerticalGroup(imageLoadPanelLayout.createParallelGroup(1)
				.add(imageLoadPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(messageLabel)
						.addPreferredGap(0)
						.add(progressBar, -2, -1, -2)
						.addPreferredGap(0)
						.add(stopButton)
						.addContainerGap(-1, Short.MAX_VALUE)
					)
			);
		
	}
	
	// *******************
	// EVENT HANDLERS
	// *******************
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == stopButton) {
			onStopClicked(e);
		}
	}

	/**
	 * Does nothing when the viewer has no thumbnail panel.
	 */
	private void onStopClicked(ActionEvent e) {
		if (viewer.thumbnailPanel != null) {
			viewer.thumbnailPanel.cancelLoad();
		}
	}
	
}
