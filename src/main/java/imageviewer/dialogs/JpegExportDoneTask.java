/*
 * Finishes a JPEG export on the dialog. If an exporter is set, it reports success or failure in a
 * message dialog and clears the exporter. It then re-enables the export and cancel buttons and
 * disposes the dialog.
 */
package imageviewer.dialogs;

import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

class JpegExportDoneTask implements Runnable {

   final JpegExportDialog dialog;

   JpegExportDoneTask(JpegExportDialog dialog) {
      this.dialog = dialog;
   }

   public void run() {
      // With no exporter no message is shown, but the buttons are still re-enabled and the dialog
      // is still disposed.
      if (dialog.exporter != null) {
         if (dialog.exporter.isSuccess()) {
            SwingUtils.showMessageDialog(dialog.getContentPane(),
               dialog.viewer.appConfig.messages.
               getString("export.exportCompletedOK.msg"),
               dialog.viewer.appConfig.messages.getString(
               "msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE,
               dialog.viewer.appConfig.dialogStyle);
         } else {
            SwingUtils.showMessageDialog(dialog.getContentPane(),
               dialog.viewer.appConfig.messages.
               getString("export.exportError.msg"),
               dialog.viewer.appConfig.messages.
               getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
               dialog.viewer.appConfig.dialogStyle);
         }
         // Because the exporter is cleared here, running this task a second time shows no second
         // message.
         dialog.exporter = null;
      }
      dialog.exportButton.setEnabled(true);
      dialog.cancelButton.setEnabled(true);
      dialog.dispose();
   }

}
