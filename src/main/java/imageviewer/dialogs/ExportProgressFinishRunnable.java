/*
 * Same finishing steps as for the DICOM dialog, applied to AviExportDialog through its
 * package-visible exporter, viewer and button fields; exporter.isSuccess chooses between the
 * information box and the error box.
 */
package imageviewer.dialogs;

import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

/**
 * Runs on the event thread after an AviExportDialog export: it reports success or failure, clears
 * the exporter and closes the dialog.
 */
class ExportProgressFinishRunnable implements Runnable {
    
    final AviExportDialog dialog;
    
    ExportProgressFinishRunnable(AviExportDialog d) {
        dialog = d;
    }
    
    public void run() {
        // With no exporter set nothing is reported, yet the buttons are still re-enabled and the
        // dialog is disposed.
        if (dialog.exporter != null) {
            if (dialog.exporter.isSuccess()) {
                // Show completion dialog
                SwingUtils.showMessageDialog(dialog.getContentPane(), dialog.viewer.appConfig.messages.getString("export.exportCompletedOK.msg"),
                dialog.viewer.appConfig.messages.getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE, dialog.viewer.appConfig.dialogStyle);
            } else {
                SwingUtils.showMessageDialog(dialog.getContentPane(), dialog.viewer.appConfig.messages.getString("export.exportError.msg"),
                dialog.viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, dialog.viewer.appConfig.dialogStyle);
            }
            // Clearing the field before disposal means that running this again shows no second
            // message.
            dialog.exporter = null;
        }
        dialog.exportButton.setEnabled(true);
        dialog.cancelButton.setEnabled(true);
        dialog.dispose();
    }
    
}
