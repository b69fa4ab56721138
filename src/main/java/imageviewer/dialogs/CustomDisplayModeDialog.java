/*
 * Modal dialog that edits a tile grid of columns and rows, each limited to 1 through 10. With mode
 * 0 it reads and sets the image panel's series tiling. With any other mode it reads the preview
 * panel's grid, and OK applies the values either through the side panel (scope 0) or to the
 * current preview panel only. The constructor fills the fields from the current layout, OK
 * validates, applies and disposes, and Cancel or closing the window disposes with no change.
 */
package imageviewer.dialogs;

import org.jdesktop.layout.GroupLayout;

import imageviewer.ImageViewer;
import imageviewer.display.PreviewPanel;
import imageviewer.util.SwingUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class CustomDisplayModeDialog
    extends JDialog
    implements ActionListener {
    
    private ImageViewer viewer = null;
    /**
     * 0 selects series tiling; any other value selects the preview grid, both for the prefilled
     * field values and in the OK handler.
     */
    private int mode = 0;
    /**
     * Read by onOk only when mode is not 0; it stays 0, meaning the side panel, unless setScope is
     * called before OK is pressed.
     */
    private int scope = 0;
    
    private javax.swing.JLabel columnsLabel;
    private javax.swing.JTextField columnsField;
    private javax.swing.JLabel rowsLabel;
    private javax.swing.JTextField rowsField;
    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
    
    public CustomDisplayModeDialog(ImageViewer viewer, Frame owner, int mode) {
        super(owner, true);
        this.viewer = viewer;
        this.mode = mode;
        // viewer and mode must be assigned before this call, because initComponents reads both to
        // set the title and prefill the fields.
        initComponents();
        
        // Overrides the title that initComponents always sets, so that non-zero modes get the
        // image title instead of the series one.
        if (this.mode == 0) {
            setTitle(viewer.appConfig.messages.getString("customDispModeFrame.series.frameTitle"));
        } else {
            setTitle(viewer.appConfig.messages.getString("customDispModeFrame.image.frameTitle"));
        }
        
        okButton.setDefaultCapable(true);
        // Makes Enter in either text field trigger OK.
        getRootPane().setDefaultButton(okButton);
        
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }
    
    public void setScope(int scope) {
        this.scope = scope;
    }
    
    private void initComponents() {
        columnsLabel = new javax.swing.JLabel();
        columnsField = new javax.swing.JTextField();
        rowsLabel = new javax.swing.JLabel();
        rowsField = new javax.swing.JTextField();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("customDispModeFrame.series.frameTitle"));
        setResizable(false);
        columnsLabel.setText(viewer.appConfig.messages.getString("customDispModeFrame.columnsLabel"));
        
        if (mode == 0) {
            columnsField.setText("" + viewer.imagePanel.getTilingColumns());
        } else {
            PreviewPanel pp = viewer.imagePanel.getPreviewPanel();
            // Without a preview panel, both fields fall back to a 1 by 1 grid.
            if (pp != null) {
                columnsField.setText("" + pp.getColumns());
            } else {
                columnsField.setText("1");
            }
        }
        
        rowsLabel.setText(viewer.appConfig.messages.getString("customDispModeFrame.rowsLabel"));
        
        if (mode == 0) {
            rowsField.setText("" + viewer.imagePanel.getTilingRows());
        } else {
            PreviewPanel pp = viewer.imagePanel.getPreviewPanel();
            if (pp != null) {
                rowsField.setText("" + pp.getRows());
            } else {
                rowsField.setText("1");
            }
        }
        
        okButton.setText(viewer.appConfig.messages.getString("frame.generic.okCaption"));
        okButton.addActionListener(this);
        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);
        GroupLayout lb = new GroupLayout(getContentPane());
        getContentPane().setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1).add(lb.createSequentialGroup().addContainerGap().add(lb.createParallelGroup(1).add(lb.createSequentialGroup().add(lb.createParallelGroup(1).add(columnsLabel).add(rowsLabel)).addPreferredGap(0).add(lb.createParallelGroup(1).add(rowsField, -1, 82, 32767).add(columnsField, -1, 82, 32767))).add(2, lb.createSequentialGroup().add(okButton).addPreferredGap(0).add(cancelButton))).addContainerGap()));
        // Forces OK and Cancel to one common size along this axis; the second linkSize call below
        // does the same on the other axis.
        lb.linkSize(new java.awt.Component[] {cancelButton, okButton}, 1);
        lb.setVerticalGroup(lb.createParallelGroup(1).add(lb.createSequentialGroup().addContainerGap().add(lb.createParallelGroup(3).add(columnsLabel).add(columnsField, -2, -1, -2)).addPreferredGap(0).add(lb.createParallelGroup(3).add(rowsLabel).add(rowsField, -2, -1, -2)).add(18, 18, 18).add(lb.createParallelGroup(3).add(okButton).add(cancelButton)).addContainerGap(-1, 32767)));
        lb.linkSize(new java.awt.Component[] {cancelButton, okButton}, 2);
        pack();
    }
    
    /**
     * Both buttons share this listener, so the event source picks the handler.
     */
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == okButton) {
            onOk(ev);
        } else if (ev.getSource() == cancelButton) {
            onCancel(ev);
        }
    }
    
    private void onOk(ActionEvent ev) {
        String cols = columnsField.getText().trim();
        String rows = rowsField.getText().trim();
        int icols = 1;
        int irows = 1;
        // Both parses share one try block, so a blank, non-numeric or out-of-int value in either
        // box shows the error and leaves the dialog open.
        try {
            icols = Integer.parseInt(cols);
            irows = Integer.parseInt(rows);
        } catch (Exception x) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("customDispModeFrame.invalidColsRowsError.msg"),
            viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
            return;
        }
        // Bounds are inclusive: 3 columns by 4 rows passes, while 0, any negative value or 11 in
        // either field shows the same error and keeps the dialog open.
        if (icols <= 0 || icols > 10 ||
            irows <= 0 || irows > 10) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("customDispModeFrame.invalidColsRowsError.msg"),
            viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
            return;
        }
        if (mode == 0) {
            // update image panel
            viewer.imagePanel.setSeriesTiling(icols, irows);
        } else {
            // Scope 0 hands the grid to the side panel. Any other scope changes only the current
            // preview panel, and when there is none the values are dropped while the dialog still
            // closes.
            if (scope == 0) {
                viewer.sidePanel.applyTiling(icols, irows);
            } else {
                PreviewPanel pp = viewer.imagePanel.getPreviewPanel();
                if (pp != null) {
                    pp.setGrid(icols, irows);
                }
            }
        }
        
        // Disposal happens only after a successful apply, and it returns control to the caller
        // that opened this modal dialog.
        dispose();
    }
    
    private void onCancel(ActionEvent ev) {
        dispose();
    }
    
}
