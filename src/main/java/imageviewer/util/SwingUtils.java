package imageviewer.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Class handling miscellaneous GUI (graphics handling)
 * operations.
 */
public class SwingUtils
{
  public static Font defaultFont = new Font("Tahoma", Font.PLAIN, 11);
  public static int defaultRowHeight = 18;

  /**
   * Load the image with name given by <code>name</code> from
   * the classpath and scale it according to the specified <code>scale</code>
   * parameter
   * @param name name of the image file
   * @param scale scaling factor
   * @return the (scaled) icon
   */
	public static ImageIcon loadScaledIcon(String name, float scale) {
		// getResource returns null for a missing image; the path is absolute under
		// /imageviewer/images/.
		ImageIcon icon = new ImageIcon(SwingUtils.class.getResource("/imageviewer/images/" + name));

		// Exact float comparison: only exactly 1.0 skips scaling and returns the unscaled icon.
		if (scale != 1.0f) {

			// now scale the icon
			Image origImage = icon.getImage();
			// The scaled size is truncated toward zero, e.g. a 16 pixel icon at scale 1.5 gives
			// 24, at 0.05 gives 0; a zero size makes the BufferedImage constructor throw.
			BufferedImage scaledImage = new BufferedImage((int)(icon.getIconWidth()*scale),
				(int)(icon.getIconHeight()*scale),
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = scaledImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.drawImage(origImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
			g2d.dispose();
			icon = new ImageIcon(scaledImage);
		}

		return icon;
	}

  /**
   * Create the triangle sort icon from <code>icon</code> and
   * size <code>size</code>. The icon returned is <code>icon</code>
   * with a black triangle (polygon) on a white shadow drawn on it.
   * @param icon the original icon to draw the triangle on
   * @param size size of the triangle side
   * @return the "triangle icon"
   */
	public static Icon createTriangleIcon(ImageIcon icon, int size) {

		// generate the "black triangle" image
		BufferedImage triangleImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D)triangleImage.getGraphics();
		g2d.drawImage(icon.getImage(), 0, 0, null);

		// draw a small downward pointing triangle on the bottom left corner of the image
		// first draw the white shadow, then the "black triangle" on top of it
		int xoffset = 2;
		int yoffset = 2;
		int side = size;
		int xleft = xoffset;
		int xright = xleft+side;
		// The triangle's top edge sits side/2 above its tip, so it is wider than tall; integer
		// division drops the half pixel for odd sizes. E.g. height 16, size 8: top at y=10, tip at
		// y=14, x from 2 to 10 with tip at x=6.
		int yleft = triangleImage.getHeight()-side/2-yoffset;
		int ytriangle = triangleImage.getHeight()-yoffset;
		int xtriangle = xoffset+side/2;
		// The white shadow extends 2 pixels further on each side, one pixel higher and one lower,
		// so a white border shows around the black triangle drawn afterwards.
		int[] xvalsShadow = {xleft-2, xright+2, xtriangle};
		int[] yvalsShadow = {yleft-1, yleft-1, ytriangle+1};
		g2d.setColor(Color.WHITE);
		g2d.fillPolygon(xvalsShadow, yvalsShadow, xvalsShadow.length);
		int[] xvals = {xleft, xright, xtriangle};
		int[] yvals = {yleft, yleft, ytriangle};
		g2d.setColor(Color.BLACK);
		g2d.fillPolygon(xvals, yvals, xvals.length);
		
		return new ImageIcon(triangleImage);
	}

  public static Icon combineIcons(ImageIcon icon1, ImageIcon icon2) {

		// generate the combined image with room for both icons and a separator
		BufferedImage triangleImage = new BufferedImage(icon1.getIconWidth()+icon2.getIconWidth()+3, icon1.getIconHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D)triangleImage.getGraphics();
		g2d.drawImage(icon1.getImage(), 0, 0, null);

    // set the color to gray and draw a line
    g2d.setColor(Color.LIGHT_GRAY);
    g2d.drawLine(icon1.getIconWidth(), 0, icon1.getIconWidth(), icon1.getIconHeight()-1);

    // finally draw the second icon to the right
    g2d.drawImage(icon2.getImage(), icon1.getIconWidth()+3, icon1.getIconHeight()-1-icon2.getIconWidth(), null);

    return new ImageIcon(triangleImage);
  }

  /**
   * Call {@link #positionDialogNearWithOffset(JDialog, int, boolean)}
   * with <code>offset</code> set to false (no offset)
   * @param dialog the dialog to position
   * @param imageIndex location of the image displayed on screen
   */
  public static void positionDialogNear(JDialog dialog, int imageIndex) {
    positionDialogNearWithOffset(dialog, imageIndex, false);
  }

  /**
   * Position the dialog window such that the default screen location
   * (dialog.parent location) does not interfere with the image location
   * <code>imageIndex</code>.
   * If <code>offset</code> is set, then the computed location is offset
   * by 10 in the x coordinate.
   * @param dialog the dialog to position
   * @param imageIndex x location of the image on screen
   * @param offset true iff the dialog window should be shifted by 10
   * to the right before avoiding the image
   */
  public static void positionDialogNearWithOffset(JDialog dialog, int imageIndex, boolean offset) {

		// Any exception during positioning is swallowed so the dialog still shows at whatever
		// location it has.
		try {
			// Positioning starts from the position centred on the parent, so the offset and
			// overlap check work relative to that.
			dialog.setLocationRelativeTo(dialog.getParent());

      // if the screen location of the dialog interferes with the image
      // then move the dialog-window right next to the image
      if (imageIndex < Integer.MAX_VALUE) {

        // first possibly "offset" the location
        if (offset) {
          Point p = dialog.getLocation();
          dialog.setLocation(p.x+10, p.y);
        }
        
        // avoid any overlapping
        avoidXOverlap(dialog, imageIndex);
      }

    } catch (Exception e) {
      // positioning failures are ignored
    }

  }

  /**
   * Avoid x overlapping between the bounds of <code>dialog</code>
   * and the x-location specified by <code>imageindex</code>.
   * If such an overlapping occurs, the dialog is moved such that
   * its border lies right next to the x-location of the image
   * location.
   * @param dialog dialog window to position
   * @param imageIndex location of the image on the screen, specified
   * by the x coordinate
   */
  public static void avoidXOverlap(JDialog dialog, int imageIndex) {
    Rectangle r = dialog.getBounds();
		int x = r.x;
    int y = r.y;

    // Integer.MAX_VALUE marks "no image position"; otherwise the dialog is moved only when
    // imageIndex lies inside its horizontal span, ends included.
    if (imageIndex < Integer.MAX_VALUE
          && r.x <= imageIndex && r.x+r.width >= imageIndex) {
      // If the dialog's centre is at or left of the image, it is moved left so its right edge ends
      // one pixel before imageIndex; otherwise its left edge starts one pixel after. E.g. x=100,
      // width=200, imageIndex=250: centre 200 <= 250, so x becomes 250-200-1 = 49.
      if (r.x+r.width/2 <= imageIndex) {

        // now attempt to adjust the x-location such that the
        // right border of the dialog lies right next to the image
  			x = imageIndex-r.width-1;
      } else {

        // now attempt to adjust the x-location such that the
        // left border of the dialog lies right next to the image
  			x = imageIndex+1;
      }
    }

    // The location is always set again, even when unchanged; y is never altered.
    dialog.setLocation(x, y);
  }

  /**
   * Center a dialog window on the screen with configuration
   * <code>gc</code>. If specified by the screen location
   * <code>imageIndex</code> it is tried to avoid any overlap
   * between the dialog window and the image.
   * @param dialog the dialog to center on the screen
   * @param gc configuration (screen) to center on
   * @param imageIndex location of the image
   */
  public static void centerDialogOnScreen(JDialog dialog, GraphicsConfiguration gc, int imageIndex) {
		Rectangle r = dialog.getBounds();
    Rectangle r2 = gc.getBounds();
		// Centers on the given screen's bounds, including its x/y offset in the virtual desktop.
		dialog.setLocation(r2.x+(r2.width-r.width)/2, r2.y+(r2.height-r.height)/2);

    // still attempt to avoid any overlapping
    avoidXOverlap(dialog, imageIndex);
  }

  /**
   * Show an option dialog like
   * {@link javax.swing.JOptionPane#showOptionDialog}
   * positioning the dialog window with
   * {@link #positionDialogNear}
   * @param parent parent window
   * @param message message to display
   * @param title title to display
   * @param optionArray an array containing the window options
   * @param imageIndex index of the image on screen
   * @return the value of the chosen option
   */
  public static Object showOptionDialog(Component parent, String message, String title, Object[] optionArray, int imageIndex) {
    Object returnValue;

    JOptionPane pane = new JOptionPane(message,
                                      JOptionPane.QUESTION_MESSAGE,
                                      JOptionPane.DEFAULT_OPTION,
                                      null, optionArray, optionArray[0]);

    // now position the dialog window
    JDialog dialog = pane.createDialog(parent, title);
    SwingUtils.positionDialogNear(dialog, imageIndex);
    
    // display the option dialog
    dialog.setVisible(true);

    // return the value of the chosen option    
    returnValue = pane.getValue();

    // Returns null when the dialog is closed without choosing, otherwise the chosen element of
    // optionArray.
    return returnValue;
  }

  public static int showWarningChoice(Component parent, String message, String title,
    int choice, int imageIndex) {
    // -1 is returned when the pane's value is null; closing the window usually yields
    // CLOSED_OPTION, which is also -1.
    int returnValue = -1;
    JOptionPane pane = new JOptionPane(message,
        JOptionPane.WARNING_MESSAGE,
        choice);

		// set the position for the dialog window
    JDialog dialog = pane.createDialog(parent, title);
    SwingUtils.positionDialogNear(dialog, imageIndex);

    // show the dialog and get the chosen option
		dialog.setVisible(true);
    if (pane.getValue() != null) {
	    // Without custom options the pane's value is an Integer option constant such as
	    // YES_OPTION.
	    returnValue = ((Integer)pane.getValue()).intValue();
    }
    return returnValue;
  }

  public static int showQuestionChoice(Component parent, String message, String title,
    int choice, int imageIndex) {
    int returnValue = -1;
    JOptionPane pane = new JOptionPane(message,
        JOptionPane.QUESTION_MESSAGE,
        choice);

		// set the position for the dialog window
    JDialog dialog = pane.createDialog(parent, title);
    SwingUtils.positionDialogNear(dialog, imageIndex);

    // show the dialog and get the chosen option
		dialog.setVisible(true);
    if (pane.getValue() != null) {
	    returnValue = ((Integer)pane.getValue()).intValue();
    }
    return returnValue;
  }

  /**
   * Display a modal message dialog with the custom title <code>title</code>
   * and message <code>message</code> positioned such that it does not interfere
   * with the image defined by the x-location <code>imageIndex</code>. The message
   * type (see {@link JOptionPane}) is displayed using the icon associated
   * with the message type <code>messageType</code>.
   * @param parent the parent (window) component
   * @param message the message to display in the dialog
   * @param title title for the dialog window
   * @param messageType type of message
   * @param imageIndex location of the image on screen
   */
  public static void showMessageDialog(Component parent, String message, String title,
    int messageType, int imageIndex) {
    JOptionPane optionPane = new JOptionPane(message, messageType);
    JDialog dialog = optionPane.createDialog(parent, title);
    SwingUtils.positionDialogNear(dialog, imageIndex);
    // The dialog is modal, so this call blocks until it is dismissed.
    dialog.setVisible(true);
  }

  /**
   * Position the frame across the given screens, if available
   * @param frame the frame to position
   * @param screens indices of the screens to position the frame on
   */
  public static void spanFrameAcrossScreens(Frame frame, int[] screens) {

    // use the first screen configuration for the location of the frame
    int x = 0;
    int y = 0;

    // use the sum of the widths of the screens for the width
    int width = 0;
    // and the minimum of the height for the height
    int height = 0;

    // With no valid screens, width and height stay 0 and the frame is given an empty size.
    for (int i = 0; i < screens.length; i++) {
      // Out-of-range screen indices are skipped; a negative index is not checked and would fail in
      // the lookup.
      if (screens[i] < getScreenCount()) {
        Rectangle r = getScreenConfiguration(screens[i]).getBounds();
        width += r.width;
        // Height is the smallest height among the valid screens; 0 means none taken yet.
        if (height == 0 || height > r.height) {
          height = r.height;
        }

        // Position comes only from the first listed screen; if that index is invalid, the frame
        // stays at 0,0.
        if (i == 0) {
          x = r.x;
          y = r.y;
        }
      }
    }

    // now set the frame size and location
    frame.setBounds(new Rectangle(
      x,
      y,
      width,
      height));
  }

  public static int getScreenCount() {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
  }

  public static GraphicsConfiguration getScreenConfiguration(int screen) {
    GraphicsConfiguration returnConfig = null;
    GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    // Returns null for an index beyond the last device.
    if (screen < devices.length) {
      returnConfig = devices[screen].getDefaultConfiguration();
    }
    return returnConfig;
  }

  public static GraphicsConfiguration[] getScreenConfigurations(int[] screens) {
    GraphicsConfiguration[] returnConfigs = new GraphicsConfiguration[screens.length];
    GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

    for (int i = 0; i < screens.length; i++) {
      // Invalid indices yield null entries, so the result keeps the same length and order as
      // screens.
      if (screens[i] < devices.length) {
        returnConfigs[i] = devices[screens[i]].getDefaultConfiguration();
      } else {
        returnConfigs[i] = null;
      }
    }
    return returnConfigs;
  }
}
