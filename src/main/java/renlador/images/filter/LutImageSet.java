/*
 * Applies display lookup tables to a list of DICOM frames by adding or updating JAI lookup and
 * invert ops in each frame's rendering chain, and writes the current tables back into presentation
 * states. The lookup apply methods share one pattern. If the frame already holds the matching op,
 * they update that op: the full image for the window, the thumbnail for LUT data, the processed
 * image for the gray table, the transformed image for the color map. Otherwise they chain a new
 * single-tile op after the frame's displayed image and repoint that image's former sinks at it.
 * The add*Info methods read those stored ops and frame fields back, so an apply call must come
 * first for a table to be exported. The window table is cached in fields shared by all frames.
 */
package renlador.images.filter;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.presentation.PresentationState;
import renlador.presentation.VoiLutItem;
import renlador.presentation.ReferencedImage;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * Manage a set of images
 * 
 */
public class LutImageSet extends JaiNodes {

	/**
	 * Frames that every operation acts on, read by index; it is filled by a constructor and never
	 * changed by this class.
	 */
	private Vector images = new Vector();

	/**
	 * Passed to each frame's obtainImage whenever the current displayed image is fetched.
	 */
	private boolean applyLut = true;

	/**
	 * Last window table built by buildWindowLut, reused when the next build has the same size,
	 * width and level; null forces a rebuild.
	 */
	private byte[] cachedLut = null;

	/**
	 * Width the cached table was built for, compared with the requested width on each build.
	 */
	private int cachedWidth = 0;

	/**
	 * Level the cached table was built for, compared with the requested level on each build.
	 */
	private int cachedCenter = 0;

	/**
	 * Holds a single frame.
	 */
	public LutImageSet(DicomFrame dicomImage) {
		images.addElement(dicomImage);
	}

	/**
	 * Uses the caller's vector itself rather than a copy, so later changes the caller makes to it
	 * are seen here.
	 */
	public LutImageSet(Vector dicomImages) {
		images = dicomImages;
	}

	/**
	 * Copies the array's frames into this object's own vector, in array order.
	 */
	public LutImageSet(DicomFrame[] dicomImages) {

		for (int i = 0; i < dicomImages.length; i++) {
			images.addElement(dicomImages[i]);
		}

	}

	/**
	 * Only changes which image obtainImage returns on later calls; ops already chained stay where
	 * they are.
	 */
	public void setApplyLut(boolean apply) {
		applyLut = apply;
	}

	/**
	 * Adds one VOI LUT item for frame i to the presentation. When applyLutData installed a table,
	 * the item holds that table's data, rebuilt from the frame's thumbnail op; otherwise it holds
	 * a window width and center. The item is scoped to a clone of referencedImage, so it holds its
	 * own object rather than the caller's.
	 */
	public void addLutInfo(int i, PresentationState presentation, ReferencedImage referencedImage, DicomObject dicomObject) {

		DicomFrame dicomImg = (DicomFrame) images.elementAt(i);

		// The thumbnail op is the lookup op that applyLutData keeps, so its presence decides
		// between exporting table data and exporting a window.
		RenderedOp jaiOp = dicomImg.getThumbnailImage();
		if (jaiOp != null) {
			// Parameter 0 of the lookup op is its table.
			LookupTableJAI lutJAI = (LookupTableJAI) jaiOp.getParameterBlock().getParameters().elementAt(0);
			int bitsStored = dicomImg.getLutBitsPerEntry();
			int entryCount = dicomImg.getLutEntryCount();
			int firstValue = dicomImg.getLutFirstValue();
			int[] data = null;
			// This reverses applyLutData, which stored data[k] plus the offset at index k +
			// firstValue + offset. Reading index y + firstValue + offset and subtracting the
			// offset gives data[y] back. For example, with firstValue 0 and offset 100, data[5] is
			// read from index 105 and then reduced by 100.
			if (dicomImg.getBitDepth() <= 8) {
				byte[] lut = lutJAI.getByteData(0);
				// applyLutData stores the data length as the entry count, so this reads the same
				// span back.
				data = new int[entryCount];
				for (int y = 0; y < data.length; y++) {
					data[y] = (lut[y + firstValue + dicomImg.getPixelOffset()] & 0xff) - dicomImg.getPixelOffset();
				}
			} else {
				// The 16-bit path masks with 0xffff so the short entries are read as unsigned
				// before the offset is removed.
				short[] lut = lutJAI.getShortData(0);
				data = new int[entryCount];
				for (int y = 0; y < data.length; y++) {
					data[y] = (lut[y + firstValue + dicomImg.getPixelOffset()] & 0xffff) - dicomImg.getPixelOffset();
				}
			}

			// The rebuilt entries are exported with the first value, entry count and bit count
			// that applyLutData recorded on the frame.
			VoiLutItem voiLutObject = new VoiLutItem(presentation);
			voiLutObject.mergeAnnotation((ReferencedImage) referencedImage.clone());
			voiLutObject.setLutEntryCount(entryCount);
			voiLutObject.setLutFirstValue(firstValue);
			voiLutObject.setLutBitsPerEntry(bitsStored);
			voiLutObject.setLutData(data);
			voiLutObject.setLutExplanation("VOI LUT");
			presentation.addVoiLutItem(voiLutObject);

		} else {
			// Provide the default window
			VoiLutItem voiLutObject = new VoiLutItem(presentation);
			double originX = 0.0;
			double originY = 0.0;
			// A non-zero preset width wins. Otherwise the frame's origin pair is used, X as the
			// width and Y as the center, the same pairing that reapplyWindow passes to
			// buildWindowLut.
			if (dicomImg.getPresetWidth() != 0) {
				originX = dicomImg.getPresetWidth();
				originY = dicomImg.getPresetCenter();
			} else {
				originX = dicomImg.getOriginX();
				originY = dicomImg.getOriginY();
			}
			// Only the center is shifted, because a width is a span and an offset does not change
			// it. For example, a center of 1064 with an offset of 1024 is exported as 40.
			originY -= dicomImg.getPixelOffset();

			voiLutObject.mergeAnnotation((ReferencedImage) referencedImage.clone());
			voiLutObject.setWindowCenter(originY); // Origin Y is the center
			voiLutObject.setWindowWidth(originX);
			voiLutObject.setWindowExplanation("Constrast Settings");
			presentation.addVoiLutItem(voiLutObject);

		}
	}

	/**
	 * Fills the template's presentation LUT from the table in the frame's processed op. It
	 * rebuilds the table applyGrayLut installed at its recorded bit depth (palette start) and
	 * length (palette end). Without a processed op it only sets the shape, INVERSE or IDENTITY
	 * depending on the invert flag. With a processed op whose table is null it leaves the template
	 * unchanged.
	 */
	public void addPaletteInfo(int i, PresentationState template, boolean invert) {

		DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
		RenderedOp jaiOp = dicomImg.getProcessedImage();
		if (jaiOp != null) {
			// Parameter 0 of the processed op is the table that applyGrayLut set.
			LookupTableJAI lutJAI = (LookupTableJAI) jaiOp.getParameterBlock().getParameters().elementAt(0);
			int paletteStart = dicomImg.getPaletteStart();
			int paletteEnd = dicomImg.getPaletteEnd();
			int[] data = null;

			if (lutJAI != null) {

				double mult = 1.0;
				// A 256-entry table is stretched back to the recorded length: mult is length /
				// 256, and output y reads entry y / mult, shifted left by bit depth minus 8. For
				// example, with length 4096 and depth 12, mult is 16, so data[40] is entry 2
				// shifted left by 4.
				if (lutJAI.getNumEntries() == 256) {
					byte[] lut = lutJAI.getByteData(0);
					data = new int[paletteEnd];
					mult = data.length / 256.0;
					for (int y = 0; y < data.length; y++) {
						data[y] = ((int) (lut[(int) (y / mult)] & 0xff) << (paletteStart - 8));
					}
				} else {
					// A 65536-entry table is sampled down instead. With length 4096, mult is 1/16,
					// so data[y] reads entry 16y, read as unsigned. The right shift by 16 minus
					// the depth undoes the left shift that applyGrayLut applied.
					short[] lut = lutJAI.getShortData(0);
					data = new int[paletteEnd];
					mult = data.length / 65536.0;
					for (int y = 0; y < data.length; y++) {
						data[y] = (lut[(int) (y / mult)] & 0xffff) >> (16 - paletteStart);
					}
				}

				//set the template information in order to save it as a presentation lut
				template.setPresentationLutShape("");
				// The shape is cleared because explicit data now describes the presentation LUT;
				// the first value is 0 because the rebuilt table is indexed from 0.
				template.setLutBits(paletteStart);
				template.setLutEntries(paletteEnd);
				template.setLutFirstValue(0);
				template.setLutData(data);
			}
		} else if (invert) {
			// revert to default
			template.setPresentationLutShape("INVERSE");
		} else {
			// Without a processed op there is no table to export, so only a named shape is
			// written.
			template.setPresentationLutShape("IDENTITY");
		}

	}

	/**
	 * Copies the three band tables of the frame's transformed op, the op applyColorLut builds,
	 * into the presentation's palette fields, together with a fixed SOP class UID. Nothing is
	 * written when the frame has no transformed op or its table is null. One descriptor array is
	 * passed to all three palettes, so they share the same object.
	 */
	public void addPaletteTable(int i, PresentationState presentation) {

		DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
		RenderedOp jaiOp = dicomImg.getTransformedImage();
		if (jaiOp != null) {
			LookupTableJAI lutJAI = (LookupTableJAI) jaiOp.getParameterBlock().getParameters().elementAt(0);
			if (lutJAI != null) {

				byte[] red = null;
				byte[] blue = null;
				byte[] green = null;
				int size = lutJAI.getNumEntries();
				int start = 0;
				int depth = 8;
				// The descriptor's entry-count field cannot hold 65536, so that size is written as
				// 0, as the DICOM LUT descriptor defines; 256 entries stay 256.
				if (size == 65536) {
					size = 0;
				}
				// Descriptor order is entry count, first mapped value, then bits per entry. The
				// first value is always 0 and the depth always 8 here, because the bands are byte
				// arrays indexed from 0.
				int[] format = new int[3];
				format[0] = size;
				format[1] = start;
				format[2] = depth;

				red = lutJAI.getByteData(0);
				blue = lutJAI.getByteData(1);
				green = lutJAI.getByteData(2);

				// The SOP class UID is set to a fixed value whenever palette data is written.
				presentation.setSopClassUid("1.2.840.10008.5.1.4.1.1.11.3");
				presentation.setRedPalette(format);
				presentation.setGreenPalette(format);
				presentation.setBluePalette(format);
				presentation.setRedPaletteData(red);	
				presentation.setGreenPaletteData(blue);				
				presentation.setBluePaletteData(green);
				
				
			}
		}
	}

	/**
	 * Toggles inversion on every frame. If the frame's top op is an invert, it is cut out of the
	 * chain; otherwise a new invert op is placed on top, so two calls restore the original chain.
	 * Frames whose image is null or is not a RenderedOp are skipped. Any exception is printed and
	 * swallowed, so frames handled before the failing one stay toggled.
	 */
	public void invertAll() {

		try {
			for (int i = 0; i < images.size(); i++) {

				DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
				if (dicomImg != null) {

					// The displayed image is the end of the frame's chain, so only the most recent
					// op is checked for being an invert.
					RenderedImage img = dicomImg.obtainImage(applyLut);
					// Check to see if the last operation was an "invert"
					if (img != null && img instanceof RenderedOp) {
						RenderedOp jaiOp = (RenderedOp) img;
						if (jaiOp.getOperationName().equalsIgnoreCase("invert")) {
							// Before the frame moves back to the invert's source, every node that
							// consumed the invert is repointed at that source, so no later op
							// reads the node that is about to be disposed.
							Vector sinks = jaiOp.getSinks();
							if (sinks != null) {
								for (int j = 0; j < sinks.size(); j++) {
									((RenderedOp) sinks.elementAt(j)).setSource(jaiOp.getSourceObject(0), 0);
								}
							}
							dicomImg.setRenderedImage((RenderedImage) jaiOp.getSourceObject(0));
							// Disposal comes after the rewiring, once nothing in the chain refers
							// to the op.
							jaiOp.dispose();
							jaiOp = null;
						} else {

							// Sinks are gathered before the new invert op is built, so the list
							// holds only the nodes that consumed the old image.
							Vector sinks = null;
							if (img instanceof PlanarImage)
								sinks = ((PlanarImage) img).getSinks();

							// do it
							ParameterBlock pb = new ParameterBlock();
							// The invert op takes the current displayed image as its only source.
							pb.addSource(img);
							// Tile width and height equal the image size, so the op renders as one
							// tile; every op this class creates uses the same layout.
							ImageLayout layout = new ImageLayout();
							layout.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
							layout.setTileHeight(((RenderedImage) pb.getSource(0)).getHeight());
							RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
							jaiOp = JAI.create("invert", pb, hints);

							// The new op becomes the displayed image, so later calls chain after
							// it.
							dicomImg.setRenderedImage((RenderedImage) jaiOp);

							// find sinks and set the source of these nodes to
							// the new op

							if (sinks != null) {
								// Each former sink of the old image now reads from the invert op,
								// which places the op between the old image and its consumers.
								for (int j = 0; j < sinks.size(); j++) {
									((RenderedOp) sinks.elementAt(j)).setSource(jaiOp, 0);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sets an automatic window on every frame from its pixel extrema and returns the width and
	 * center of the last non-null frame; a list with no usable frame returns {0, 0}. For each
	 * frame the window spans the lowest to the highest sample over the counted bands, so the whole
	 * data range maps onto the full display range. The values are rounded and applied through
	 * buildWindowLut.
	 */
	public double[] computeWindow() {

		double[] result = new double[2];

		for (int i = 0; i < images.size(); i++) {

			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			if (dicomImg != null) {

				// The displayed image is the fallback source for the extrema when no window op
				// exists.
				RenderedImage img = dicomImg.obtainImage(applyLut);
				DicomObject dicomObject = dicomImg.getDicomObject();
				double min = 0.0;
				double max = 255.0;

				double absMax = max;
				double absMin = min;
				// The limits are 0 to 255 for data of 8 bits or fewer and 0 to 65535 otherwise;
				// they serve only as starting bounds for the search.
				if (dicomImg.getBitDepth() <= 8) {
					absMax = 255.0;
					absMin = 0.0;

				} else {
					absMax = 65535.0;
					absMin = 0.0;
				}

				// Compute the black and white values using the extrema operator
				Object sourceImage = null;
				ParameterBlock pb = new ParameterBlock();
				RenderedOp imgOp = null;
				RenderedOp fullOp = null;
				// When a window lookup op exists, the extrema are measured on its source, the data
				// before windowing, rather than on the windowed output.
				fullOp = dicomImg.getFullImage();

				if (fullOp != null) {
					sourceImage = fullOp.getSourceObject(0);
				}

				if (sourceImage == null) {
					sourceImage = img;
				}

				// The extrema parameters are a null region of interest, meaning the whole image,
				// and sampling periods of 1 in x and y, so every pixel is visited.
				pb.addSource(sourceImage);
				pb.add(null);
				pb.add(1);
				pb.add(1);
				imgOp = JAI.create("extrema", pb);
				// Row 0 of the property holds each band's minimum and row 1 its maximum.
				double[][] extrema = (double[][]) imgOp.getProperty("extrema");

				int totalBands = 1;
				// Only monochrome data counts as one band; any other photometric interpretation
				// reads three bands.
				if (!dicomObject.getPhotometricInterpretation().startsWith("MONOCHROME")) {
					totalBands = 3;
				}

				// Starting min at the top of the range and max at the bottom lets the first band
				// replace both; later bands can only widen the span.
				min = absMax;
				max = absMin;
				double extremaMin = 0.0;
				double extremaMax = 0.0;
				for (int t = 0; t < totalBands; t++) {

					extremaMin = extrema[0][t];
					extremaMax = extrema[1][t];
					if (extremaMin < min) {
						min = extremaMin;
					}
					if (extremaMax > max) {
						max = extremaMax;
					}
				}

				// Worked example: extrema of 100 and 900 give width 800 and center 500; a flat
				// image where every pixel is 7 gives width 0 and center 7.
				result[0] = (max - min);
				result[1] = (max + min) / 2.0;

				// Set current settings
				// Clear the cached LUT that may already exist for the
				// old range
				cachedLut = null;
				// Adding 0.5 before the int cast rounds these non-negative values to the nearest
				// whole number, so a center of 499.5 becomes 500.
				buildWindowLut(dicomImg, (int) (result[0] + 0.5), (int) (result[1] + 0.5));
			}
		}
		return result;
	}

	/**
	 * Applies one width and level to every frame. The cache is cleared once before the loop, so
	 * the first frame builds the table and each later frame with the same table size copies it
	 * instead of recomputing.
	 */
	public void applyWindow(int window, int level) {

		// Clearing first ensures the new window never reuses a table from an earlier call.
		cachedLut = null;
		for (int i = 0; i < images.size(); i++) {
			buildWindowLut((DicomFrame) images.elementAt(i), window, level);
		}
	}

	/**
	 * Rebuilds each frame's window from that frame's own origin pair, X as width and Y as level.
	 */
	public void reapplyWindow() {

		for (int i = 0; i < images.size(); i++) {
			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			// The cache is cleared for every frame, because each frame can hold a different pair.
			cachedLut = null;
			buildWindowLut(dicomImg, dicomImg.getOriginX(), dicomImg.getOriginY());
		}
	}

	/*
	 * Removes the chained invert operations of every image
	 */
	public void resetInversion() {

		for (int i = 0; i < images.size(); i++) {

			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			if (dicomImg != null) {

				// Inversion is searched for from the end of the displayed chain.
				RenderedImage img = dicomImg.obtainImage(applyLut);
				RenderedOp jaiOp = findOperation(img, "invert", null);
				// take the chain and drill down to the root op get rid ot the
				// images
				while (jaiOp != null && jaiOp.getSourceObject(0) instanceof RenderedOp) {
					// Each pass removes an invert op, stores the shortened chain on the frame and
					// searches again. The loop ends when no invert is found, or when the one found
					// has a non-op image as its first source.
					img = removeOperation(img, "invert", null);
					dicomImg.setRenderedImage(img);
					jaiOp = findOperation(img, "invert", null);
				}
			}
		}
	}

	/**
	 * Removes the color palette lookup op, the one applyColorLut stores as the transformed image,
	 * from each frame's chain.
	 */
	public void resetGrayscale() {
		for (int i = 0; i < images.size(); i++) {
			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			if (dicomImg != null) {
				RenderedImage img = dicomImg.obtainImage(applyLut);
				// The op is taken out of the displayed chain before the frame's reference to it is
				// dropped.
				img = removeNode(img, dicomImg.getTransformedImage());
				dicomImg.setRenderedImage(img);
				// Clearing the stored op makes the next applyColorLut build and chain a new op
				// instead of updating the one just removed.
				dicomImg.setTransformedImage(null);
			}
		}
	}

	/**
	 * Builds a linear window table for one frame and flips it for inverted frames. Samples at or
	 * below the lower edge map to 0, samples above the upper edge map to 255, and samples between
	 * follow a ramp. The table has 256 entries for a bit depth up to 8 and 65536 above that. With
	 * an existing window op, the entries go into the array its table returns and the op is
	 * re-rendered; otherwise a new lookup op is chained and stored as the frame's full image. A
	 * null frame is ignored.
	 */
	private void buildWindowLut(DicomFrame dicomImg, int w, int l) {

		if (dicomImg != null) {
			DicomObject dicomObject = dicomImg.getDicomObject();
			RenderedImage img = dicomImg.obtainImage(applyLut);
			byte[] lut = null;

			int lutSize = 256;
			if (dicomImg.getBitDepth() <= 8) {
				lutSize = 256;
			} else {
				lutSize = 65536;
			}

			RenderedOp jaiOp = dicomImg.getFullImage();
			if (jaiOp != null) {
				// Parameter 0 of the window op is its table, and band 0 of it receives the new
				// entries.
				LookupTableJAI lutJAI = (LookupTableJAI) jaiOp.getObjectParameter(0);
				if (lutJAI != null) {
					lut = lutJAI.getByteData(0);
				}
			} else {
				// Without a window op, a new array of the chosen size is filled and wrapped in a
				// new table further down.
				lut = new byte[lutSize];
			}

			// Check for a cached Lut
			if (cachedLut != null && cachedLut.length == lutSize && cachedWidth == w && cachedCenter == l) {
				// A hit requires the same size, width and level as the last table built; the
				// cached entries are then copied into this frame's array.
				for (int i = 0; i < lutSize; i++) {
					lut[i] = cachedLut[i];
				}
			} else {
				// window bounds and slope parameters
				double wx1 = l - 0.5 - ((w - 1) / 2.0);
				// The window spans w - 1 units centered on l - 0.5: wx1 and wx2 are its edges, wsm
				// is its midpoint and wwm its length, which divides the ramp.
				double wx2 = (l - 0.5) + ((w - 1) / 2.0);
				double wsm = l - 0.5;
				double wwm = w - 1.0;
				// An inverted frame gets an inverted table, so values flow in the opposite direction
				// (255 - v).
				boolean mono1 = dicomImg.isInverted(); // check if the frame is
				// shown inverted

				// fill every entry of the LUT
				for (int i = 0; i < lutSize; i++) {
					if (i <= wx1) {
						lut[i] = (byte) 0;
					} else if (i > wx2) {
						lut[i] = (byte) 0xff;
					} else {
						// Worked example, w 100 and l 50: the edges are 0 and 99. Entry 0 is 0;
						// entry 50 is (0.5 / 99 + 0.5) * 255 + 0.5 = 129.3, stored as 129; entry
						// 99 and every later entry are 255. With w 1 both edges equal l - 0.5, no
						// index falls between them, and a wwm of 0 is never divided by.
						lut[i] = (byte) ((int) ((((i - wsm) / (wwm)) + 0.5) * 255.0 + 0.5) & 0xff);
					}
				}

				// Be sure to apply the flip to the window lut generation
				if (mono1) {
					// The flip runs after the ramp is built, turning for example 129 into 126, so
					// the cached table already holds the flipped values.
					for (int i = 0; i < lutSize; i++) {
						lut[i] = (byte) (0xff - (lut[i] & 0xff) & 0xff);
					}
				}

				// Cache the generated LUT
				cachedLut = lut;
				// The array is cached by reference, together with the width and level it was built
				// for.
				cachedWidth = w;
				cachedCenter = l;
			}

			// If a full image exist then one has created a lut and set source
			// already
			if (jaiOp != null) {
				// With an existing op, a new rendering is requested so the rewritten entries are
				// shown; the chain does not change.
				jaiOp.getNewRendering();
				dicomImg.setTile(w, l);
			} else if (img != null && img instanceof RenderedImage) {

				// As in invertAll, the old image's sinks are captured first and moved onto the new
				// op at the end.
				Vector sinks = null;
				if (img instanceof PlanarImage)
					sinks = ((PlanarImage) img).getSinks();

				// An offset of 0 makes the table's first entry map sample value 0.
				LookupTableJAI jaiLut = new LookupTableJAI(lut, 0);

				ParameterBlock pb = new ParameterBlock();
				pb.addSource(img);
				pb.add(jaiLut);
				ImageLayout layout = new ImageLayout();
				layout.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
				layout.setTileHeight(((RenderedImage) pb.getSource(0)).getHeight());
				RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
				jaiOp = JAI.create("lookup", pb, hints);

				dicomImg.setTile(w, l);
				dicomImg.setRenderedImage((RenderedImage) jaiOp);
				// Storing the op as the full image sends this frame's later builds into the branch
				// above, and lets computeWindow measure the op's source.
				dicomImg.setFullImage(jaiOp);

				// find sinks and set the source of these nodes to the new op
				if (sinks != null) {
					for (int j = 0; j < sinks.size(); j++) {
						((RenderedOp) sinks.elementAt(j)).setSource(jaiOp, 0);
					}
				}
			}
		}
	}

	/**
	 * Installs a data LUT on every frame. The values in data cover consecutive input values
	 * starting at firstValue, and they are expanded into a full 256- or 65536-entry table indexed
	 * by stored pixel value. The first value, bit count and entry count are recorded on each frame
	 * for addLutInfo. A null array does nothing; a non-null one needs at least one entry, because
	 * out-of-range indices read its first or last value.
	 */
	public void applyLutData(int[] data, int firstValue, int bitsStored, DicomObject dicomObject) {

		short[] tempLut = null;
		byte[] lut = null;

		if (data == null)
			return;

		for (int i = 0; i < images.size(); i++) {
			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			// The table's first entry lands at firstValue plus the pixel offset. For example,
			// firstValue -1024 with an offset of 1024 starts at index 0.
			int start = firstValue + dicomImg.getPixelOffset();
			if (dicomImg != null) {

				RenderedImage img = dicomImg.obtainImage(applyLut);
				DicomObject imgObject = dicomImg.getDicomObject();

				// Indices before the data span take data[0] and indices past it take the last
				// entry. For example, with start 10 and data {5, 6, 7}, entries 0 to 10 are 5,
				// entry 11 is 6 and entries 12 to 255 are 7.
				if (dicomImg.getBitDepth() <= 8) {
					lut = new byte[256];
					for (int j = 0; j < lut.length; j++) {
						int index = j - start;
						int value = 0;
						if (index < 0) {
							value = data[0];
						} else if (index >= data.length) {
							value = data[data.length - 1];
						} else {
							value = data[index];
						}
						// The pixel offset added back here is the amount addLutInfo subtracts
						// again; the byte cast keeps only the low 8 bits.
						lut[j] = (byte) (value + dicomImg.getPixelOffset());
					}
				} else {
					tempLut = new short[65536];
					for (int j = 0; j < tempLut.length; j++) {
						int index = j - start;
						int value = 0;
						if (index < 0) {
							value = data[0];
						} else if (index >= data.length) {
							value = data[data.length - 1];
						} else {
							value = data[index];
						}
						// The short cast keeps the low 16 bits; the table is built as unsigned
						// below, so its entries cover 0 to 65535.
						tempLut[j] = (short) (value + dicomImg.getPixelOffset());
					}
				}

				// An existing thumbnail op only has its table replaced. Otherwise a new lookup op
				// is chained and stored as the thumbnail image, so the next call takes this
				// branch.
				RenderedOp jaiOp = dicomImg.getThumbnailImage();
				if (jaiOp != null) {

					LookupTableJAI jaiLut = null;
					if (lut != null) {
						jaiLut = new LookupTableJAI(lut);
					} else if (tempLut != null) {
						// The true argument marks the short entries as unsigned.
						jaiLut = new LookupTableJAI(tempLut, true);
					} else {
						jaiLut = new LookupTableJAI(data);
					}

					// Replacing parameter 0 swaps in the new table while the op keeps its place in
					// the chain.
					jaiOp.setParameter(jaiLut, 0);

					dicomImg.setLutFirstValue(firstValue);
					dicomImg.setLutBitsPerEntry(bitsStored);
					// addLutInfo reads the data length back as the entry count.
					dicomImg.setLutEntryCount(data.length);
				} else if (img != null && img instanceof RenderedOp) {

					// The new table is built the same way as in the branch above.
					LookupTableJAI jaiLut = null;
					if (lut != null) {
						jaiLut = new LookupTableJAI(lut);
					} else if (tempLut != null) {
						jaiLut = new LookupTableJAI(tempLut, true);
					} else {
						jaiLut = new LookupTableJAI(data);
					}

					// Sinks are read before the new op exists, so only the old image's consumers
					// are moved onto it.
					Vector sinks = null;
					if (img instanceof PlanarImage)
						sinks = ((PlanarImage) img).getSinks();

					ParameterBlock pb = new ParameterBlock();
					pb.addSource(img);
					pb.add(jaiLut);
					ImageLayout layout = new ImageLayout();
					layout.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
					layout.setTileHeight(((RenderedImage) pb.getSource(0)).getHeight());
					RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
					jaiOp = JAI.create("lookup", pb, hints);
					// The same three values are recorded as in the other branch, so addLutInfo can
					// read either case back.
					dicomImg.setLutFirstValue(firstValue);
					dicomImg.setLutBitsPerEntry(bitsStored);
					dicomImg.setLutEntryCount(data.length);
					dicomImg.setThumbnailImage(jaiOp);
					dicomImg.setRenderedImage((RenderedImage) jaiOp);

					// find sinks and set the source of these nodes to the new
					// op
					if (sinks != null) {
						for (int j = 0; j < sinks.size(); j++) {
							((RenderedOp) sinks.elementAt(j)).setSource(jaiOp, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Installs a gray table, given at bitDepth bits per entry, on every frame. It resamples the
	 * table to 256 entries scaled to 8 bits, or 65536 entries scaled to 16 bits, then swaps it
	 * into the frame's processed op or chains a new one. The bit depth and data length are stored
	 * as palette start and end so addPaletteInfo can rebuild the table. bitDepth is expected to
	 * lie between 8 and 16, so both shift distances stay non-negative.
	 */
	public void applyGrayLut(int[] data, int bitDepth) {

		short[] tempLut = null;
		byte[] lut = null;

		for (int i = 0; i < images.size(); i++) {
			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			if (dicomImg != null) {
				RenderedImage img = dicomImg.obtainImage(applyLut);
				double mult = 1.0;
				if (dicomImg.getBitDepth() <= 8) {
					lut = new byte[256];
					mult = data.length / 256.0;
					for (int j = 0; j < lut.length; j++) {
						// Example: 4096 entries at depth 12 give mult 16, so lut[j] is data[16j]
						// shifted right by 4, which keeps the top 8 of the 12 bits.
						lut[j] = (byte) (data[(int) (mult * j)] >> (bitDepth - 8));
					}
				} else {
					tempLut = new short[65536];
					mult = data.length / 65536.0;
					for (int j = 0; j < tempLut.length; j++) {
						// Example: 4096 entries at depth 12 give mult 1/16, so each data entry
						// fills 16 consecutive table entries, shifted left by 4 to span 16 bits.
						tempLut[j] = (short) (data[(int) (mult * j)] << (16 - bitDepth));
					}
				}

				// The processed op is the one this method stores below, so a second call swaps its
				// table instead of stacking another op.
				RenderedOp jaiOp = dicomImg.getProcessedImage();
				if (jaiOp != null) {
					LookupTableJAI jaiLut = null;
					if (lut != null) {
						jaiLut = new LookupTableJAI(lut);
					} else if (tempLut != null) {
						jaiLut = new LookupTableJAI(tempLut, true);
					} else {
						jaiLut = new LookupTableJAI(data);
					}
					jaiOp.setParameter(jaiLut, 0);
					// Palette start holds the bit depth and palette end holds the length;
					// addPaletteInfo uses this pair to size and scale the rebuilt table.
					dicomImg.setPaletteStart(bitDepth);
					dicomImg.setPaletteEnd(data.length);
				} else if (img != null && img instanceof RenderedOp) {
					// Same table selection as the swap branch above.
					LookupTableJAI jaiLut = null;
					if (lut != null) {
						jaiLut = new LookupTableJAI(lut);
					} else if (tempLut != null) {
						jaiLut = new LookupTableJAI(tempLut, true);
					} else {
						jaiLut = new LookupTableJAI(data);
					}
					Vector sinks = null;
					if (img instanceof PlanarImage)
						sinks = ((PlanarImage) img).getSinks();

					ParameterBlock pb = new ParameterBlock();
					pb.addSource(img);
					pb.add(jaiLut);
					ImageLayout layout = new ImageLayout();
					layout.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
					layout.setTileHeight(((RenderedImage) pb.getSource(0)).getHeight());
					RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
					jaiOp = JAI.create("lookup", pb, hints);
					dicomImg.setPaletteStart(bitDepth);
					dicomImg.setPaletteEnd(data.length);
					dicomImg.setRenderedImage((RenderedImage) jaiOp);
					// Storing the op as the processed image is what addPaletteInfo and the next
					// call to this method look up.
					dicomImg.setProcessedImage(jaiOp);
					// find sinks and set the source of these nodes to the new
					// op
					if (sinks != null) {
						for (int j = 0; j < sinks.size(); j++) {
							((RenderedOp) sinks.elementAt(j)).setSource(jaiOp, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies a per-band color table, one array per output band as built by buildColorMap, to
	 * every frame, and records the palette name as the frame's label. A frame that already has a
	 * transformed op gets the new table. Otherwise a new lookup op is chained after the displayed
	 * image and kept as the transformed image. A null table does nothing.
	 */
	public void applyColorLut(byte[][] lut, String paletteName) {

		if (lut == null) {
			return;
		}

		for (int i = 0; i < images.size(); i++) {
			DicomFrame dicomImg = (DicomFrame) images.elementAt(i);
			if (dicomImg != null) {
				RenderedImage img = dicomImg.obtainImage(applyLut);
				// The transformed op is the one this method stores, so a repeated call only swaps
				// its table.
				RenderedOp jaiOp = dicomImg.getTransformedImage();
				if (jaiOp != null) {

					jaiOp.setParameter(new LookupTableJAI(lut), 0);
					// The label is set on both paths, so it always names the table now in use.
					dicomImg.setLabel(paletteName);

				} else if (img != null && img instanceof RenderedOp) {
					// Sinks are captured before the new op is built, as in the other apply
					// methods.
					Vector sinks = null;
					if (img instanceof PlanarImage)
						sinks = ((PlanarImage) img).getSinks();

					// A single-band source looked up through a three-array table gives three
					// output bands, which is how a grayscale frame becomes color.
					LookupTableJAI jaiLut = new LookupTableJAI(lut);
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(img);
					pb.add(jaiLut);
					ImageLayout layout = new ImageLayout();
					layout.setTileWidth(((RenderedImage) pb.getSource(0)).getWidth());
					layout.setTileHeight(((RenderedImage) pb.getSource(0)).getHeight());
					RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
					jaiOp = JAI.create("lookup", pb, hints);
					dicomImg.setLabel(paletteName);
					// Storing the op as the transformed image is what addPaletteTable and
					// resetGrayscale later look up.
					dicomImg.setTransformedImage(jaiOp);
					dicomImg.setRenderedImage((RenderedImage) jaiOp);
					// find sinks and set the source of these nodes to the new
					// op
					if (sinks != null) {
						for (int j = 0; j < sinks.size(); j++) {
							((RenderedOp) sinks.elementAt(j)).setSource(jaiOp, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a color map for monochrome frames, and null for a null frame or any other
	 * photometric interpretation. The map is always built at 8 bits, whatever the frame's depth,
	 * so it has 256 entries per band.
	 */
	public static byte[][] buildColorMapFor(String name, DicomFrame dicomImg) {

		int bitsStored = 8;
		if (dicomImg == null) {
			return null;
		}

		DicomObject dicomObject = dicomImg.getDicomObject();
		// A frame that is not monochrome gets no map, so applyColorLut then does nothing.
		if (dicomObject.getPhotometricInterpretation().startsWith("MONOCHROME")) {
			return buildColorMap(name, bitsStored);
		} else {
			return null;
		}
	}

	/**
	 * Builds a three-band byte table for a named palette, matched ignoring case, with 256 entries
	 * when bitsStored is 8 and 65536 when it is 16. Unknown names, any other bit count and Rainbow
	 * at 16 bits return null; the name must not be null. addPaletteTable reads band 0 as red.
	 */
	public static byte[][] buildColorMap(String name, int bitsStored) {

		byte lut[][] = null;

		if (name.equalsIgnoreCase("Thermal")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					// Thermal at 8 bits runs as three 85-entry ramps: red rises over 0 to 84,
					// green over 85 to 169, blue over 170 to 254, and entry 255 is white. For
					// example, entry 100 is full red with green (15 / 85) * 255 = 45.
					if (i <= 84) {
						lut[0][i] = (byte) ((i / 85.0) * 255.0);
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) 0;
					} else if (i >= 85 && i <= 169) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) (((i - 85.0) / 85.0) * 255.0);
						lut[2][i] = (byte) 0;
					} else if (i >= 170 && i <= 254) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) (((i - 170.0) / 85.0) * 255.0);
					} else if (i == 255) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) 0xff;
					}
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					// The 16-bit version scales the same ramps by 256, so each segment is 21760
					// entries long.
					if (i <= 21759) {
						lut[0][i] = (byte) ((i / 21760.0) * 255.0);
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) 0;
					} else if (i >= 21760 && i <= 43519) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) (((i - 21760.0) / 21760.0) * 255.0);
						lut[2][i] = (byte) 0;
					} else if (i >= 43520 && i <= 65534) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) (((i - 43520.0) / 21760.0) * 255.0);
					} else if (i == 65535) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) 0xff;
					}
				}
			}
		} else if (name.equalsIgnoreCase("Spectral")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					// Spectral at 8 bits has five 51-entry segments going from magenta to blue,
					// cyan, green, yellow and red, each moving one band. Since 255 / 51 is 5, the
					// rising green at entry 76 is 5 * 25 = 125.
					if (i <= 51) {
						lut[0][i] = (byte) (((51.0 - i) / 51.0) * 255.0);
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) 0xff;
					} else if (i >= 52 && i <= 102) {
						lut[0][i] = (byte) 0;
						lut[1][i] = (byte) (((i - 51.0) / 51.0) * 255.0);
						lut[2][i] = (byte) 0xff;
					} else if (i >= 103 && i <= 153) {
						lut[0][i] = (byte) 0;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) (((153.0 - i) / 51.0) * 255.0);
					} else if (i >= 154 && i <= 204) {
						lut[0][i] = (byte) (((i - 153.0) / 51.0) * 255.0);
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) 0;
					} else if (i >= 205 && i <= 255) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) (((255.0 - i) / 51.0) * 255.0);
						lut[2][i] = (byte) 0;
					}
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					// The 16-bit version uses segments of 13107 entries, one fifth of 65535, so
					// each band reaches its end value exactly at a segment boundary.
					if (i <= 13107) {
						lut[0][i] = (byte) (((13107.0 - i) / 13107.0) * 255.0);
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) 0xff;
					} else if (i >= 13108 && i <= 26214) {
						lut[0][i] = (byte) 0;
						lut[1][i] = (byte) (((i - 13107.0) / 13107.0) * 255.0);
						lut[2][i] = (byte) 0xff;
					} else if (i >= 26215 && i <= 39321) {
						lut[0][i] = (byte) 0;
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) (((39321.0 - i) / 13107.0) * 255.0);
					} else if (i >= 39322 && i <= 52428) {
						lut[0][i] = (byte) (((i - 39321.0) / 13107.0) * 255.0);
						lut[1][i] = (byte) 0xff;
						lut[2][i] = (byte) 0;
					} else if (i >= 52429 && i <= 65535) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) (((65535.0 - i) / 13107.0) * 255.0);
						lut[2][i] = (byte) 0;
					}
				}
			}
		} else if (name.equalsIgnoreCase("Rainbow")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					if (i <= 31) {
						// Rainbow exists only at 8 bits. Blue rises to full by 63 while red peaks
						// at 68 at entry 31. Green then climbs to 203 while blue fades out by 108.
						// Red and green both reach full by 137, after which green fades to 0 at
						// 255, leaving red.
						lut[0][i] = (byte) ((i / 31.0) * 68.0);
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) ((i / 63.0) * 255.0);
					} else if (i > 31 && i <= 63) {
						lut[0][i] = (byte) (68.0 - (((i - 31.0) / 32.0) * 68.0));
						lut[1][i] = (byte) 0;
						lut[2][i] = (byte) ((i / 63.0) * 255.0);
					} else if (i > 63 && i <= 108) {
						lut[0][i] = (byte) 0;
						lut[1][i] = (byte) (((i - 63.0) / 45.0) * 203.0);
						lut[2][i] = (byte) (255.0 - ((i - 63.0) / 45.0) * 255.0);
					} else if (i > 108 && i <= 137) {
						lut[0][i] = (byte) (((i - 108) / 29.0) * 255.0);
						lut[1][i] = (byte) (203 + ((i - 108) / 29.0) * 52.0);
						lut[2][i] = (byte) 0;
					} else if (i > 137) {
						lut[0][i] = (byte) 0xff;
						lut[1][i] = (byte) (255.0 - ((i - 137.0) / 118.0) * 255.0);
						lut[2][i] = (byte) 0.0;
					}
				}
			}
		} else if (name.equalsIgnoreCase("BlackBody")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				int index = 0;
				// BlackBody sets 52 key colors every 5 entries, at 0, 5 and so on up to 255; the
				// loop below fills the entries between them.
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 56;
				lut[2][index] = (byte) 0;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 83;
				lut[2][index] = (byte) 0;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 101;
				lut[2][index] = (byte) 0;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 115;
				lut[2][index] = (byte) 0;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 126;
				lut[2][index] = (byte) 0;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 137;
				lut[2][index] = (byte) 18;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 147;
				lut[2][index] = (byte) 44;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 157;
				lut[2][index] = (byte) 63;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 165;
				lut[2][index] = (byte) 79;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 173;
				lut[2][index] = (byte) 94;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 180;
				lut[2][index] = (byte) 107;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 187;
				lut[2][index] = (byte) 120;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 193;
				lut[2][index] = (byte) 132;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 199;
				lut[2][index] = (byte) 143;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 204;
				lut[2][index] = (byte) 153;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 209;
				lut[2][index] = (byte) 163;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 213;
				lut[2][index] = (byte) 173;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 217;
				lut[2][index] = (byte) 182;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 221;
				lut[2][index] = (byte) 190;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 225;
				lut[2][index] = (byte) 198;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 228;
				lut[2][index] = (byte) 206;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 232;
				lut[2][index] = (byte) 213;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 235;
				lut[2][index] = (byte) 220;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 238;
				lut[2][index] = (byte) 227;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 240;
				lut[2][index] = (byte) 233;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 243;
				lut[2][index] = (byte) 239;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 245;
				lut[2][index] = (byte) 245;
				index += 5;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 248;
				lut[2][index] = (byte) 251;
				index += 5;
				lut[0][index] = (byte) 0xfe;
				lut[1][index] = (byte) 249;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xf9;
				lut[1][index] = (byte) 246;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xf5;
				lut[1][index] = (byte) 243;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xf0;
				lut[1][index] = (byte) 241;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xed;
				lut[1][index] = (byte) 239;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xe9;
				lut[1][index] = (byte) 237;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xe6;
				lut[1][index] = (byte) 235;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xe3;
				lut[1][index] = (byte) 233;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xe0;
				lut[1][index] = (byte) 231;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xdd;
				lut[1][index] = (byte) 230;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xda;
				lut[1][index] = (byte) 228;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xd8;
				lut[1][index] = (byte) 227;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xd6;
				lut[1][index] = (byte) 225;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xd3;
				lut[1][index] = (byte) 224;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xd1;
				lut[1][index] = (byte) 223;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xcf;
				lut[1][index] = (byte) 221;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xce;
				lut[1][index] = (byte) 220;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xcc;
				lut[1][index] = (byte) 219;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xca;
				lut[1][index] = (byte) 218;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xc9;
				lut[1][index] = (byte) 217;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xc7;
				lut[1][index] = (byte) 216;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xc6;
				lut[1][index] = (byte) 216;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xc4;
				lut[1][index] = (byte) 215;
				lut[2][index] = (byte) 0xff;
				index += 5;
				lut[0][index] = (byte) 0xc3;
				lut[1][index] = (byte) 214;
				lut[2][index] = (byte) 0xff;
				// Each non-key entry blends its two neighbouring key colors by distance. Key
				// entries are skipped, so the blends always read unchanged key values. Example:
				// entry 7 has weights 0.6 and 0.4, so its green is 83 * 0.6 + 101 * 0.4 = 90.2,
				// stored as 90. The upper neighbour never passes 255, because 255 is itself a key
				// entry.
				for (int i = 0; i < 256; i++) {
					if (i % 5 != 0) {
						double start = (5 - i % 5) / (5.0);
						double end = (i % 5) / (5.0);
						lut[0][i] = (byte) (((lut[0][i - i % 5] & 0xff) * start) + ((lut[0][i + (5 - i % 5)] & 0xff) * end));
						lut[1][i] = (byte) (((lut[1][i - i % 5] & 0xff) * start) + ((lut[1][i + (5 - i % 5)] & 0xff) * end));
						lut[2][i] = (byte) (((lut[2][i - i % 5] & 0xff) * start) + ((lut[2][i + (5 - i % 5)] & 0xff) * end));
					}
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				int index = 0;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 56;
				lut[2][index] = (byte) 0;
				// The 16-bit version places the same 52 key colors 1285 apart; 51 steps of 1285
				// make 65535, so the last key lands on the final entry.
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 83;
				lut[2][index] = (byte) 0;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 101;
				lut[2][index] = (byte) 0;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 115;
				lut[2][index] = (byte) 0;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 126;
				lut[2][index] = (byte) 0;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 137;
				lut[2][index] = (byte) 18;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 147;
				lut[2][index] = (byte) 44;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 157;
				lut[2][index] = (byte) 63;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 165;
				lut[2][index] = (byte) 79;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 173;
				lut[2][index] = (byte) 94;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 180;
				lut[2][index] = (byte) 107;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 187;
				lut[2][index] = (byte) 120;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 193;
				lut[2][index] = (byte) 132;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 199;
				lut[2][index] = (byte) 143;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 204;
				lut[2][index] = (byte) 153;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 209;
				lut[2][index] = (byte) 163;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 213;
				lut[2][index] = (byte) 173;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 217;
				lut[2][index] = (byte) 182;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 221;
				lut[2][index] = (byte) 190;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 225;
				lut[2][index] = (byte) 198;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 228;
				lut[2][index] = (byte) 206;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 232;
				lut[2][index] = (byte) 213;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 235;
				lut[2][index] = (byte) 220;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 238;
				lut[2][index] = (byte) 227;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 240;
				lut[2][index] = (byte) 233;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 243;
				lut[2][index] = (byte) 239;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 245;
				lut[2][index] = (byte) 245;
				index += 1285;
				lut[0][index] = (byte) 0xff;
				lut[1][index] = (byte) 248;
				lut[2][index] = (byte) 251;
				index += 1285;
				lut[0][index] = (byte) 0xfe;
				lut[1][index] = (byte) 249;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xf9;
				lut[1][index] = (byte) 246;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xf5;
				lut[1][index] = (byte) 243;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xf0;
				lut[1][index] = (byte) 241;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xed;
				lut[1][index] = (byte) 239;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xe9;
				lut[1][index] = (byte) 237;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xe6;
				lut[1][index] = (byte) 235;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xe3;
				lut[1][index] = (byte) 233;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xe0;
				lut[1][index] = (byte) 231;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xdd;
				lut[1][index] = (byte) 230;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xda;
				lut[1][index] = (byte) 228;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xd8;
				lut[1][index] = (byte) 227;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xd6;
				lut[1][index] = (byte) 225;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xd3;
				lut[1][index] = (byte) 224;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xd1;
				lut[1][index] = (byte) 223;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xcf;
				lut[1][index] = (byte) 221;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xce;
				lut[1][index] = (byte) 220;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xcc;
				lut[1][index] = (byte) 219;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xca;
				lut[1][index] = (byte) 218;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xc9;
				lut[1][index] = (byte) 217;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xc7;
				lut[1][index] = (byte) 216;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xc6;
				lut[1][index] = (byte) 216;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xc4;
				lut[1][index] = (byte) 215;
				lut[2][index] = (byte) 0xff;
				index += 1285;
				lut[0][index] = (byte) 0xc3;
				lut[1][index] = (byte) 214;
				lut[2][index] = (byte) 0xff;
				for (int i = 0; i < 65536; i++) {
					if (i % 1285 != 0) {
						// Same blend with a spacing of 1285; for example, entry 2 * 1285 + 514
						// gets weights 0.6 and 0.4 between the third and fourth key colors.
						double start = (1285 - i % 1285) / (1285.0);
						double end = (i % 1285) / (1285.0);
						lut[0][i] = (byte) (((lut[0][i - i % 1285] & 0xff) * start) + ((lut[0][i + (1285 - i % 1285)] & 0xff) * end));
						lut[1][i] = (byte) (((lut[1][i - i % 1285] & 0xff) * start) + ((lut[1][i + (1285 - i % 1285)] & 0xff) * end));
						lut[2][i] = (byte) (((lut[2][i - i % 1285] & 0xff) * start) + ((lut[2][i + (1285 - i % 1285)] & 0xff) * end));
					}
				}
			}
		} else if (name.equalsIgnoreCase("Red")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					// The single-color ramps copy the index at 8 bits and scale it by 255 / 65535
					// at 16 bits, so entry 32768 gives 127.
					lut[0][i] = (byte) i;
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) 0;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) ((i / 65535.0) * 255.0);
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) 0;
				}
			}
		} else if (name.equalsIgnoreCase("Green")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) i;
					lut[2][i] = (byte) 0;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) ((i / 65535.0) * 255.0);
					lut[2][i] = (byte) 0;
				}
			}
		} else if (name.equalsIgnoreCase("Blue")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) i;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) ((i / 65535.0) * 255.0);
				}
			}
		} else if (name.equalsIgnoreCase("Cyan")) {
			// Cyan, Magenta and Yellow ramp two bands together with the same value and leave the
			// third band at 0.
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) i;
					lut[2][i] = (byte) i;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) 0;
					lut[1][i] = (byte) ((i / 65535.0) * 255.0);
					lut[2][i] = (byte) ((i / 65535.0) * 255.0);
				}
			}
		} else if (name.equalsIgnoreCase("Magenta")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					lut[0][i] = (byte) i;
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) i;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) ((i / 65535.0) * 255.0);
					lut[1][i] = (byte) 0;
					lut[2][i] = (byte) ((i / 65535.0) * 255.0);
				}
			}
		} else if (name.equalsIgnoreCase("Yellow")) {
			if (bitsStored == 8) {
				lut = new byte[3][256];
				for (int i = 0; i < 256; i++) {
					lut[0][i] = (byte) i;
					lut[1][i] = (byte) i;
					lut[2][i] = (byte) 0;
				}
			} else if (bitsStored == 16) {
				lut = new byte[3][65536];
				for (int i = 0; i < 65536; i++) {
					lut[0][i] = (byte) ((i / 65535.0) * 255.0);
					lut[1][i] = (byte) ((i / 65535.0) * 255.0);
					lut[2][i] = (byte) 0;
				}
			}
		}

		// The result is still null when no name and bit count branch above matched.
		return lut;
	}
}
