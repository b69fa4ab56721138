/*
 * Reads one item of the RT ROI Observations Sequence, as selected for its ROI by Roi.load. It
 * takes the observation number as an integer, and the label, description, interpreted type,
 * interpreter and material ID as text.
 */
package renlador.rtstruct;

import renlador.DicomElement;
import renlador.value.SequenceItem;

public class RoiObservation
{
   /**
    * Defaults to 0 when the element is missing or not an integer; the text fields stay empty when
    * their element is missing.
    */
   private int observationNumber = 0;
   private String observationLabel = "";
   private String observationDescription = "";
   private String interpretedType = "";
   private String interpreter = "";
   private String materialId = "";
   /**
    * Set by the constructor to the ROI whose number this observation references.
    */
   private Roi roi = null;

	public RoiObservation(Roi Roi)
	{
		this.roi = Roi;
	}

	/**Read the attributes from the dataset.*/
	public void load(SequenceItem dataset)
	{
		String s;
		DicomElement e;

		// (3006,0082) IS 1 Observation Number
		e = dataset.findChild("3006,0082");
		if (e != null) {
			s = e.getValue();
         try {
            observationNumber = Integer.parseInt(s);
         }
         catch (Exception ex) {
            observationNumber = 0;
         }
		}

		// (3006,0085) SH 1 Observation Label
		e = dataset.findChild("3006,0085");
		if (e != null) {
			s = e.getValue();
         observationLabel = s;
		}

		// (3006,0088) LO 1 Observation Description
		e = dataset.findChild("3006,0088");
		if (e != null) {
			s = e.getValue();
         observationDescription = s;
		}

		// (3006,00A4) CS 1 RT Interpreted Type
		e = dataset.findChild("3006,00A4");
		if (e != null) {
			s = e.getValue();
         interpretedType = s;
		}

		// (3006,00A6) PN 1 Interpreter
		e = dataset.findChild("3006,00A6");
		if (e != null) {
			s = e.getValue();
         interpreter = s;
		}

		// (300A,00E1) SH 1 Material ID
		e = dataset.findChild("300A,00E1");
		if (e != null) {
			s = e.getValue();
         materialId = s;
		}
	}
}
