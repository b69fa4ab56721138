/*
 * Routes mouse, wheel and drop events for one image view to the viewer's configured tools. Each
 * instance is tied to one ImagePanel; mousePressed selects that view, and the click, release, drag
 * and move handlers then act only while it stays selected. Left and right buttons go to the tools
 * from appConfig's left and right mouse settings, and a frame with a source UID lets only a tool
 * named "SelectStack" through. Shift and Ctrl presses open overlay popups or change the selection
 * instead, and a drop fills preview cells from the thumbnail panel's selected tiles.
 */
package imageviewer.input;

import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.display.ThumbnailPanel;
import imageviewer.tool.Tool;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.Vector;

public class ViewerMouseListener implements DragGestureListener,
		DragSourceListener, DropTargetListener, MouseListener,
		MouseMotionListener, MouseWheelListener {

	private ImageViewer viewer = null;

	/**
	 * The view this listener is attached to; every tool call gets it as the target panel, except
	 * the wheel, which goes to the active panel.
	 */
	private ImagePanel view = null;


	public ViewerMouseListener(ImageViewer viewer, ImagePanel view) {
		this.viewer = viewer;
		this.view = view;
	}

	/**
	 * Requires a selected view with a frame and ignores Ctrl clicks. A single click reaches the
	 * button's tool as onMouseClicked; a double left click on a frame with a source UID opens that
	 * path as a file URL in the browser when the file exists, and any other double click reaches
	 * the tool as onMouseReleased.
	 */
	public void mouseClicked(MouseEvent event) {
		if (!viewer.imagePanel.isSelected(view)) {
			return;
		}
		DicomFrame frame = view.getImageData();
		if (frame == null) {
			return;
		}
		long time = System.currentTimeMillis();
		boolean isLeft = event.getButton() == MouseEvent.BUTTON1;
		boolean isMiddle = event.getButton() == MouseEvent.BUTTON2;
		boolean isRight = event.getButton() == MouseEvent.BUTTON3;
		boolean isCtrl = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		if (isCtrl) {
			return;
		}
		if (isLeft) {
			if (event.getClickCount() == 1) {
				Tool tool = viewer.appConfig.getLeftMouseSetting();
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMouseClicked(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMouseClicked(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			} else if (event.getClickCount() == 2) {
				if (frame.hasSourceUid()) {
					// The source UID is used as a file path; failures while building the URL or
					// opening it are only printed.
					File file = new File(frame.getSourceUid());
					if (file.exists()) {
						try {
							System.out.println("Opening "+file.toURI().toURL()
									+"...");
							ImageViewer.openUrlInBrowser(file.toURI().toURL());
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					Tool tool = viewer.appConfig.getLeftMouseSetting();
					if (tool != null) {
						tool.onMouseReleased(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			}
		} else if (isRight) {
			if (event.getClickCount() == 1) {
				Tool tool = viewer.appConfig.getRightMouseSetting();
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMouseClicked(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMouseClicked(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			} else if (event.getClickCount() == 2) {
				Tool tool = viewer.appConfig.getRightMouseSetting();
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMouseReleased(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMouseReleased(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			}
		}
	}

	/**
	 * Unlike the other handlers this one runs for unselected views as well, since it is the
	 * handler that selects the view.
	 */
	public void mousePressed(MouseEvent event) {
		DicomFrame frame = view.getImageData();
		boolean isLeft = event.getButton() == MouseEvent.BUTTON1;
		boolean isMiddle = event.getButton() == MouseEvent.BUTTON2;
		boolean isRight = event.getButton() == MouseEvent.BUTTON3;
		boolean isCtrl = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		boolean isShift = (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
		// Modifier combinations are tested in this order and each returns before any tool runs:
		// Ctrl+left clears the selection, Shift with a button shows that button's overlay popup,
		// Ctrl+right selects this view and shows its popup, and a middle press selects and then
		// toggles the view.
		if (isCtrl && isLeft) {
			viewer.imagePanel.selectView(null);
			return;
		} else if (isShift && isLeft) {
			viewer.overlayPanel.getLeftPopup()
					.show(view, event.getX(), event.getY());
			return;
		} else if (isShift && isRight) {
			viewer.overlayPanel.getRightPopup().show(view, event.getX(),
					event.getY());
			return;
		} else if (isShift && isMiddle) {
			viewer.overlayPanel.getMiddlePopup().show(view, event.getX(),
					event.getY());
			return;
		} else if (isCtrl && isRight) {
			viewer.imagePanel.selectView(view);
			viewer.overlayPanel.getCtrlRightPopup().show(view, event.getX(),
					event.getY());
			return;
		} else if (isMiddle) {
			viewer.imagePanel.selectView(view);
			viewer.imagePanel.toggleSelectView(view);
			return;
		}
		Tool leftTool = viewer.appConfig.getLeftMouseSetting();
		Tool rightTool = viewer.appConfig.getRightMouseSetting();
		// The button's tool is activated and the view selected even when the view has no frame;
		// only the tool call below needs a frame.
		if (isLeft) {
			viewer.appConfig.activateTool(leftTool);
		} else if (isRight) {
			viewer.appConfig.activateTool(rightTool);
		}
		viewer.imagePanel.selectView(view);
		if (frame == null) {
			return;
		}
		if (isLeft) {
			if (event.getClickCount() == 1) {
				if (leftTool != null) {
					if (frame.hasSourceUid()) {
						if (leftTool.getName().equals("SelectStack")) {
							leftTool.onMousePressed(view, event.getX(),
									event.getY(), event.getModifiersEx());
						}
					} else {
						leftTool
								.onMousePressed(view, event.getX(), event.getY(),
										event.getModifiersEx());
					}
				}
			} else if (event.getClickCount() == 2) {
				// The second press of a double click reaches the tool as onMouseMoved rather than
				// onMousePressed; the right button below follows the same mapping.
				Tool tool = leftTool;
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMouseMoved(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMouseMoved(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			}
		} else if (isRight) {
			if (event.getClickCount() == 1) {
				Tool tool = rightTool;
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMousePressed(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMousePressed(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			} else if (event.getClickCount() == 2) {
				Tool tool = rightTool;
				if (tool != null) {
					if (frame.hasSourceUid()) {
						if (tool.getName().equals("SelectStack")) {
							tool.onMouseMoved(view, event.getX(), event.getY(),
									event.getModifiersEx());
						}
					} else {
						tool.onMouseMoved(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				}
			}
		}
	}

	/**
	 * A release reaches the button's tool as onMouseEntered, under the same selection, frame, Ctrl
	 * and source UID checks as mouseClicked.
	 */
	public void mouseReleased(MouseEvent event) {
		if (!viewer.imagePanel.isSelected(view)) {
			return;
		}
		DicomFrame frame = view.getImageData();
		boolean isLeft = event.getButton() == MouseEvent.BUTTON1;
		boolean isMiddle = event.getButton() == MouseEvent.BUTTON2;
		boolean isRight = event.getButton() == MouseEvent.BUTTON3;
		boolean isCtrl = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		if (frame == null) {
			return;
		}
		if (isCtrl) {
			return;
		}
		if (isLeft) {
			Tool tool = viewer.appConfig.getLeftMouseSetting();
			if (tool != null) {
				if (frame.hasSourceUid()) {
					if (tool.getName().equals("SelectStack")) {
						tool.onMouseEntered(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				} else {
					tool.onMouseEntered(view, event.getX(), event.getY(),
							event.getModifiersEx());
				}
			}
		} else if (isRight) {
			Tool tool = viewer.appConfig.getRightMouseSetting();
			if (tool != null) {
				if (frame.hasSourceUid()) {
					if (tool.getName().equals("SelectStack")) {
						tool.onMouseEntered(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				} else {
					tool.onMouseEntered(view, event.getX(), event.getY(),
							event.getModifiersEx());
				}
			}
		}
	}

	public void mouseDragged(MouseEvent event) {
		if (!viewer.imagePanel.isSelected(view)) {
			return;
		}
		DicomFrame frame = view.getImageData();
		// Held buttons are read from the extended modifier mask, which a drag event carries; when
		// left and right are both held, only the left tool gets the drag.
		boolean isLeft = (event.getModifiersEx() & KeyEvent.BUTTON1_DOWN_MASK) == KeyEvent.BUTTON1_DOWN_MASK;
		boolean isMiddle = (event.getModifiersEx() & KeyEvent.BUTTON2_DOWN_MASK) == KeyEvent.BUTTON2_DOWN_MASK;
		boolean isRight = (event.getModifiersEx() & KeyEvent.BUTTON3_DOWN_MASK) == KeyEvent.BUTTON3_DOWN_MASK;
		boolean isCtrl = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		if (frame == null) {
			return;
		}
		if (isLeft) {
			Tool tool = viewer.appConfig.getLeftMouseSetting();
			if (tool != null) {
				if (frame.hasSourceUid()) {
					if (tool.getName().equals("SelectStack")) {
						tool.onMouseDragged(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				} else {
					tool.onMouseDragged(view, event.getX(), event.getY(),
							event.getModifiersEx());
				}
			}
		} else if (isRight) {
			Tool tool = viewer.appConfig.getRightMouseSetting();
			if (tool != null) {
				if (frame.hasSourceUid()) {
					if (tool.getName().equals("SelectStack")) {
						tool.onMouseDragged(view, event.getX(), event.getY(),
								event.getModifiersEx());
					}
				} else {
					tool.onMouseDragged(view, event.getX(), event.getY(),
							event.getModifiersEx());
				}
			}
		}
	}

	/**
	 * Moves are sent to both tools, and only for frames without a source UID.
	 */
	public void mouseMoved(MouseEvent event) {
		if (!viewer.imagePanel.isSelected(view)) {
			return;
		}
		DicomFrame frame = view.getImageData();
		if (frame == null) {
			return;
		}
		// Unlike presses and drags, a frame with a source UID gets no move events at all, not even
		// for a SelectStack tool.
		if (!frame.hasSourceUid()) {
			Tool tool = viewer.appConfig.getLeftMouseSetting();
			if (tool != null) {
				tool.onMouseMoved(view, event.getX(), event.getY(), event
						.getModifiersEx());
			}
			tool = viewer.appConfig.getRightMouseSetting();
			if (tool != null) {
				tool.onMouseMoved(view, event.getX(), event.getY(), event
						.getModifiersEx());
			}
		}
	}

	/**
	 * The current tool's cursor is shown on entry; mouseExited restores Tool.defaultCursor and
	 * passes -1 for the view's three pixel values.
	 */
	public void mouseEntered(MouseEvent event) {
		if (viewer.appConfig.getCurrentTool() != null) {
			viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
		}
	}

	public void mouseExited(MouseEvent event) {
		viewer.setCursor(Tool.defaultCursor);
		view.updatePixelValue(-1, -1, -1, false, false);
	}

	/**
	 * Drag source and drop target callbacks other than drop do nothing; drop performs the whole
	 * transfer.
	 */
	public void dragGestureRecognized(DragGestureEvent event) {
	}

	public void dragDropEnd(DragSourceDropEvent event) {
	}

	public void dragEnter(DragSourceDragEvent event) {
	}

	public void dragExit(DragSourceEvent event) {
	}

	public void dragOver(DragSourceDragEvent event) {
	}

	public void dropActionChanged(DragSourceDragEvent event) {
	}

	/**
	 * Only string data is accepted. The dropped text is read, but the cells are filled from the
	 * thumbnail panel's selected tiles, starting at the index of the preview panel that owns this
	 * view.
	 */
	public void drop(DropTargetDropEvent event) {
		PreviewPanel previewPanel = view.getOwner();
		// dropSelection advances once per selected tile even when the tile has no frame or the
		// cell is missing, so such a tile leaves its cell unchanged rather than shifting the rest;
		// three tiles dropped on cell 2 go to cells 2, 3 and 4.
		int dropSelection = previewPanel.getIndex();

		try {
			DataFlavor stringFlavor = DataFlavor.stringFlavor;
			if (event.isDataFlavorSupported(stringFlavor)) {
				event.acceptDrop(event.getDropAction());
				String text = (String) event.getTransferable().
						getTransferData(stringFlavor);
				// Playback is stopped before any cell is replaced.
				viewer.stopPlayback();
				Vector selectedImages = viewer.thumbnailPanel.getSelectedTiles();
				// In series mode (0), every tile in the returned list shows its whole
				// series. Otherwise the first shows the target view's index and the rest start at
				// frame 0.
				if (viewer.thumbnailPanel.getMode() == 0) {
					for (int k = 0; k < selectedImages.size(); k++) {
						DicomFrame frame = ((ThumbnailPanel) selectedImages
								.elementAt(k)).getImage2();
						if (frame != null) {
							ImageSeries selectedSeries = frame.getSeries();
							PreviewPanel tempPanel = viewer.imagePanel
									.getCell(dropSelection);
							if (tempPanel != null) {
								tempPanel.showSeries(selectedSeries, false, false);
							}
						}
						dropSelection++;
					}
					// After a series drop the first tile of the target preview panel becomes the
					// selected view.
					ImagePanel startView = previewPanel
							.getTile(0);
					viewer.imagePanel.selectView(startView);
				} else {
					for (int k = 0; k < selectedImages.size(); k++) {
						DicomFrame frame = ((ThumbnailPanel) selectedImages
								.elementAt(k)).getImage2();
						if (frame != null) {
							PreviewPanel tempPanel = viewer.imagePanel
									.getCell(dropSelection);
							if (tempPanel != null) {
								if (k == 0) {
									tempPanel.showFrame(frame, view.getIndex(),
											1.0F, true, true, false);
									tempPanel.propagateFrames(view.getIndex(),
											1.0F, true, false);
								} else {
									tempPanel.showFrame(frame, 0, 1.0F, true,
											false, false);
									tempPanel.propagateFrames(0, 1.0F, true, false);
								}
							}
						}
						dropSelection++;
					}
				}
				event.dropComplete(true);
			} else {
				event.rejectDrop();
			}
			// The cursor is reset to the current tool's cursor after both accepted and rejected
			// drops; any exception is only printed.
			if (viewer.appConfig.getCurrentTool() != null) {
				viewer.setCursor(viewer.appConfig.getCurrentTool().getCursor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dragEnter(DropTargetDragEvent event) {
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void dragOver(DropTargetDragEvent event) {
	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}

	/**
	 * Without a wheel tool the event is left unconsumed; otherwise it is consumed, and only unit
	 * scrolls younger than 250 ms reach the tool, aimed at the active panel. An event stamped 1000
	 * ms and handled at 1300 ms is 300 ms old and is dropped.
	 */
	public void mouseWheelMoved(MouseWheelEvent event) {
		if (viewer.appConfig.getWheelTool() != null) {
			event.consume();
			long eventTime = event.getWhen();
			// ignore wheel events that have been queued for too long
			if ((System.currentTimeMillis() - eventTime) < 250) {
				if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					viewer.appConfig.getWheelTool().onMouseWheel(
							viewer.imagePanel.getActivePanel(),
							event.getWheelRotation(), event.getModifiersEx());
				}
			}
		}
	}

}
