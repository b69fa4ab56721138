/*
 * Builds and drives the window/level (contrast) tool panel. Values reach the images by four
 * routes: typing a width and centre and pressing Enter, choosing a preset from the combo box, the
 * auto-window button, and the reset button, which resyncs the preview widget from the image. Each
 * route finds the active image panel's frame, adds that frame's pixel offset to preset or typed
 * centres, checks that the image is editable, and then either changes that one frame or every
 * frame in its series, depending on the apply-to-series toggle. The preset list is rebuilt per
 * modality by setPreset, with action listeners detached during the rebuild so that filling the
 * combo box does not itself apply a preset. Sensitivity and the series toggle are stored straight
 * into viewer.settings.
 */
package imageviewer.toolbar;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.filter.LutImageSet;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.presets.Preset;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;



import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toolbar panel for the window/level tool; it listens to its own buttons, combo box, text fields
 * and slider and sends each event to a private handler.
 */
public class WindowLevelPanel
		extends ToolPanel
		implements ActionListener, KeyListener, ChangeListener
{
    /**
     * Preview widget created in buildLayout and given the width and centre text fields; the
     * methods here move its cursor with setCursorValues, push that cursor to the images with
     * applyCursorToImages, or resync it from the image with updateFromImage or syncToImage.
     */
    public imageviewer.ui.WindowLevelPanel display = null;
    /**
     * Modality whose presets are currently loaded. It starts as "", so a later setPreset("")
     * leaves the initial list (only the no-preset entry) untouched.
     */
    private String presetName = "";
    private JLabel activeToolLabel;
    private JPanel titlePanel;
    private JLabel nameLabel;
    private JToggleButton applyToSeriesToggle;
    private JPanel buttonPanel;
    private JButton autoWinButton;
    private JPanel presetPanel;
    private JPanel previewPanel;
    private JTextField winLevelField;
    private JLabel presetsLabel;
    private JComboBox presetComboBox;
    private JButton resetWinButton;
    private JLabel sensitivityLabel;
    private JPanel sensitivityPanel;
    private JSlider sensitivitySlider;
    private JPanel winLevelPanel;
    private JLabel winLevelLabel;
    private JLabel winWidthLabel;
    private JTextField winWidthField;

    /**
     * Order matters: buildLayout creates the slider and the combo box that updateSensitivityLabel
     * and resetPresetList then use, and resetPresetList puts the no-preset entry at index 0.
     */
    public WindowLevelPanel(ImageViewer parent, Tool t) {
        super(parent, t);
        buildLayout();
        updateSensitivityLabel();

        resetPresetList();
    }

    @Override
    public void reset() {
        // Defaults of width 256 and centre 128 are used when there is no active panel or frame.
        ImagePanel selectedPanel = null;
        DicomFrame frame = null;
        DicomObject obj = null;
        String modality = "";
        double winWidth = 256;
        double winCenter = 128;

        selectedPanel = viewer.imagePanel.getActivePanel();

        if (selectedPanel != null) {
            frame = selectedPanel.getImageData();
            if (frame != null) {
                obj = frame.getDicomObject();
                // A preset width of 0 counts as "no preset", so the frame's tile X and Y values
                // stand in as width and centre.
                if (frame.getPresetWidth() != 0) {
                    winWidth = frame.getPresetWidth();
                    winCenter = frame.getPresetCenter();
                } else {
                    winWidth = frame.getTileX();
                    winCenter = frame.getTileY();
                }
            }
        }

        if (display != null) {
            display.resetRange();
            display.setCursorValues(winWidth, winCenter);
        }

        // With no DICOM object the modality is "", which makes setPreset load only the global
        // presets, provided the list is rebuilt at all.
        modality = "";
        if (obj != null)
            modality = obj.getModality();
        setPreset(modality);
    }

    /**
     * Maps the slider value v in -10..10 to 10^(v/10): 0 gives 1, 5 gives about 3.16, 10 gives 10
     * and -10 gives 0.1.
     */
    public double getSensitivityFactor() {
        return Math.pow(10, (((double)sensitivitySlider.getValue())/10));
    }

    /**
     * JComboBox returns -1 when nothing is selected.
     */
    private int getPresetIndex() {
        return presetComboBox.getSelectedIndex();
    }
 
    /**
     * The cast holds only for entries from index 1 upward; index 0 is the no-preset label string.
     */
    private Preset getSelectedPreset() {
        return (Preset)presetComboBox.getSelectedItem();
    }

    /**
     * Returns false while the toggle has not yet been created.
     */
    private boolean isApplyToWholeSeries() {
        if (applyToSeriesToggle == null)
            return false;

        return applyToSeriesToggle.isSelected();
    }

    /**
     * Adds the no-preset label as the next entry (index 0 after setPreset clears the box). Action
     * listeners are detached around addItem because adding the first item to an empty combo box
     * selects it and fires an action event, which would otherwise run onPresetChanged.
     */
    private void resetPresetList() {
        ActionListener[] listeners;
        int i;

        listeners = presetComboBox.getActionListeners();
        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.removeActionListener(listeners[i]);
            }
        }

        presetComboBox.addItem(viewer.appConfig.messages.getString("tool.windowLevel.noPresetLabel"));

        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.addActionListener(listeners[i]);
            }
        }
    }
 
    /**
     * Appends the global presets after whatever the box already holds, with listeners detached for
     * the same reason as in resetPresetList.
     */
    private void loadGlobalPresets() {
        Vector list;
        ActionListener[] listeners;
        int i;

        listeners = presetComboBox.getActionListeners();
        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.removeActionListener(listeners[i]);
            }
        }

        list = viewer.settings.windowLevelPresets.getGlobalPresets();

        for (i = 0; i < list.size(); i++) {
            presetComboBox.addItem(list.elementAt(i));
        }

        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.addActionListener(listeners[i]);
            }
        }
    }

    /**
     * Appends the presets registered for the given modality, again with the combo box's listeners
     * detached while items are added.
     */
    private void loadPresetsByName(String modality) {
        Vector list;
        ActionListener[] listeners;
        int i;

        listeners = presetComboBox.getActionListeners();
        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.removeActionListener(listeners[i]);
            }
        }

        list = viewer.settings.windowLevelPresets.getPresetsForModality(modality);

        for (i = 0; i < list.size(); i++) {
            presetComboBox.addItem(list.elementAt(i));
        }

        if (listeners != null) {
            for (i = 0; i < listeners.length; i++) {
                presetComboBox.addActionListener(listeners[i]);
            }
        }
    }
    
    /**
     * Applies the values typed into the two fields to the active frame. Nothing happens without an
     * active frame or when either field does not parse as an int.
     */
    private void applyTypedWindowLevel() {
        ImagePanel selectedPanel = null;
        DicomFrame frame = null;
        
        selectedPanel = viewer.imagePanel.getActivePanel();

        if (selectedPanel != null) {
            frame = selectedPanel.getImageData();
        }
        
        // The width is trimmed before the suffix check, the centre only after it; "400 HU" becomes
        // "400" either way.
        String winWidth = winWidthField.getText().trim();
        String winCenter = winLevelField.getText();

        // values may be typed with a trailing "HU" unit
        if (winWidth.toLowerCase().endsWith("hu")) {
            winWidth = winWidth.substring(0, winWidth.length() - "hu".length()).trim();
        }

        if (winCenter.toLowerCase().endsWith("hu")) {
            winCenter = winCenter.substring(0, winCenter.length() - "hu".length()).trim();
        }

        int _winWidth = 0, _winCenter = 0;
        // Any parse failure, including an empty field or a decimal such as "40.5", returns without
        // touching the images or the display.
        try {
            _winWidth = Integer.parseInt(winWidth);
            _winCenter = Integer.parseInt(winCenter);
        } catch (Exception ex) {
            return;
        }

        if (frame != null) {
            // Typed centres are relative to the frame's pixel offset: typing 40 with an offset of
            // 1024 moves the cursor to 1064 before it is applied to the images.
            display.setCursorValues(_winWidth, _winCenter + frame.getPixelOffset());
            display.applyCursorToImages();
        }
    }

    /**
     * Applies the preset chosen in the combo box. Index 0, the no-preset entry, only resyncs the
     * preview from the image and returns; index 1 and up read the selected Preset.
     */
    private void applyPreset(ActionEvent e, int presetIndex) {
        ImagePanel selectedPanel = null;
        DicomFrame frame = null;
        ImageSeries series = null;
        Vector instances = null;
        DicomFrame selectedFrame = null;
        Preset preset = null;

        selectedPanel = viewer.imagePanel.getActivePanel();

        if (selectedPanel != null) {
            frame = selectedPanel.getImageData();
            if (frame != null) {
                series = frame.getSeries();
                if (series != null)
                    instances = series.getInstances();
            }
        }

        if (presetIndex >= 1) {
            preset = getSelectedPreset();
        } else if (presetIndex == 0) {
            if (display != null)
                display.updateFromImage();
            return;
        }

        // In series mode every frame gets the first instance's pixel offset: a preset centre of 40
        // with a first-frame offset of 1024 stores 1064 on every frame.
        if (isApplyToWholeSeries()) {
            if (!viewer.imagePanel.checkEditable(true))
                return;

            selectedFrame = null;
            if (instances.size() > 0) {
                selectedFrame = (DicomFrame)instances.elementAt(0);
            }

            if (selectedFrame != null) {
                for (int i = 0; i < instances.size(); i++) {
                    ((DicomFrame)instances.elementAt(i)).setPresetWindow(preset.getWinWidth(), preset.getWinCenter() + selectedFrame.getPixelOffset());
                }
                display.setCursorValues(preset.getWinWidth(), preset.getWinCenter() + selectedFrame.getPixelOffset());
            } else {
                for (int i = 0; i < instances.size(); i++) {
                    ((DicomFrame)instances.elementAt(i)).setPresetWindow(preset.getWinWidth(), preset.getWinCenter());
                }
                display.setCursorValues(preset.getWinWidth(), preset.getWinCenter());
            }

            // Every frame is marked selected before the series refresh.
            for (int i = 0; i < instances.size(); i++) {
                ((DicomFrame)instances.elementAt(i)).setSelected(true);
            }
            
            viewer.imagePanel.refreshSeries(series, true);
        } else {
            // Single-frame mode adds only the active frame's own pixel offset and refreshes just
            // that frame.
            if (!viewer.imagePanel.checkEditable(true))
                return;

            if (frame != null) {
                frame.setPresetWindow(preset.getWinWidth(), preset.getWinCenter() + frame.getPixelOffset());
                display.setCursorValues(preset.getWinWidth(), preset.getWinCenter() + frame.getPixelOffset());
            } else {
                frame.setPresetWindow(preset.getWinWidth(), preset.getWinCenter());
                display.setCursorValues(preset.getWinWidth(), preset.getWinCenter());
            }

            frame.setSelected(true);
            
            viewer.imagePanel.refreshFrame(frame, true);
        }
    }

    /**
     * Rebuilds the preset list only when the modality differs from the one already loaded. The
     * panel's own listener is removed first so that clearing and refilling the box cannot apply a
     * preset; the final order is the no-preset entry, then the modality's presets (skipped for
     * ""), then the global presets.
     */
    public void setPreset(String modality) {
        if (presetComboBox != null) {
            if (!modality.equals(presetName)) {
                presetComboBox.removeActionListener(this);
                presetComboBox.removeAllItems();
                resetPresetList();
                if (modality.length() > 0)
                    loadPresetsByName(modality);
                loadGlobalPresets();
                presetComboBox.addActionListener(this);
                // Recording the modality here is what lets repeated calls with the same modality
                // skip the rebuild.
                presetName = modality;
            }
        }
    }

    /**
     * Changes the lookup table of the active frame or of its whole series: mode 1 computes a
     * window, mode 0 inverts; any other value changes no table but still reselects the frames and
     * resets their preset windows.
     */
    private void applyWindowMode(int mode) {
        ImagePanel selectedPanel = null;
        DicomFrame frame = null;
        ImageSeries series = null;
        Vector instances = null;
        DicomFrame f;

        selectedPanel = viewer.imagePanel.getActivePanel();

        if (selectedPanel != null) {
            frame = selectedPanel.getImageData();
            if (frame != null) {
                series = frame.getSeries();
                if (series != null)
                    instances = series.getInstances();
            }
        }

        if (isApplyToWholeSeries()) {
            if (!viewer.imagePanel.checkEditable(true))
                return;

            // The LutImageSet is built over all the series' instances, so the computed window or
            // inversion covers the set as a whole.
            LutImageSet lutSet = new LutImageSet(instances);
            if (mode == 1) {
                lutSet.computeWindow();
            } else if (mode == 0) {
                lutSet.invertAll();
            }
            
            // Each frame's preset window is refreshed from its own tile values after the table
            // change.
            for (int i = 0; i < instances.size(); i++) {
                f = (DicomFrame)instances.elementAt(i);
                f.setSelected(true);
                // Each frame's preset window is refreshed from its own tile values after the lookup table
                // change, so frames may end up with different windows.
                f.setPresetWindow(f.getTileX(), f.getTileY());
            }
            viewer.imagePanel.refreshSeries(series, true);

            // After an automatic window over a series no single width/centre is returned, so the
            // preview is reset and resynced from the image instead.
            if (mode == 1) {
                display.resetRange();
                display.syncToImage();
            }
        } else {
            if (!viewer.imagePanel.checkEditable(true))
                return;

            // For one frame, computeWindow's result is passed to the preview as width (index 0)
            // and centre (index 1), the same order used by the other setCursorValues calls.
            LutImageSet lutSet = new LutImageSet(frame);
            if (mode == 1) {
                double[] window = lutSet.computeWindow();
                display.setCursorValues(window[0], window[1]);
            } else if (mode == 0) {
                lutSet.invertAll();
            }
            
            frame.setSelected(true);
            frame.setPresetWindow(frame.getTileX(), frame.getTileY());
            viewer.imagePanel.refreshFrame(frame, true);
        }
    }

    /**
     * The sign comes from the stored setting, the number from the slider; they agree after
     * buildLayout because the slider is initialised from that setting. Zero and positive values
     * get a "+", so 3 shows "+3" and -2 shows "-2".
     */
    private void updateSensitivityLabel() {
		if (viewer.settings.windowLevelSensitivity >= 0)
			sensitivityLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.sensitivityLabel") + " +" + sensitivitySlider.getValue());
		else
			sensitivityLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.sensitivityLabel") + " " + sensitivitySlider.getValue());
	}

    /**
     * All components are created before any of them is configured, so later layout steps and
     * listeners can refer to any of them.
     */
    private void buildLayout() {
        titlePanel = new JPanel();
        activeToolLabel = new JLabel();
        nameLabel = new JLabel();
        applyToSeriesToggle = new JToggleButton();
        sensitivityPanel = new JPanel();
        sensitivitySlider = new JSlider();
        sensitivityLabel = new JLabel();
        winLevelPanel = new JPanel();
        winWidthField = new JTextField();
        winLevelLabel = new JLabel();
        winWidthLabel = new JLabel();
        winLevelField = new JTextField();
        previewPanel = new JPanel();
        buttonPanel = new JPanel();
        resetWinButton = new JButton();
        autoWinButton = new JButton();
        presetPanel = new JPanel();
        presetComboBox = new JComboBox();
        presetsLabel = new JLabel();

        setAlignmentX(0.0F);
        setAlignmentY(0.0F);
        setPreferredSize(new Dimension(150, 85));
        setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));

        titlePanel.setPreferredSize(new Dimension(155, 80));

        activeToolLabel.setFont(activeToolLabel.getFont().deriveFont(activeToolLabel.getFont().getStyle() | Font.BOLD));
        activeToolLabel.setText(viewer.appConfig.messages.getString("tool.activeToolLabel"));

        nameLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
        nameLabel.setIcon(SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale));

        org.jdesktop.layout.GroupLayout lb = new org.jdesktop.layout.GroupLayout(titlePanel);
        titlePanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
                .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                    .add(activeToolLabel)
                    .add(nameLabel, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE)));
        lb.setVerticalGroup(lb.createParallelGroup(1)
                .add(lb.createSequentialGroup().add(activeToolLabel).addPreferredGap(0)
                    .add(nameLabel).addContainerGap(46, Short.MAX_VALUE)));
        add(titlePanel);

        applyToSeriesToggle.setText(viewer.appConfig.messages.getString("tool.windowLevel.applyToWholeSeriesCaption"));
        applyToSeriesToggle.setAlignmentY(0.0F);
        // The toggle starts from the stored setting, so the series mode carries over between
        // panels.
        applyToSeriesToggle.setSelected(viewer.settings.applyContrastToSeries);
        applyToSeriesToggle.addActionListener(this);
        add(applyToSeriesToggle);

        sensitivityPanel.setPreferredSize(new Dimension(155, 80));

        // The range is set before the value so the stored sensitivity is not clamped to the
        // slider's default 0..100 range.
        sensitivitySlider.setMajorTickSpacing(1);
        sensitivitySlider.setMaximum(10);
        sensitivitySlider.setMinimum(-10);
        sensitivitySlider.setMinorTickSpacing(1);
        sensitivitySlider.setValue(viewer.settings.windowLevelSensitivity);
        // The listener is added after setValue, so the initial value does not run
        // onSensitivityChanged.
        sensitivitySlider.addChangeListener(this);

        sensitivityLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.sensitivityLabel"));

        lb = new org.jdesktop.layout.GroupLayout(sensitivityPanel);
        sensitivityPanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                .add(sensitivitySlider, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
                .add(sensitivityLabel))
            .addContainerGap(83, Short.MAX_VALUE)));
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(sensitivityLabel).addPreferredGap(0)
                .add(sensitivitySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(36, Short.MAX_VALUE)));
        add(sensitivityPanel);

        winLevelPanel.setPreferredSize(new Dimension(155, 80));

        // Both text fields report key presses, and Enter in either one applies both values
        // together.
        winWidthField.addKeyListener(this);

        winLevelLabel.setFont(winLevelLabel.getFont().deriveFont(winLevelLabel.getFont().getStyle() | Font.BOLD));
        winLevelLabel.setLabelFor(winLevelField);
        winLevelLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.winLevelLabel"));

        winWidthLabel.setFont(winWidthLabel.getFont().deriveFont(winWidthLabel.getFont().getStyle() | Font.BOLD));
        winWidthLabel.setLabelFor(winWidthField);
        winWidthLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.winWidthLabel"));

        winLevelField.addKeyListener(this);

        lb = new org.jdesktop.layout.GroupLayout(winLevelPanel);
        winLevelPanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup()
                .add(lb.createParallelGroup(1)
                    .add(winLevelLabel)
                    .add(winWidthLabel))
                .addPreferredGap(0)
                .add(lb.createParallelGroup(1)
                    .add(winLevelField, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                    .add(winWidthField, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE))
                .addContainerGap()));
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(lb.createParallelGroup(3)
                .add(winWidthLabel)
                .add(winWidthField,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(0)
            .add(lb.createParallelGroup(3)
                .add(winLevelField,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
                .add(winLevelLabel))
            .addContainerGap(34, Short.MAX_VALUE)));
        add(winLevelPanel);

        previewPanel.setAlignmentX(0.0F);
        previewPanel.setOpaque(false);
        previewPanel.setPreferredSize(new Dimension(80, 80));
        previewPanel.setLayout(new GridLayout(1, 1));

        // The border width; the display is sized 70 + 2 × 1 = 72 pixels each way so that a
        // 70-pixel area remains inside the border.
        int underscore = 1;

        display = new imageviewer.ui.WindowLevelPanel(viewer, winWidthField, winLevelField, 70 + (underscore * 2), 70 + (underscore * 2));
        display.setRange(0.0D, 512.0D, 0.0D, 256.0D);
        display.setBorder(new LineBorder(Color.white, underscore));
        display.setBackground(Color.black);
        display.setMarkerColor(Color.green);
        display.setMarkerOpaque(true);
        display.resetRange();
        display.syncToImage();
        previewPanel.add(display);
        add(previewPanel);

        resetWinButton.setText(viewer.appConfig.messages.getString("tool.windowLevel.resetWinCaption"));
        resetWinButton.setMargin(new Insets(0, 0, 0, 0));
        resetWinButton.setIcon(SwingUtils.loadScaledIcon("Delete.png", viewer.settings.iconScale));
        resetWinButton.addActionListener(this);

        autoWinButton.setText(viewer.appConfig.messages.getString("tool.windowLevel.autoWinCaption"));
        autoWinButton.setMargin(new Insets(0, 0, 0, 0));
        autoWinButton.setIcon(SwingUtils.loadScaledIcon("AutoWin.png", viewer.settings.iconScale));
        autoWinButton.addActionListener(this);

        lb = new org.jdesktop.layout.GroupLayout(buttonPanel);
        buttonPanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                .add(autoWinButton)
                .add(resetWinButton))
            .addContainerGap(-1, Short.MAX_VALUE)));
        lb.linkSize(new Component[] {autoWinButton, resetWinButton}, 1);
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(autoWinButton).addPreferredGap(0)
                .add(resetWinButton)
            .addContainerGap(-1, Short.MAX_VALUE)));
        lb.linkSize(new Component[] {autoWinButton, resetWinButton}, 2);

        add(buttonPanel);
  
        // The combo box listener added here is the one setPreset removes and re-adds around each
        // rebuild.
        presetComboBox.addActionListener(this);

        presetsLabel.setLabelFor(presetComboBox);
        presetsLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.presetsLabel"));

        lb = new org.jdesktop.layout.GroupLayout(presetPanel);
        presetPanel.setLayout(lb);
        lb.setHorizontalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(lb.createParallelGroup(1)
                .add(presetsLabel)
                .add(presetComboBox, 0, 127, Short.MAX_VALUE))
            .addContainerGap()));
        lb.setVerticalGroup(lb.createParallelGroup(1)
            .add(lb.createSequentialGroup().add(presetsLabel).addPreferredGap(0)
                .add(presetComboBox, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
                .addContainerGap(23, Short.MAX_VALUE)));
        add(presetPanel);
    }
  
    /**
     * Routes each action event to its handler by comparing the source against the panel's own
     * components.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == applyToSeriesToggle)
            onApplyToggled(e);
        else if (e.getSource() == resetWinButton)
            onResetWin(e);
        else if (e.getSource() == autoWinButton)
            onAutoWin(e);
        else if (e.getSource() == presetComboBox)
            onPresetChanged(e);
    }
  
    /**
     * Only keyPressed is used; the release and typed callbacks are left empty.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getSource() == winWidthField)
            onWinWidthKey(e);
        else if (e.getSource() == winLevelField)
            onWinLevelKey(e);
    }

    public void keyReleased(KeyEvent e) { }
    public void keyTyped(KeyEvent e) { }

    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == sensitivitySlider)
            onSensitivityChanged(e);
    }

    // event handlers
    private void onPresetChanged(ActionEvent e) {
        applyPreset(e, getPresetIndex());
    }

    /**
     * Runs on every slider movement, relabelling with an explicit sign for zero and above and
     * storing the new value in settings at once.
     */
    private void onSensitivityChanged(ChangeEvent e) {
        String extra = "" + sensitivitySlider.getValue();
        if (sensitivitySlider.getValue() >= 0)
            extra = "+" + extra;
        sensitivityLabel.setText(viewer.appConfig.messages.getString("tool.windowLevel.sensitivityLabel") + " " + extra);
        viewer.settings.windowLevelSensitivity = sensitivitySlider.getValue();
    }

    /**
     * Stores the toggle state so later preset and auto-window actions, and a rebuilt panel, use
     * the same mode.
     */
    private void onApplyToggled(ActionEvent e) {
        viewer.settings.applyContrastToSeries = applyToSeriesToggle.isSelected();
    }

    /**
     * Auto-window uses mode 1, which computes the window from the image data.
     */
    private void onAutoWin(ActionEvent e) {
        applyWindowMode(1);
    }

    /**
     * Only resyncs the preview from the image; the frames' preset windows are left as they are.
     */
    private void onResetWin(ActionEvent e) {
        if (display != null)
            display.updateFromImage();
    }

    private void onWinWidthKey(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            applyTypedWindowLevel();
        }
    }

    private void onWinLevelKey(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            applyTypedWindowLevel();
        }
    }
}
