/*
 * A cine playback options window: a frames-per-second slider with an auto-set checkbox and a
 * default button, plus radio groups for loop, zoom and series mode. Each control writes its value
 * straight into the viewer's settings, or the app config for the frame rate, as soon as it
 * changes; there is no OK step. initComponents preselects the controls from those settings and
 * seeds the slider via updateFps. updateFps derives a rate from the current frame's frame time.
 * refreshView disables the mode buttons and syncViews re-enables them. setStatusText stores new
 * status text and queues a BufferingStatusUpdater on the event dispatch thread.
 */
package imageviewer.dialogs;

import renlador.DicomObject;
import renlador.images.DicomFrame;

import imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Cine movie options dialog frame
 */
public class CineOptionsDialog extends JDialog implements ActionListener, ChangeListener
{
    ImageViewer viewer = null;
    /**
     * The last text passed to setStatusText; starting empty means the first non-empty status
     * triggers an update.
     */
    String status = "";

    public CineOptionsDialog(ImageViewer viewer, java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        this.viewer = viewer;
        initComponents();
    }

    public CineOptionsDialog(ImageViewer viewer, boolean modal)
    {
        // Owner is the window containing viewer.applet; the cast requires that ancestor to be a
        // Frame.
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), modal);
        this.viewer = viewer;
        initComponents();
    }

    @Override
    public void setVisible(boolean visible)
    {
        // The parent call comes first; the raise-and-refresh steps below run only when the dialog
        // is being shown.
        super.setVisible(visible);

        if(visible)
        {
            // Turning always-on-top on and then off again around toFront brings the dialog above
            // other windows once without leaving it pinned there.
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
            setAlwaysOnTop(false);
            // Each time the dialog is shown, the rate is re-derived from the current frame if
            // auto-set is enabled.
            refresh();
        }
    }

    // 0 = no loop, 1 = looping, 2 = sweeping
    private int getLoopMode()
    {
        if(noLoopButton.isSelected())
            return 0;
        if(loopingButton.isSelected())
            return 1;
        if(sweepingButton.isSelected())
            return 2;

        // With no loop button selected, the mode falls back to looping.
        return 1;
    }

    // 0 = zoom to fit, 1 = full size, 2 = current zoom
    private int getZoomMode()
    {
        if(zoomFitButton.isSelected())
            return 0;
        if(fullSizeButton.isSelected())
            return 1;
        if(curZoomButton.isSelected())
            return 2;

        // With no zoom button selected, the mode falls back to zoom to fit.
        return 0;
    }

    // 10 = selected series only, 11 = all series
    private int getSeriesMode()
    {
        if(selSeriesButton.isSelected())
            return 10;
        if(allSeriesButton.isSelected())
            return 11;

        // With no series button selected, the mode falls back to selected series only.
        return 10;
    }

    private void updateFps()
    {
        // Starts as a frame time of 1000; with no current frame or DICOM object this yields 1 fps.
        double testFps = 1000.0f;
        DicomFrame frame = viewer.imagePanel.getCurrentFrame();
        DicomObject obj = null;

        if(frame != null)
            obj = frame.getDicomObject();

        if(obj != null)
        {
            // Divided into 1000 below, so it is treated as milliseconds per frame.
            testFps = obj.getFrameTime();

            // A zero frame time falls back to 100 (10 fps) for multi-frame objects and 1000 (1
            // fps) otherwise.
            if(testFps == 0)
            {
                if(obj.getFrameCount() > 1)
                    testFps = 100.0f;
                else
                    testFps = 1000.0f;
            }
        }

        // Converts frame time to frames per second. For example, a frame time of 40 gives 25 fps,
        // and 33.3 gives about 30.03.
        testFps = 1000/testFps;

        // Clamps to the slider's 1 to 50 range set in initComponents; a rate below 1, including
        // one from a negative frame time, becomes 1.
        if(testFps > 50)
        {
            fpsValueLabel.setText("50");
            fpsSlider.setValue(50);
            fpsSlider.setToolTipText("50 fps");
        }
        else if(testFps < 1)
        {
            fpsValueLabel.setText("1");
            fpsSlider.setValue(1);
            fpsSlider.setToolTipText("1 fps");
        }
        else
        {
            // Adding 0.5 before truncating rounds to the nearest integer. For example, 30.03 gives
            // 30 and 12.5 gives 13.
            fpsValueLabel.setText("" + (int)(testFps + .5f));
            // Once the change listener is registered, a value change here runs onFpsSliderChanged,
            // which stores the rate in appConfig.cineFrameRate.
            fpsSlider.setValue((int)(testFps + .5f));
            fpsSlider.setToolTipText("" + (int)(testFps + .5f) + " fps");
        }
    }

    /**
     * Disables all eight mode radio buttons; the fps checkbox, slider and default button stay
     * enabled. syncViews undoes this.
     */
    public void refreshView()
    {
        noLoopButton.setEnabled(false);
        loopingButton.setEnabled(false);
        sweepingButton.setEnabled(false);
        zoomFitButton.setEnabled(false);
        fullSizeButton.setEnabled(false);
        curZoomButton.setEnabled(false);
        selSeriesButton.setEnabled(false);
        allSeriesButton.setEnabled(false);
    }

    /**
     * Does nothing; callers may still invoke it (playback paused: the options stay locked).
     */
    public void updateLayout()
    {
    }

    /**
     * Re-enables exactly the buttons refreshView disables.
     */
    public void syncViews()
    {
        noLoopButton.setEnabled(true);
        loopingButton.setEnabled(true);
        sweepingButton.setEnabled(true);
        zoomFitButton.setEnabled(true);
        fullSizeButton.setEnabled(true);
        curZoomButton.setEnabled(true);
        selSeriesButton.setEnabled(true);
        allSeriesButton.setEnabled(true);
    }

    public void setStatusText(String newStatus)
    {
        // Identical text is ignored, so repeated calls with the same status queue no extra work.
        if(!this.status.equals(newStatus))
        {
            this.status = newStatus;

            // Defers the work to a BufferingStatusUpdater run later on the event dispatch thread,
            // whichever thread calls this method.
            SwingUtilities.invokeLater(new BufferingStatusUpdater(this));
        }
    }

    public void refresh()
    {
        // With auto-set off, the slider keeps the user's last chosen rate.
        if(viewer.settings.autoSetFps)
        {
            updateFps();
        }
    }

    @SuppressWarnings("unchecked") // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        loopGroup = new ButtonGroup();
        zoomGroup = new ButtonGroup();
        seriesGroup = new ButtonGroup();
        panel = new JPanel();
        autoFpsBox = new JCheckBox();
        fpsLabel = new JLabel();
        fpsValueLabel = new JLabel();
        fpsSlider = new JSlider();
        defaultFpsButton = new JButton();
        statusLabel = new JLabel();
        idleStatusLabel = new JLabel();
        noLoopButton = new JRadioButton();
        loopingButton = new JRadioButton();
        sweepingButton = new JRadioButton();
        zoomFitButton = new JRadioButton();
        fullSizeButton = new JRadioButton();
        allSeriesButton = new JRadioButton();
        selSeriesButton = new JRadioButton();
        loopModeLabel = new JLabel();
        zoomModeLabel = new JLabel();
        movieModeLabel = new JLabel();
        curZoomButton = new JRadioButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("operation.cineMovie.optionsTitle")); // NOI18N
        setResizable(false);

        panel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("operation.cineMovie.optionsTitle"))); // NOI18N

        // The checkbox mirrors the stored setting; changes are written back in onAutoFpsToggled.
        autoFpsBox.setSelected(viewer.settings.autoSetFps);
        autoFpsBox.setText(viewer.appConfig.messages.getString("operation.cineMovie.autoSetFpsCaption")); // NOI18N
        autoFpsBox.setMargin(new Insets(2, 0, 2, 0));
        autoFpsBox.addActionListener(this);

        fpsLabel.setFont(fpsLabel.getFont().deriveFont(fpsLabel.getFont().getStyle() | java.awt.Font.BOLD));
        fpsLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.fpsLabel")); // NOI18N

        fpsValueLabel.setText("1"); // NOI18N

        // The range must be set before updateFps so its clamped value fits the slider.
        fpsSlider.setMajorTickSpacing(5);
        fpsSlider.setMaximum(50);
        fpsSlider.setMinimum(1);
        fpsSlider.setMinorTickSpacing(1);
        fpsSlider.setPaintTicks(true);
        // Called before the change listener is attached, so building the dialog sets the slider
        // without writing appConfig.cineFrameRate.
        updateFps();
        fpsSlider.addChangeListener(this);

        defaultFpsButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.defaultFpsCaption")); // NOI18N
        defaultFpsButton.setMargin(new Insets(0, 14, 0, 14));
        defaultFpsButton.addActionListener(this);

        statusLabel.setFont(statusLabel.getFont().deriveFont(statusLabel.getFont().getStyle() | java.awt.Font.BOLD));
        statusLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.statusLabel")); // NOI18N

        idleStatusLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.idleStatusLabel")); // NOI18N

        // Each ButtonGroup keeps its radio buttons mutually exclusive: loop, zoom and series mode
        // each have one choice.
        loopGroup.add(noLoopButton);
        noLoopButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.noLoopCaption")); // NOI18N
        noLoopButton.setMargin(new Insets(0, 0, 0, 0));
        noLoopButton.addActionListener(this);

        loopGroup.add(loopingButton);
        loopingButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.loopingCaption")); // NOI18N
        loopingButton.setMargin(new Insets(0, 0, 0, 0));
        loopingButton.addActionListener(this);

        loopGroup.add(sweepingButton);
        sweepingButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.sweepingCaption")); // NOI18N
        sweepingButton.setMargin(new Insets(0, 0, 0, 0));
        sweepingButton.addActionListener(this);

        zoomGroup.add(zoomFitButton);
        zoomFitButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.playAtZoomToFitCaption")); // NOI18N
        zoomFitButton.setMargin(new Insets(0, 0, 0, 0));
        zoomFitButton.addActionListener(this);

        zoomGroup.add(fullSizeButton);
        fullSizeButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.playAtFullSizeCaption")); // NOI18N
        fullSizeButton.setMargin(new Insets(0, 0, 0, 0));
        fullSizeButton.addActionListener(this);

        seriesGroup.add(allSeriesButton);
        allSeriesButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.playAllSeriesCaption")); // NOI18N
        allSeriesButton.setMargin(new Insets(0, 0, 0, 0));
        allSeriesButton.addActionListener(this);

        seriesGroup.add(selSeriesButton);
        selSeriesButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.playSelSeriesCaption")); // NOI18N
        selSeriesButton.setMargin(new Insets(0, 0, 0, 0));
        selSeriesButton.addActionListener(this);

        loopModeLabel.setFont(loopModeLabel.getFont().deriveFont(loopModeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        loopModeLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.loopModeLabel")); // NOI18N

        zoomModeLabel.setFont(zoomModeLabel.getFont().deriveFont(zoomModeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        zoomModeLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.zoomModeLabel")); // NOI18N

        movieModeLabel.setFont(movieModeLabel.getFont().deriveFont(movieModeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        movieModeLabel.setText(viewer.appConfig.messages.getString("operation.cineMovie.movieMode")); // NOI18N

        zoomGroup.add(curZoomButton);
        curZoomButton.setText(viewer.appConfig.messages.getString("operation.cineMovie.playAtCurZoomCaption")); // NOI18N
        curZoomButton.setMargin(new Insets(0, 0, 0, 0));
        curZoomButton.addActionListener(this);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(panel);

        panel.setLayout(layout);

        layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(10, 10, 10).add(layout
            .createParallelGroup(1).add(layout.createSequentialGroup().add(fpsLabel).addPreferredGap(0).add(fpsValueLabel).add(10, 10, 10)
            .add(layout.createParallelGroup(1).add(defaultFpsButton, -2, 113, -2).add(fpsSlider, -1, 162, 32767))).add(autoFpsBox)).addContainerGap()).add(layout.createSequentialGroup().add(10, 10, 10)
            .add(statusLabel).addPreferredGap(0).add(idleStatusLabel).addContainerGap(149, 32767)).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1)
            .add(zoomModeLabel).add(loopModeLabel).add(movieModeLabel)).addPreferredGap(0).add(layout.createParallelGroup(1).add(allSeriesButton)
            .add(noLoopButton).add(loopingButton).add(sweepingButton).add(zoomFitButton).add(fullSizeButton).add(curZoomButton).add(selSeriesButton)).addContainerGap(12, 32767)));

        layout.linkSize(new Component[]{fpsSlider, defaultFpsButton}, 1);

        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(autoFpsBox).addPreferredGap(0).add(layout
            .createParallelGroup(1).add(layout.createSequentialGroup().add(fpsSlider, -2, -1, -2).addPreferredGap(0).add(defaultFpsButton))
            .add(layout.createParallelGroup(3).add(fpsLabel).add(fpsValueLabel))).add(18, 18, 18)
            .add(layout.createParallelGroup(3).add(statusLabel).add(idleStatusLabel)).add(18, 18, 18)
            .add(layout.createParallelGroup(3).add(loopModeLabel).add(noLoopButton)).addPreferredGap(0).add(loopingButton).addPreferredGap(0)
            .add(sweepingButton).add(18, 18, 18).add(layout.createParallelGroup(3).add(zoomModeLabel).add(zoomFitButton)).addPreferredGap(0)
            .add(fullSizeButton).addPreferredGap(0).add(curZoomButton).add(18, 18, 18).add(layout.createParallelGroup(3).add(selSeriesButton)
            .add(movieModeLabel)).addPreferredGap(0).add(allSeriesButton).addContainerGap(-1, 32767)));

        // Preselects from settings; a loop value outside 0 to 2 leaves no loop button selected,
        // and getLoopMode then falls back to 1.
        if(viewer.settings.cineLoopMode == 0)
            noLoopButton.setSelected(true);

        if(viewer.settings.cineLoopMode == 1)
            loopingButton.setSelected(true);

        if(viewer.settings.cineLoopMode == 2)
            sweepingButton.setSelected(true);

        if(viewer.settings.cineZoomMode == 0)
            zoomFitButton.setSelected(true);

        if(viewer.settings.cineZoomMode == 1)
            fullSizeButton.setSelected(true);

        // Only 10 and 11 select a series button; any other stored value leaves both unselected.
        if(viewer.settings.cineSeriesMode == 11)
            allSeriesButton.setSelected(true);

        if(viewer.settings.cineSeriesMode == 10)
            selSeriesButton.setSelected(true);

        if(viewer.settings.cineZoomMode == 2)
            curZoomButton.setSelected(true);

        org.jdesktop.layout.GroupLayout frameLayout = new org.jdesktop.layout.GroupLayout(getContentPane());

        getContentPane().setLayout(frameLayout);

        // The content pane holds only the titled panel, at its preferred size in both directions.
        frameLayout.setHorizontalGroup(frameLayout.createParallelGroup(1).add(panel, -2, -1, -2));

        frameLayout.setVerticalGroup(frameLayout.createParallelGroup(1).add(panel, -2, -1, -2));

        this.pack();
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Every radio button, the checkbox and the default button share this listener; the source
        // picks the handler.
        if(e.getSource() == autoFpsBox)
            onAutoFpsToggled(e);
        else if(e.getSource() == defaultFpsButton)
            onDefaultFps(e);
        else if(e.getSource() == noLoopButton)
            onNoLoopChosen(e);
        else if(e.getSource() == loopingButton)
            onLoopingChosen(e);
        else if(e.getSource() == sweepingButton)
            onSweepingChosen(e);
        else if(e.getSource() == zoomFitButton)
            onZoomFitChosen(e);
        else if(e.getSource() == fullSizeButton)
            onFullSizeChosen(e);
        else if(e.getSource() == allSeriesButton)
            onAllSeriesChosen(e);
        else if(e.getSource() == selSeriesButton)
            onSelSeriesChosen(e);
        else if(e.getSource() == curZoomButton)
            onCurZoomChosen(e);
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // The slider is the only component that registers this change listener.
        if(e.getSource() == fpsSlider)
            onFpsSliderChanged(e);
    }

    private void onAutoFpsToggled(ActionEvent e)
    {
        // Stored immediately; it takes effect on the next refresh, which setVisible(true)
        // triggers.
        viewer.settings.autoSetFps = autoFpsBox.isSelected();
    }

    private void onDefaultFps(ActionEvent e)
    {
        // Re-derives the rate from the current frame whether or not auto-set is enabled; the
        // slider change then stores it.
        updateFps();
    }

    private void onFpsSliderChanged(ChangeEvent e)
    {
        // The rate goes to appConfig, not settings; the value label and tooltip are kept in step
        // with the slider.
        viewer.appConfig.cineFrameRate = fpsSlider.getValue();
        fpsValueLabel.setText("" + fpsSlider.getValue());
        fpsSlider.setToolTipText("" + fpsSlider.getValue() + " fps");
    }

    private void onNoLoopChosen(ActionEvent e)
    {
        // Each radio handler re-reads the whole group through the getter rather than using a fixed
        // value, so the stored mode always matches the current selection.
        viewer.settings.cineLoopMode = getLoopMode();
    }

    private void onLoopingChosen(ActionEvent e)
    {
        viewer.settings.cineLoopMode = getLoopMode();
    }

    private void onSweepingChosen(ActionEvent e)
    {
        viewer.settings.cineLoopMode = getLoopMode();
    }

    private void onZoomFitChosen(ActionEvent e)
    {
        // The zoom mode is written from the current zoom selection, as in the loop handlers.
        viewer.settings.cineZoomMode = getZoomMode();
    }

    private void onFullSizeChosen(ActionEvent e)
    {
        viewer.settings.cineZoomMode = getZoomMode();
    }

    private void onSelSeriesChosen(ActionEvent e)
    {
        // The series mode is written from the current series selection, as in the loop handlers.
        viewer.settings.cineSeriesMode = getSeriesMode();
    }

    private void onAllSeriesChosen(ActionEvent e)
    {
        viewer.settings.cineSeriesMode = getSeriesMode();
    }

    private void onCurZoomChosen(ActionEvent e)
    {
        viewer.settings.cineZoomMode = getZoomMode();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox autoFpsBox;
    private JButton defaultFpsButton;
    private JRadioButton noLoopButton;
    private JRadioButton loopingButton;
    private JRadioButton sweepingButton;
    private JRadioButton zoomFitButton;
    private JRadioButton fullSizeButton;
    private JLabel fpsLabel;
    private JLabel loopModeLabel;
    private JLabel zoomModeLabel;
    private JSlider fpsSlider;
    private JLabel fpsValueLabel;
    private JPanel panel;
    private JLabel statusLabel;
    private JRadioButton allSeriesButton;
    private JRadioButton selSeriesButton;
    private JRadioButton curZoomButton;
    private JLabel movieModeLabel;
    private ButtonGroup loopGroup;
    private ButtonGroup zoomGroup;
    private ButtonGroup seriesGroup;
    /**
     * Unlike the other component fields this one is package-private, so other classes in this
     * package can reach it.
     */
    JLabel idleStatusLabel;
    // End of variables declaration//GEN-END:variables
}
