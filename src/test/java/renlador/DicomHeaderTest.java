package renlador;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import renlador.images.DicomFrame;

public class DicomHeaderTest {

   @Test
   public void headerGettersOfALoadedImage() throws Exception
   {
      DicomObject dicom = DicomParseTest.read(DicomParseTest.resource("ct-explicit-le.dcm"), 4);
      DicomFrame frame = (DicomFrame)dicom.getOverlays().elementAt(0);

      assertEquals("Doe^John", dicom.getPatientName());
      assertEquals("PID42", dicom.getPatientId());
      assertEquals("19700101", dicom.getPatientBirthDate());
      assertEquals("M", dicom.getPatientSex());
      assertEquals("1.2.3.4.100", dicom.getStudyUid());
      assertEquals("Head study", dicom.getStudyDescription());
      assertEquals("20240102", dicom.getStudyDate());
      assertEquals("1.2.3.4.100.2", dicom.getSeriesUid());
      assertEquals("7", dicom.getSeriesNumber());
      assertEquals("Axial", dicom.getSeriesDescription());
      assertEquals("CT", dicom.getModality());
      assertEquals("3", dicom.getInstanceNumber());
      assertEquals(40.0, dicom.getWindowCenter(0), 0);
      assertEquals(400.0, dicom.getWindowWidth(0), 0);
      assertEquals(-1024.0, dicom.getRescaleIntercept(0), 0);
      assertEquals(1.0, dicom.getRescaleSlope(0), 0);
      assertEquals(12, dicom.getBitsStored());
      assertEquals(0.5, frame.getPixelSpacingY(0, 0), 0);
      assertEquals(0.25, frame.getPixelSpacingX(0, 0), 0);
   }
}
