package imageviewer.toolbar;

import renlador.listener.ProgressListener;

import imageviewer.ImageViewer;

import a.a.a.r;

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
	 * Progress callbacks may arrive off the event thread, so every update is queued onto it.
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
		messageLabel.setText(viewer.resources.messages.getString("previewPanel.generatingThumbsLabel")); //$NON-NLS-1$
		
		progressBar.setForeground(Color.orange);
		// Starts indeterminate until the first step reports a range.
		progressBar.setIndeterminate(true);
		
		stopButton.setText(viewer.resources.messages.getString("frame.generic.stopCaption")); //$NON-NLS-1$
		stopButton.addActionListener(this);
		r imageLoadPanelLayout = new r(this);
		setLayout(imageLoadPanelLayout);
		imageLoadPanelLayout.a(imageLoadPanelLayout.a(1)
				.a(imageLoadPanelLayout.d()
						.c()
						.a(imageLoadPanelLayout.a(1)
								.a(progressBar, -1, 334, Short.MAX_VALUE)
								.a(messageLabel)
								.a(stopButton)
							)
						.c()
					)
			);

		imageLoadPanelLayout.b(imageLoadPanelLayout.a(1)
				.a(imageLoadPanelLayout.d()
						.c()
						.a(messageLabel)
						.f(0)
						.a(progressBar, -2, -1, -2)
						.f(0)
						.a(stopButton)
						.c(-1, Short.MAX_VALUE)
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
	 * Does nothing if no thumbnail panel exists to cancel.
	 */
	private void onStopClicked(ActionEvent e) {
		if (viewer.thumbnailPanel != null) {
			viewer.thumbnailPanel.cancelLoad();
		}
	}
	
}
