/*
 * Shows the outcome of a finished JPEG 2000 export for its dialog and then resets and closes that
 * dialog. If the dialog holds an exporter, its isSuccess result picks an information or error
 * message, and the reference is cleared. The export and cancel buttons are re-enabled and the
 * dialog is disposed in every case.
 */
package imageviewer.dialogs;

import imageviewer.util.SwingUtils;

import javax.swing.JOptionPane;

class Jpeg2000ExportDoneTask implements Runnable {
      final Jpeg2000ExportDialog owner;

      Jpeg2000ExportDoneTask(Jpeg2000ExportDialog owner2) {
            owner = owner2;
      }

      public void run() {
            // With no exporter recorded, no message appears, but the buttons and dispose still
            // run.
            if (owner. exporter != null) {
                  if (owner. exporter.isSuccess()) {
                        SwingUtils.showMessageDialog(owner.getContentPane(), owner.viewer.appConfig.messages.getString("export.exportCompletedOK.msg"),
                                owner.viewer.appConfig.messages.getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE,owner.viewer. appConfig.dialogStyle);
                  } else {
                        SwingUtils.showMessageDialog(owner.getContentPane(), owner.viewer.appConfig.messages.getString("export.exportError.msg"),
                                owner.viewer.appConfig.messages.getString(  "err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, owner.viewer.appConfig.dialogStyle);
                  }
                  // Cleared so a repeated run shows no second message.
                  owner. exporter = null;
            }
            owner.exportButton.setEnabled(true);
            owner.cancelButton.setEnabled(true);
            owner.dispose();
      }
}
