/*
 * Writes the encapsulated document bytes from element 0042,0011 to a temporary PDF file named
 * after the SOP Instance UID, records that file's path on the frame, and returns a 400x300
 * placeholder image instead of decoded pixels. The placeholder shows the localized label text
 * centred on a black background, plus a triangle inside a circle near the bottom. prepare fixes
 * the frame at 8 bits with interpolation mode 2, whatever the header holds.
 */
package renlador.images.decoders;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.errors.CodecFormatException;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.labels.LabelRegistry;
import renlador.value.OtherByteValue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

public class PdfOverlayDecoder extends ImageDecoder {


  /*
   *	PUBLIC METHODS
   */

  /**
   * Prepares informaion needed by the JAI codecs when creating the RenderedImage
   *
   *	@param	frame		the frame that provides the image information
   */
  @Override
  public void prepare (DicomFrame frame) {
    frame.setBitDepth(8);
    frame.setInterpolation(2);
  }

  /**
   * Extract PDF image
   *
   *	@param	frame	the DicomFrame to decode
   *	@return	a RenderedImage for the given frame
   */
  @Override
  public RenderedImage decode (DicomFrame frame) throws CodecFormatException {
    BufferedImage img = null;
    // The placeholder size; every text and shape position below is derived from w and h.
    int w = 400;
    int h = 300;
    String tmpVal = "";

    // Load the MIME type element
    DicomElement mimeType = this.header.getElement("0042,0012");
    if (mimeType != null) {
      mimeType.getValue();
    }

    // Encapsulated document
    OtherByteValue cache = (OtherByteValue)this.header.getElement("0042,0011");
    // With no 0042,0011 element, no file is written and decode returns null.
    if (cache != null) {
      try {
        byte x[] = cache.getBytes(false);

        // A null or empty byte array also leaves img null, so no placeholder is produced.
        if ((x != null) && (x.length > 0)) {
          // Write the data out to a file
          String fileName = AppPaths.getTempDirectory() + "/" + "PdfFile_" + this.header.getSopInstanceUid() + ".tmp.pdf";
          File file = new File(fileName);
          File baseDir = new File(AppPaths.getTempDirectory() + "/").getCanonicalFile();
          // Compares canonical paths, so a UID holding path separators or ".." that would place
          // the file outside the temp directory is rejected; the catch below rewraps this as a new
          // CodecFormatException.
          if (!baseDir.equals(file.getCanonicalFile().getParentFile())) {
            throw new CodecFormatException("Invalid SOP Instance UID for encapsulated document: " + this.header.getSopInstanceUid());
          }
          File parentDir = file.getParentFile();
          // Creates the temp directory when it does not exist yet, since FileOutputStream does not
          // create parent directories.
          if (!parentDir.exists()) {
            parentDir.mkdirs();
          }
          FileOutputStream os  = new FileOutputStream(file);
          os.write(x);
          os.close();

	        // Remember where the PDF was written
	        frame.setCachePath(file.getAbsolutePath());

          // Construct the image
          img = new BufferedImage (w, h, BufferedImage.TYPE_3BYTE_BGR);
          Graphics2D g = img.createGraphics();
          g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

          // Initialize image
          g.setColor(Color.BLACK);
          g.setBackground(Color.BLACK);
          g.fillRect(0, 0, w, h);
          g.setColor(Color.WHITE);
          g.drawRect(0, 0, w - 1, h - 1);

          String imageLabels = LabelRegistry.getLabels().getString("textOverlay.pdfDocImageTextLabel");
          // The label may span several lines separated by newlines, and each token is drawn as its
          // own line.
          StringTokenizer tokens = new StringTokenizer(imageLabels, "\n");

          Font font = new Font("Dialog", Font.BOLD, 16);
          g.setFont(font);
          FontMetrics fontMetrics = g.getFontMetrics(font);

          int textHeight = 0;
          int textWidth = 0;

          // Get text box
          while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (fontMetrics.stringWidth(token) > textWidth) {
              textWidth = fontMetrics.stringWidth(token);
            }
            // Each line adds ascent plus descent; for example, three lines at 20 px each give
            // textHeight 60.
            textHeight += fontMetrics.getAscent() + fontMetrics.getDescent();
          }

          g.setColor(Color.WHITE);

          // Draw text
          tokens = new StringTokenizer(imageLabels, "\n");
          // textY is the baseline of the first line; with h 300 and textHeight 60 it starts at 150
          // - 30 = 120.
          int textY = h / 2 - textHeight / 2;
          while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Centres each line horizontally; a 200 px wide line gets x = (400 - 200) / 2 = 100.
            g.drawString(token, (w - fontMetrics.stringWidth(token)) / 2, textY);
            textY += fontMetrics.getAscent() + fontMetrics.getDescent();
          }

          // Draw the top bar
          g.fillRect(0,0,w-1, 25);

          // Draw the triangle in a circle
          g.fillPolygon(new int[] {w/2 - 15, w/2 + 25, w/2 - 15},
              new int[] {h - 75, h - 50, h - 25}, 3);
          // The circle's bounding box is centred on (w/2, h-50), the vertical middle of the
          // triangle, which spans h-75 to h-25.
          g.drawOval(w/2 - 35, h - 85, 70, 70);
          g.dispose();
        }
      }

      // Trap all errors
      catch (Throwable t) {
        t.printStackTrace();

        // OutOfMemoryError is rethrown unchanged; any other throwable becomes a
        // CodecFormatException carrying only its message.
        if (t instanceof OutOfMemoryError) {
          throw (OutOfMemoryError)t;
        }
        else {
          throw new CodecFormatException (t.getMessage());
        }
      }
    }

    // Return image
    return img;

  }

}
