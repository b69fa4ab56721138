/*
 * Parses the RT structure set fixture and checks its two contours in order. The first is a closed
 * planar outline of four points, tied to ROI 1 and its display colour; the second is a single
 * point.
 */
package renlador.rtstruct;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import renlador.DicomObject;
import renlador.DicomParseTest;
import renlador.util.Vector3;

/** An RT structure set (made with dcmtk): its ROI, named by number, and the ROI's contours. */
public class RtStructureTest {

   @Test
   public void contoursAreReadWithTheirRoi() throws Exception {
      DicomObject obj = DicomParseTest.read(DicomParseTest.resource("rtstruct/rt.dcm"), 4);
      RtStructureSet set = new RtStructureSet(obj);
      set.parse();
      Vector contours = set.getContours();
      assertEquals(2, contours.size());

      RoiContour outline = (RoiContour) contours.elementAt(0);
      Roi roi = outline.getRoi();
      assertEquals(1, roi.getRoiNumber());
      assertEquals("PTV", roi.getRoiName());
      assertEquals(255, roi.getDisplayRed());
      assertEquals(0, roi.getDisplayGreen());
      assertEquals(128, roi.getDisplayBlue());
      assertEquals("CLOSED_PLANAR", outline.getGeometricType());
      Vector3[] points = outline.getPoints();
      assertEquals(4, points.length);
      // A delta of 0 demands the exact decoded coordinates of the third point.
      assertEquals(20, points[2].x, 0);
      assertEquals(15.25, points[2].y, 0);
      assertEquals(-10.5, points[2].z, 0);

      RoiContour point = (RoiContour) contours.elementAt(1);
      assertEquals("POINT", point.getGeometricType());
      // Only the z coordinate of the single point is checked.
      assertEquals(7, point.getPoints()[0].z, 0);
   }
}
