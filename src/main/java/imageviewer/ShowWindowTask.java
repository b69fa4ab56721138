/*
 * Positions the open-studies frame near its owner using the configured dialog style, then shows it
 * and raises it to the front.
 */
package imageviewer;

import imageviewer.util.SwingUtils;

class ShowWindowTask implements Runnable
{
    final ImageViewer viewer;

    ShowWindowTask(ImageViewer viewer)
    {
        this.viewer = viewer;
    }

    public void run()
    {
        SwingUtils.positionDialogNear(viewer.openStudiesFrame, viewer.appConfig.dialogStyle);
        viewer.openStudiesFrame.setVisible(true);
        viewer.openStudiesFrame.toFront();
    }
}
