/*
 * Reads a two-patient DICOMDIR fixture, loads its directory records under a base URL and imports
 * the patients into an empty tree. It then walks the imported tree and checks each patient's name,
 * study and series UIDs, description, modality and resolved image path.
 */
package renlador.model;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import renlador.DicomObject;
import renlador.DicomParseTest;

public class DicomTreeTest {

   /** patient id -> "name|study uid|description|series uid|modality|image path" */
   private static Map<String, String> walk(DicomTree tree)
   {
      Map<String, String> seen = new HashMap<String, String>();
      for (Object p : tree.findRecords("PATIENT", true))
      {
         // Each patient must hold exactly one study, one series and one image, so the walk checks
         // the tree's shape as well as building one summary line per patient id; a repeated id
         // would overwrite the earlier entry.
         PatientNode patient = (PatientNode)p;
         Vector studies = patient.getChildren(false);
         assertEquals(1, studies.size());
         StudyNode study = (StudyNode)studies.elementAt(0);
         Vector series = study.getChildren(false);
         assertEquals(1, series.size());
         SeriesNode serie = (SeriesNode)series.elementAt(0);
         Vector images = serie.getChildren(false);
         assertEquals(1, images.size());
         DicomRecord image = (DicomRecord)images.elementAt(0);
         seen.put(patient.getPatientId(), patient.getPatientName() + "|" + study.getStudyUid() + "|" +
                  study.getStudyDescription() + "|" + serie.getSeriesUid() + "|" +
                  serie.getModality() + "|" + image.getType() + " " + image.getFullPath());
      }
      return seen;
   }

   @Test
   public void dicomdirIsReadIntoPatientStudySeriesTree() throws Exception
   {
      // As the file-set scanner does: read the DICOMDIR, load its directory records under the
      // DICOMDIR's URL, then import the patients into the viewer's tree.
      DicomObject dicomdir = DicomParseTest.read(DicomParseTest.resource("DICOMDIR"), 1);
      DicomTree tree = new DicomTree(dicomdir);
      // The expected image paths show record paths resolved against this URL's folder,
      // file:/media/cdrom/.
      tree.setBaseDir("file:/media/cdrom/DICOMDIR");
      tree.loadDirectory(false);
      DicomTree localTree = new DicomTree();
      localTree.importPatients(tree, false);

      Map<String, String> seen = walk(localTree);
      assertEquals(2, seen.size());
      assertEquals("Doe^John|1.2.3.4.100|Head study|1.2.3.4.100.2|CT|IMAGE file:/media/cdrom/IMG/CT1",
                   seen.get("PID42"));
      // The second study has no description, which shows up as an empty field between two pipes.
      assertEquals("Roe^Jane|1.2.3.4.200||1.2.3.4.200.2|OT|IMAGE file:/media/cdrom/IMG/MF1",
                   seen.get("PID43"));
   }
}
