/*
 * Shows a modal, resizable dialog that displays decoding error text as HTML in a scroll pane. The
 * text sits under a two-line localized heading, beside an error icon, with a default OK button
 * below. Both constructors store the viewer and the text before buildLayout runs, because
 * buildLayout reads both to look up messages and fill the pane. onOkClicked and the window-closing
 * path both hide the dialog rather than dispose it, so the instance can be shown again.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DecodingErrorsDialog extends JDialog {
    private int result = 1;
    private String errorText = "";

    private JLabel headingLabel = new JLabel();
    private JLabel iconLabel = new JLabel();
    private JEditorPane editorPane = new JEditorPane();
    private JButton okButton = new JButton();

    private ImageViewer viewer = null;
    /**
     * Fixed size handed to configureButton for the OK button.
     */
    private Dimension buttonSize = new Dimension(70, 20);

    public DecodingErrorsDialog(ImageViewer viewer, String errorText) {
        // The parent is the window that holds the viewer's applet, and the cast requires that
        // ancestor to be a Frame.
        super(
                (Frame) SwingUtilities.getWindowAncestor(viewer.applet), viewer.appConfig.messages.getString(
                "err.dlg.decodingErrorsFrame.title"), true);
        this.viewer = viewer;
        this.errorText = errorText;
        // Enabling window events makes processWindowEvent receive them even when no window
        // listener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            buildLayout();
        } catch (Exception e) {
            // A failure while building is printed and swallowed, so the dialog is still
            // constructed, possibly without part of its content.
            e.printStackTrace();
        }
    }

    public DecodingErrorsDialog(ImageViewer viewer, JFrame frame, String errorText) {
        super(frame, viewer.appConfig.messages.getString("err.dlg.decodingErrorsFrame.title"), true);
        this.viewer = viewer;
        this.errorText = errorText;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildLayout() {
        setSize(500, 350);
        setResizable(true);

        JPanel contentPanel = new JPanel();
        viewer.configurePanel(contentPanel, "err.dlg.decodingErrorsFrame.frameTitle", null);
        JPanel textPanel = new JPanel();
        viewer.configureLabel(
                headingLabel, "err.dlg.decodingErrorsFrame.headingLabel", null, null, null, false);
        // Wrapping the text in html lets the label render the br tags, placing the details heading
        // two lines below the main heading. The text is set after configureLabel, so this string
        // replaces whatever text that call gave the label.
        headingLabel.setText(
                "<html>" + viewer.appConfig.messages.getString("err.dlg.decodingErrorsFrame.headingLabel") +
                "<br><br>" +
                viewer.appConfig.messages.getString("err.dlg.decodingErrorsFrame.detailsHeadingLabel") +
                "</html>");
        viewer.configureLabel(iconLabel, null, null, null, "Error.png", false);
        editorPane.setFont(SwingUtils.defaultFont);
        // With this property the HTML is drawn in the font set above, rather than in the pane's
        // stylesheet defaults.
        editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        editorPane.setEditable(false);
        // The content type must be set before setText so the error text is parsed as HTML rather
        // than shown as raw markup.
        editorPane.setContentType("text/html");
        editorPane.setText(errorText);
        JScrollPane scrollPane = new JScrollPane(editorPane);
        viewer.configureButton(
                okButton, "err.dlg.decodingErrorsFrame.okCaption", null, buttonSize, null, true, true, null);
        okButton.addActionListener(new ActionForwarder(this));
        textPanel.setLayout(new BorderLayout(5, 5));
        textPanel.add(headingLabel, BorderLayout.NORTH);
        textPanel.add(scrollPane, BorderLayout.CENTER);
        textPanel.add(okButton, BorderLayout.SOUTH);
        contentPanel.setLayout(new BorderLayout(10, 0));
        contentPanel.add(iconLabel, BorderLayout.WEST);
        contentPanel.add(textPanel, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
        okButton.setDefaultCapable(true);
        // Making OK the root pane's default button lets the Enter key trigger it from anywhere in
        // the dialog.
        getRootPane().setDefaultButton(okButton);
    }

    public void onOkClicked(ActionEvent e) {
        result = 0;
        setVisible(false);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The superclass call comes first so that registered window listeners still receive the
        // event.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {}

        // Closing through the window frame hides the dialog, the same way onOkClicked does.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            setVisible(false);
        }
    }
}
