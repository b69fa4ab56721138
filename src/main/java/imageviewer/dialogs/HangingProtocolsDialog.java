/*
 * Lets the user view and edit the viewer's ordered list of hanging protocols in a single-selection
 * table whose model is viewer.settings.protocols itself. Buttons add, modify, remove, remove all
 * and reorder entries, and a close button disposes the dialog. Every button and the table's mouse
 * clicks report back to this object, which dispatches by event source to small handlers that call
 * the public add, modify, remove and move methods. Those methods use the selected table row
 * directly as an index into the shared list, so table rows and list order must match. Adding and
 * modifying open a HangingProtocolEditor with this dialog as its parent.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.util.SwingUtils;

import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class HangingProtocolsDialog extends JDialog implements ActionListener, MouseListener {
    private ImageViewer viewer = null;
    private JButton addButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JButton modifyButton;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JButton removeAllButton;
    private JButton removeButton;
    private JScrollPane scrollPane;
    private JTable protocolTable;

    public HangingProtocolsDialog(ImageViewer viewer) {
        super((Frame) SwingUtilities.getWindowAncestor(viewer.applet), true);
        this.viewer = viewer;
        // buildUi creates okButton, so it must run before the default-button setup below, or
        // okButton would still be null.
        buildUi();
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    public HangingProtocolsDialog(ImageViewer viewer, Frame parent) {
        super(parent, true);
        this.viewer = viewer;
        buildUi();
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Opens an editor with no existing protocol and a suggested name one past the current count:
     * with three protocols the name is Hanging Protocol 4.
     */
    public void addProtocol() {
        String name = "Hanging Protocol " + (viewer.settings.protocols.size() + 1);
        HangingProtocolEditor editor = new HangingProtocolEditor(viewer, this, null, name);
        editor.setVisible(true);
    }

    public void modifyProtocol() {
        // getSelectedRow returns -1 when nothing is selected, and in that case no editor opens.
        int selected = protocolTable.getSelectedRow();
        if (selected != -1) {
            HangingProtocol protocol = viewer.settings.protocols.get(selected);
            // The editor receives the protocol object itself together with its current name.
            if (protocol != null) {
                HangingProtocolEditor editor =
                        new HangingProtocolEditor(viewer, this, protocol, protocol.getName());
                editor.setVisible(true);
            }
        }
    }

    public void removeProtocol() {
        int selected = protocolTable.getSelectedRow();
        if (selected != -1) {
            viewer.settings.protocols.remove(selected);
            // Selection moves to the row above, so removing row 4 leaves row 3 selected and a
            // further press removes it. Removing row 0 sets no new selection.
            if (selected > 0)
                protocolTable.getSelectionModel().setSelectionInterval(selected - 1, selected - 1);
        }
    }

    public void removeAllProtocols() {
        // Empties the shared list outright, whatever row is selected.
        viewer.settings.protocols.clear();
    }

    /**
     * Swaps the selected entry with the one above using two setAt calls (value first, then index)
     * and moves the selection along with it. Selecting row 2 swaps rows 1 and 2 and leaves row 1
     * selected. Row 0 and no selection (-1) both fail the selected > 0 test and do nothing.
     */
    public void moveProtocolUp() {
        int selected = protocolTable.getSelectedRow();
        if (selected > 0) {
            HangingProtocol protocol1 = viewer.settings.protocols.get(selected - 1);
            HangingProtocol protocol2 = viewer.settings.protocols.get(selected);
            viewer.settings.protocols.setAt(protocol2, selected - 1);
            viewer.settings.protocols.setAt(protocol1, selected);
            protocolTable.getSelectionModel().setSelectionInterval(selected - 1, selected - 1);
        }
    }

    public void moveProtocolDown() {
        int selected = protocolTable.getSelectedRow();
        // The last row cannot move down: with five protocols only rows 0 to 3 qualify, and -1
        // fails the first test.
        if (selected >= 0 && selected < viewer.settings.protocols.size() - 1) {
            HangingProtocol protocol1 = viewer.settings.protocols.get(selected + 1);
            HangingProtocol protocol2 = viewer.settings.protocols.get(selected);
            viewer.settings.protocols.setAt(protocol2, selected + 1);
            viewer.settings.protocols.setAt(protocol1, selected);
            protocolTable.getSelectionModel().setSelectionInterval(selected + 1, selected + 1);
        }
    }

    private void buildUi() {
        buttonPanel = new JPanel();
        scrollPane = new JScrollPane();
        protocolTable = new JTable();
        addButton = new JButton();
        modifyButton = new JButton();
        removeButton = new JButton();
        removeAllButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        okButton = new JButton();
        // Closing through the window frame disposes the dialog, as the close button does.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("hangingProtocolsFrame.frameTitle"));
        setResizable(false);
        buttonPanel.setBorder(
                BorderFactory.createTitledBorder(
                        viewer.appConfig.messages.getString("hangingProtocolsFrame.frameTitle")));
        protocolTable.setFont(SwingUtils.defaultFont);
        // The model is the shared settings list itself, not a copy, so the button actions change
        // the viewer's settings directly.
        protocolTable.setModel(viewer.settings.protocols);
        // With auto-resize off, the preferred widths set below are kept, and a table wider than
        // the viewport scrolls horizontally.
        protocolTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        protocolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Mouse clicks on the table come back to mouseClicked, where a double-click opens the
        // editor.
        protocolTable.addMouseListener(this);
        scrollPane.setViewportView(protocolTable);
        // Setting widths on columns 0 and 1 requires the protocol model to expose at least two
        // columns; otherwise getColumn throws.
        protocolTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        protocolTable.getColumnModel().getColumn(1).setPreferredWidth(450);
        protocolTable.setRowHeight(SwingUtils.defaultRowHeight);
        addButton.setText(viewer.appConfig.messages.getString("hangingProtocolsFrame.addCaption"));
        addButton.setMargin(new Insets(2, 2, 2, 2));
        // All seven buttons share this object as their listener, and actionPerformed tells them
        // apart by source.
        addButton.addActionListener(this);
        modifyButton.setText(viewer.appConfig.messages.getString("hangingProtocolsFrame.modifyCaption"));
        modifyButton.setMargin(new Insets(2, 2, 2, 2));
        modifyButton.addActionListener(this);
        removeButton.setText(viewer.appConfig.messages.getString("hangingProtocolsFrame.removeCaption"));
        removeButton.setMargin(new Insets(2, 2, 2, 2));
        removeButton.addActionListener(this);
        removeAllButton.setText(
                viewer.appConfig.messages.getString("hangingProtocolsFrame.removeAllCaption"));
        removeAllButton.setMargin(new Insets(2, 2, 2, 2));
        removeAllButton.addActionListener(this);
        moveUpButton.setText(viewer.appConfig.messages.getString("hangingProtocolsFrame.moveUpCaption"));
        moveUpButton.setMargin(new Insets(2, 2, 2, 2));
        moveUpButton.addActionListener(this);
        moveDownButton.setText(
                viewer.appConfig.messages.getString("hangingProtocolsFrame.moveDownCaption"));
        moveDownButton.setMargin(new Insets(2, 2, 2, 2));
        moveDownButton.addActionListener(this);
        // GroupLayout here comes from the org.jdesktop.layout library, and its int arguments
        // select alignment, sizes and gaps. The table sits above a single row of the six action
        // buttons.
        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(1).add(
                        buttonPanelLayout.createSequentialGroup().addContainerGap().add(
                                buttonPanelLayout.createParallelGroup(
                                        1).add(scrollPane, -1, 572,
                                                32767).add(
                                                buttonPanelLayout.createSequentialGroup().add(addButton).addPreferredGap(0).add(
                                                        modifyButton).addPreferredGap(0).add(removeButton).addPreferredGap(0).add(
                                                        removeAllButton).addPreferredGap(0).add(moveUpButton).addPreferredGap(0).add(
                                                        moveDownButton))).addContainerGap()));
        // The six buttons are linked so that GroupLayout gives them a common size.
        Component[] buttonPanelGroup =
                new Component[] { addButton, modifyButton, moveDownButton, moveUpButton, removeAllButton,
                                  removeButton };
        buttonPanelLayout.linkSize(buttonPanelGroup, 1);
        buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(1).add(
                        buttonPanelLayout.createSequentialGroup().add(scrollPane, -2, 217, -2).addPreferredGap(0).add(
                                buttonPanelLayout.createParallelGroup(3).add(addButton)
                                        .add(modifyButton).add(removeButton).add(removeAllButton).add(
                                                moveUpButton).add(moveDownButton)).addContainerGap(-1, 32767)));
        okButton.setText(viewer.appConfig.messages.getString("hangingProtocolsFrame.closeCaption"));
        okButton.addActionListener(this);
        GroupLayout dialogLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(dialogLayout);
        dialogLayout.setHorizontalGroup(
                dialogLayout.createParallelGroup(1).add(
                        2, dialogLayout.createSequentialGroup().addContainerGap().add(
                        dialogLayout.createParallelGroup(
                                2).add(buttonPanel, -1, -1, 32767).add(okButton)).addContainerGap()));
        dialogLayout.setVerticalGroup(
                dialogLayout.createParallelGroup(1).add(
                        2, dialogLayout.createSequentialGroup().addContainerGap().add(buttonPanel, -2, -1, -2).addPreferredGap(0, -1, 32767).add(
                                okButton).addContainerGap()));
        // pack sizes the non-resizable dialog to its layout's preferred size.
        pack();
    }

    /**
     * Compares the event source with each button by identity; events from any other source are
     * ignored.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == addButton) onAddClicked(event);
        else if (event.getSource() == modifyButton) onModifyClicked(event);
        else if (event.getSource() == removeButton) onRemoveClicked(event);
        else if (event.getSource() == removeAllButton) onRemoveAllClicked(event);
        else if (event.getSource() == moveUpButton) onMoveUpClicked(event);
        else if (event.getSource() == moveDownButton) onMoveDownClicked(event);
        else if (event.getSource() == okButton) onCloseClicked(event);
    }

    /**
     * Only clicks on the table are handled; the remaining mouse callbacks exist because
     * MouseListener requires them.
     */
    public void mouseClicked(MouseEvent event) {
        if (event.getSource() == protocolTable) onTableMouseClicked(event);
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    private void onAddClicked(ActionEvent event) {
        addProtocol();
    }

    private void onModifyClicked(ActionEvent event) {
        modifyProtocol();
    }

    private void onRemoveClicked(ActionEvent event) {
        removeProtocol();
    }

    private void onRemoveAllClicked(ActionEvent event) {
        removeAllProtocols();
    }

    private void onMoveUpClicked(ActionEvent event) {
        moveProtocolUp();
    }

    private void onMoveDownClicked(ActionEvent event) {
        moveProtocolDown();
    }

    private void onCloseClicked(ActionEvent event) {
        // Edits are already applied to the shared settings list, so closing needs nothing more
        // than dispose.
        dispose();
    }

    private void onTableMouseClicked(MouseEvent event) {
        // The press of the double-click has already selected the row under the pointer. null is
        // passed because onModifyClicked ignores its argument.
        if (event.getClickCount() == 2) onModifyClicked(null);
    }
}
