/*
 * A modal dialog that calibrates a measured pixel length against a real length the user types in
 * the viewer's measurement unit. The constructors store the viewer, parent component and measure
 * line, then build the controls from them. OK parses the typed length, converts it to millimetres
 * and divides by the line's pixel length. It sets the result as the preset pixel size of the
 * line's image, or of each frame of its series when the checkbox is ticked, then disposes the
 * dialog. Cancel only disposes.
 */
package imageviewer.dialogs;

import renlador.images.DicomFrame;

import imageviewer.ImageViewer;
import imageviewer.measure.MeasureLine;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * User dialog which permits calibrating pixel measurements to millimeters
 */
public class CalibrateDistanceDialog extends JDialog implements ActionListener
{
    private ImageViewer viewer = null;
    private Component parentComponent = null;
    /**
     * The measurement being calibrated: its pixel length is the divisor in onOk, and its image
     * selects which frames receive the result.
     */
    private MeasureLine line = null;

    /**
     * Constructs the calibration dialog
     *
     * @param viewer The owning viewer
     * @param parent The component the dialog is positioned relative to
     * @param line The measurement whose pixel length is calibrated
     */
    public CalibrateDistanceDialog(ImageViewer viewer, Frame frame, Component parent, MeasureLine line)
    {
        // Modal: once shown, input to the owner frame is blocked until OK succeeds, Cancel is
        // pressed or the window is closed.
        super(frame, true);

        this.viewer = viewer;
        this.parentComponent = parent;
        this.line = line;

        // Must run after the three fields are assigned, because initComponents reads viewer
        // messages, viewer settings and line.getPixelLength().
        initComponents();

        okButton.setDefaultCapable(true);
        // With OK as the root pane's default button, pressing Enter in either text field triggers
        // onOk.
        this.getRootPane().setDefaultButton(okButton);
        mmField.requestFocus();
        // Runs after initComponents has called pack, so the dialog's final size is known when it
        // is placed relative to the parent.
        this.setLocationRelativeTo(parentComponent);
    }

    /**
     * Constructs the calibration dialog
     *
     * @param viewer The owning viewer
     * @param parent The component the dialog is positioned relative to
     * @param line The measurement whose pixel length is calibrated
     */
    public CalibrateDistanceDialog(ImageViewer viewer, Component parent, MeasureLine line)
    {
        // Owner is the window that contains viewer.applet; the cast requires that ancestor to be a
        // Frame.
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), true);

        this.viewer = viewer;
        this.parentComponent = parent;
        this.line = line;

        initComponents();

        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);
        mmField.requestFocus();
        this.setLocationRelativeTo(parentComponent);
    }

    private void initComponents()
    {
        pixDistanceLabel = new JLabel();
        pixelField = new JTextField();
        mmLabel = new JLabel();
        mmField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
        pxLabel = new JLabel();
        unitLabel = new JLabel();
        applyToSeriesBox = new JCheckBox();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("calibrateDistFrame.frameTitle")); // NOI18N
        setResizable(false);

        pixDistanceLabel.setText(viewer.appConfig.messages.getString("calibrateDistFrame.pixDistanceLabel")); // NOI18N

        // Informational only: onOk calls line.getPixelLength() again and never reads this field,
        // so editing it does not change the result.
        pixelField.setText("" + line.getPixelLength()); // NOI18N

        mmLabel.setText(viewer.appConfig.messages.getString("calibrateDistFrame.mmDistanceLabel")); // NOI18N

        // Submitting this starting "0" gives a pixel size of zero, which onOk rejects with the
        // error message.
        mmField.setText("0"); // NOI18N

        okButton.setText(viewer.appConfig.messages.getString("frame.generic.okCaption")); // NOI18N
        okButton.addActionListener(this);

        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption")); // NOI18N
        cancelButton.addActionListener(this);

        pxLabel.setText("px"); // NOI18N

        // Shows the unit the typed length is read in; onOk converts from this same setting to
        // millimetres.
        unitLabel.setText(viewer.settings.measurementUnit);

        applyToSeriesBox.setText(viewer.appConfig.messages.getString("calibrateDistFrame.applyToWholeSeriesCaption")); // NOI18N

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());

        getContentPane().setLayout(layout);

        // Two label, field and unit rows on the left, the checkbox below them, and OK and Cancel
        // pushed right by a growable gap on their own row.
        layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(applyToSeriesBox)
            .add(layout.createSequentialGroup().add(layout.createParallelGroup(1).add(pixDistanceLabel).add(mmLabel)).add(4, 4, 4).add(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().add(pixelField, -2, 115, -2).addPreferredGap(0).add(pxLabel)).add(layout.createSequentialGroup().add(mmField, -2, -1, -2).addPreferredGap(0).add(unitLabel)))))
            .addContainerGap()).add(2, layout.createSequentialGroup().addContainerGap(139, 32767).add(okButton).addPreferredGap(0).add(cancelButton).addContainerGap()));

        // OK and Cancel, and on the next line the two text fields, are size-linked here and again
        // after the vertical group, so each pair shows at matching size.
        layout.linkSize(new Component[]{cancelButton, okButton}, 1);

        layout.linkSize(new Component[]{mmField, pixelField}, 1);

        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(3).add(pixDistanceLabel).add(pixelField, -2,
            -1, -2).add(pxLabel)).addPreferredGap(0).add(layout.createParallelGroup(3).add(mmLabel).add(mmField,
            -2, -1, -2).add(unitLabel)).addPreferredGap(1).add(applyToSeriesBox).add(18, 18, 18).add(layout.createParallelGroup(3)
            .add(okButton).add(cancelButton)).addContainerGap(-1, 32767)));

        layout.linkSize(new Component[]{cancelButton, okButton}, 2);

        layout.linkSize(new Component[]{mmField, pixelField}, 2);

        // Sizes the dialog to the layout's preferred sizes; the constructors position it
        // afterwards.
        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only okButton and cancelButton register this listener, so any other source is ignored.
        if(e.getSource() == okButton)
            onOk(e);
        else if(e.getSource() == cancelButton)
            onCancel(e);
    }

    private void onOk(ActionEvent e)
    {
        // Trimming lets surrounding spaces pass parsing; an empty result still fails parseDouble
        // and reaches the catch.
        String text = mmField.getText().trim();
        // A zero pixel length makes the size below infinite or NaN; such a size is rejected below.
        double px = line.getPixelLength();
        double mm = 0;

        try
        {
            // Non-numeric text throws NumberFormatException; text such as "NaN" or "Infinity"
            // parses and is caught by the check below instead.
            mm = Double.parseDouble(text);

            // Converts to millimetres: "cm" multiplies by 10, "in" by 25.4, and any other unit
            // string is taken as millimetres unchanged. For example, 5 cm becomes 50.
            if(viewer.settings.measurementUnit.equals("cm"))
                mm *= 10;
            else if(viewer.settings.measurementUnit.equals("in"))
                mm *= 25.4;
        }
        catch(Exception ex)
        {
            // The dialog stays open after the message so the user can correct the value.
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("calibrateDistFrame.invalidMmDistError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);

            return;
        }

        // Millimetres per pixel. For example, a 200 px line with 5 cm typed gives 50 / 200 = 0.25.
        double pixelSize = mm/px;

        // Rejects 0/0 (NaN), a nonzero length over zero pixels or a typed infinity (infinite), and
        // a zero length over a nonzero pixel count (zero).
        if(Double.isNaN(pixelSize) || Double.isInfinite(pixelSize) || pixelSize == 0)
        {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("calibrateDistFrame.invalidMmDistError.msg"), viewer.appConfig.messages.getString("err.dlg.generic.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);

            return;
        }

        // apply calibration data

        if(applyToSeriesBox.isSelected())
        {
            // Every instance in the measured image's series receives the same size; elements are
            // cast to DicomFrame.
            Vector frameList = line.getImage().getSeries().getInstances();

            for(int cnt = 0;cnt < frameList.size();cnt++)
            {
                DicomFrame frame = (DicomFrame)frameList.elementAt(cnt);

                // Null entries in the series list are skipped; both arguments get the same value,
                // so pixels are calibrated as square.
                if(frame != null)
                    frame.setPresetSize(pixelSize, pixelSize);
            }
        }
        else
        {
            // Without the checkbox only the image the line was drawn on is calibrated.
            DicomFrame frame = line.getImage();

            if(frame != null)
                frame.setPresetSize(pixelSize, pixelSize);
        }

        // Reached only after a successful update; each error path returns earlier and leaves the
        // dialog open.
        dispose();
    }

    private void onCancel(ActionEvent e)
    {
        // Closes without touching any frame's preset size.
        this.dispose();
    }

    // Variables declaration - do not modify
    private JCheckBox applyToSeriesBox;
    private JButton cancelButton;
    private JTextField mmField;
    private JLabel mmLabel;
    private JLabel unitLabel;
    private JButton okButton;
    private JTextField pixelField;
    private JLabel pixDistanceLabel;
    private JLabel pxLabel;
    // End of variables declaration
}
