package imageviewer.loader;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Asks whether the existing file at the given path may be overwritten; the answer goes to
 * resultCode[0], 0 (yes) meaning overwrite.
 */
class ShowOverwritePromptTask implements Runnable
{
    final ImageExporter exporter;
    /**
     * A one-slot array the caller reads once the task has run; only index 0 is written.
     */
    final int[] resultCode;
    final String path;

    ShowOverwritePromptTask(ImageExporter exporter, int[] resultCode, String path)
    {
        this.exporter = exporter;
        this.resultCode = resultCode;
        this.path = path;
    }

    public void run()
    {
        ImageViewer viewer = exporter.viewer;
        // The answer is kept as returned; the caller treats 0, the yes option, as consent to
        // overwrite.
        resultCode[0] = SwingUtils.showWarningChoice(viewer.getParentComponent(),
                path + ": " + viewer.appConfig.messages.getString("warn.dlg.fileAlreadyExistsWarn.msg"),
                viewer.appConfig.messages.getString("warn.dlg.generic.title"),
                JOptionPane.YES_NO_OPTION, viewer.appConfig.dialogStyle);
    }
}
