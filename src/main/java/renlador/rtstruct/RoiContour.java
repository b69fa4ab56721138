/*
 * Holds one contour of an ROI and reads it from its DICOM item in load: the contour number, the
 * referenced images, the geometric type and the point list. The point count must be read before
 * the coordinate data, because the data is only accepted when it matches that count.
 */
package renlador.rtstruct;

import renlador.DicomElement;
import renlador.presentation.ReferencedImage;
import renlador.util.Vector3;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;

import java.util.StringTokenizer;
import java.util.Vector;

public class RoiContour
{
   private int contourNumber = 0;

	private Vector contourImages = new Vector();
  private String geometricType = "";
  private int numberOfPoints = 0;
   private Vector3 [] points = null;
   private Roi roi = null;

	public RoiContour(Roi Roi)
	{
		this.roi = Roi;
	}

  public Roi getRoi()
  {
     return (roi);
  }


  public String getGeometricType()
  {
     return (geometricType);
  }

  public int getNumberOfPoints()
  {
     return (numberOfPoints);
  }

  public Vector3[] getPoints()
  {
     return (points);
  }

	/**Read the attributes from the dataset.*/
	public void load(SequenceItem dataset)
	{
		String s;
		DicomElement e;
		SequenceItem dd;
		SequenceValue dv;
      Vector v;
      ReferencedImage img;

		// (3006,0048) IS 1 Contour Number	
		e = dataset.findChild("3006,0048");
		if (e != null) {
			s = e.getValue();
         try {
            contourNumber = Integer.parseInt(s);
         }
         catch (Exception ex) {
            contourNumber = 0;
         }
		}

		// (3006,0016) SQ 1 Contour Image Sequence
      dv = (SequenceValue)dataset.findChild("3006,0016");
      if (dv != null) {
         v = dv.getItems();
		   for (int i = 0; i < v.size(); i++) {
			   dd = (SequenceItem)v.elementAt(i);
            if (dd != null) {
               // Each referenced image is created without a parent and loaded from its own item;
               // null items are skipped.
               img = new ReferencedImage(null);
               img.load(dd);
               contourImages.addElement(img);
            }
         }
		}

		// (3006,0042) CS 1 Geometric Type
		e = dataset.findChild("3006,0042");
		if (e != null) {
			s = e.getValue();
         geometricType = s;
		}

		// (3006,0046) IS 1 Number of Contour Points
		e = dataset.findChild("3006,0046");
		if (e != null) {
			s = e.getValue();
         try {
            numberOfPoints = Integer.parseInt(s);
         }
         catch (Exception ex) {
            numberOfPoints = 0;
         }
		}

		// (3006,0050) DS 3-3n Contour Data
		e = dataset.findChild("3006,0050");
		if (e != null) {
			s = e.getValue();
         StringTokenizer st = new StringTokenizer(s, "\\");
         // Accepted only when the token count is a multiple of three and equals three times
         // numberOfPoints. Example: 2 points with 1\2\3\4\5\6 gives 6 tokens and 6/3=2, so two
         // points are read. 1\2\3\4 gives 4 tokens and is rejected, leaving points null. An empty
         // value with a count of 0 gives an empty array.
         if (numberOfPoints == st.countTokens() / 3 && st.countTokens() % 3 == 0) {
            points = new Vector3[numberOfPoints];
            try {
               for (int i = 0; st.hasMoreTokens(); i++) {
                  points[i] = new Vector3();
                  points[i].x = Double.parseDouble(st.nextToken());
                  points[i].y = Double.parseDouble(st.nextToken());
                  points[i].z = Double.parseDouble(st.nextToken());
               }
            }
            catch (Exception ex) {
               // One unreadable number discards the whole array rather than keeping a partly
               // filled one.
               points = null;
            }
         }
		}
	}
}
