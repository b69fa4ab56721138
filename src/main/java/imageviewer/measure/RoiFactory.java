/*
 * Maps a tool name to a newly built, unplaced graphic for the given frame, choosing the class and
 * preset options for that tool. Several tools share a class and differ only in mode, selection
 * flags, a dialog flag or fill, closed, arrow and shape options read from viewer.settings. A null
 * frame or an unrecognised name gives null, and tool must be non-null.
 */
package imageviewer.measure;

import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;

import imageviewer.ImageViewer;

/**
 * Create a new ImageGraphic.
 */

public class RoiFactory {

   /**
    * Create a graphical object, based upon the specified graphical tool.
    */
   public static ImageGraphic createTool(ImageViewer viewer, DicomFrame frame, String tool) {
      if (frame == null)
         return null;
      ImageGraphic graphic = null;

      // Names are compared exactly, so case or spelling differences fall through to the null
      // result.
      if (tool.equals("MeasDistance")) {
         graphic = new MeasureLine(viewer, frame);
      }
      else if (tool.equals("MeasCalibrate")) {
         // Calibration reuses the distance line, starting selected and with its dialog enabled.
         graphic = new MeasureLine(viewer, frame);
         graphic.setSelected(true);
         ((MeasureLine)graphic).setShowDialog(true);
      }
      else if (tool.equals("MeasArea")) {
         graphic = new RectangleMeasure(viewer, frame);
      }
      else if (tool.equals("MeasAreaEllipse")) {
         graphic = new EllipseMeasure(viewer, frame);
      }
      else if (tool.equals("Zoom")) {
         // Zoom reuses the rectangle measure with both selection flags set.
         graphic = new RectangleMeasure(viewer, frame);
         graphic.setSelected(true);
         ((RectangleMeasure)graphic).setSelected2(true);
      }
      else if (tool.equals("MeasAngleA")) {
         graphic = new AngleMeasure(viewer, frame);
         ((AngleMeasure)graphic).setMode(0);
      }
      else if (tool.equals("MeasAngleB")) {
         graphic = new AngleMeasure(viewer, frame);
         ((AngleMeasure)graphic).setMode(1);
      }
      else if (tool.equals("AnnotLine")) {
         // Line, polyline, interpolated, free-hand and rectangle annotations are all PolylineRoi
         // and differ by mode number; the plain line takes no fill or closed settings.
         graphic = new PolylineRoi(viewer, frame);
         ((PolylineRoi)graphic).setMode(0);
      }
      else if (tool.equals("AnnotPolyline")) {
         graphic = new PolylineRoi(viewer, frame);
         ((PolylineRoi)graphic).setMode(1);
         ((PolylineRoi)graphic).setFilled(viewer.settings.polylineFilled);
         ((PolylineRoi)graphic).setClosed(viewer.settings.polylineClosed);
      }
      else if (tool.equals("AnnotInterpolated")) {
         graphic = new PolylineRoi(viewer, frame);
         ((PolylineRoi)graphic).setMode(2);
         ((PolylineRoi)graphic).setFilled(viewer.settings.interpolatedFilled);
         ((PolylineRoi)graphic).setClosed(viewer.settings.interpolatedClosed);
      }
      else if (tool.equals("AnnotFreeHand")) {
         graphic = new PolylineRoi(viewer, frame);
         ((PolylineRoi)graphic).setMode(4);
         ((PolylineRoi)graphic).setFilled(viewer.settings.freeHandFilled);
         ((PolylineRoi)graphic).setClosed(viewer.settings.freeHandClosed);
      }
      else if (tool.equals("AnnotRectangle")) {
         // The rectangle annotation reads only the fill setting; closure is left as the class
         // default.
         graphic = new PolylineRoi(viewer, frame);
         ((PolylineRoi)graphic).setMode(3);
         ((PolylineRoi)graphic).setFilled(viewer.settings.rectangleFilled);
      }
      else if (tool.equals("AnnotEllipse")) {
         graphic = new EllipseAnnotation(viewer, frame);
         ((EllipseAnnotation)graphic).setShapeType("ELLIPSE");
         ((EllipseAnnotation)graphic).setFilled(viewer.settings.ellipseFilled);
      }
      else if (tool.equals("AnnotText")) {
         graphic = new TextAnnotation(viewer, frame);
         ((TextAnnotation)graphic).setArrowShown(viewer.settings.textAnchorShown);
      }
      else if (tool.equals("Shutter")) {
         graphic = new Shutter(viewer, frame);
         ((Shutter)graphic).setShape(viewer.settings.shutterShape);
      }

      // Null here means the tool name matched none of the branches.
      return graphic;
   }
}
