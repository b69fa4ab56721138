/*
 * Turns off the export dialog's export and cancel buttons when run; JpegExportDoneTask turns them
 * back on.
 */
package imageviewer.dialogs;

class DisableControlsTask implements Runnable {

   final JpegExportDialog dialog;

   DisableControlsTask(JpegExportDialog dialog) {
      this.dialog = dialog;
   }

   public void run() {
      dialog.exportButton.setEnabled(false);
      dialog.cancelButton.setEnabled(false);
   }

}
