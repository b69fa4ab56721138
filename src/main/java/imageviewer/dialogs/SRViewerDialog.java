/*
 * Shows a structured report as read-only HTML in a non-modal dialog, brings the frame behind a
 * clicked image link into the viewer, and prints the report with header and footer bands. Both
 * constructors build the Swing components first, then fill the text pane from the report, size the
 * dialog to 850 by 600 and centre it on the screen selected in the viewer settings. A link click
 * searches every series in the viewer's configuration for the referenced instance and frame, then
 * loads it into the mono cell or the active preview panel unless it is already shown there.
 * Printing shares the print fields of viewer.settings: applyPrintAttributes turns them into
 * attributes that prefill the print dialog, and readPrintAttributes copies the user's choices back
 * so the next print starts from them. updateView and resetView form a pair that saves and then
 * restores visibility and bounds.
 */
package imageviewer.dialogs;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.report.StructuredReport;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.printing.HeaderFooterPrintable;
import imageviewer.printing.ImagePrinter;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.util.StringTokenizer;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.Sides;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The view structured reporting dialog
 */
public class SRViewerDialog extends JDialog
                            implements ActionListener, WindowListener, HyperlinkListener {
                            
    /**
     * Shared viewer whose settings, configuration, image panel and listener registration are read
     * or changed by most methods here.
     */
    private ImageViewer viewer;
    /**
     * Rendered only once, by loadReport at construction, so later changes to the report object do
     * not reach the pane.
     */
    private StructuredReport report = null;
    /**
     * Visibility captured by updateView and re-applied by resetView.
     */
    private boolean wasVisible = false;
    /**
     * Bounds captured by updateView; null means no restore is pending, so resetView does nothing.
     */
    private Rectangle savedBounds = null;
    
    /**
     * Constructor
     *
     * @param viewer The image viewer
     * @param report The diagnostic report
     * @param configuration The device configuration for this dialog
     */
    public SRViewerDialog(ImageViewer viewer, 
                              StructuredReport report, 
                              GraphicsConfiguration configuration) {
        // The owner is the window that contains the viewer's parent component, and the cast
        // assumes that window is a Frame. The false argument makes the dialog non-modal, so the
        // viewer stays usable while the report is open.
        super((Frame)SwingUtilities.getWindowAncestor(viewer.getParentComponent()), "", false, configuration);
        this.viewer = viewer;
        this.report = report;
        
        // initialize components
        initComponents();
        // Must follow initComponents, because loadReport writes into the text pane that
        // initComponents creates.
        loadReport();
        
        // show form
        getRootPane().setDefaultButton(closeButton);
        // Replaces the size computed by pack() in initComponents, and comes before centring so
        // centerDialog positions the final 850 by 600 window.
        this.setSize(850  , 600);
        centerDialog();
    }

    /**
     * Constructor
     *
     * @param viewer The image viewer
     * @param parent The parent frame
     * @param report The diagnostic report
     * @param configuration The device configuration for this dialog
     */
    public SRViewerDialog(ImageViewer viewer, 
                              JFrame parent,
                              StructuredReport report, 
                              GraphicsConfiguration configuration) {
        // Same steps as the other constructor, except that the owner is the given frame rather
        // than the viewer's window ancestor.
        super(parent, "", false, configuration);
        this.viewer = viewer;
        this.report = report;
        
        // initialize components
        initComponents();
        // Needs the text pane created by initComponents, as in the other constructor.
        loadReport();
        
        // show form
        getRootPane().setDefaultButton(closeButton);
        this.setSize(850  , 600);
        centerDialog();
    }

    /**
     * Make this dialog visible
     *
     * @param b True to make the dialog visible, false otherwise
     */
    public void setVisible(boolean b) {
        // Showing first and then setting always-on-top, calling toFront and requestFocus, and
        // clearing always-on-top again raises the dialog above other windows and asks for focus
        // without leaving it pinned on top. Hiding skips the sequence.
        super.setVisible(b);
        if (b) {
            this.setAlwaysOnTop(true);
            this.toFront();
            this.requestFocus();
            this.setAlwaysOnTop(false);
        }
    }
    
    /**
     * Finalize
     */
    public void finalize() {
    }
    
    /**
     * Close the dialog
     *
     * @param deregister True to deregister this dialog from listening to events, 
     *                   false otherwise
     */
    public void close(boolean deregister) {
        // Pass false when the dialog must not be removed from the viewer's listeners; true removes
        // it here before dispose releases the window and its resources.
        if (deregister)
            viewer.removeViewListener(this);
    
        this.dispose();
    }
    
    /**
     * Centre the dialog in the default screen
     */
    public void centerDialog() {
        // The target screen comes from viewer.settings.repWinScreen and the look from the
        // configured dialog style, so centring depends on the size already set.
        SwingUtils.centerDialogOnScreen(this, SwingUtils.getScreenConfiguration(viewer.settings.repWinScreen), viewer.appConfig.dialogStyle);
    }
    
    /**
     * Save state
     */
    public void updateView() {
        // updateView and resetView work as a pair. resetView acts only once per updateView
        // because it clears savedBounds.
        this.wasVisible = this.isVisible();
        // Bounds are recorded even when the dialog is hidden, so a later resetView restores its
        // last known position and size.
        this.savedBounds = this.getBounds();
    }
    
    /**
     * Restore state
     */
    public void resetView() {

        // restore previous state, but fudge visible and bounds to get focus
        if (savedBounds != null) {
            // The saved bounds are applied before and again after setVisible, so they hold even if
            // showing the dialog moves or resizes it; when wasVisible is true, setVisible also
            // runs the bring-to-front sequence.
            this.setBounds(savedBounds);
            setVisible(wasVisible);
            this.setBounds(savedBounds);
            // Clearing makes further resetView calls no-ops until the next updateView.
            savedBounds = null;
        }
    }
    
    // load the report
    private void loadReport() {
        // The report builds its HTML from the viewer's series list, so it is rendered against the
        // series loaded at construction time.
        String html = report.toHtml(viewer.appConfig.getSeriesList());
        textPane.setText(html);
        // Puts the caret at the start so the scroll pane shows the top of the report rather than
        // wherever setText left the view.
        textPane.setCaretPosition(0);
    }
    
    /**
     * Handle a hyperlink event
     *
     * @param e The event data
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // check for activation
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            
            // get url
            URL url = e.getURL();
            // Activated links without a URL are ignored.
            if (url != null) {
            
                // switch on scheme
                String uri = url.toString();
                if (uri.startsWith("file://ImgSOPInstUID-")) {
                    
                    // extract sop instance UID and frame number (if any)
                    uri = uri.substring(21);
                    // A link without a frame part after the UID leaves the frame text empty, so
                    // the length check below keeps the default frame number.
                    StringTokenizer sok = new StringTokenizer(uri, "-");
                    // In that example the first dash-separated token, "1.2.3", is the SOP instance
                    // UID and the second, "2", is the frame text; any further tokens are ignored.
                    String sopInstUID = sok.nextToken();
                    String frameNumbers = sok.hasMoreTokens() ? sok.nextToken() : "";

                    // get frame number
                    int frameNumber = 1;
                    if (frameNumbers.length() > 0) {
                        try {
                            
                            // truncate as necessary
                            int index = frameNumbers.indexOf('\\');
                            // Frame text is cut at the first backslash, so "2\5" is parsed as 2.
                            if (index >= 0)
                                frameNumbers = frameNumbers.substring(0, index);
                            
                            // parse number
                            frameNumber = Integer.parseInt(frameNumbers);
                        }
                        catch (Exception except) {
                            // Frame text that is not a number is logged and leaves frameNumber at
                            // its default of 1.
                            except.printStackTrace();
                        }
                    }
                    
                    // try to find frame and display it
                    boolean foundFrame = false;
                    // Both loops test foundFrame, so the search stops at the first match and only
                    // one frame is displayed even if several series hold the same instance.
                    for (int i=0; i<viewer.appConfig.getSeriesCount() && !foundFrame; i++)
                        for (int j=0; j<viewer.appConfig.getSeries(i).size() && !foundFrame; j++) {
                            // The cast assumes every instance in every series is a DicomFrame.
                            DicomFrame frame = (DicomFrame)viewer.appConfig.getSeries(i).getInstance(j);
                            DicomObject primDObj = frame.getDicomObject();
                            // Frames without a DICOM object are skipped. Link frame numbers count
                            // from 1 and getFrameNumber counts from 0, hence the minus one: link
                            // frame 2 matches frame number 1, and a link with no frame part
                            // matches frame 0.
                            if (primDObj != null && 
                                primDObj.getSopInstanceUid().equals(sopInstUID) &&
                                frame.getFrameNumber() == frameNumber-1) {
                                
                                // found the image, check if it is already being viewed
                                foundFrame = true;
                                // In mono display mode the frame goes to the first cell; in any
                                // other mode it goes to the preview panel that owns the active
                                // tile.
                                if (viewer.settings.displayMode.equalsIgnoreCase("mono")) {
                                    
                                    // check if 1x1 monoscopic image
                                    boolean alreadyShown = false;
                                    // The frame counts as already shown only when the panel is
                                    // tiled 1x1 and its first cell is also 1x1, so exactly one
                                    // tile is visible; in any larger layout the display is
                                    // replaced even if the frame appears in it.
                                    if (viewer.imagePanel.getTilingRows() == 1 &&
                                        viewer.imagePanel.getTilingColumns() == 1 &&
                                        viewer.imagePanel.getCell(0).getRows() == 1 &&
                                        viewer.imagePanel.getCell(0).getColumns() == 1) {
                                        
                                        // check if mono frame 0 is the linked frame
                                        DicomFrame monoFrame = viewer.imagePanel.getCell(0).getTile(0).getImageData();
                                        if (monoFrame != null && monoFrame.equals(frame))
                                            alreadyShown = true;
                                    }
                                    
                                    // load image if necessary
                                    if (!alreadyShown) {
                                        // Resetting and clearing every cell before showing the
                                        // frame in cell 0 replaces the whole display with the
                                        // linked image.
                                        viewer.imagePanel.resetCells();
                                        viewer.imagePanel.clearCells();
                                        viewer.imagePanel.getCell(0).showFrame(frame, 0, 1.0f, 
                                                                        true, true, false);
                                    }
                                }
                                else {
                                    // try to get preview panel
                                    ImagePanel activePanel = viewer.imagePanel.getActivePanel();
                                    // With no active tile, the first tile of cell 0 is used, so a
                                    // link always has a target panel.
                                    if (activePanel == null)
                                        activePanel = viewer.imagePanel.getCell(0).getTile(0);
                                    PreviewPanel previewPanel = activePanel.getOwner();
                                    
                                    // check if 1x1 multiple image
                                    boolean alreadyShown = false;
                                    // Same single-tile check as in the mono branch, but made only
                                    // on the preview panel found above.
                                    if (previewPanel.getRows() == 1 &&
                                        previewPanel.getColumns() == 1) {
                                        
                                        // check if mono frame 0 is the linked frame
                                        DicomFrame monoFrame = previewPanel.getTile(0).getImageData();
                                        if (monoFrame != null && monoFrame.equals(frame))
                                            alreadyShown = true;
                                    }
                                    
                                    // load image if necessary
                                    if (!alreadyShown) {
                                        // Only the tiles of this preview panel are cleared and
                                        // released; other cells keep their images.
                                        previewPanel.clearTiles();
                                        previewPanel.releaseTiles();
                                        // The cell index is taken from the preview panel, so the
                                        // frame is shown in the cell that panel belongs to.
                                        viewer.imagePanel.getCell(previewPanel.getIndex()).showFrame(frame, 0, 1.0f, 
                                                                                      true, true, false);
                                    }
                                }
                            }
                        }
                    
                    // alert user if frame was not found
                    if (!foundFrame)
                        SwingUtils.showMessageDialog(viewer.getParentComponent(),
                                                     viewer.appConfig.messages.getString("warn.dlg.linkedImageNotFound.msg"), 
                                                     viewer.appConfig.messages.getString("warn.dlg.generic.title"), 
                                                     JOptionPane.WARNING_MESSAGE,
                                                     viewer.appConfig.dialogStyle);
                }
            }
        }
    }
    
    // apply previously-saved print settings to print attribute set
    private void applyPrintAttributes(PrintRequestAttributeSet patts) {
        
        // configure margins
        patts.add(new MediaPrintableArea(viewer.settings.printAreaX,
                                         viewer.settings.printAreaY,
                                         viewer.settings.printAreaWidth,
                                         viewer.settings.printAreaHeight,
                                         viewer.settings.printAreaUnits));
    
        // orientation
        switch (viewer.settings.printOrientation) {
            // The cases are the OrientationRequested codes 3 to 6, the same numbers
            // readPrintAttributes stores from getValue(), so an orientation chosen in the print
            // dialog survives the round trip; any other stored value falls back to portrait.
            case 3: // portrait
                patts.add(OrientationRequested.PORTRAIT);
                break;
            case 4: // landscape
                patts.add(OrientationRequested.LANDSCAPE);
                break;
            case 5: // reverse-landscape
                patts.add(OrientationRequested.REVERSE_LANDSCAPE);
                break;
            case 6: // reverse-portrait
                patts.add(OrientationRequested.REVERSE_PORTRAIT);
                break;
            default:
                patts.add(OrientationRequested.PORTRAIT);
                break;
        }
    
        // copies
        patts.add(new Copies(viewer.settings.printCopies));
    
        // print quality
        switch (viewer.settings.printQuality) {
            // Uses the PrintQuality codes 3 to 5 that readPrintAttributes stores; any other value,
            // including one never set by the dialog, gives high quality.
            case 3: // draft
                patts.add(PrintQuality.DRAFT);
                break;
            case 4: // normal
                patts.add(PrintQuality.NORMAL);
                break;
            case 5: // high
                patts.add(PrintQuality.HIGH);
                break;
            default:
                patts.add(PrintQuality.HIGH);
                break;
        }
    
        // job name
        patts.add(new JobName(viewer.settings.printJobName, null));
        
        // paper size
        switch (viewer.settings.printMediaSize) {
            // There is no default case, so a value outside 0 to 72, such as the -1 stored by
            // readPrintAttributes when no paper size was chosen, adds no MediaSizeName to the set.
            case 0: // ISO A0
                patts.add(MediaSizeName.ISO_A0);
                break;
            case 1: // ISO A1
                patts.add(MediaSizeName.ISO_A1);
                break;
            case 2: // ISO A2
                patts.add(MediaSizeName.ISO_A2);
                break;
            case 3: // ISO A3
                patts.add(MediaSizeName.ISO_A3);
                break;
            case 4: // ISO A4
                patts.add(MediaSizeName.ISO_A4);
                break;
            case 5: // ISO A5
                patts.add(MediaSizeName.ISO_A5);
                break;
            case 6: // ISO A6
                patts.add(MediaSizeName.ISO_A6);
                break;
            case 7: // ISO A7
                patts.add(MediaSizeName.ISO_A7);
                break;
            case 8: // ISO A8
                patts.add(MediaSizeName.ISO_A8);
                break;
            case 9: // ISO A9
                patts.add(MediaSizeName.ISO_A9);
                break;
            case 10: // ISO A10
                patts.add(MediaSizeName.ISO_A10);
                break;
            case 11: // ISO B0
                patts.add(MediaSizeName.ISO_B0);
                break;
            case 12: // ISO B1
                patts.add(MediaSizeName.ISO_B1);
                break;
            case 13: // ISO B2
                patts.add(MediaSizeName.ISO_B2);
                break;
            case 14: // ISO B3
                patts.add(MediaSizeName.ISO_B3);
                break;
            case 15: // ISO B4
                patts.add(MediaSizeName.ISO_B4);
                break;
            case 16: // ISO B5
                patts.add(MediaSizeName.ISO_B5);
                break;
            case 17: // ISO B6
                patts.add(MediaSizeName.ISO_B6);
                break;
            case 18: // ISO B7
                patts.add(MediaSizeName.ISO_B7);
                break;
            case 19: // ISO B8
                patts.add(MediaSizeName.ISO_B8);
                break;
            case 20: // ISO B9
                patts.add(MediaSizeName.ISO_B9);
                break;
            case 21: // ISO B10
                patts.add(MediaSizeName.ISO_B10);
                break;
            case 22: // JIS B0
                patts.add(MediaSizeName.JIS_B0);
                break;
            case 23: // JIS B1
                patts.add(MediaSizeName.JIS_B1);
                break;
            case 24: // JIS B2
                patts.add(MediaSizeName.JIS_B2);
                break;
            case 25: // JIS B3
                patts.add(MediaSizeName.JIS_B3);
                break;
            case 26: // JIS B4
                patts.add(MediaSizeName.JIS_B4);
                break;
            case 27: // JIS B5
                patts.add(MediaSizeName.JIS_B5);
                break;
            case 28: // JIS B6
                patts.add(MediaSizeName.JIS_B6);
                break;
            case 29: // JIS B7
                patts.add(MediaSizeName.JIS_B7);
                break;
            case 30: // JIS B8
                patts.add(MediaSizeName.JIS_B8);
                break;
            case 31: // JIS B9
                patts.add(MediaSizeName.JIS_B9);
                break;
            case 32: // JIS B10
                patts.add(MediaSizeName.JIS_B10);
                break;
            case 33: // ISO C0
                patts.add(MediaSizeName.ISO_C0);
                break;
            case 34: // ISO C1
                patts.add(MediaSizeName.ISO_C1);
                break;
            case 35: // ISO C2
                patts.add(MediaSizeName.ISO_C2);
                break;
            case 36: // ISO C3
                patts.add(MediaSizeName.ISO_C3);
                break;
            case 37: // ISO C4
                patts.add(MediaSizeName.ISO_C4);
                break;
            case 38: // ISO C5
                patts.add(MediaSizeName.ISO_C5);
                break;
            case 39: // ISO C6
                patts.add(MediaSizeName.ISO_C6);
                break;
            case 40: // NA LETTER
                patts.add(MediaSizeName.NA_LETTER);
                break;
            case 41: // NA LEGAL
                patts.add(MediaSizeName.NA_LEGAL);
                break;
            case 42: // EXECUTIVE
                patts.add(MediaSizeName.EXECUTIVE);
                break;
            case 43: // LEDGER
                patts.add(MediaSizeName.LEDGER);
                break;
            case 44: // TABLOID
                patts.add(MediaSizeName.TABLOID);
                break;
            case 45: // INVOICE
                patts.add(MediaSizeName.INVOICE);
                break;
            case 46: // FOLIO
                patts.add(MediaSizeName.FOLIO);
                break;
            case 47: // QUARTO
                patts.add(MediaSizeName.QUARTO);
                break;
            case 48: // JAPANESE POSTCARD
                patts.add(MediaSizeName.JAPANESE_POSTCARD);
                break;
            case 49: // JAPANESE DOUBLE POSTCARD
                patts.add(MediaSizeName.JAPANESE_DOUBLE_POSTCARD);
                break;
            case 50: // A
                patts.add(MediaSizeName.A);
                break;
            case 51: // B
                patts.add(MediaSizeName.B);
                break;
            case 52: // C
                patts.add(MediaSizeName.C);
                break;
            case 53: // D
                patts.add(MediaSizeName.D);
                break;
            case 54: // E
                patts.add(MediaSizeName.E);
                break;
            case 55: // ISO DESIGNATED LONG
                patts.add(MediaSizeName.ISO_DESIGNATED_LONG);
                break;
            case 56: // ITALY ENVELOPE
                patts.add(MediaSizeName.ITALY_ENVELOPE);
                break;
            case 57: // MONARCH ENVELOPE
                patts.add(MediaSizeName.MONARCH_ENVELOPE);
                break;
            case 58: // PERSONAL ENVELOPE
                patts.add(MediaSizeName.PERSONAL_ENVELOPE);
                break;
            case 59: // NA #9 ENVELOPE
                patts.add(MediaSizeName.NA_NUMBER_9_ENVELOPE);
                break;
            case 60: // NA #10 ENVELOPE
                patts.add(MediaSizeName.NA_NUMBER_10_ENVELOPE);
                break;
            case 61: // NA #11 ENVELOPE
                patts.add(MediaSizeName.NA_NUMBER_11_ENVELOPE);
                break;
            case 62: // NA #12 ENVELOPE
                patts.add(MediaSizeName.NA_NUMBER_12_ENVELOPE);
                break;
            case 63: // NA #14 ENVELOPE
                patts.add(MediaSizeName.NA_NUMBER_14_ENVELOPE);
                break;
            case 64: // NA #6X9 ENVELOPE
                patts.add(MediaSizeName.NA_6X9_ENVELOPE);
                break;
            case 65: // NA #7X9 ENVELOPE
                patts.add(MediaSizeName.NA_7X9_ENVELOPE);
                break;
            case 66: // NA #9X11 ENVELOPE
                patts.add(MediaSizeName.NA_9X11_ENVELOPE);
                break;
            case 67: // NA #9X12 ENVELOPE
                patts.add(MediaSizeName.NA_9X12_ENVELOPE);
                break;
            case 68: // NA #10X13 ENVELOPE
                patts.add(MediaSizeName.NA_10X13_ENVELOPE);
                break;
            case 69: // NA #10X14 ENVELOPE
                patts.add(MediaSizeName.NA_10X14_ENVELOPE);
                break;
            case 70: // NA #10X15 ENVELOPE
                patts.add(MediaSizeName.NA_10X15_ENVELOPE);
                break;
            case 71: // NA 5X7
                patts.add(MediaSizeName.NA_5X7);
                break;
            case 72: // NA 8X10
                patts.add(MediaSizeName.NA_8X10);
                break;
        }
    
        // media tray
        switch (viewer.settings.printMediaTray) {
            // Paper size and tray belong to the same Media category of the attribute set;
            // readPrintAttributes leaves at most one of printMediaSize and printMediaTray at a
            // value other than -1, and -1 adds no tray here.
            case 0: // TOP
                patts.add(MediaTray.TOP);
                break;
            case 1: // MIDDLE
                patts.add(MediaTray.MIDDLE);
                break;
            case 2: // BOTTOM 
                patts.add(MediaTray.BOTTOM);
                break;
            case 3: // ENVELOPE
                patts.add(MediaTray.ENVELOPE);
                break;
            case 4: // MANUAL
                patts.add(MediaTray.MANUAL);
                break;
            case 5: // LARGE-CAPACITY
                patts.add(MediaTray.LARGE_CAPACITY);
                break;
            case 6: // MAIN
                patts.add(MediaTray.MAIN);
                break;
            case 7: // SIDE
                patts.add(MediaTray.SIDE);
                break;
        }
    
        // color
        switch (viewer.settings.printChromaticity) {
            // Codes 0 and 1 match Chromaticity getValue() results; anything else prints in colour.
            case 0: // MONOCHROME
                patts.add(Chromaticity.MONOCHROME);
                break;
            case 1: // COLOR
                patts.add(Chromaticity.COLOR);
                break;
            default:
                patts.add(Chromaticity.COLOR);
                break;
        }
    
        // sides
        switch (viewer.settings.printSides) {
            // Codes 0 to 2 match Sides getValue() results; anything else prints one-sided.
            case 0: // ONE-SIDED
                patts.add(Sides.ONE_SIDED);
                break;
            case 1: // TWO-SIDED-LONG
                patts.add(Sides.TWO_SIDED_LONG_EDGE);
                break;
            case 2: // TWO-SIDED-SHORT
                patts.add(Sides.TWO_SIDED_SHORT_EDGE);
                break;
            default:
                patts.add(Sides.ONE_SIDED);
                break;
        }
    }
    
    // read print settings from print attribute set
    private void readPrintAttributes(PrintRequestAttributeSet att) {

        // margins
        MediaPrintableArea mpa = 
            (MediaPrintableArea)att.get(MediaPrintableArea.class);

        // orientation
        OrientationRequested oReq = 
            (OrientationRequested)att.get(OrientationRequested.class);

        // copies
        Copies copies = 
            (Copies)att.get(Copies.class);

        // print quality
        PrintQuality pQ =
            (PrintQuality)att.get(PrintQuality.class);

        // job name
        JobName jn =
            (JobName)att.get(JobName.class);

        // color
        Chromaticity chromaticity =
            (Chromaticity)att.get(Chromaticity.class);

        // sides
        Sides sides =
            (Sides)att.get(Sides.class);

        // paper size and media tray
        Media media =
            (Media)att.get(Media.class);
        
        // apply
        viewer.settings.printAreaUnits = 1000;
        // The area is read back in units of 1000, the MediaPrintableArea millimetre unit, which
        // applyPrintAttributes then passes to the constructor with the four values.
        if (mpa != null) {
            viewer.settings.printAreaX = mpa.getX(viewer.settings.printAreaUnits);
            viewer.settings.printAreaY = mpa.getY(viewer.settings.printAreaUnits);
            viewer.settings.printAreaWidth = mpa.getWidth(viewer.settings.printAreaUnits);
            viewer.settings.printAreaHeight = mpa.getHeight(viewer.settings.printAreaUnits);
        }
        // Each getValue() result is the integer code that the matching switch in
        // applyPrintAttributes tests, so settings and attributes convert both ways; an attribute
        // the dialog did not return leaves the old setting.
        if (oReq != null)
            viewer.settings.printOrientation = oReq.getValue();
        if (copies != null)
            viewer.settings.printCopies = copies.getValue();
        if (pQ != null)
            viewer.settings.printQuality = pQ.getValue();
        if (jn != null)
            viewer.settings.printJobName = jn.getValue();
        if (chromaticity != null)
            viewer.settings.printChromaticity = chromaticity.getValue();
        if (sides != null)
            viewer.settings.printSides = sides.getValue();
        
        // Both start at -1, a value none of the switches in applyPrintAttributes matches.
        int sz = -1;
        int tray = -1;
        if (media != null) {
            // The set holds one Media value, either a paper size or a tray, so only one of sz and
            // tray can be filled and the other stays -1.
            if (media instanceof MediaSizeName)
                sz = media.getValue();
            else if (media instanceof MediaTray)
                tray = media.getValue();
        }
        viewer.settings.printMediaSize = sz;
        viewer.settings.printMediaTray = tray;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Every component is created before any is configured, because the listeners and the
        // layout below refer to all of them.
        scrollPane = new JScrollPane();
        textPane = new JTextPane();
        buttonPanel = new JPanel();
        closeButton = new JButton();
        printButton = new JButton();
        printPrefsButton = new JButton();

        // Closing from the title bar does nothing by itself; windowClosing routes it to
        // close(true), so the dialog is also removed from the viewer's listeners.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("viewSRFrame.frameTitle"));
        addWindowListener(this);

        // The pane must stay non-editable, because Swing delivers hyperlink events from an HTML
        // pane only in that state.
        textPane.setEditable(false);
        textPane.setContentType("text/html");
        textPane.addHyperlinkListener(this);
        scrollPane.setViewportView(textPane);

        getContentPane().add(scrollPane, BorderLayout.CENTER);

        closeButton.setText(viewer.appConfig.messages.getString("viewSRFrame.closeCaption"));
        // All three buttons share this dialog as listener, and actionPerformed tells them apart by
        // source.
        closeButton.addActionListener(this);

        printButton.setText(viewer.appConfig.messages.getString("viewSRFrame.printCaption"));
        printButton.addActionListener(this);

        printPrefsButton.setText(viewer.appConfig.messages.getString("viewSRFrame.printPrefsCaption"));
        printPrefsButton.addActionListener(this);

        // The gap before the close button can stretch up to Short.MAX_VALUE, so extra width goes
        // there and the close button stays apart from the print buttons.
        GroupLayout l = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(l);

        l.setHorizontalGroup(
            l.createParallelGroup(1)
            .add(2, l.createSequentialGroup().addContainerGap()
               .add(printButton).addPreferredGap(0)
               .add(printPrefsButton).addPreferredGap(0, 397, Short.MAX_VALUE)
               .add(closeButton)
               .addContainerGap()
            )
        );
        // Gives the print and preferences buttons a common size along one axis; the linkSize call
        // after the vertical group links all three buttons along the other.
        l.linkSize(new Component[] {printButton, printPrefsButton}, 1);
        l.setVerticalGroup(
            l.createParallelGroup(1)
            .add(l.createSequentialGroup().addContainerGap()
               .add(
                   l.createParallelGroup(3)
                   .add(closeButton)
                   .add(printButton)
                   .add(printPrefsButton)
               )
               .addContainerGap(-1, Short.MAX_VALUE)
            )
        );
        l.linkSize(new Component[] {closeButton, printButton, printPrefsButton}, 2);

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        // Computes a preferred size that both constructors then replace with setSize.
        pack();
    }

    /**
     * Handle action events. This dispatches the action to the handler of the clicked button.
     *
     * @param e The event data
     */
    public void actionPerformed(ActionEvent e) {
        // Sources are compared by identity, and events from any other source are ignored.
        if (e.getSource() == closeButton)
            onCloseClicked(e);
        else if (e.getSource() == printButton)
            onPrintClicked(e);
        else if (e.getSource() == printPrefsButton)
            onPrintPrefsClicked(e);
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowActivated(WindowEvent e) {
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowClosed(WindowEvent e) {
    }
    
    /**
     * Handle window events. Closes the dialog when it is being closed by the user.
     *
     * @param e The event data
     */
    public void windowClosing(WindowEvent e) {
        // Events whose source is another window are ignored.
        if (e.getSource() == this)
            onWindowClosing(e);
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowDeactivated(WindowEvent e) {
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowDeiconified(WindowEvent e) {
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowIconified(WindowEvent e) {
    }
    
    /**
     * Handle window events.
     *
     * @param e The event data
     */
    public void windowOpened(WindowEvent e) {
    }

    // handle close clicked
    private void onCloseClicked(ActionEvent evt) {
        // Removes the dialog from the viewer's listeners before disposing it.
        close(true);
    }                                        
    
    // handle print clicked
    private void onPrintClicked(ActionEvent evt) {
    
        // disable user interaction
        printButton.setEnabled(false);
        // The buttons stay disabled through the print dialog and the print itself, so no second
        // print or preferences dialog can start mid-job; they are re-enabled at the end in every
        // case because the catch below takes any Throwable.
        printPrefsButton.setEnabled(false);
        closeButton.setEnabled(false);
        try {
            // create print job
            PrinterJob job = PrinterJob.getPrinterJob();
            
            // try to find desired print service
            PrintService printServices[] = PrinterJob.lookupPrintServices();
            // Each available service name is logged, and the first whose name equals the saved
            // printerName becomes the job's service, so the dialog opens on the last used printer;
            // if none matches, the job keeps its default.
            for (int i=0; i<printServices.length; i++) {
                System.out.println("Print Service Name: " + printServices[i].getName());
                if (printServices[i].getName().equals(viewer.settings.printerName)) {
                    try {
                        job.setPrintService(printServices[i]);
                    }
                    catch (Exception except) {
                        // A service that cannot be set is logged, the loop still stops, and the
                        // job keeps its previous service.
                        except.printStackTrace();
                    }
                    break;
                }
            }
            
            // create printable
            HeaderFooterPrintable printable = new HeaderFooterPrintable(viewer,
                                                                        textPane.getPrintable(null, null));
            // The header and footer texts of the print preferences; the bands keep the
            // printable's own height (10 mm), border (none) and alignment (centred).
            printable.setHeaderText(viewer.settings.headerText);
            printable.setHeaderEnabled(viewer.settings.headerTextEnabled);
            printable.setFooterText(viewer.settings.footerText);
            printable.setFooterEnabled(viewer.settings.footerTextEnabled);

            // The header and footer each get their own attribute set with font family, size, bold,
            // italic and colour taken from the header and footer settings.
            SimpleAttributeSet topSet = new SimpleAttributeSet();
            StyleConstants.setFontFamily(topSet, viewer.settings.headerFontFamily);
            StyleConstants.setFontSize(topSet, viewer.settings.headerFontSize);
            StyleConstants.setBold(topSet, viewer.settings.headerFontBold);
            StyleConstants.setItalic(topSet, viewer.settings.headerFontItalic);
            StyleConstants.setForeground(topSet, viewer.settings.headerTextColor);

            SimpleAttributeSet bottomSet = new SimpleAttributeSet();
            StyleConstants.setFontFamily(bottomSet, viewer.settings.footerFontFamily);
            StyleConstants.setFontSize(bottomSet, viewer.settings.footerFontSize);
            StyleConstants.setBold(bottomSet, viewer.settings.footerFontBold);
            StyleConstants.setItalic(bottomSet, viewer.settings.footerFontItalic);
            StyleConstants.setForeground(bottomSet, viewer.settings.footerTextColor);

            printable.setHeaderAttributes(topSet);
            printable.setFooterAttributes(bottomSet);
    
            // apply previously-saved settings to attributes
            HashPrintRequestAttributeSet att = new HashPrintRequestAttributeSet();
            // Prefills the dialog with the saved settings; printDialog updates this same set with
            // the user's choices, which is why att is read back after it returns.
            applyPrintAttributes(att);
            
            // display print dialog
            ImagePrinter.printToFileIfNoPrinter(job);
            // A cancelled dialog returns false, in which case nothing is stored and nothing is
            // printed.
            if (job.printDialog(att)) {
            
                // take note of chosen print service
                PrintService chosenPS = job.getPrintService();
                // The chosen printer's name is saved so the lookup loop above selects it on the
                // next print.
                if (chosenPS != null) {
                    System.out.println("Chosen printer: " + chosenPS.getName());
                    viewer.settings.printerName = chosenPS.getName();
                }

                // read printer settings
                readPrintAttributes(att);
            
                // print
                job.setPrintable(printable);
                // Prints with the same attribute set the user confirmed in the dialog.
                job.print(att);
            }
        }
        catch (Throwable t) {
            // Any failure in the dialog, the lookup or the print is logged and reported in a
            // warning, after which the method continues and re-enables the buttons.
            t.printStackTrace();
            SwingUtils.showMessageDialog(viewer.getParentComponent(), 
                                         viewer.appConfig.messages.getString("warn.dlg.upgradeJREWarn.msg"),
                                         viewer.appConfig.messages.getString("warn.dlg.generic.title"),
                                         JOptionPane.WARNING_MESSAGE,
                                         viewer.appConfig.dialogStyle);
        }
        
        // re-enable user interaction
        printButton.setEnabled(true);
        printPrefsButton.setEnabled(true);
        closeButton.setEnabled(true);
    }                                        
    
    // handle window closing
    private void onWindowClosing(WindowEvent evt) {
        // Takes the same path as the close button, so closing from the window frame also
        // deregisters the dialog.
        close(true);
    }                                    

    // handle print preferences
    private void onPrintPrefsClicked(ActionEvent evt) {
        // A new preferences dialog, owned by this one, is created on every click.
        new PrintPrefsDialog(viewer, this).setVisible(true);
    }                                    

    // Variables declaration
    private JPanel buttonPanel;
    /**
     * Also the root pane's default button, so Enter closes the dialog.
     */
    private JButton closeButton;
    private JButton printButton;
    private JButton printPrefsButton;
    private JScrollPane scrollPane;
    /**
     * Holds the report HTML, answers link clicks, and supplies the printable content wrapped by
     * the header and footer printable.
     */
    private JTextPane textPane;
    // End of variables declaration
    
}
