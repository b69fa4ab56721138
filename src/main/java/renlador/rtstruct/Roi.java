/*
 * Holds one ROI of an RT structure set and fills itself from DICOM data in load. load first reads
 * the ROI's own item for its number, display colour and contours, handing each contour to
 * RoiContour.load. It then goes up to the owning object and takes the matching entry in the
 * Structure Set ROI Sequence and every matching item in the RT ROI Observations Sequence, both
 * linked by ROI number. Because those lookups compare against roiNumber, it must be read first.
 * Calling load twice appends contours and observations again.
 */
package renlador.rtstruct;

import renlador.DicomElement;
import renlador.DicomObject;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;

import java.util.StringTokenizer;
import java.util.Vector;

public class Roi
{
   /**
    * Stays 0 when the number element is missing or not an integer, and then also matches linked
    * entries whose own number is 0 or missing.
    */
   private int roiNumber = 0;
   /**
    * The display colour defaults to red 255, green 255, blue 0 when absent or unreadable.
    */
   private int displayRed = 255;
   private int displayGreen = 255;
   private int displayBlue = 0;
   private String frameOfReferenceUid = "";
   private String roiName = "";
   private String roiDescription = "";
   private String roiVolume = "";
   private String algorithmType = "";
   private String observationLabel = "";

   private RtStructureSet structureSet = null;
   private Vector contours = new Vector();
	private Vector observations = new Vector();

	public Roi(RtStructureSet structureSet)
	{
		this.structureSet = structureSet;
	}

   public int getRoiNumber()
   {
      return (roiNumber);
   }

   public int getDisplayRed()
   {
      return displayRed;
   }

   public int getDisplayGreen()
   {
      return displayGreen;
   }

   public int getDisplayBlue()
   {
      return displayBlue;
   }

   public String getFrameOfReferenceUid()
   {
      return frameOfReferenceUid;
   }

   public String getRoiName()
   {
      return roiName;
   }

   public String getRoiVolume()
   {
      return roiVolume;
   }

   public Vector getContours()
   {
      return contours;
   }

	/**Read the attributes from the dataset.*/
	public void load(SequenceItem dataset)
	{
		String s;
		DicomElement e;
		SequenceItem dd;
		SequenceValue dv;
		Vector v;
      RoiContour cc;

		// (3006,0084) IS 1 ROI Number
		e = dataset.findChild("3006,0084");
		if (e != null) {
			s = e.getValue();
         try {
            roiNumber = Integer.parseInt(s);
         }
         catch (Exception ex) {
            roiNumber = 0;
         }
		}

		// (3006,002A) IS 3 RT ROI Display Color
		e = dataset.findChild("3006,002A");
		if (e != null) {
			s = e.getValue();
         // The value is a backslash-separated triple such as 255\0\0; any other token count leaves
         // the defaults in place.
         StringTokenizer st = new StringTokenizer(s, "\\");
         if (st.countTokens() == 3) {
            try {
               displayRed = Integer.parseInt(st.nextToken());
               displayGreen = Integer.parseInt(st.nextToken());
               displayBlue = Integer.parseInt(st.nextToken());
            }
            catch (Exception ex) {
               // A bad token can leave earlier components already changed, so all three are reset
               // together; for example, 10\x\0 would otherwise keep red at 10.
               displayRed = 255;
               displayGreen = 255;
               displayBlue = 0;
            }
         }
		}

		// (3006,0040) SQ 1 Contour Sequence
		dv = (SequenceValue)dataset.findChild("3006,0040");
      if (dv != null) {
         // Each contour entry is loaded by RoiContour.load()
         v = dv.getItems();
		   for (int i = 0; i < v.size(); i++) {
			   dd = (SequenceItem)v.elementAt(i);
            // Contours keep their sequence order, and each gets this ROI as its parent.
            cc = new RoiContour(this);
            cc.load(dd);
            contours.addElement(cc);
         }
		}

      // The ROI details and observations are sequences of the whole object rather than of this
      // ROI's item, so they are reached through the item's owner. Without an owner, only the
      // number, colour and contours are loaded.
      DicomObject dataset2 = dataset.getOwner();
      if (dataset2 != null) {
         // Structure Set ROI Sequence - ROI overall data and ROI number to link together the ROI's and Contour elements
		   dv = (SequenceValue)dataset2.getElement("3006,0020");
         if (dv != null) {
            v = dv.getItems();
		      for (int i = 0; i < v.size(); i++) {
			      dd = (SequenceItem)v.elementAt(i);
               int n = 0;
               if (dd != null) {
			         // Get the ROI number
			         e = dd.findChild("3006,0022");
		            if (e != null) {
			            s = e.getValue();
                     try {
                        n = Integer.parseInt(s);
                     }
                     catch (Exception ex) {
                        n = 0;
                        // An unreadable number skips the entry, while a missing number element
                        // leaves n at 0 and compares the entry as ROI 0.
                        continue;
                     }
                  }
                  if (n == roiNumber) {
                     // ROI Name, description etc
			            e = dd.findChild("3006,0024");
                     if (e != null) {
                        frameOfReferenceUid = e.getValue();
                     }
			            e = dd.findChild("3006,0026");
                     if (e != null) {
                        roiName = e.getValue();
                     }
			            e = dd.findChild("3006,0028");
                     if (e != null) {
                        roiDescription = e.getValue();
                     }
			            e = dd.findChild("3006,002C");
                     if (e != null) {
                        roiVolume = e.getValue();
                     }
			            e = dd.findChild("3006,0036");
                     if (e != null) {
                        algorithmType = e.getValue();
                     }
			            e = dd.findChild("3006,0038");
                     if (e != null) {
                        observationLabel = e.getValue();
                     }
                     // Only the first matching entry is used; later duplicates are ignored.
                     break;
                  }
               }
            }
         }

         // RT ROI Observations Sequence - observations are linked to this ROI by its number
		   dv = (SequenceValue)dataset2.getElement("3006,0080");
         if (dv != null) {
            v = dv.getItems();
		      for (int i = 0; i < v.size(); i++) {
			      dd = (SequenceItem)v.elementAt(i);
               int n = 0;
               if (dd != null) {
			         // Get the ROI number
			         e = dd.findChild("3006,0084");
		            if (e != null) {
			            s = e.getValue();
                     try {
                        n = Integer.parseInt(s);
                     }
                     catch (Exception ex) {
                        n = 0;
                        continue;
                     }
                  }

                  // If it matches this ROI then add the Observation item.
                  if (n == roiNumber) {
                     RoiObservation o = new RoiObservation(this);
                     o.load(dd);
                     observations.addElement(o);
                  }
               }
            }
         }
      }
      

	}

}
