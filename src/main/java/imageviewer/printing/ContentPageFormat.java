package imageviewer.printing;

import java.awt.print.PageFormat;

/**
 * A page format whose imageable area leaves out a header band at the top and a footer band at
 * the bottom, in points, so the printable given it lays its pages out between them.
 */
class ContentPageFormat extends PageFormat
{
    private double top = 0;
    private double bottom = 0;

    /**
     * Paper and orientation come from the given format; top and bottom are points. Example: a 700
     * pt area with bands of 28 leaves 644 pt, starting 28 lower.
     */
    ContentPageFormat(PageFormat page, double top, double bottom)
    {
        setPaper(page.getPaper());
        setOrientation(page.getOrientation());
        this.top = top;
        this.bottom = bottom;
    }

    public double getImageableY()
    {
        return super.getImageableY() + top;
    }

    public double getImageableHeight()
    {
        return super.getImageableHeight() - top - bottom;
    }
}
