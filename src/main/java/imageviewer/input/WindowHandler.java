package imageviewer.input;

import imageviewer.ImageViewer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * WindowAdapter that shuts down the imageviewer application when its window is closed.
 */
public class WindowHandler
		extends WindowAdapter
		implements ComponentListener {

	private ImageViewer viewer = null;

	private JFrame frame = null;

	private boolean firstShow = true;

	/**
	 * Creates a new WindowHandler.
	 * @param viewer the ImageViewer to shut down.
	 * @param frame JFrame that is handled by this WindowHandler.
	 */
	public WindowHandler(ImageViewer viewer, JFrame frame) {
		this.viewer = viewer;
		this.frame = frame;
	}

	/**
	 * Shuts the viewer down before the JVM exits, so shutdown runs before the process ends.
	 */
	public void windowClosing(WindowEvent event) {
		viewer.shutdown();
		System.exit(0);
	}

	public void windowStateChanged(WindowEvent event) {
	}

	public void componentResized(ComponentEvent event) {
	}

	public void componentMoved(ComponentEvent event) {
	}

	/**
	 * Refreshes the UI tree only on the first show. After that, full-screen collapses the splitter
	 * while a framed window gets a full layout. On the first show only, the thumbnails splitter
	 * also collapses when the settings hide thumbnails at startup.
	 */
	public void componentShown(ComponentEvent event) {
		if (firstShow) {
			viewer.refreshUiTree();
		}
		if (viewer.frame != null && viewer.frame.isUndecorated()) {
			viewer.collapseSplitter();
		} else {
			viewer.layoutPanels();
		}
		if (firstShow && !viewer.settings.showThumbnailsPanelOnStartup) {
			viewer.collapseSplitter();
		}
		firstShow = false;
	}

	public void componentHidden(ComponentEvent event) {
	}
}
