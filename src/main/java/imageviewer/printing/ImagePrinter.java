package imageviewer.printing;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.util.AppInfo;
import imageviewer.util.SwingUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.print.StreamPrintServiceFactory;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.graphics.ImageGraphic;
import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import renlador.value.TimeValue;

/**
 * Prints what the image area shows on one page: the images of its tiles, placed as on the
 * screen, with the rulers, annotations, overlay texts and graphics the settings switch on,
 * between an optional header (image, then text) and footer (text, then image). The texts may
 * hold the placeholders of the print dialogs, filled from the selected image. The static draw
 * methods also compose exported images.
 */
public class ImagePrinter implements Printable
{
    private ImageViewer viewer = null;

    // 0 = black page, 1 = white page
    private int backgroundMode = 1;

    private boolean topImageEnabled = false;
    private String topImagePath = "";
    /**
     * In millimetres; shrunk further when the image would be wider than the page.
     */
    private double topImageHeightMm = 10;
    private boolean topTextEnabled = false;
    private String topText = "";
    private AttributeSet topFont = null;

    private boolean bottomImageEnabled = false;
    private String bottomImagePath = "";
    private double bottomImageHeightMm = 10;
    private boolean bottomTextEnabled = false;
    private String bottomText = "";
    private AttributeSet bottomFont = null;

    // Jobs sent to a PostScript file because no printer is installed: job -> PrintedToFileTask
    private static Hashtable fileJobs = new Hashtable();

    public ImagePrinter(ImageViewer viewer)
    {
        this.viewer = viewer;
    }

    public void setBackgroundMode(int backgroundMode)
    {
        this.backgroundMode = backgroundMode;
    }

    public void setTopImageEnabled(boolean topImageEnabled)
    {
        this.topImageEnabled = topImageEnabled;
    }

    public void setTopImagePath(String topImagePath)
    {
        this.topImagePath = topImagePath;
    }

    public void setTopImageHeightMm(double topImageHeightMm)
    {
        this.topImageHeightMm = topImageHeightMm;
    }

    public void setTopTextEnabled(boolean topTextEnabled)
    {
        this.topTextEnabled = topTextEnabled;
    }

    public void setTopText(String topText)
    {
        this.topText = topText;
    }

    public void setTopFont(AttributeSet topFont)
    {
        this.topFont = topFont;
    }

    public void setBottomImageEnabled(boolean bottomImageEnabled)
    {
        this.bottomImageEnabled = bottomImageEnabled;
    }

    public void setBottomImagePath(String bottomImagePath)
    {
        this.bottomImagePath = bottomImagePath;
    }

    public void setBottomImageHeightMm(double bottomImageHeightMm)
    {
        this.bottomImageHeightMm = bottomImageHeightMm;
    }

    public void setBottomTextEnabled(boolean bottomTextEnabled)
    {
        this.bottomTextEnabled = bottomTextEnabled;
    }

    public void setBottomText(String bottomText)
    {
        this.bottomText = bottomText;
    }

    public void setBottomFont(AttributeSet bottomFont)
    {
        this.bottomFont = bottomFont;
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // Everything fits on one page; a request past it also ends a file job.
        if (pageIndex > 0)
        {
            reportFile(viewer, g);
            return NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;
        // Rounded up, so the drawing starts inside the imageable area.
        int x = (int) Math.ceil(pageFormat.getImageableX());
        int y = (int) Math.ceil(pageFormat.getImageableY());
        int width = (int) pageFormat.getImageableWidth();
        int height = (int) pageFormat.getImageableHeight();

        g2.setColor(backgroundMode == 0 ? Color.BLACK : Color.WHITE);
        g2.fillRect(x, y, width, height);

        DicomFrame selected = viewer.imagePanel.getCurrentFrame();
        // top and bottom close in from the edges as header and footer parts are drawn; the tiles
        // get what is left.
        int top = y;
        int bottom = y + height;
        if (topImageEnabled)
            top += drawPageImage(g2, topImagePath, topImageHeightMm, x, top, width, true);
        if (topTextEnabled)
            top += drawPageText(g2, fillFields(topText, selected), topFont, x, top, width, true);
        // The bottom image sits at the edge and the bottom text above it.
        if (bottomImageEnabled)
            bottom -= drawPageImage(g2, bottomImagePath, bottomImageHeightMm, x, bottom, width, false);
        if (bottomTextEnabled)
            bottom -= drawPageText(g2, fillFields(bottomText, selected), bottomFont, x, bottom, width, false);

        // When header and footer leave no height, no tiles are drawn.
        drawTiles(g2, x, top, width, bottom - top);

        if ((AppInfo.getEdition() == 1) || (AppInfo.getEdition() == 2))
            drawWatermark(g2, x, top, width, bottom - top);

        return PAGE_EXISTS;
    }

    /**
     * Where no printer is installed, sends the job to a PostScript stream print service writing a
     * file in the temp folder; the print dialog then offers it, and the file is named to the user
     * once the job has printed.
     */
    public static void printToFileIfNoPrinter(PrinterJob job)
    {
        StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
        // Nothing to do when a printer exists, or when no PostScript file service is available.
        if (PrinterJob.lookupPrintServices().length > 0 || factories.length == 0)
            return;

        // The time in the name keeps jobs from sharing a file.
        File file = new File(System.getProperty("java.io.tmpdir"),
                             AppInfo.fileNamePrefix + "Print_" + System.currentTimeMillis() + ".ps");
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            job.setPrintService(factories[0].getPrintService(out));
            // Kept until reportFile finds the job again at the end of printing.
            fileJobs.put(job, new PrintedToFileTask(file, out));
        }
        catch (Exception e)
        {
            // On failure the job keeps its own print service.
            e.printStackTrace();
        }
    }

    /**
     * Called by the printables when the job asks for the page after the last: a job printing to a
     * file closes it and names it to the user once printing has returned.
     */
    static void reportFile(ImageViewer viewer, Graphics g)
    {
        // Only printer graphics can name their job.
        if (!(g instanceof PrinterGraphics))
            return;

        // Removed on the first report, so a job asked for the page after the last more than once
        // is named only once.
        PrintedToFileTask task = (PrintedToFileTask) fileJobs.remove(((PrinterGraphics) g).getPrinterJob());
        if (task != null)
        {
            task.viewer = viewer;
            // Later on the event thread, so the message comes after printing has returned.
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Draws a translucent notice of the edition diagonally across (x, y, width, height).
     */
    public static void drawWatermark(Graphics2D g2, int x, int y, int width, int height)
    {
        // Edition 1 is the demo version; the code calls other restricted builds not for resale.
        String text = (AppInfo.getEdition() == 1 ? "DEMO VERSION" : "NOT FOR RESALE");
        // A copy, so the clip, composite and font set here stay off the caller's graphics.
        Graphics2D g = (Graphics2D) g2.create();
        g.clipRect(x, y, width, height);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g.setColor(Color.GRAY);

        // Size the text at 12 pt, then scale it to span 80% of the diagonal. Example: 300 by 400
        // gives a diagonal of 500; text 100 wide at 12 pt becomes 12 * 0.8 * 500 / 100 = 48 pt.
        Font font = new Font("Dialog", Font.BOLD, 12);
        double diagonal = Math.sqrt((double) width * width + (double) height * height);
        g.setFont(font.deriveFont((float) (12 * 0.8 * diagonal / g.getFontMetrics(font).stringWidth(text))));
        FontMetrics fm = g.getFontMetrics();
        g.translate(x + width / 2.0, y + height / 2.0);
        // Turns the text up from the lower left corner towards the upper right.
        g.rotate(-Math.atan2(height, width));
        // Centred on the middle of the area; half of ascent minus descent puts the letters' middle
        // on it.
        g.drawString(text, -fm.stringWidth(text) / 2.0f, (fm.getAscent() - fm.getDescent()) / 2.0f);
        g.dispose();
    }

    /**
     * Draws a centimetre ruler along the right and the bottom edge of the image drawn at (x, y,
     * width, height), which shows the clip of the frame (all of it when clip is null).
     */
    public static void drawRulersForImage(ImageViewer viewer, Graphics2D g2, DicomFrame frame,
                                          int x, int y, int width, int height, Rectangle clip, int lineWidth)
    {
        Rectangle area = imageArea(frame, clip);
        if (area == null)
            return;

        // Screen pixels per frame pixel of the shown area.
        double scale = (double) width / area.width;
        // 10 mm over the pixel spacing is frame pixels per centimetre. Example: 0.5 mm spacing at
        // scale 2 gives 20 * 2 = 40 per tick.
        double tickX = 10 / frame.getPixelSpacingX(0, 0) * scale;
        double tickY = 10 / frame.getPixelSpacingY(0, 0) * scale;
        int margin = 10 * lineWidth;
        int tickLength = 5 * lineWidth;

        Graphics2D g = (Graphics2D) g2.create();
        g.setColor(viewer.settings.overlayTextColor);
        g.setStroke(new BasicStroke(lineWidth));

        // One tick per centimetre, as many as fit in the middle of the edge.
        int ticks = (tickY > 0 && tickY < Double.POSITIVE_INFINITY) ? (int) ((height - 4 * margin) / tickY) : 0;
        if (ticks > 0)
        {
            int rulerX = x + width - margin;
            // Centred along the edge; ticks + 1 marks are drawn, one at each end.
            int rulerY = y + (height - (int) (ticks * tickY)) / 2;
            g.drawLine(rulerX, rulerY, rulerX, rulerY + (int) (ticks * tickY));
            for (int i = 0; i <= ticks; i++)
                g.drawLine(rulerX - tickLength, rulerY + (int) (i * tickY), rulerX, rulerY + (int) (i * tickY));
        }

        ticks = (tickX > 0 && tickX < Double.POSITIVE_INFINITY) ? (int) ((width - 4 * margin) / tickX) : 0;
        if (ticks > 0)
        {
            int rulerX = x + (width - (int) (ticks * tickX)) / 2;
            int rulerY = y + height - margin;
            g.drawLine(rulerX, rulerY, rulerX + (int) (ticks * tickX), rulerY);
            for (int i = 0; i <= ticks; i++)
                g.drawLine(rulerX + (int) (i * tickX), rulerY - tickLength, rulerX + (int) (i * tickX), rulerY);
        }
        g.dispose();
    }

    /**
     * Draws the frame's measurements and annotations over its image drawn at (x, y, width,
     * height).
     */
    public static void drawAnnotationsForImage(ImageViewer viewer, Graphics2D g2, DicomFrame frame,
                                               int x, int y, int width, int height, Rectangle clip)
    {
        // Always one unit wide, whatever width the rulers and overlay graphics use.
        drawGraphics(g2, frame.getOverlays(), frame, x, y, width, height, clip, 1);
    }

    /**
     * Draws the frame's overlay graphics (the regions of RT structure sets) over its image drawn
     * at (x, y, width, height), with lines lineWidth wide.
     */
    public static void drawOverlayGraphicsForImage(ImageViewer viewer, Graphics2D g2, DicomFrame frame,
                                                   int x, int y, int width, int height, Rectangle clip, int lineWidth)
    {
        drawGraphics(g2, frame.getExtraItems(), frame, x, y, width, height, clip, lineWidth);
    }

    /**
     * Draws the patient, study, series and window texts in the corners of (x, y, width, height);
     * the window is the one applied, as the screen shows it.
     */
    public static void drawCornerTextsForImage(ImageViewer viewer, Graphics2D g2, DicomFrame frame,
                                               int x, int y, int width, int height)
    {
        DicomObject object = frame.getDicomObject();
        Graphics2D g = (Graphics2D) g2.create();
        g.clipRect(x, y, width, height);
        // Grows with the image: a 400 pixel side gives 10 pt, and never below 7 pt.
        g.setFont(SwingUtils.defaultFont.deriveFont(Font.BOLD, Math.max(7f, Math.min(width, height) / 40f)));
        g.setColor(viewer.settings.overlayTextColor);
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();
        // Half the width of an M keeps the texts off the side and bottom edges.
        int margin = fm.charWidth('M') / 2;

        // Without an object no texts are drawn.
        if (object != null)
        {
            String[] topLeft = { PersonNameValue.formatName(valueOf(object.getPatientName())), object.getPatientId() };
            String[] topRight = { object.getStudyDescription(), DateValue.formatDate(valueOf(object.getStudyDate())) };
            String[] bottomLeft = { object.getModality() + " " + object.getSeriesDescription(),
                                    "Se: " + object.getSeriesNumber() + "  Im: " + object.getInstanceNumber() };
            String[] bottomRight = { "W: " + frame.getTileX() + "  L: " + (frame.getTileY() - frame.getPixelOffset()), "" };

            // Top corners run downward from the top; the bottom corners' second line sits at the
            // bottom edge and the first one line above it.
            for (int line = 0; line < 2; line++)
            {
                int top = y + line * lineHeight + fm.getAscent();
                int bottom = y + height - margin - (1 - line) * lineHeight - fm.getDescent();
                g.drawString(valueOf(topLeft[line]), x + margin, top);
                g.drawString(valueOf(topRight[line]), x + width - margin - fm.stringWidth(valueOf(topRight[line])), top);
                g.drawString(valueOf(bottomLeft[line]), x + margin, bottom);
                g.drawString(valueOf(bottomRight[line]), x + width - margin - fm.stringWidth(valueOf(bottomRight[line])), bottom);
            }
        }

        g.dispose();
    }

    /**
     * The font an attribute set of the font chooser describes; the default font without one.
     */
    static Font createFont(AttributeSet attributes)
    {
        if (attributes == null)
            return SwingUtils.defaultFont;

        // Bold and italic combine; neither gives a plain font.
        int style = (StyleConstants.isBold(attributes) ? Font.BOLD : 0) | (StyleConstants.isItalic(attributes) ? Font.ITALIC : 0);
        return new Font(StyleConstants.getFontFamily(attributes), style, StyleConstants.getFontSize(attributes));
    }

    static Color textColor(AttributeSet attributes)
    {
        // Black when no attributes are set.
        return (attributes == null ? Color.BLACK : StyleConstants.getForeground(attributes));
    }

    // The frame's images of the tiles, each at the place and in the proportion the tile has in
    // the image area, scaled together to fit (x, y, width, height).
    private void drawTiles(Graphics2D g2, int x, int y, int width, int height)
    {
        Vector tiles = viewer.imagePanel.getAllImages();
        Vector shown = new Vector();
        Vector places = new Vector();
        Rectangle bounds = null;

        for (int i = 0; i < tiles.size(); i++)
        {
            ImagePanel tile = (ImagePanel) tiles.elementAt(i);
            // Tiles without an image or a shown region, or not visible on screen, are left out of
            // the page.
            if (tile.getImageData() == null || tile.getSelectionRectangle() == null)
                continue;
            Rectangle place = SwingUtilities.convertRectangle(tile, tile.getVisibleRect(), viewer.imagePanel);
            if (place.isEmpty())
                continue;
            shown.addElement(tile);
            places.addElement(place);
            // The union of the shown tiles is the area the page reproduces.
            bounds = (bounds == null ? place : bounds.union(place));
        }
        if (bounds == null || height <= 0)
            return;

        // One scale for all tiles keeps their relative sizes and gaps. Example: 800 by 600 into
        // 500 by 500 scales by 0.625 to 500 by 375, placed 62 points down.
        double scale = Math.min((double) width / bounds.width, (double) height / bounds.height);
        int left = x + (int) ((width - bounds.width * scale) / 2);
        int top = y + (int) ((height - bounds.height * scale) / 2);

        for (int i = 0; i < shown.size(); i++)
        {
            ImagePanel tile = (ImagePanel) shown.elementAt(i);
            Rectangle place = (Rectangle) places.elementAt(i);
            DicomFrame frame = tile.getImageData();
            Rectangle clip = tile.getSelectionRectangle();

            // The shown part of the frame, fitted and centred in the tile's place
            double cellWidth = place.width * scale;
            double cellHeight = place.height * scale;
            double fit = Math.min(cellWidth / clip.width, cellHeight / clip.height);
            int imageWidth = (int) (clip.width * fit);
            int imageHeight = (int) (clip.height * fit);
            int imageX = left + (int) ((place.x - bounds.x) * scale + (cellWidth - imageWidth) / 2);
            int imageY = top + (int) ((place.y - bounds.y) * scale + (cellHeight - imageHeight) / 2);

            // The clip keeps each image inside its own place and is put back for the next tile.
            Shape oldClip = g2.getClip();
            g2.clipRect(imageX, imageY, imageWidth, imageHeight);
            // Applied to the image in reverse order: shift the clip's corner to the origin, scale,
            // then move to the place.
            AffineTransform at = AffineTransform.getTranslateInstance(imageX, imageY);
            at.scale(fit, fit);
            at.translate(-clip.x, -clip.y);
            g2.drawRenderedImage(frame.getRenderedImage(), at);
            g2.setClip(oldClip);

            if (viewer.settings.showRulers)
                drawRulersForImage(viewer, g2, frame, imageX, imageY, imageWidth, imageHeight, clip, 1);
            if (viewer.settings.showAnnotations)
                drawAnnotationsForImage(viewer, g2, frame, imageX, imageY, imageWidth, imageHeight, clip);
            // Corner texts follow the setting for overlay texts at startup.
            if (viewer.settings.overlayEnabledOnStartup)
                drawCornerTextsForImage(viewer, g2, frame, imageX, imageY, imageWidth, imageHeight);
            if (viewer.settings.showOverlayGraphics)
                drawOverlayGraphicsForImage(viewer, g2, frame, imageX, imageY, imageWidth, imageHeight, clip, 1);
        }
    }

    // Draws the image file heightMm high, centred, below edgeY (atTop) or above it; returns the
    // height taken, 0 when the file cannot be read.
    private int drawPageImage(Graphics2D g2, String path, double heightMm, int x, int edgeY, int width, boolean atTop)
    {
        BufferedImage image = null;
        try
        {
            // An unreadable file, or one of an unknown format, gives no image and takes no space.
            image = ImageIO.read(new File(path));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (image == null)
            return 0;

        double height = heightMm * 72 / 25.4;
        double imageWidth = image.getWidth() * height / image.getHeight();
        // Too wide for the page: scale down keeping the proportions.
        if (imageWidth > width)
        {
            height = height * width / imageWidth;
            imageWidth = width;
        }
        int imageY = (atTop ? edgeY : edgeY - (int) height);
        g2.drawImage(image, x + (int) ((width - imageWidth) / 2), imageY, (int) imageWidth, (int) height, null);
        // Rounded up, so the next part drawn never overlaps the image.
        return (int) Math.ceil(height);
    }

    // Draws one centred line of text below edgeY (atTop) or above it; returns the height taken.
    private int drawPageText(Graphics2D g2, String text, AttributeSet attributes, int x, int edgeY, int width, boolean atTop)
    {
        g2.setFont(createFont(attributes));
        g2.setColor(textColor(attributes));
        FontMetrics fm = g2.getFontMetrics();
        int lineHeight = fm.getHeight();
        // Below the edge from the top, or with its descent resting on the edge from the bottom.
        int baseline = (atTop ? edgeY + fm.getAscent() : edgeY - fm.getDescent());
        g2.drawString(text, x + (width - fm.stringWidth(text)) / 2, baseline);
        // A full line is taken even when the text is empty.
        return lineHeight;
    }

    // The placeholders the print dialogs insert, filled from the frame's object.
    private String fillFields(String text, DicomFrame frame)
    {
        DicomObject object = (frame == null ? null : frame.getDicomObject());
        String[] names = { "[PATIENTNAME]", "[PATIENTID]", "[STUDYDESCR]", "[STUDYDATE]", "[STUDYTIME]", "[MODALITY]", "[SERIESDESCR]" };
        String[] values = new String[names.length];
        // Without a frame or object every placeholder becomes empty text.
        if (object != null)
        {
            values[0] = PersonNameValue.formatName(valueOf(object.getPatientName()));
            values[1] = object.getPatientId();
            values[2] = object.getStudyDescription();
            values[3] = DateValue.formatDate(valueOf(object.getStudyDate()));
            values[4] = TimeValue.normalizeTime(valueOf(object.getStudyTime()));
            values[5] = object.getModality();
            values[6] = object.getSeriesDescription();
        }
        String result = valueOf(text);
        for (int i = 0; i < names.length; i++)
            result = result.replace(names[i], valueOf(values[i]));
        return result;
    }

    // Paints image graphics at the scale the frame (or its clip) is drawn at (x, y, width, height).
    private static void drawGraphics(Graphics2D g2, Vector graphics, DicomFrame frame,
                                     int x, int y, int width, int height, Rectangle clip, int lineWidth)
    {
        Rectangle area = imageArea(frame, clip);
        if (graphics == null || area == null)
            return;

        double scale = (double) width / area.width;
        Graphics2D g = (Graphics2D) g2.create();
        g.clipRect(x, y, width, height);
        g.setStroke(new BasicStroke(lineWidth));
        for (int i = 0; i < graphics.size(); i++)
            ((ImageGraphic) graphics.elementAt(i)).paint(g, (int) Math.round(x - area.x * scale),
                                                         (int) Math.round(y - area.y * scale), scale);
        g.dispose();
    }

    // The part of the frame an image shows: the clip, or the whole frame.
    private static Rectangle imageArea(DicomFrame frame, Rectangle clip)
    {
        if (clip != null)
            return clip;
        RenderedImage image = frame.getRenderedImage();
        // Null when the frame has no rendered image; callers then draw nothing.
        return (image == null ? null : new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    private static String valueOf(String text)
    {
        return (text == null ? "" : text);
    }
}
