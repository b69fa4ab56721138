/*
 * Wraps another printable so that its pages leave room for a header and a footer band. print
 * converts each enabled band's height from millimetres to points, lets the wrapped content lay out
 * its page inside a ContentPageFormat shrunk by those amounts, and then draws the bands in the
 * space left at the top and bottom. When the content reports no more pages, control passes to
 * ImagePrinter.reportFile and no bands are drawn. The setters configure fields that print only
 * reads, so they must be called before the job prints; text fonts and colours come from
 * ImagePrinter's shared helpers.
 */
package imageviewer.printing;

import imageviewer.ImageViewer;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Prints another printable's pages between a header and a footer band: each band, when enabled,
 * is its height in millimetres tall and holds one line of text in its font and alignment
 * (StyleConstants.ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT), with a line border points wide
 * between it and the page content (none when 0).
 */
public class HeaderFooterPrintable implements Printable
{
    /**
     * Used only to hand to ImagePrinter.reportFile once the content runs out of pages.
     */
    private ImageViewer viewer = null;
    private Printable content = null;

    /**
     * Millimetres; with the default, print reserves round(10 * 72 / 25.4) = 28 points.
     */
    private int headerHeight = 10;
    private int headerBorder = 0;
    private String headerText = "";
    private boolean headerEnabled = false;
    private int headerAlignment = StyleConstants.ALIGN_CENTER;
    /**
     * Null selects the default font and black text through ImagePrinter.createFont and textColor.
     */
    private AttributeSet headerAttributes = null;

    private int footerHeight = 10;
    private int footerBorder = 0;
    private String footerText = "";
    private boolean footerEnabled = false;
    private int footerAlignment = StyleConstants.ALIGN_CENTER;
    private AttributeSet footerAttributes = null;

    public HeaderFooterPrintable(ImageViewer viewer, Printable content)
    {
        this.viewer = viewer;
        this.content = content;
    }

    public void setHeaderHeight(int headerHeight)
    {
        this.headerHeight = headerHeight;
    }

    public void setHeaderBorder(int headerBorder)
    {
        this.headerBorder = headerBorder;
    }

    public void setHeaderText(String headerText)
    {
        this.headerText = headerText;
    }

    public void setHeaderEnabled(boolean headerEnabled)
    {
        this.headerEnabled = headerEnabled;
    }

    public void setHeaderAlignment(int headerAlignment)
    {
        this.headerAlignment = headerAlignment;
    }

    public void setHeaderAttributes(AttributeSet headerAttributes)
    {
        this.headerAttributes = headerAttributes;
    }

    public void setFooterHeight(int footerHeight)
    {
        this.footerHeight = footerHeight;
    }

    public void setFooterBorder(int footerBorder)
    {
        this.footerBorder = footerBorder;
    }

    public void setFooterText(String footerText)
    {
        this.footerText = footerText;
    }

    public void setFooterEnabled(boolean footerEnabled)
    {
        this.footerEnabled = footerEnabled;
    }

    public void setFooterAlignment(int footerAlignment)
    {
        this.footerAlignment = footerAlignment;
    }

    public void setFooterAttributes(AttributeSet footerAttributes)
    {
        this.footerAttributes = footerAttributes;
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
    {
        // headerHeight * 72 is integer arithmetic before the double division; 15 mm gives 1080 /
        // 25.4 = 42.5, which rounds to 43 points.
        int top = (headerEnabled ? (int) Math.round(headerHeight * 72 / 25.4) : 0);
        int bottom = (footerEnabled ? (int) Math.round(footerHeight * 72 / 25.4) : 0);

        // The content draws on a copy, so any transform or clip it sets does not carry over to the
        // band drawing on g.
        Graphics contentGraphics = g.create();
        int result = content.print(contentGraphics, new ContentPageFormat(pageFormat, top, bottom), pageIndex);
        contentGraphics.dispose();
        if (result == NO_SUCH_PAGE)
        {
            ImagePrinter.reportFile(viewer, g);
            return NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;
        // These come from the unshrunk page format, so the header fills y to y + top and the
        // footer fills the last bottom points of the full imageable area.
        int x = (int) pageFormat.getImageableX();
        int y = (int) pageFormat.getImageableY();
        int width = (int) pageFormat.getImageableWidth();
        int height = (int) pageFormat.getImageableHeight();
        if (headerEnabled)
            drawBand(g2, headerText, headerAttributes, headerAlignment, headerBorder, x, y, width, top, y + top);
        if (footerEnabled)
            drawBand(g2, footerText, footerAttributes, footerAlignment, footerBorder, x, y + height - bottom, width, bottom, y + height - bottom);
        return PAGE_EXISTS;
    }

    // One line of text centred in the band's height, and the border line at borderY.
    private void drawBand(Graphics2D g2, String text, AttributeSet attributes, int alignment, int border,
                          int x, int y, int width, int height, int borderY)
    {
        g2.setFont(ImagePrinter.createFont(attributes));
        g2.setColor(ImagePrinter.textColor(attributes));
        FontMetrics fm = g2.getFontMetrics();
        // A null text prints as an empty line rather than failing in drawString.
        String line = (text == null ? "" : text);
        int textX = x;
        // Any alignment other than centre or right, including ALIGN_LEFT, keeps the text at x.
        if (alignment == StyleConstants.ALIGN_CENTER)
            textX = x + (width - fm.stringWidth(line)) / 2;
        else if (alignment == StyleConstants.ALIGN_RIGHT)
            textX = x + width - fm.stringWidth(line);
        // Centres the line vertically: with a band 28 high, font height 14 and ascent 11, the
        // baseline is y + 7 + 11 = y + 18.
        g2.drawString(line, textX, y + (height - fm.getHeight()) / 2 + fm.getAscent());

        // A border of 0 or less draws no line; otherwise the stroke stays set on g2 after this
        // call.
        if (border > 0)
        {
            g2.setStroke(new BasicStroke(border));
            g2.drawLine(x, borderY, x + width, borderY);
        }
    }
}
