/*
 * Brings the viewer's window to the front and requests focus. It uses the standalone frame when
 * there is one, and otherwise the window that contains the applet.
 */
package imageviewer;

import java.awt.Window;

import javax.swing.SwingUtilities;

class FocusWindowTask implements Runnable
{
    final ImageViewer viewer;

    FocusWindowTask(ImageViewer viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        Window w;

        if (viewer.frame != null)
        {
            // Briefly setting always-on-top lifts the frame above other windows; clearing it
            // afterwards restores normal stacking.
            viewer.frame.setAlwaysOnTop(true);
            viewer.frame.toFront();
            viewer.frame.requestFocus();
            viewer.frame.setAlwaysOnTop(false);
        }
        else if (viewer.applet != null)
        {
            w =  SwingUtilities.getWindowAncestor(viewer.applet);
            if (w != null)
            {
                w.toFront();
                w.requestFocus();
            }
        }
    }
}
