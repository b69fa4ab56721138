package imageviewer.dialogs;

/**
 * Turns off both export and cancel buttons so neither can be pressed again.
 */
class DisableControlsTask implements Runnable {

   final ExportDialog dialog;

   DisableControlsTask(ExportDialog dialog) {
      this.dialog = dialog;
   }

   public void run() {
      dialog.exportButton.setEnabled(false);
      dialog.cancelButton.setEnabled(false);
   }

}
