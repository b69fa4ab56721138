package imageviewer.measure;

import renlador.DicomElement;
import renlador.images.DicomFrame;
import renlador.presentation.AnnotationGroup;
import renlador.presentation.DisplayArea;
import renlador.presentation.GraphicObject;
import renlador.presentation.ObjectList;
import renlador.presentation.PresentationState;

import imageviewer.ImageViewer;

import java.awt.image.RenderedImage;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Restores overlays for a frame from the presentation states in poList. Each call adds new overlay
 * objects to the frame. Nothing here removes the overlays from an earlier call.
 */
public class GraphicLoader {
    /**
     * Loads the shutters from the best presentation state, if any.
     * @param iv the ImageViewer
     * @param poList all loaded presentation states
     * @param f the image to find annotations for
     */
    public static void loadShutters(ImageViewer iv, ObjectList poList, DicomFrame f) {
        if (poList.size() == 0)
            return;

        // When the element is absent, the empty string is used as the UID for the match.
        DicomElement uidElem = f.getDicomObject().getElement("0008,0018");
        String uid = "";

        if (uidElem != null)
            uid = uidElem.getValue();

        // DICOM frame numbers start at 1, so the zero-based frame number is shifted before
        // matching. For example, frame index 0 is looked up as frame 1.
        PresentationState po = poList.findBest(uid, f.getFrameNumber() + 1);

        // if we have found a PO, we reset the frame render state.
        if (po != null) {
            // The render state is set from the matched presentation state even when it carries no
            // shutter.
            f.setRenderState(po);

            // load shutters from the appropriate presentation objects.
            if (po.getShutterShape().equalsIgnoreCase("RECTANGULAR") || po.getShutterShape().startsWith("RECTANGULAR\\")
                    ||po.getShutterShape().equalsIgnoreCase("CIRCULAR") || po.getShutterShape().startsWith("CIRCULAR\\")
                    || po.getShutterShape().equalsIgnoreCase("POLYGONAL") || po.getShutterShape().startsWith("POLYGONAL\\")) {
                RenderedImage renderedImage = f.getRenderedImage();
                Shutter shutter = new Shutter(iv, f);
                shutter.loadShape(po, renderedImage);
                f.addOverlay(shutter);
            }
        }
    }

    /**
     * Loads the graphic elements from the best presentation state, if any.
     * @param iv the ImageViewer
     * @param poList all loaded presentation states
     * @param f the image to find graphics for
     * @param forDisplay if we should apply DISPLAY or PIXEL graphics
     */
    public static void loadGraphics(ImageViewer iv, ObjectList poList, DicomFrame f, boolean forDisplay) {
        if (poList.size() == 0)
            return;

        DicomElement uidElem = f.getDicomObject().getElement("0008,0018");
        String uid = "";

        if (uidElem != null)
            uid = uidElem.getValue();
        
        int n = f.getFrameNumber() + 1;

        PresentationState po = poList.findBest(uid, n);

        if (po != null) {
            // if we have found a PO, we reset the frame render state.
            f.setRenderState(po);

            // get display areas.
            // We simply take the first display area.
            Vector vecDA = po.findDisplayedAreas(uid, n);
            DisplayArea da = null;

            if ((vecDA != null) && (vecDA.size() > 0)) {
                // Only the first display area is used. When none is found, da stays null, and the
                // null is also passed to the graphic and text loaders.
                da = (DisplayArea) vecDA.elementAt(0);
            }

            if ((da != null) &&
                (da.getSecondaryText().length() > 0)) {
                StringTokenizer strToke = new StringTokenizer(da.getSecondaryText(),
                                                              "\\");

                // The secondary text is read only when it holds exactly two backslash-separated
                // numbers. A non-numeric token makes parseDouble throw, and that exception is not
                // caught here.
                if (strToke.countTokens() == 2) {
                    double pixelWidth = Double.parseDouble(strToke.nextToken());
                    double pixelHeight = Double.parseDouble(strToke.nextToken());
                    f.setPresetSize(pixelWidth, pixelHeight);
                }
            }

            // get annotations
            Vector vecAnno = po.findGraphicAnnotations(uid, n);
            int cntAnno = 0;
            AnnotationGroup anno = null;

            // read all annotation groups.
            while (cntAnno < vecAnno.size()) {
                anno = (AnnotationGroup) vecAnno.elementAt(cntAnno);
                // layers written by measure objects are restored as measure objects.
                if (anno.getLayerName().startsWith("RE_MS_DISTANCE") && !forDisplay) {
                    MeasureLine measure = new MeasureLine(iv, f);
                    measure.setSelected(false);
                    // The overlay is added only when restoring from the group succeeds, so a
                    // malformed group is skipped quietly.
                    if (measure.loadFromDocument(anno))
                        f.addOverlay(measure);
                }

                // similar for rectangle measure objects
                else if (anno.getLayerName().startsWith("RE_MS_RAREA") && !forDisplay) {
                    RectangleMeasure measure = new RectangleMeasure(iv, f);
                    measure.setSelected(false);
                    if (measure.restoreFromSequence(anno))
                        f.addOverlay(measure);
                } 
                
                // similar for ellipse measure objects
                else if (anno.getLayerName().startsWith("RE_MS_EAREA") && !forDisplay) {
                    EllipseMeasure measure = new EllipseMeasure(iv, f);
                    measure.setSelected(false);
                    if (measure.loadFrom(anno))
                        f.addOverlay(measure);
                }
                
                // similar for angle measure objects
                else if (anno.getLayerName().startsWith("RE_MS_ANGLE") && !forDisplay) {
                    AngleMeasure measure = new AngleMeasure(iv, f);
                    measure.setSelected(false);
                    if (measure.applyAnnotation(anno))
                        f.addOverlay(measure);
                }
                
                // all other annotations
                else {
                    // apply all graphic annotations.
                    Vector vecGraph = anno.getGraphicObjects();
                    int cntGraph = 0;
                    GraphicObject gObj;

                    while (cntGraph < vecGraph.size()) {
                        gObj = (GraphicObject) vecGraph.elementAt(cntGraph);

                        // we only apply if we are in display mode and DISPLAY
                        // units is selected, or the other way round.
                        if ((forDisplay && gObj.getUnits().equalsIgnoreCase("DISPLAY")) ||
                            (!forDisplay &&
                             gObj.getUnits().equalsIgnoreCase("PIXEL"))) {
                            RenderedImage ri = f.getRenderedImage();

                            // Graphic types other than POLYLINE, INTERPOLATED, CIRCLE, ELLIPSE and
                            // POINT are ignored.
                            if (gObj.getText().equalsIgnoreCase("POLYLINE") || gObj.getText().equalsIgnoreCase("INTERPOLATED")) {
                                PolylineRoi roi = new PolylineRoi(iv, f);
                                roi.load(gObj, ri, da);
                                // freehand mode
                                if (anno.getLayerName().indexOf("_FREEHAND_") != -1)
                                    roi.setMode(4);
                                f.addOverlay(roi);
                            } else if (gObj.getText().equalsIgnoreCase("CIRCLE") || gObj.getText().equalsIgnoreCase("ELLIPSE") ||
                                   gObj.getText().equalsIgnoreCase("POINT")) { 
                                EllipseAnnotation shape = new EllipseAnnotation(iv, f);
                                shape.load(gObj, ri, da);
                                f.addOverlay(shape);
                            }
                        }

                        cntGraph++;
                    }

                    // apply all text annotations
                    vecGraph = anno.getTextObjects();
                    cntGraph = 0;

                    renlador.presentation.TextAnnotation tAnno;

                    while (cntGraph < vecGraph.size()) {
                        tAnno = (renlador.presentation.TextAnnotation) vecGraph.elementAt(cntGraph);

                        // we only apply if we are in display mode and DISPLAY
                        // units is selected, or the other way round.
                        if ((forDisplay &&
                             tAnno.getGraphicUnits().equalsIgnoreCase("DISPLAY")) ||
                            (!forDisplay &&
                             tAnno.getGraphicUnits().equalsIgnoreCase("PIXEL"))) {
                            RenderedImage ri = f.getRenderedImage();
                            TextAnnotation textAnno = new TextAnnotation(iv, f);
                            textAnno.load(tAnno, ri, da);
                            f.addOverlay(textAnno);
                        }

                        cntGraph++;
                    }
                }

                cntAnno++;
            }
        }
    }
}
