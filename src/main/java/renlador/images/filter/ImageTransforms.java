/*
 * Reads, edits and simplifies the rotations and flips held as JAI "transpose" nodes in the
 * rendering chains of one or more frames, and adds or updates a zoom node. Each edit finds the
 * same splice point in every frame: the deepest node of the consecutive "convolve" run reached
 * through source 0, or the frame's full-image node when no convolve is found. A transpose is then
 * merged with, removed from, or stacked above that point's source. Each edit also applies the same
 * motion to the frame's overlay and extra graphics, using the splice node's size before the chain
 * changes, so the drawings stay aligned. getTransforms reads a chain back as codes such as "R_90"
 * and "F_H", and simplifyTransforms reduces such a list. The static scaleImage compares the
 * requested factor with the shared unitScale to choose between a "scale" node and a
 * "SubsampleAverage" node.
 */
package renlador.images.filter;

import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

public class ImageTransforms extends JaiNodes {
    /**
     * Factor 1 used by scaleImage as the dividing line: a requested factor above it enlarges with
     * "scale", and a factor at or below it shrinks with "SubsampleAverage". It is public, static
     * and mutable, so a change affects every caller.
     */
    public static float unitScale = 1.f;
    /**
     * Frames every edit walks over in order; null entries are skipped by each edit method.
     */
    private Vector images = new Vector();


    /**
     * Wraps a single frame so the edits touch only that frame.
     */
    public ImageTransforms(DicomFrame image) {
        images.addElement(image);
    }


    /**
     * Keeps the caller's vector itself rather than a copy, so frames the caller adds or removes
     * later are seen by later edits.
     */
    public ImageTransforms(Vector images) {
        this.images = images;
    }


    // Lists the rotations and flips of the image chain, innermost first
    public Vector getTransforms(int index) {
        RenderedOp transNode = null;
        // index must be within images, or elementAt throws ArrayIndexOutOfBoundsException.
        RenderedImage ri = ((DicomFrame) images.elementAt(index)).getRenderedImage();

        Vector ret = new Vector();
        // A frame whose image is not a RenderedOp has no operation chain to read, so the result is
        // an empty list.
        if (!(ri instanceof RenderedOp)) {
            return ret;
        } else {
            transNode = (RenderedOp) ri;
        }


        // Walks down source 0 from the top node and puts each transpose found at the front of the
        // list, so the deepest one ends up first; a chain of transpose(F_H) over transpose(R_90)
        // gives ["R_90", "F_H"].
        while (transNode != null && transNode instanceof RenderedOp) {
            String nodeName = transNode.getOperationName();
            // TransposeType values other than the three rotations and two flips checked below add
            // no entry.
            if (nodeName.equalsIgnoreCase("transpose")) {
                TransposeType transPose = (TransposeType) transNode.getObjectParameter(0);
                if (transPose.equals(TransposeDescriptor.ROTATE_90)) {
                    ret.insertElementAt("R_90", 0);
                } else if (transPose.equals(TransposeDescriptor.ROTATE_180)) {
                    ret.insertElementAt("R_180", 0);
                } else if (transPose.equals(TransposeDescriptor.ROTATE_270)) {
                    ret.insertElementAt("R_270", 0);
                } else if (transPose.equals(TransposeDescriptor.FLIP_VERTICAL)) {
                    ret.insertElementAt("F_V", 0);
                } else if (transPose.equals(TransposeDescriptor.FLIP_HORIZONTAL)) {
                    ret.insertElementAt("F_H", 0);
                }
            } // end if transpose
            // The walk ends at a node with no sources, or when source 0 is not a RenderedOp, such
            // as a plain image at the bottom.
            if (transNode.getNumSources() > 0) {
                Object o = transNode.getSourceObject(0);
                if (o instanceof RenderedOp) {
                    transNode = (RenderedOp) o;
                } else {
                    transNode = null;
                }
            } else { // no sources

                transNode = null;
            }


        } // end while transnode

        return ret;
    }


    /**
     * Returns the degrees in an "R_<n>" code, so "R_270" gives 270; any other code, such as "F_H",
     * gives 0. A non-numeric tail after "R_" throws NumberFormatException.
     */
    public int parseRotation(String transform) {
        if (!transform.startsWith("R_")) {
            return 0;
        } else {
            String sRotation = transform.substring(2);
            return Integer.parseInt(sRotation);
        }
    }


    /**
     * Rewrites the list pass by pass, looking at adjacent pairs, until a pass changes nothing.
     * Adjacent rotations merge modulo 360, and two equal flips cancel. "F_H" followed by "R_n"
     * swaps to a rotation of 360-n followed by "F_H". Any "F_V" becomes "R_180","F_H". The
     * caller's vector is not modified. Trace of ["F_V","R_90"]: it becomes [R_180,F_H,R_90], then
     * [R_180,R_270,F_H], then [R_90,F_H], and a last pass changes nothing.
     */
    public Vector simplifyTransforms(Vector transforms) {
        Vector ret = new Vector();
        // Works on a shallow copy, since each pass replaces input with the previous pass's result.
        Vector input = (Vector) transforms.clone();
        boolean redo = true;
        while (redo) {
            redo = false;
            int index = 0;
            // ret is rebuilt from scratch on every pass; only the last pass's content is returned.
            ret.clear();
            // Needs at least two entries left to look at a pair; a branch that consumes a pair
            // advances by 2, and a branch that keeps or rewrites one entry advances by 1.
            while ((index < input.size() - 1)) {
                String s1 = (String) input.elementAt(index);
                String s2 = (String) input.elementAt(index + 1);
                if (s1.startsWith("R_") && s2.startsWith("R_")) {
                    // Worked values: "R_270","R_180" gives 450 % 360 = 90, so "R_90" is kept;
                    // "R_180","R_180" gives 0, so both are dropped.
                    int rot_sum = parseRotation(s1) + parseRotation(s2);
                    rot_sum = rot_sum % 360;
                    if (rot_sum != 0) {
                        ret.addElement("R_" + rot_sum);
                    }
                    index += 2;
                    redo = true;
                } else if (s1.equalsIgnoreCase("F_H") && s2.equalsIgnoreCase("F_H")) {
                    index += 2;
                    redo = true;
                } else if (s1.equalsIgnoreCase("F_V") && s2.equalsIgnoreCase("F_V")) {
                    index += 2;
                    redo = true;
                } else if (s1.equalsIgnoreCase("F_H") && s2.startsWith("R_")) {
                    if (s2.equalsIgnoreCase("R_90")) {
                        ret.addElement("R_270");
                        ret.addElement("F_H");
                    } else if (s2.equalsIgnoreCase("R_180")) {
                        ret.addElement("R_180");
                        ret.addElement("F_H");
                    } else if (s2.equalsIgnoreCase("R_270")) {
                        ret.addElement("R_90");
                        ret.addElement("F_H");
                    }
                    index += 2;
                    redo = true;
                } else if (s1.equalsIgnoreCase("F_V")) {
                    ret.addElement("R_180");
                    ret.addElement("F_H");
                    index += 1;
                    redo = true;
                } else {
                    ret.addElement(s1);
                    index += 1;
                } // end if both the same
            }  // end while there are at least 2 left
            // An odd entry left after the pair loop is handled alone; when the last pair was
            // consumed by a step of 2, index equals size and nothing is left over.
            if (index == input.size() - 1) {
                String s = (String) input.elementAt(index);
                if (s.equalsIgnoreCase("F_V")) {
                    ret.addElement("R_180");
                    ret.addElement("F_H");
                    index += 1;
                    redo = true;
                } else {
                    ret.addElement(s);
                    index += 1;
                }
            }
            // Any rewrite feeds the new list back in, because a merge can create a new adjacent
            // pair, for example two rotations meeting once a flip has moved.
            if (redo) {
                input = (Vector) ret.clone();
            }
        } // end while redo

        return ret;
    }  // end simplify transforms


    /**
     * Rotates every frame a quarter turn using a ROTATE_90 transpose. It merges with a rotation
     * transpose found directly below the splice point, and otherwise stacks a new node there.
     */
    public void rotate90() {
        for (int j = 0; j < images.size(); j++) {
            DicomFrame frame = (DicomFrame) images.elementAt(j);
            if (frame == null) {
                continue;
            }
            RenderedImage oldImage = frame.getRenderedImage();
            RenderedOp transpose = null;
            Object o = null;
            // The result is used as the starting node; null means no convolve was found, and the
            // else branch handles that case.
            RenderedOp lastConvolve = findOperation(oldImage, "convolve", null);
            if (lastConvolve != null) {
                o = lastConvolve.getSourceObject(0);
                // Follows source 0 down while the next node is also a convolve, so the transpose
                // goes under the whole consecutive run and not between two of its nodes.
                while ((o != null) && (o instanceof RenderedOp)
                        && (((RenderedOp) o).getOperationName().equalsIgnoreCase("convolve"))) {
                    lastConvolve = (RenderedOp) o;
                    o = lastConvolve.getSourceObject(0);
                } // end finding bottom most convolve
            } else {
                // no convolve: the transpose goes under the full image node
                lastConvolve = frame.getFullImage();
                o = lastConvolve.getSourceObject(0);
            }
            Vector overlays = frame.getOverlays();
            Vector extraItems = frame.getExtraItems();
            // The graphics are rotated before the chain changes, so lastConvolve still reports the
            // pre-rotation width and height they need as reference.
            if (overlays != null) {
                for (int i = 0; i < overlays.size(); i++) {
                    ((ImageGraphic) overlays.elementAt(i)).rotate90(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (extraItems != null) {
                for (int i = 0; i < extraItems.size(); i++) {
                    ((ImageGraphic) extraItems.elementAt(i)).rotate90(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (o instanceof RenderedOp) {
                transpose = (RenderedOp) o;
                if (transpose.getOperationName().equalsIgnoreCase("transpose")) {
                    // Only an existing rotation can absorb this turn; a flip transpose below
                    // leaves it in place and gets a new rotation node above it.
                    if ((!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_270))
                            && (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_180))
                            && (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_90))) {
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(o);
                        pb.add(TransposeDescriptor.ROTATE_90);
                        // The tile size is set to the full source width and height, which asks JAI
                        // for a single tile covering the source.
                        ImageLayout i2 = new ImageLayout();
                        i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                        i2.setTileHeight(((RenderedImage) pb.getSource(0))
                                .getHeight());
                        // Replaces source 0 of the splice node, putting the new transpose between
                        // it and the old source o.
                        lastConvolve.setSource(
                                JAI.create("transpose", pb,
                                        new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                    } else {
                        TransposeType t = (TransposeType) transpose.getObjectParameter(0);

                        if (t.equals(TransposeDescriptor.ROTATE_270)) {
                            // 270 + 90 = 360 leaves no rotation, so the splice node is wired
                            // straight to the transpose's own source and the transpose is
                            // disposed.
                            lastConvolve.setSource(transpose.getSourceObject(0), 0);
                            transpose.dispose();
                            transpose = null;
                        } else if (t.equals(TransposeDescriptor.ROTATE_180)) {
                            // Folds the turn into the existing node in place: 180 + 90 = 270, and
                            // on the next branch 90 + 90 = 180.
                            transpose.setParameter(TransposeDescriptor.ROTATE_270, 0);
                        } else if (t.equals(TransposeDescriptor.ROTATE_90)) {
                            transpose.setParameter(TransposeDescriptor.ROTATE_180, 0);
                        }
                    }  // end seeing if needed create

                } else { // not a transpose
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(o);
                    pb.add(TransposeDescriptor.ROTATE_90);
                    ImageLayout i2 = new ImageLayout();
                    i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                    i2.setTileHeight(((RenderedImage) pb.getSource(0))
                            .getHeight());
                    lastConvolve.setSource(
                            JAI.create("transpose", pb,
                                    new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                } // end if transpose op
            } else {
                // When o is not a RenderedOp, the new ROTATE_90 node wraps it directly.
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(o);
                pb.add(TransposeDescriptor.ROTATE_90);
                ImageLayout i2 = new ImageLayout();
                i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                i2.setTileHeight(((RenderedImage) pb.getSource(0))
                        .getHeight());
                lastConvolve.setSource(
                        JAI.create("transpose", pb,
                                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
            }
        } // end for each frame
    }  // end rotate90


    /**
     * Mirrors rotate90 for a quarter turn the other way, using ROTATE_270 nodes and rotate270 on
     * the graphics.
     */
    public void rotateCounterClockwise() {
        for (int j = 0; j < images.size(); j++) {
            DicomFrame frame = (DicomFrame) images.elementAt(j);
            if (frame == null) {
                continue;
            }
            RenderedImage oldImage = frame.getRenderedImage();
            RenderedOp transpose = null;
            Object o = null;

            // Same splice-point search as in rotate90; a null result falls back to the frame's
            // full-image node.
            RenderedOp lastConvolve = findOperation(oldImage, "convolve", null);


            if (lastConvolve != null) {

                o = lastConvolve.getSourceObject(0);
                while ((o != null) && (o instanceof RenderedOp)
                        && (((RenderedOp) o).getOperationName().equalsIgnoreCase("convolve"))) {
                    lastConvolve = (RenderedOp) o;
                    o = lastConvolve.getSourceObject(0);
                } // end finding bottom most convolve
            } else {
                // no convolve: the transpose goes under the full image node
                lastConvolve = frame.getFullImage();
                o = lastConvolve.getSourceObject(0);
            }

            Vector overlays = frame.getOverlays();
            Vector extraItems = frame.getExtraItems();
            if (overlays != null) {
                // As in rotate90, this runs before setSource so the graphics get the dimensions
                // from before the turn.
                for (int i = 0; i < overlays.size(); i++) {
                    ((ImageGraphic) overlays.elementAt(i)).rotate270(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (extraItems != null) {
                for (int i = 0; i < extraItems.size(); i++) {
                    ((ImageGraphic) extraItems.elementAt(i)).rotate270(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }


            if (o instanceof RenderedOp) {
                transpose = (RenderedOp) o;
                if (transpose.getOperationName().equalsIgnoreCase("transpose")) {
                    // An existing flip below keeps its place, and a new ROTATE_270 node goes above
                    // it.
                    if ((!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_270))
                            && (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_180))
                            && (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.ROTATE_90))) {
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(o);
                        pb.add(TransposeDescriptor.ROTATE_270);
                        ImageLayout i2 = new ImageLayout();
                        i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                        i2.setTileHeight(((RenderedImage) pb.getSource(0))
                                .getHeight());
                        lastConvolve.setSource(
                                JAI.create("transpose", pb,
                                        new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                    } else {
                        TransposeType t = (TransposeType) transpose.getObjectParameter(0);

                        if (t.equals(TransposeDescriptor.ROTATE_90)) {
                            // A 90 rotation below cancels this 270 rotation, 270 + 90 = 360, so
                            // the node is bypassed and disposed.
                            lastConvolve.setSource(transpose.getSourceObject(0), 0);
                            transpose.dispose();
                            transpose = null;
                        } else if (t.equals(TransposeDescriptor.ROTATE_180)) {
                            // 180 + 270 = 450, which is 90 modulo 360, and 270 + 270 = 540, which
                            // is 180 modulo 360.
                            transpose.setParameter(TransposeDescriptor.ROTATE_90, 0);
                        } else if (t.equals(TransposeDescriptor.ROTATE_270)) {
                            transpose.setParameter(TransposeDescriptor.ROTATE_180, 0);
                        }

                    } // end seeing if needed create


                } else { // not a transpose
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(o);
                    pb.add(TransposeDescriptor.ROTATE_270);
                    ImageLayout i2 = new ImageLayout();
                    i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                    i2.setTileHeight(((RenderedImage) pb.getSource(0))
                            .getHeight());
                    lastConvolve.setSource(
                            JAI.create("transpose", pb,
                                    new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                } // end if transpose op
            } else {
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(o);
                pb.add(TransposeDescriptor.ROTATE_270);
                ImageLayout i2 = new ImageLayout();
                i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                i2.setTileHeight(((RenderedImage) pb.getSource(0))
                        .getHeight());
                lastConvolve.setSource(
                        JAI.create("transpose", pb,
                                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
            }
        } // end for each frame
    }  // end rotateCounterClockwise


    /**
     * Flips every frame top to bottom. Only a FLIP_VERTICAL transpose directly below the splice
     * point is merged, and two vertical flips cancel. Any other node below, rotations included,
     * gets a new flip node above it.
     */
    public void flipVertical() {
        for (int j = 0; j < images.size(); j++) {
            DicomFrame frame = (DicomFrame) images.elementAt(j);
            if (frame == null) {
                continue;
            }
            RenderedImage oldImage = frame.getRenderedImage();
            RenderedOp transpose = null;
            Object o = null;
            // Same splice-point search as in the rotations, falling back to the frame's full-image
            // node when no convolve is found.
            RenderedOp lastConvolve = findOperation(oldImage, "convolve", null);
            if (lastConvolve != null) {

                o = lastConvolve.getSourceObject(0);
                while ((o != null) && (o instanceof RenderedOp)
                        && (((RenderedOp) o).getOperationName().equalsIgnoreCase("convolve"))) {
                    lastConvolve = (RenderedOp) o;
                    o = lastConvolve.getSourceObject(0);
                } // end finding bottom most convolve
            } else {
                // no convolve: the transpose goes under the full image node
                lastConvolve = frame.getFullImage();
                o = lastConvolve.getSourceObject(0);
            }
            Vector overlays = frame.getOverlays();
            Vector extraItems = frame.getExtraItems();
            if (overlays != null) {
                // Runs before the chain changes so the graphics flip against the pre-edit width
                // and height.
                for (int i = 0; i < overlays.size(); i++) {
                    ((ImageGraphic) overlays.elementAt(i)).flipVertical(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (extraItems != null) {
                for (int i = 0; i < extraItems.size(); i++) {
                    ((ImageGraphic) extraItems.elementAt(i)).flipVertical(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (o instanceof RenderedOp) {
                transpose = (RenderedOp) o;
                if (transpose.getOperationName().equalsIgnoreCase("transpose")) {

                    // Any transpose other than a vertical flip, including a rotation or a
                    // horizontal flip, stays and gets a new FLIP_VERTICAL node on top.
                    if (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.FLIP_VERTICAL)) {
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(o);
                        pb.add(TransposeDescriptor.FLIP_VERTICAL);
                        ImageLayout i2 = new ImageLayout();
                        i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                        i2.setTileHeight(((RenderedImage) pb.getSource(0))
                                .getHeight());
                        lastConvolve.setSource(
                                JAI.create("transpose", pb,
                                        new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                    } else {
                        // A second vertical flip restores the image, so the existing node is
                        // unlinked and disposed instead of adding another.
                        lastConvolve.setSource(transpose.getSourceObject(0), 0);
                        transpose.dispose();
                        transpose = null;
                    } // end seeing if needed create
                } else { // not a transpose
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(o);
                    pb.add(TransposeDescriptor.FLIP_VERTICAL);
                    ImageLayout i2 = new ImageLayout();
                    i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                    i2.setTileHeight(((RenderedImage) pb.getSource(0))
                            .getHeight());
                    lastConvolve.setSource(
                            JAI.create("transpose", pb,
                                    new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                } // end if transpose op
            } else {
                // The source is not a RenderedOp, so the flip node wraps it directly.
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(o);
                pb.add(TransposeDescriptor.FLIP_VERTICAL);
                ImageLayout i2 = new ImageLayout();
                i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                i2.setTileHeight(((RenderedImage) pb.getSource(0))
                        .getHeight());
                lastConvolve.setSource(
                        JAI.create("transpose", pb,
                                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
            }
        } // end for each frame
    }  // end flipVertical


    /**
     * Same as flipVertical with FLIP_HORIZONTAL; only a horizontal flip directly below the splice
     * point is cancelled.
     */
    public void flipHorizontal() {
        for (int j = 0; j < images.size(); j++) {
            DicomFrame frame = (DicomFrame) images.elementAt(j);
            if (frame == null) {
                continue;
            }
            RenderedImage oldImage = frame.getRenderedImage();
            RenderedOp transpose = null;
            Object o = null;

            // The same convolve-run search places this flip at the same splice point the other
            // edits use.
            RenderedOp lastConvolve = findOperation(oldImage, "convolve", null);
            if (lastConvolve != null) {

                o = lastConvolve.getSourceObject(0);
                while ((o != null) && (o instanceof RenderedOp)
                        && (((RenderedOp) o).getOperationName().equalsIgnoreCase("convolve"))) {
                    lastConvolve = (RenderedOp) o;
                    o = lastConvolve.getSourceObject(0);
                } // end finding bottom most convolve
            } else {
                // no convolve: the transpose goes under the full image node
                lastConvolve = frame.getFullImage();
                o = lastConvolve.getSourceObject(0);
            }
            Vector overlays = frame.getOverlays();
            Vector extraItems = frame.getExtraItems();
            if (overlays != null) {
                // Runs before the chain changes so the graphics flip against the pre-edit width
                // and height.
                for (int i = 0; i < overlays.size(); i++) {
                    ((ImageGraphic) overlays.elementAt(i)).flipHorizontal(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (extraItems != null) {
                for (int i = 0; i < extraItems.size(); i++) {
                    ((ImageGraphic) extraItems.elementAt(i)).flipHorizontal(lastConvolve.getWidth(), lastConvolve.getHeight());
                }
            }
            if (o instanceof RenderedOp) {
                transpose = (RenderedOp) o;
                if (transpose.getOperationName().equalsIgnoreCase("transpose")) {
                    // A rotation or vertical flip below is kept, and the new horizontal flip is
                    // stacked above it.
                    if (!((TransposeType) transpose.getObjectParameter(0))
                            .equals(TransposeDescriptor.FLIP_HORIZONTAL)) {
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(o);
                        pb.add(TransposeDescriptor.FLIP_HORIZONTAL);
                        ImageLayout i2 = new ImageLayout();
                        i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                        i2.setTileHeight(((RenderedImage) pb.getSource(0))
                                .getHeight());
                        lastConvolve.setSource(
                                JAI.create("transpose", pb,
                                        new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
                    } else {
                        // Two horizontal flips cancel, so the existing node is bypassed and
                        // disposed.
                        lastConvolve.setSource(transpose.getSourceObject(0), 0);
                        transpose.dispose();
                        transpose = null;
                    }
                } else { // not a transpose

                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(o);
                    pb.add(TransposeDescriptor.FLIP_HORIZONTAL);
                    ImageLayout i2 = new ImageLayout();
                    i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                    i2.setTileHeight(((RenderedImage) pb.getSource(0))
                            .getHeight());
                    lastConvolve.setSource(
                            JAI.create("transpose", pb,
                                    new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);

                } // end if transpose op
            } else {
                // Wraps a non-RenderedOp source directly with a new FLIP_HORIZONTAL node.
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(o);
                pb.add(TransposeDescriptor.FLIP_HORIZONTAL);
                ImageLayout i2 = new ImageLayout();
                i2.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
                i2.setTileHeight(((RenderedImage) pb.getSource(0))
                        .getHeight());
                lastConvolve.setSource(
                        JAI.create("transpose", pb,
                                new RenderingHints(JAI.KEY_IMAGE_LAYOUT, i2)), 0);
            }
        } // end for each frame
    }  // end flip Horizontal


    /**
     * Undoes every rotation and flip on all frames: first the graphics, then the image chain.
     */
    public void reset() {
        for (int i = 0; i < images.size(); i++) {
            DicomFrame frame = (DicomFrame) images.elementAt(i);
            if (frame == null) {
                continue;
            }
            Vector ol = frame.getOverlays();

            if (ol != null) {
                for (int j = 0; j < ol.size(); j++) {
                    ImageGraphic item = ((ImageGraphic) ol.elementAt(j));
                    // The graphics' reverse transforms are applied before their transform record
                    // is cleared with null; in the other order the reverse step would come after
                    // the record was gone.
                    item.applyReverseTransforms();
                    item.setTransforms(null);
                }

            }
            ol = frame.getExtraItems();
            if (ol != null) {
                for (int j = 0; j < ol.size(); j++) {
                    ImageGraphic item = ((ImageGraphic) ol.elementAt(j));
                    item.applyReverseTransforms();
                    item.setTransforms(null);
                }

            }


            RenderedImage oldImage = frame.getRenderedImage();
            // Removal repeats until findOperation reports no transpose, so chains with several
            // stacked transpose nodes are fully cleared.
            RenderedOp rot = findOperation(oldImage, "transpose", null);
            while (rot != null) {
                removeOperation(oldImage, "transpose", null);
                rot = findOperation(oldImage, "transpose", null);
            }

        } // end for each frame
    } // end reset


    /**
     * Sets the zoom of an image chain to factor s. It reuses a node found with the "Zoom" label,
     * which new nodes get as their "nodeOperation" property, or adds one. It returns the node that
     * now does the zoom: the updated existing node, or a new node built over that node's source or
     * over oldImage. makeTiles false asks for one tile the size of the whole output.
     */
    public static PlanarImage scaleImage(RenderedImage oldImage, double s, int interpolation,
                                         boolean makeTiles) {
        float f = unitScale;
        RenderedOp newImage = null;

        // A "scale" node is searched for first, then a "SubsampleAverage" node.
        newImage = findOperation(oldImage, "scale", "Zoom");
        if (newImage == null) {
            newImage = findOperation(oldImage, "SubsampleAverage", "Zoom");
        }

        if (newImage != null) {

            // Reads the current factor as a Float or as a Double, since the enlarging branches
            // store float factors and the shrinking branches store doubles.
            if (newImage.getObjectParameter(0) instanceof Float) {
                f = ((Float) newImage.getObjectParameter(0)).floatValue();
            } else {
                f = (float) (((Double) newImage.getObjectParameter(0)).doubleValue());
            }
            // Sizes are taken from the zoom node's input, not its output, so a new factor replaces
            // the old one and is not multiplied by it.
            RenderedImage sourceImage = (RenderedImage) newImage.getSourceObject(0);
            // Rounds half up; for example width 511 at s 1.5 gives 766.5 + .5 = 767.
            int newWidth = (int) (sourceImage.getWidth() * s + .5);
            int newHeight = (int) (sourceImage.getHeight() * s + .5);

            RenderingHints hints = new RenderingHints(JAI.KEY_TILE_CACHE,
                    JAI.getDefaultInstance().getTileCache());


            // A single tile as large as the whole output is requested when makeTiles is false;
            // otherwise JAI keeps its default tiling.
            if (!makeTiles) {
                ImageLayout layout = new ImageLayout();
                layout.setTileWidth(newWidth);
                layout.setTileHeight(newHeight);
                hints.put(JAI.KEY_IMAGE_LAYOUT, layout);
            }

            // The kind of the existing node is judged from its factor f, not its operation name: f
            // above unitScale is treated as a scale node.
            if (s > unitScale) {

                if (f > unitScale) {
                    // Parameters 0 and 1 are the x and y factors and 4 is the interpolation; the
                    // translations at 2 and 3 stay as they were.
                    newImage.setParameter((float) s, 0);
                    newImage.setParameter((float) s, 1);
                    newImage.setParameter(Interpolation.getInstance(interpolation), 4);
                    newImage.setRenderingHints(hints);
                } else {
                    // The old node is a subsample, so a new scale node is built over the same
                    // source with zero translation and is returned in its place.
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(sourceImage);

                    pb.add((float) s);
                    pb.add((float) s);
                    pb.add(0.0f);
                    pb.add(0.0f);

                    Interpolation in = Interpolation.getInstance(interpolation);
                    pb.add(in);
                    newImage = JAI.create("scale", pb, hints);
                    newImage.setProperty("nodeOperation", "Zoom");

                }
            } else { // uses subsample


                // Shrinking while the old node enlarged: a new SubsampleAverage node is built over
                // the same source with the double factor s.
                if (f > unitScale) {
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(sourceImage);
                    pb.add(s);
                    pb.add(s);
                    newImage = JAI.create("SubsampleAverage", pb, hints);
                    newImage.setProperty("nodeOperation", "Zoom");
                } else {
                    // The old node already subsamples, so only its x and y factors and hints
                    // change; a factor equal to unitScale also takes this path.
                    newImage.setParameter(s, 0);
                    newImage.setParameter(s, 1);
                    newImage.setRenderingHints(hints);
                }

            } // end if to use scale or subsample
        } else {
            // No zoom node exists, so the new node goes directly over oldImage, sized and tiled
            // the same way as above.
            int newWidth = (int) (oldImage.getWidth() * s + .5);
            int newHeight = (int) (oldImage.getHeight() * s + .5);
            RenderingHints hints = new RenderingHints(JAI.KEY_TILE_CACHE,
                    JAI.getDefaultInstance().getTileCache());
            if (!makeTiles) {
                ImageLayout layout = new ImageLayout();
                layout.setTileWidth(newWidth);
                layout.setTileHeight(newHeight);
                hints.put(JAI.KEY_IMAGE_LAYOUT, layout);
            }
            // For example, s 2.0 builds a scale node and s 0.5 a SubsampleAverage node; s exactly
            // 1.0 also takes the subsample path.
            if (s > unitScale) {
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(oldImage);
                pb.add((float) s);
                pb.add((float) s);
                pb.add(0.0f);
                pb.add(0.0f);
                Interpolation in = Interpolation.getInstance(interpolation);
                pb.add(in);
                newImage = JAI.create("scale", pb, hints);
                newImage.setProperty("nodeOperation", "Zoom");

            } else { // uses subsample
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(oldImage);
                pb.add(s);
                pb.add(s);
                newImage = JAI.create("SubsampleAverage", pb, hints);
                newImage.setProperty("nodeOperation", "Zoom");
            }

        }
        // Null is never returned: each path either updates the found node or assigns a newly
        // created one.
        return newImage;
    }  // end scale image


}  // end class ImageTransforms
