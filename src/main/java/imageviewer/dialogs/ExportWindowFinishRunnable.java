package imageviewer.dialogs;

import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Runs on the event thread after an PngExportDialog export: it reports the result, clears the task,
 * re-enables the buttons and closes the window.
 */
class ExportWindowFinishRunnable implements Runnable {
    
    final PngExportDialog window;
    
    ExportWindowFinishRunnable(PngExportDialog w) {
        window = w;
    }
    
    public void run() {
        // If there is no task, no message is shown, but the buttons are re-enabled and the window
        // is still disposed.
        if (window.exportTask != null) {
            if (window.exportTask.isSuccess()) {
                // Show completion dialog
                SwingUtils.showMessageDialog(window.getContentPane(), window.viewer.appConfig.messages.getString("export.exportCompletedOK.msg"),
                window.viewer.appConfig.messages.getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE, window.viewer.appConfig.dialogStyle);
            } else {
                SwingUtils.showMessageDialog(window.getContentPane(), window.viewer.appConfig.messages.getString("export.exportError.msg"),
                window.viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, window.viewer.appConfig.dialogStyle);
            }
            // Cleared so that a later call finds no task and does not report it again.
            window.exportTask = null;
        }
        window.exportButton.setEnabled(true);
        window.cancelButton.setEnabled(true);
        window.dispose();
    }
    
}
