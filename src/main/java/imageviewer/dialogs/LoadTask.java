/*
 * When run, loads the given DICOM tree into the find dialog's patient tree, on whichever thread
 * executes it.
 */
package imageviewer.dialogs;

import renlador.model.DicomTree;

class LoadTask implements Runnable {

   final DicomTree job;
   final FindDialog host;

   LoadTask(FindDialog host, DicomTree job) {
      this.host = host;
      this.job = job;
   }

   public void run() {
      host.patientTree.loadTree(
         job);
   }

}
