/*
 * A dialog, modal or not, that lists structured reports from a table model, shows the first
 * report's patient and study in a header, and opens the chosen report in a report viewer dialog.
 * Each constructor builds the widgets, fills the header, makes OK the button Enter triggers and
 * centers the dialog on the configured report screen, in that order. OK, Enter and a double-click
 * on a row all lead to onOk. onOk acts only when a row is selected and the mode is 1.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.util.SrTableModel;
import imageviewer.util.SwingUtils;
import renlador.report.StructuredReport;
import renlador.value.DateValue;
import renlador.value.PersonNameValue;
import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ChooseSrDialog extends JDialog implements ActionListener, MouseListener {
    
    private ImageViewer viewer = null;
    private SrTableModel model = null;
    /**
     * Only mode 1 makes onOk open a report; with any other value OK does nothing.
     */
    private int mode = 1; // view SR by default
    private boolean ready = false;
    private Rectangle bounds = null;
    
    /**
     * The owner is given directly; the title starts empty and initComponents sets it from the
     * message bundle.
     */
    public ChooseSrDialog(ImageViewer viewer, Frame parent, boolean modal, SrTableModel model, GraphicsConfiguration gc) {
        super(parent, "", modal, gc);
        this.viewer = viewer;
        this.model = model;
        // initComponents must run first: fillLabels and setDefaultButton use the labels and the OK
        // button it creates, and these are null until then.
        initComponents();
        fillLabels();
        getRootPane().setDefaultButton(okButton);
        positionDialog();
    }
    
    public ChooseSrDialog(ImageViewer viewer, boolean modal, SrTableModel model, GraphicsConfiguration gc) {
        // The owner is the window holding viewer.applet, cast to Frame, so that ancestor must be a
        // Frame or null or the cast throws.
        super((Frame) SwingUtilities.getWindowAncestor(viewer.applet), "", modal, gc);
        this.viewer = viewer;
        this.model = model;
        initComponents();
        fillLabels();
        getRootPane().setDefaultButton(okButton);
        positionDialog();
    }
    
    
    
    @Override
    public void finalize() {

    }
       
    
    /**
     * Centers the dialog on the screen chosen by viewer.settings.repWinScreen, which is also the
     * screen onOk opens the report viewer on, using the configured dialog style.
     */
    public void positionDialog() {
        GraphicsConfiguration gc = SwingUtils.getScreenConfiguration(viewer.settings.repWinScreen);
        SwingUtils.centerDialogOnScreen(this, gc, viewer.appConfig.dialogStyle);
    }
    
    
    private void fillLabels() {
        if (this.model.getRecordCount() > 0) {
            StructuredReport sr = this.model.getRecord(0);
            String patientLabelString = 
                    PersonNameValue.formatName(sr.getPatientName()) + " [ID = " + sr.getPatientId() + "], " +
                    sr.getStudyDescription() + ", " + DateValue.formatDate(sr.getPatientBirthDate());
            // The study date is passed through the date formatter while the study time is used
            // unformatted.
            String studyLabelString = DateValue.formatDate(sr.getStudyDate()) + ", " + sr.getStudyTime();            
            this.patientValue.setText(patientLabelString);
            this.studyValue.setText(studyLabelString);
        }
    }
    

    /**
     * Changes what onOk does; only a value of 1 leads to a report being opened.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }    
  
    /**
     * Builds every widget and lays them out: two header rows, the list label, the scrollable
     * table, and the OK and Cancel buttons below it. The dialog listens to its own buttons and
     * table, so all user input reaches actionPerformed and mouseClicked.
     */
    private void initComponents() {
        scrollPane = new JScrollPane();
        table = new JTable();
        availableLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        patientLabel = new JLabel();
        studyLabel = new JLabel();
        studyValue = new JLabel();
        patientValue = new JLabel();

        // Closing the window through its frame disposes the dialog, which has the same outcome as
        // Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("chooseSRFrame.frameTitle"));
        // The table shows the model passed in, and onOk looks up the selected row index in that
        // same model.
        table.setModel(model);
        table.addMouseListener(this);
        scrollPane.setViewportView(table);
        table.setRowHeight(SwingUtils.defaultRowHeight);
        availableLabel.setFont(availableLabel.getFont().deriveFont(availableLabel.getFont().getStyle() | java.awt.Font.BOLD));
        availableLabel.setText(viewer.appConfig.messages.getString("chooseSRFrame.availableSRLabel"));
        okButton.setText(viewer.appConfig.messages.getString("chooseSRFrame.okCaption"));
        okButton.addActionListener(this);
        cancelButton.setText(viewer.appConfig.messages.getString("chooseSRFrame.cancelCaption"));
        cancelButton.addActionListener(this);
        patientLabel.setFont(patientLabel.getFont().deriveFont(patientLabel.getFont().getStyle() | java.awt.Font.BOLD));
        patientLabel.setText(viewer.appConfig.messages.getString("sr.patientLabel"));
        studyLabel.setFont(studyLabel.getFont().deriveFont(studyLabel.getFont().getStyle() | java.awt.Font.BOLD));
        studyLabel.setText(viewer.appConfig.messages.getString("sr.studyLabel"));
        studyValue.setText("<none>");
        patientValue.setText("<none>");
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(scrollPane, -1, 636, 32767).add(layout.createSequentialGroup().add(patientLabel).addPreferredGap(0).add(patientValue)).add(layout.createSequentialGroup().add(studyLabel).addPreferredGap(0).add(studyValue)).add(availableLabel).add(layout.createSequentialGroup().add(okButton).addPreferredGap(0).add(cancelButton))).addContainerGap()));
        // Together with the call after the vertical group, this ties OK and Cancel together so
        // they share their size.
        layout.linkSize(new Component[] {cancelButton, okButton}, 1);
        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(3).add(patientValue).add(patientLabel)).addPreferredGap(0).add(layout.createParallelGroup(3).add(studyValue).add(studyLabel)).add(18, 18, 18).add(availableLabel).addPreferredGap(0).add(scrollPane, -2, 243, -2).add(18, 18, 18).add(layout.createParallelGroup(3).add(okButton).add(cancelButton)).addContainerGap(-1, 32767)));
        layout.linkSize(new Component[] {cancelButton, okButton}, 2);
        // pack sizes the dialog from the layout before positionDialog runs, so centering uses the
        // real size.
        pack();
    }
    
    
    /**
     * Pressing Enter also arrives here as an OK click, because OK is the root pane's default
     * button.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == okButton) {
            onOk(ae);
        } else if (ae.getSource() == cancelButton) {
            onCancel(ae);
        }
    }
    
    
    /**
     * Only clicks on the table count. The other mouse callbacks are empty and exist only because
     * MouseListener requires them.
     */
    public void mouseClicked(MouseEvent me) {
        if (me.getSource() == table) {
            onTableClick(me);
        }
    }
    
    public void mouseEntered(MouseEvent me) {
        
    }
    
    public void mouseExited(MouseEvent me) {
        
    }
    
    public void mousePressed(MouseEvent me) {
        
    }
    
    public void mouseReleased(MouseEvent me) {
        
    }
    
    
    /**
     * Cancel only disposes the dialog; no report is opened.
     */
    private void onCancel(ActionEvent ae) {
        dispose();
    }
    
    
    /**
     * With no selected row (-1) nothing happens and the dialog stays open. In mode 1 the chooser
     * is disposed first. A report viewer is then created, owned by viewer.frame when that is
     * non-null and built without it otherwise. The viewer is registered as a view listener, shown
     * and centered. The ActionEvent is never read, so callers may pass null.
     */
    private void onOk(ActionEvent ae) {
        int rowId = table.getSelectedRow();
        if (rowId != -1) {
            StructuredReport sr = this.model.getRecord(rowId);
            if (this.mode == 1) {
                dispose();
                SRViewerDialog srViewer = null;
                GraphicsConfiguration gc = SwingUtils.getScreenConfiguration(viewer.settings.repWinScreen);
                if (viewer.frame != null) {
                    srViewer = new SRViewerDialog(viewer, viewer.frame, sr, gc);
                } else {
                    srViewer = new SRViewerDialog(viewer, sr, gc);
                }
                viewer.addViewListener(srViewer);
                srViewer.setVisible(true);
                // Centering runs after setVisible, on the dialog once it is shown.
                srViewer.centerDialog();
            } 
        }
    }    
    
    
    /**
     * Only a click count of exactly 2 opens the report. A single click just selects the row, and a
     * third quick click counts as 3 and is ignored.
     */
    private void onTableClick(MouseEvent me) {
        if (me.getClickCount() == 2) {
            onOk(null);
        }
    }    
    
    
    
    
    /**
     * These widgets are created in initComponents, and all of them are null until it runs.
     */
    private JLabel availableLabel;
    private JTable table;
    private JScrollPane scrollPane;
    private JButton cancelButton;
    private JButton okButton;
    private JLabel patientLabel;
    private JLabel patientValue;
    private JLabel studyLabel;
    private JLabel studyValue;

    
}
