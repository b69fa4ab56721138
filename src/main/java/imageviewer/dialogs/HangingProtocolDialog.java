/*
 * A modal dialog that offers a list of hanging protocols in a combo box and records the user's
 * choice. The constructors store the viewer and protocol list, and building the controls fills the
 * combo via refreshProtocols. OK stores the combo's current item in selected; Cancel sets it to
 * null; both dispose the dialog. A caller reads the result through getSelected once the modal
 * dialog has closed, and null means no choice was made.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.util.SwingUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * User dialog which permits selecting a hanging protocol
 */
public class HangingProtocolDialog extends JDialog implements ActionListener
{
    private ImageViewer viewer = null;
    /**
     * Held by reference; refreshProtocols reads it again on each call, so entries added later show
     * after another refresh.
     */
    private Vector protocols = null;
    /**
     * Stays null unless OK is pressed; closing through the window's close box disposes the dialog
     * without calling onOk, so it stays null then as well.
     */
    private HangingProtocol selected = null;

    /**
     * Constructs the protocol selection dialog
     *
     * @param viewer The owning viewer
     * @param protocols The protocols offered for selection
     */
    public HangingProtocolDialog(ImageViewer viewer, Frame frame, Vector protocols)
    {
        super(frame, true);

        this.viewer = viewer;
        this.protocols = protocols;

        // Must follow the field assignments, because initComponents reads viewer messages and
        // calls refreshProtocols, which reads protocols.
        initComponents();

        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);
        // Runs after pack in initComponents, so the dialog's final size is known when it is
        // placed.
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Constructs the protocol selection dialog
     *
     * @param viewer The owning viewer
     * @param protocols The protocols offered for selection
     */
    public HangingProtocolDialog(ImageViewer viewer, Vector protocols)
    {
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), true);

        this.viewer = viewer;
        this.protocols = protocols;

        initComponents();

        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    public void refreshProtocols()
    {
        // Clearing first keeps repeated calls from duplicating items; a null list leaves the combo
        // empty.
        protocolCombo.removeAllItems();

        if(protocols != null)
        {
            for(int cnt = 0;cnt < protocols.size();cnt++)
            {
                // Every element must be a HangingProtocol for this cast; the combo's default
                // renderer displays each item's toString.
                HangingProtocol current = (HangingProtocol)protocols.elementAt(cnt);

                protocolCombo.addItem(current);
            }
        }

        // The first protocol is preselected; an empty combo keeps no selection.
        if(protocolCombo.getItemCount() > 0)
            protocolCombo.setSelectedIndex(0);
    }

    public HangingProtocol getSelected()
    {
        return selected;
    }

    private void initComponents()
    {
        headingLabel = new JLabel();
        protocolCombo = new JComboBox();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("hangProtSelectionFrame.frameTitle")); // NOI18N
        setResizable(false);

        headingLabel.setText(viewer.appConfig.messages.getString("hangProtSelectionFrame.headingLabel")); // NOI18N

        okButton.setText(viewer.appConfig.messages.getString("hangProtSelectionFrame.okCaption")); // NOI18N
        okButton.addActionListener(this);

        cancelButton.setText(viewer.appConfig.messages.getString("hangProtSelectionFrame.cancelCaption")); // NOI18N
        cancelButton.addActionListener(this);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());

        getContentPane().setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(protocolCombo, 0, 380, 32767)
            .add(headingLabel).add(2, layout.createSequentialGroup().add(okButton).addPreferredGap(0).add(cancelButton))).addContainerGap()));

        layout.linkSize(new Component[]{cancelButton, okButton}, 1);

        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(headingLabel).addPreferredGap(0)
            .add(protocolCombo, -2, -1, -2).add(18, 18, 18).add(layout.createParallelGroup(3).add(cancelButton).add(okButton)).addContainerGap(-1, 32767)));

        layout.linkSize(new Component[]{cancelButton, okButton}, 2);

        // The combo is filled before pack, so the packed size accounts for its items.
        refreshProtocols();

        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == okButton)
            onOk(e);
        else if(e.getSource() == cancelButton)
            onCancel(e);
    }

    private void onOk(ActionEvent e)
    {
        // With an empty combo the selected item is null, so the result is the same as Cancel.
        selected = (HangingProtocol)protocolCombo.getSelectedItem();
        dispose();
    }

    private void onCancel(ActionEvent e)
    {
        selected = null;
        dispose();
    }

    // Variables declaration - do not modify
    private JButton cancelButton;
    private JComboBox protocolCombo;
    private JLabel headingLabel;
    private JButton okButton;
    // End of variables declaration
}
