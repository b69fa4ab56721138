/*
 * Intercepts key events across the viewer before focused components see them and turns them into
 * viewer commands: deleting picked graphics, leaving the undecorated window mode, paging and
 * stepping through images, cycling which overlay is visible, copying images and controlling
 * playback. dispatchKeyEvent returns true to swallow a key it handles and false to let normal
 * dispatch go on. Keys whose source is a Swing or AWT text component are never handled, so typing
 * in text fields works as usual. Most actions run on KEY_PRESSED only, while the matching release
 * of a handled key is swallowed too.
 */
package imageviewer.input;

import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;

import java.awt.KeyEventDispatcher;
import java.awt.TextComponent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.text.JTextComponent;

public class KeyDispatcher implements KeyEventDispatcher {

	/**
	 * Owner of every panel and action the keys drive; its fields are read fresh on each event, so
	 * panels replaced later are still used.
	 */
	private ImageViewer viewer = null;

	
	public KeyDispatcher(ImageViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * KEY_TYPED events carry VK_UNDEFINED as their key code, so they never match a case and fall
	 * through to the final false even though the ID check admits them.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Before the image panel exists, no key is handled and every event passes on.
		if (viewer.imagePanel == null) {
			return false;
		}
		ImagePanel selectedView = viewer.imagePanel.getActivePanel();
		PreviewPanel previewPanel = viewer.imagePanel.getPreviewPanel();
		if ((event.getID() == KeyEvent.KEY_PRESSED
				|| event.getID() == KeyEvent.KEY_TYPED || event.getID() == KeyEvent.KEY_RELEASED)
				&& !(event.getSource() instanceof JTextComponent)
				&& !(event.getSource() instanceof TextComponent)) {
			switch (event.getKeyCode()) {
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE: {
				// Acting on press alone means one stroke deletes once, while the release is still
				// swallowed.
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					deletePickedGraphics(viewer);
				}
				return true;
			}
			// Alt presses and releases are always swallowed, so no other component receives them.
			case KeyEvent.VK_ALT: {
				return true;
			}
			case KeyEvent.VK_ESCAPE: {
				// The frame is disposed before setUndecorated, which AWT rejects on a displayable
				// frame; the panels are then re-added and laid out and the frame shown again, with
				// the find frame suspended around the whole switch. In a decorated frame Escape
				// returns false and passes on.
				if (viewer.frame != null && viewer.frame.isUndecorated()) {
					viewer.findFrame.suspend();
					viewer.fireViewUpdate();
					viewer.frame.dispose();
					viewer.frame.setUndecorated(false);
					viewer.addPanels();
					viewer.refreshLayout();
					viewer.frame.setVisible(true);
					viewer.imagePanel.relayout();
					viewer.playbackControl.resetView();
					viewer.findFrame.resume();
					viewer.fireViewReset();
					return true;
				} else {
					return false;
				}
			}
			case KeyEvent.VK_PAGE_UP: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if (viewer.rightPanel.canPageBack()) {
						previewPanel.pageBack(selectedView, false);
					}
				}
				return true;
			}
			case KeyEvent.VK_PAGE_DOWN: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if (viewer.rightPanel.canPageForward()) {
						previewPanel.pageForward(selectedView, false);
					}
				}
				return true;
			}
			case KeyEvent.VK_UP: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					// With scroll or stack sync on, both arrows go through imagePanel.stepBack,
					// with -1 for Up and 1 for Down; without sync only the preview panel steps, by
					// one image.
					if (viewer.rightPanel.canStepBack()) {
						if (viewer.rightPanel.isSyncScrollEnabled()
								|| viewer.rightPanel.isSyncStackEnabled()) {
							viewer.imagePanel.stepBack(selectedView, -1, false);
						} else {
							previewPanel.stepBack(selectedView, 1, false);
						}
					}
				}
				return true;
			}
			case KeyEvent.VK_DOWN: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if (viewer.rightPanel.canStepForward()) {
						if (viewer.rightPanel.isSyncScrollEnabled()
								|| viewer.rightPanel.isSyncStackEnabled()) {
							viewer.imagePanel.stepBack(selectedView, 1, false);
						} else {
							previewPanel.stepForward(selectedView, 1, false);
						}
					}
				}
				return true;
			}
			case KeyEvent.VK_ADD:
			case KeyEvent.VK_PLUS: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					DicomFrame frame = viewer.imagePanel.getCurrentFrame();
					// A frame without graphics has no overlay list.
					if (frame != null && frame.getOverlays() != null) {
						Vector overlays = frame.getOverlays();
						boolean activated = false;
						// The first visible overlay that has a successor is hidden and the next
						// one shown. With overlays A, B, C and B visible, B is hidden and C shown;
						// with only C visible nothing changes, as C has no successor.
						for (int j = 0; j < overlays.size(); j++) {
							ImageGraphic overlay = (ImageGraphic) overlays
									.elementAt(j);
							if (overlay.isVisible() && j < overlays.size() - 1) {
								ImageGraphic nextOverlay = (ImageGraphic) overlays
										.elementAt(j + 1);
								overlay.setVisible(false);
								nextOverlay.setVisible(true);
								viewer.appConfig.getCurrentTool().refreshPanel();
								activated = true;
								break;
							}
						}
						// The frame is refreshed only when an overlay's visibility actually
						// changed.
						if (activated) {
							viewer.imagePanel.refreshFrame(frame, false);
						}
					}
				}
				return true;
			}
			case KeyEvent.VK_SUBTRACT:
			case KeyEvent.VK_MINUS: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					DicomFrame frame = viewer.imagePanel.getCurrentFrame();
					// A frame without graphics has no overlay list.
					if (frame != null && frame.getOverlays() != null) {
						Vector overlays = frame.getOverlays();
						boolean activated = false;
						for (int j = 0; j < overlays.size(); j++) {
							ImageGraphic overlay = (ImageGraphic) overlays
									.elementAt(j);
							// Mirror of the plus case: the first visible overlay after index 0
							// hands visibility to its predecessor, so with only A visible at index
							// 0 nothing changes.
							if (overlay.isVisible() && j > 0) {
								ImageGraphic previousOverlay = (ImageGraphic) overlays
										.elementAt(j - 1);
								overlay.setVisible(false);
								previousOverlay.setVisible(true);
								viewer.appConfig.getCurrentTool().refreshPanel();
								activated = true;
								break;
							}
						}
						if (activated) {
							viewer.imagePanel.refreshFrame(frame, false);
						}
					}
				}
				return true;
			}
			case KeyEvent.VK_C: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					// Without Ctrl this case returns false so a plain C reaches other components,
					// whereas P and S below are swallowed even without Ctrl.
					if ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
						viewer.leftPanel.copyImagesToClipboard();
						return true;
					}
				}
				return false;
			}
			case KeyEvent.VK_P: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
						// Ctrl+P starts playback when that is possible and otherwise pauses it,
						// acting as a toggle.
						if (viewer.rightPanel.canStartPlayback()) {
							viewer.startPlayback();
						} else if (viewer.rightPanel.canPausePlayback()) {
							viewer.pausePlayback();
						}
					}
				}
				return true;
			}
			case KeyEvent.VK_S: {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if ((event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
						if (viewer.rightPanel.canStopPlayback()) {
							viewer.stopPlayback();
						}
					}
				}
				return true;
			}
			}
		}
		return false;
	}

	/**
	 * Removes the frame's picked overlays and disables the image panel; the active tool is
	 * refreshed even when there is no current frame.
	 */
	public static void deletePickedGraphics(ImageViewer viewer) {
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		if (frame != null) {
			frame.removePickedOverlays();
		}
		viewer.appConfig.getCurrentTool().refreshPanel();
		viewer.imagePanel.setEnabled(false);
	}
}
