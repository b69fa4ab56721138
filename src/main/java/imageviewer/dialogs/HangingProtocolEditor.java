/*
 * Modal dialog that creates a new hanging protocol or edits an existing one: its name,
 * study-description and modality matching, a grid of display panels, which prior studies to load,
 * per-panel series matching and image tiling, and optional mouse-tool presets. The constructor
 * builds the widgets in initComponents, fills them from the protocol (or from defaults when it is
 * null) in initFormValues, then builds the tool menu items. Per-panel settings live in the
 * panelRules map keyed by panel number. The form shows one panel at a time through showPanelRule
 * and writes it back through savePanelRule whenever the grid or the shown panel changes. saveRule
 * validates everything, writes the form into the protocol, registers a new protocol, and closes
 * the dialog.
 */
package imageviewer.dialogs;

import org.jdesktop.layout.GroupLayout;
import imageviewer.ImageViewer;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.hangingprotocol.HangingProtocolRule;
import imageviewer.ui.TilingPanel;
import imageviewer.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

/**
 * Implements ActionListener for the tool menu items: actionPerformed only compares the event
 * source against those items. Every other widget gets its own small listener object, built with a
 * reference to this dialog, in initComponents.
 */
public class HangingProtocolEditor extends JDialog implements ActionListener {
    /**
     * Form widgets, all created and laid out in initComponents; every method that reads or sets
     * them depends on that having run first, which the constructor's call order ensures.
     */
    private JButton cancelButton;
    private JComboBox studyDescrCombo;
    private JComboBox modalityCombo;
    private JComboBox seriesNumberCombo;
    private ButtonGroup hangingGroup;
    private JButton rightToolButton;
    private ButtonGroup studyGroup;
    private JLabel useImageTilingLabel;
    private JLabel whichStudyLabel;
    private JCheckBox priorStudy2Check;
    private JPanel tilingHostPanel;
    private JPanel rulePanel;
    private JCheckBox priorStudy1Check;
    private JLabel seriesDescrLabel;
    private JLabel lateralityLabel;
    private JRadioButton firstPriorRadio;
    private JPanel seriesHangingPanel;
    private JRadioButton curStudyRadio;
    private JLabel seriesNumberLabel;
    private JLabel viewPositionLabel;
    private JCheckBox enableMouseToolsCheck;
    private JRadioButton customHangingRadio;
    private JRadioButton autoHangingRadio;
    private JLabel bodyPartLabel;
    private JComboBox bodyPartCombo;
    private JButton leftToolButton;
    private JPanel priorStudiesPanel;
    private JComboBox seriesDescrCombo;
    private JLabel ruleNameLabel;
    private JTextField ruleNameField;
    private JLabel studyDescrLabel;
    private JComboBox viewPositionCombo;
    private JLabel modalityLabel;
    private JRadioButton secondPriorRadio;
    private JComboBox lateralityCombo;
    private JButton wheelToolButton;
    private JPanel mouseToolsPanel;
    private JTextField columnsField;
    private JComboBox layoutCombo;
    private JButton okButton;
    private JTextField panelNumberField;
    private JLabel panelNumberLabel;
    private JTextField rowsField;
    private JLabel rowsLabel;
    private JTextField studyDescrField;
    private JTextField seriesDescrField;
    private TilingPanel tilingPanel;
    private JPanel gridPanel;
    private JLabel columnsLabel;
    private JTextField seriesNumberField;

    private ImageViewer viewer = null;
    /**
     * Column and row counts of the panel grid as last parsed by validateGridInput. They start at 1
     * and are assigned even when the parsed value is then rejected as out of range, so they are
     * only meaningful right after a successful validation, which is how applyGridSelection and
     * saveRule use them.
     */
    private int columns = 1;
    private int rows = 1;
    /**
     * Name given by the caller, shown in the name field by initComponents; saveRule replaces it
     * with the trimmed text of that field before checking it.
     */
    private String ruleName = "";
    /**
     * Per-panel rules keyed by the panel number as a decimal string ("1", "2", ...). getPanelRule
     * adds entries on demand and nothing removes them, so after shrinking the grid the map can
     * still hold rules for panels that no longer exist; saveRule filters those out by number.
     */
    private Hashtable panelRules = new Hashtable();
    /**
     * Base icons for the three tool buttons: the scaled mouse-button image with a triangle added,
     * made in initComponents. Each setXToolIcon combines its base with the current tool's icon, so
     * these must exist before the first updateXToolButton call.
     */
    private ImageIcon leftToolIcon = null;
    private ImageIcon rightToolIcon = null;
    private ImageIcon wheelToolIcon = null;
    /**
     * Radio menu items for the left-button tool popup. actionPerformed identifies a choice by
     * comparing the event source with each of these, and syncLeftToolSelection ticks the one
     * matching leftToolMode before the popup opens.
     */
    private JRadioButtonMenuItem leftSelectStackItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftZoomAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftMagnifierItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftPanItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftShutterItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftWindowLevelItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem left3dCursorItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftSelectAnnotItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftCalibrateItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftDistanceItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftRectAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftEllipseAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAngleOneItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAngleTwoItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftDensityItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotLineItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotPolylineItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotInterpItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotFreeHandItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotEllipseItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotRectItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem leftAnnotTextItem = new JRadioButtonMenuItem();    
    /**
     * Radio menu items for the right-button popup, separate objects from the left ones because a
     * Swing component can belong to only one container at a time and both popups need their own
     * copies.
     */
    private JRadioButtonMenuItem rightSelectStackItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightZoomAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightMagnifierItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightPanItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightShutterItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightWindowLevelItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem right3dCursorItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightSelectAnnotItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightCalibrateItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightDistanceItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightRectAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightEllipseAreaItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAngleOneItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAngleTwoItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightDensityItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotLineItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotPolylineItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotInterpItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotFreeHandItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotEllipseItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotRectItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem rightAnnotTextItem = new JRadioButtonMenuItem();
    
    /**
     * The only two wheel choices; they map to the wheel mode strings "SelectStack" and "Zoom" in
     * actionPerformed.
     */
    private JRadioButtonMenuItem wheelStackItem = new JRadioButtonMenuItem();
    private JRadioButtonMenuItem wheelZoomInOutItem = new JRadioButtonMenuItem();
    
    /**
     * Current tool choices as mode strings. These strings, not the menu items' ticked state, are
     * what the buttons display and what saveRule stores. The values here are the defaults for a
     * new protocol; initFormValues replaces them from an existing one.
     */
    private String leftToolMode = "SelectStack";
    private String rightToolMode = "WindowLevel";
    private String wheelToolMode = "SelectStack";
    /**
     * Protocol being edited, or null when the dialog creates a new one; in the null case saveRule
     * assigns a freshly built protocol here once the name checks pass.
     */
    private HangingProtocol rule = null;

    /**
     * super(parent, true) makes the dialog modal to parent. The order of the calls matters:
     * initComponents creates the widgets and the base icons that initFormValues and the
     * updateXToolButton calls need, and the menu items are built last with default ticks, which
     * syncXToolSelection later brings in line with the mode strings whenever a popup opens.
     */
    public HangingProtocolEditor(ImageViewer viewer, Dialog parent, HangingProtocol rule, String ruleName) {
        super(parent, true);
        this.viewer = viewer;
        this.rule = rule;
        this.ruleName = ruleName;

        initComponents();
        initFormValues();
        createLeftToolMenuItems();
        createRightToolMenuItems();
        createWheelToolMenuItems();

        // Making OK the root pane's default button lets Enter in the form trigger it.
        okButton.setDefaultCapable(true);
        this.getRootPane().setDefaultButton(okButton);
        // Positioned after initComponents has called pack, so the dialog's final size is known
        // here.
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Fills a combo with the grid-layout captions. The item order carries meaning:
     * applyLayoutToTiling, savePanelRule and showPanelRule all translate between combo index and a
     * width/height pair by position, so index 1, the 1x2 caption, yields width 2 and height 1.
     * Inserting or reordering a caption shifts every one of those tables.
     */
    public void populateDisplayModeCombo(JComboBox targetCombo) {
        targetCombo.setFont(SwingUtils.defaultFont);
        targetCombo.addItem(viewer.appConfig.messages.getString("display.1x1ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.1x2ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.2x1ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.2x2ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.2x3ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.3x3ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.4x2ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.4x3ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.4x4ModeCaption"));
        targetCombo.addItem(viewer.appConfig.messages.getString("display.4x5ModeCaption"));
    }
    
    /**
     * Adds the three matching choices in a fixed order. Callers store the selected index directly
     * as a match type and restore it with setSelectedIndex, so 0 means any value, 1 contains and 2
     * equals; changing the order would change the meaning of every stored type.
     */
    public void populateMatchingTypeCombo(JComboBox targetCombo) {
        targetCombo.setFont(SwingUtils.defaultFont);
        targetCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"));
        targetCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.containsLabel"));
        targetCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.equalsLabel"));
    }
    
    /**
     * Index 0 is the any-value label and the rest are modality codes. saveRule stores the selected
     * code as the protocol's series description with match type 2, and initFormValues finds it
     * again by exact string comparison starting at index 1.
     */
    public void populateModalityCombo() {
        modalityCombo.setFont(SwingUtils.defaultFont);
        modalityCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"));
        modalityCombo.addItem("CR");
        modalityCombo.addItem("CT");
        modalityCombo.addItem("DX");
        modalityCombo.addItem("ES");
        modalityCombo.addItem("MG");
        modalityCombo.addItem("MR");
        modalityCombo.addItem("NM");
        modalityCombo.addItem("OT");
        modalityCombo.addItem("PT");
        modalityCombo.addItem("PX");
        modalityCombo.addItem("RF");
        modalityCombo.addItem("RTDOSE");
        modalityCombo.addItem("RTIMAGE");
        modalityCombo.addItem("RTPLAN");
        modalityCombo.addItem("RTRECORD");
        modalityCombo.addItem("RTSTRUCT");
        modalityCombo.addItem("SC");
        modalityCombo.addItem("US");
        modalityCombo.addItem("XA");
    }
    
    /**
     * Index 0 means any body part. savePanelRule stores the selected item text as the first match
     * value and showPanelRule looks it up by exact comparison, so a stored value missing from this
     * list leaves the combo's selection unchanged.
     */
    public void populateBodyPartCombo() {
        bodyPartCombo.setFont(SwingUtils.defaultFont);
        bodyPartCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"));
        bodyPartCombo.addItem("ABDOMEN");
        bodyPartCombo.addItem("ANKLE");
        bodyPartCombo.addItem("ARM");
        bodyPartCombo.addItem("BREAST");
        bodyPartCombo.addItem("CHEST");
        bodyPartCombo.addItem("CLAVICLE");
        bodyPartCombo.addItem("COCCYX");
        bodyPartCombo.addItem("CSPINE");
        bodyPartCombo.addItem("ELBOW");
        bodyPartCombo.addItem("EXTREMITY");
        bodyPartCombo.addItem("FOOT");
        bodyPartCombo.addItem("HAND");
        bodyPartCombo.addItem("HEAD");
        bodyPartCombo.addItem("HEART");
        bodyPartCombo.addItem("HIP");
        bodyPartCombo.addItem("JAW");
        bodyPartCombo.addItem("KNEE");
        bodyPartCombo.addItem("LEG");
        bodyPartCombo.addItem("LSPINE");
        bodyPartCombo.addItem("NECK");
        bodyPartCombo.addItem("PELVIS");
        bodyPartCombo.addItem("SKULL");
        bodyPartCombo.addItem("SHOULDER");
        bodyPartCombo.addItem("SSPINE");
        bodyPartCombo.addItem("TSPINE");
    }

    /**
     * The labels add a description after the code, so savePanelRule saves "R" or "L" for index 1
     * or 2 rather than the item text, and showPanelRule maps a stored value back to the index
     * case-insensitively.
     */
    public void populateLateralityCombo() {
        lateralityCombo.setFont(SwingUtils.defaultFont);
        lateralityCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"));
        lateralityCombo.addItem("R (Right)");
        lateralityCombo.addItem("L (Left)");
    }

    /**
     * initComponents makes this combo editable, so these entries are suggestions; savePanelRule
     * reads the editor text, which lets a typed position that is not in the list be stored.
     */
    public void populateViewPositionCombo() {
        viewPositionCombo.setFont(SwingUtils.defaultFont);
        viewPositionCombo.addItem(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"));
        viewPositionCombo.addItem("AP");
        viewPositionCombo.addItem("PA");
        viewPositionCombo.addItem("LL");
        viewPositionCombo.addItem("RL");
        viewPositionCombo.addItem("RLD");
        viewPositionCombo.addItem("LLD");
        viewPositionCombo.addItem("RLO");
        viewPositionCombo.addItem("LLO");
    }
    
    /**
     * Fills the form from rule, or sets defaults when rule is null. In the edit case the panel
     * rules are copied into panelRules before the grid is built, so the tiling of each panel and
     * the details of panel 1 come from the stored rules; the per-panel combos are reset first and
     * then set again by showPanelRule for panel 1.
     */
    public void initFormValues() {
        if (rule == null) {
            // Defaults for a new protocol: every matcher at any value with its text field empty
            // and disabled, automatic hanging selected, and mouse-tool presets off.
            studyDescrCombo.setSelectedIndex(0);
            studyDescrField.setText("");
            studyDescrField.setEnabled(false);
            modalityCombo.setSelectedIndex(0);
            bodyPartLabel.setEnabled(false);
            bodyPartCombo.setSelectedIndex(0);
            lateralityLabel.setEnabled(false);
            lateralityCombo.setSelectedIndex(0);
            viewPositionLabel.setEnabled(false);
            viewPositionCombo.setSelectedIndex(0);
            seriesDescrLabel.setEnabled(false);
            seriesDescrCombo.setSelectedIndex(0);
            seriesDescrField.setText("");
            seriesDescrField.setEnabled(false);
            seriesNumberLabel.setEnabled(false);
            seriesNumberCombo.setSelectedIndex(0);
            seriesNumberField.setText("");
            seriesNumberField.setEnabled(false);
            panelNumberLabel.setEnabled(false);
            panelNumberField.setEnabled(false);
            // The fields show 2 columns and 1 row and setGrid receives the same (columns, rows)
            // pair, but this class's columns and rows fields stay at 1 until validateGridInput
            // parses the text, which saveRule does before using them.
            rowsField.setText("1");
            columnsField.setText("2");
            autoHangingRadio.setSelected(true);
            customHangingRadio.setSelected(false);
            tilingPanel.setGrid(2, 1);
            tilingPanel.selectPanel(0);
            // getPanelRule creates rule 1 on demand, so showPanelRule always gets an object; with
            // automatic hanging selected it fills the panel widgets but leaves them disabled.
            showPanelRule(getPanelRule(1));
            enableMouseToolsCheck.setSelected(false);
            leftToolButton.setEnabled(false);
            rightToolButton.setEnabled(false);
            wheelToolButton.setEnabled(false);
            // The buttons show the default mode strings declared with the fields.
            updateLeftToolButton();
            updateRightToolButton();
            updateWheelToolButton();
        } else {
            ruleNameField.setText(rule.getName());
            // Modality is kept in the protocol's series match type and description. Type 0 selects
            // the any-value entry, type 2 searches the codes for the stored description; any other
            // type, or a description not found among the codes, leaves the combo's current
            // selection.
            if (rule.getSeriesMatchType() == 0) {
                modalityCombo.setSelectedIndex(0);
            } else if (rule.getSeriesMatchType() == 2) {
                String seriesDescription = rule.getSeriesDescription();
                for (int i = 1; i < modalityCombo.getItemCount(); i++) {
                    if (((String) modalityCombo.getItemAt(i)).equals(seriesDescription)) {
                        modalityCombo.setSelectedIndex(i);
                        break;
                    }
                }
            }
            // The stored study match type is used directly as the combo index, relying on the
            // any/contains/equals order of populateMatchingTypeCombo; a type outside 0 to 2 would
            // make setSelectedIndex throw IllegalArgumentException.
            studyDescrCombo.setSelectedIndex(rule.getStudyMatchType());
            if (rule.getStudyMatchType() > 0) {
                studyDescrField.setEnabled(true);
                studyDescrField.setText(rule.getStudyDescription());
            } else {
                studyDescrField.setEnabled(false);
                studyDescrField.setText("");
            }
            // The first and second prior-study checkboxes are kept in the protocol's selectable
            // and visible flags, and automatic versus custom hanging in its enabled flag; saveRule
            // writes the same flags back.
            priorStudy1Check.setSelected(rule.isSelectable());
            priorStudy2Check.setSelected(rule.isVisible());
            if (rule.isEnabled()) {
                autoHangingRadio.setSelected(true);
                customHangingRadio.setSelected(false);
            } else {
                autoHangingRadio.setSelected(false);
                customHangingRadio.setSelected(true);
            }
            // Each stored panel rule goes into panelRules as the result of its clone() call, under
            // its number as a string; the form edits these map entries, and saveRule later clears
            // the protocol's rules and adds entries from this map.
            Vector rules = rule.getRules();
            for (int i = 0; i < rules.size(); i++) {
                HangingProtocolRule panelRule = (HangingProtocolRule) rules.elementAt(i);
                panelRules.put("" + panelRule.getNumber(), panelRule.clone());
            }
            // These resets happen before showPanelRule runs, which then sets each of these combos
            // again from panel 1's rule.
            bodyPartCombo.setSelectedIndex(0);
            lateralityCombo.setSelectedIndex(0);
            viewPositionCombo.setSelectedIndex(0);
            seriesDescrCombo.setSelectedIndex(0);
            seriesDescrField.setText("");
            seriesDescrField.setEnabled(false);
            seriesNumberCombo.setSelectedIndex(0);
            seriesNumberField.setText("");
            seriesNumberField.setEnabled(false);
            // Grid size is kept in the protocol's third and fourth match types: third is the
            // column count, fourth the row count, matching what saveRule writes.
            rowsField.setText("" + rule.getFourthMatchType());
            columnsField.setText("" + rule.getThirdMatchType());
            tilingPanel.setGrid(rule.getThirdMatchType(), rule.getFourthMatchType());
            // Restores the image tiling of each grid panel, passing maximum images as width and
            // minimum images as height. For a 2x2 grid this visits indices 0 to 3 and asks for
            // rules 1 to 4; getPanelRule creates any that are missing, so every visited panel ends
            // up with a map entry.
            for (int i = 0; i < (rule.getThirdMatchType() * rule.getFourthMatchType()); i++) {
                HangingProtocolRule panelRule = getPanelRule(i + 1);
                if (panelRule != null) {
                    tilingPanel.setPanelTiling(i, panelRule.getMaximumImages(), panelRule.getMinimumImages());
                } else {
                    tilingPanel.setPanelTiling(i, 1, 1);
                }
            }
            tilingPanel.selectPanel(0);
            showPanelRule(getPanelRule(1));
            // The protocol's selected flag records whether mouse-tool presets are on; the three
            // tool buttons are clickable only when it is true.
            enableMouseToolsCheck.setSelected(rule.isSelected());
            leftToolButton.setEnabled(rule.isSelected());
            rightToolButton.setEnabled(rule.isSelected());
            wheelToolButton.setEnabled(rule.isSelected());
            // Tool mode strings come straight from the protocol; a string that none of the
            // updateXToolButton branches recognises leaves that button with its initial caption
            // and base icon.
            leftToolMode = rule.getLeftToolName();
            rightToolMode = rule.getRightToolName();
            wheelToolMode = rule.getWheelToolName();
            updateLeftToolButton();
            updateRightToolButton();
            updateWheelToolButton();
        }
    }

    /**
     * Copies one panel rule into the per-panel widgets and sets their enabled state: every widget
     * follows the custom-hanging radio, and the first and second prior radios also need their
     * prior-study checkbox. A null rule leaves the form untouched. Any widget a branch below does
     * not set keeps what the previously shown panel left in it.
     */
    public void showPanelRule(HangingProtocolRule panelRule) {
        if (panelRule != null) {
            tilingPanel.setEnabled(customHangingRadio.isSelected());
            whichStudyLabel.setEnabled(customHangingRadio.isSelected());
            curStudyRadio.setEnabled(customHangingRadio.isSelected());
            firstPriorRadio.setEnabled(customHangingRadio.isSelected() && priorStudy1Check.isSelected());
            secondPriorRadio.setEnabled(customHangingRadio.isSelected() && priorStudy2Check.isSelected());
            // Comparison level 0, 1 or 2 selects the current, first-prior or second-prior radio;
            // savePanelRule writes the same numbers back, and another level leaves the radios as
            // they were.
            if (panelRule.getComparisonLevel() == 0) {
                curStudyRadio.setSelected(true);
            } else if (panelRule.getComparisonLevel() == 1) {
                firstPriorRadio.setSelected(true);
            } else if (panelRule.getComparisonLevel() == 2) {
                secondPriorRadio.setSelected(true);
            }
            bodyPartLabel.setEnabled(customHangingRadio.isSelected());
            // A non-zero first match type means a body part was stored; the loop starts at 1 so
            // the any-value label can never match.
            if (panelRule.getFirstMatchType() != 0) {
                String seriesDescription = panelRule.getFirstMatchValue();
                for (int i = 1; i < bodyPartCombo.getItemCount(); i++) {
                    if (seriesDescription.equals((String) bodyPartCombo.getItemAt(i))) {
                        bodyPartCombo.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                bodyPartCombo.setSelectedIndex(0);
            }
            bodyPartCombo.setEnabled(customHangingRadio.isSelected());
            lateralityLabel.setEnabled(customHangingRadio.isSelected());
            // Laterality is stored as a bare R or L, so a stored "l" still selects index 2; any
            // other value leaves the previous panel's selection.
            if (panelRule.getSecondMatchType() == 0) {
                lateralityCombo.setSelectedIndex(0);
            } else {
                String laterality = panelRule.getSecondMatchValue();
                if (laterality.equalsIgnoreCase("R")) {
                    lateralityCombo.setSelectedIndex(1);
                } else if (laterality.equalsIgnoreCase("L")) {
                    lateralityCombo.setSelectedIndex(2);
                }
            }
            lateralityCombo.setEnabled(customHangingRadio.isSelected());
            viewPositionLabel.setEnabled(customHangingRadio.isSelected());
            if (panelRule.getThirdMatchType() == 0) {
                viewPositionCombo.setSelectedIndex(0);
            } else {
                // setSelectedItem on an editable combo also accepts a value that is not among the
                // items, so a view position typed earlier reappears exactly as typed.
                viewPositionCombo.setSelectedItem(panelRule.getThirdMatchValue());
            }
            viewPositionCombo.setEnabled(customHangingRadio.isSelected());
            seriesDescrLabel.setEnabled(customHangingRadio.isSelected());
            // Series description and series number use the stored match type as the combo index,
            // like the study description. Their text fields are enabled only for contains or
            // equals while custom hanging is selected, and are cleared otherwise.
            seriesDescrCombo.setSelectedIndex(panelRule.getFourthMatchType());
            seriesDescrCombo.setEnabled(customHangingRadio.isSelected());
            if (panelRule.getFourthMatchType() > 0) {
                seriesDescrField.setEnabled(customHangingRadio.isSelected());
                seriesDescrField.setText(panelRule.getFourthMatchValue());
            } else {
                seriesDescrField.setEnabled(false);
                seriesDescrField.setText("");
            }
            seriesNumberLabel.setEnabled(customHangingRadio.isSelected());
            seriesNumberCombo.setSelectedIndex(panelRule.getFifthMatchType());
            seriesNumberCombo.setEnabled(customHangingRadio.isSelected());
            if (panelRule.getFifthMatchType() > 0) {
                seriesNumberField.setEnabled(customHangingRadio.isSelected());
                seriesNumberField.setText(panelRule.getFifthMatchValue());
            } else {
                seriesNumberField.setEnabled(false);
                seriesNumberField.setText("");
            }
            panelNumberLabel.setEnabled(customHangingRadio.isSelected());
            panelNumberField.setEnabled(customHangingRadio.isSelected());
            // savePanelRule, saveRule and onPanelNumberEdited read this field to decide which rule
            // the form belongs to, so it has to show the number of the rule on screen.
            panelNumberField.setText("" + panelRule.getNumber());
            // Converts the stored maximum/minimum images pair back into a layout index, the
            // inverse of the table in savePanelRule; for example maximum 4 and minimum 3 give
            // index 7, the 4x3 caption. A pair not in the table, such as 3 and 1, falls back to
            // index 0.
            int comboIndex = 0;
            int maxCount = panelRule.getMaximumImages();
            int minCount = panelRule.getMinimumImages();
            if ((maxCount == 1) && (minCount == 1)) {
                comboIndex = 0;
            } else if ((maxCount == 1) && (minCount == 2)) {
                comboIndex = 2;
            } else if ((maxCount == 2) && (minCount == 1)) {
                comboIndex = 1;
            } else if ((maxCount == 2) && (minCount == 2)) {
                comboIndex = 3;
            }
              else if ((maxCount == 2) && (minCount == 3)) {
                comboIndex = 4;
            } else if ((maxCount == 3) && (minCount == 3)) {
                comboIndex = 5;
            } else if ((maxCount == 4) && (minCount == 2)) {
                comboIndex = 6;
            } else if ((maxCount == 4) && (minCount == 3)) {
                comboIndex = 7;
            } else if ((maxCount == 4) && (minCount == 4)) {
                comboIndex = 8;
            } else if ((maxCount == 4) && (minCount == 5)) {
                comboIndex = 9;
            }
            useImageTilingLabel.setEnabled(customHangingRadio.isSelected());
            layoutCombo.setEnabled(customHangingRadio.isSelected());
            layoutCombo.setSelectedIndex(comboIndex);
        }
    }

    /**
     * Configures every left-tool item with its caption key and icon file, passing this dialog as
     * the last argument, then groups them so only one can be ticked. Only the measurement and
     * annotation items allowed by the settings join the group; the 3D cursor item always joins,
     * although showLeftToolPopup lists it only when that setting is on.
     */
    private void createLeftToolMenuItems() {
        viewer.configureButton(leftSelectStackItem, "tool.selectStack.name",  null, null,
            "Select.gif", true, true, this);
        viewer.configureButton(leftZoomAreaItem, "tool.zoomArea.name", null, null,
            "ZoomArea.gif", true, true, this);
        viewer.configureButton(leftMagnifierItem, "tool.magnifier.name", null, null,
            "Zoom.gif", true, true, this);
        viewer.configureButton(leftPanItem, "tool.pan.name", null, null,
            "Pan.gif", true, true, this);
        viewer.configureButton(leftShutterItem, "tool.shutter.name", null, null,
            "Shutter.png", true, true, this);
        viewer.configureButton(leftWindowLevelItem, "tool.windowLevel.name", null, null,
            "Contrast.png", true, true, this);
        viewer.configureButton(left3dCursorItem, "tool.3dCursor.name", null, null,
            "3DCursor.png", true, true, this);
            viewer.configureButton(leftSelectAnnotItem, "tool.selectAnnot.name", null, null,
                "SelectAnnot.png", true, true, this);
            viewer.configureButton(leftCalibrateItem, "tool.measCalibrate.name", null, null,
                "Calibrate.png", true, true, this);
            viewer.configureButton(leftDistanceItem, "tool.measDist.name", null, null,
                "Distance.png", true, true, this);
            viewer.configureButton(leftRectAreaItem, "tool.measRectArea.name", null, null,
                "RectArea.gif", true, true, this);
            viewer.configureButton(leftEllipseAreaItem, "tool.measElliptArea.name", null, null,
                "ElliptArea.gif", true, true, this);
            viewer.configureButton(leftAngleOneItem, "tool.measAngleOne.name", null, null,
                "Angle.gif", true, true, this);
            viewer.configureButton(leftAngleTwoItem, "tool.measAngleTwo.name", null, null,
                "Angle.gif", true, true, this);
            viewer.configureButton(leftDensityItem, "tool.measDens.name", null, null,
                "Density.gif", true, true, this);
            viewer.configureButton(leftAnnotLineItem, "tool.annotLine.name", null, null,
                "AnnotLine.png", true, true, this);
            viewer.configureButton(leftAnnotPolylineItem, "tool.annotPolyline.name", null, null,
                "AnnotPolyline.png", true, true, this);
            viewer.configureButton(leftAnnotInterpItem, "tool.annotInterpLine.name", null, null,
                "AnnotInterp.png", true, true, this);
            viewer.configureButton(leftAnnotFreeHandItem, "tool.annotFreeHandLine.name", null, null,
                "AnnotFreeHand.png", true, true, this);
            viewer.configureButton(leftAnnotEllipseItem, "tool.annotEllipse.name", null, null,
                "AnnotEllipse.png", true, true, this);
            viewer.configureButton(leftAnnotRectItem, "tool.annotRect.name", null, null,
                "AnnotRect.png", true, true, this);
            viewer.configureButton(leftAnnotTextItem, "tool.annotText.name", null, null,
                "AnnotText.png", true, true, this);
            
        // The group is local, but each member's button model keeps a reference to it, so the
        // single-selection rule still holds after this method returns.
        ButtonGroup toolGroup = new ButtonGroup();

        toolGroup.add(leftSelectStackItem);
        toolGroup.add(leftZoomAreaItem);
        toolGroup.add(leftMagnifierItem);
        toolGroup.add(leftPanItem);
        toolGroup.add(leftShutterItem);
        toolGroup.add(leftWindowLevelItem);
        toolGroup.add(left3dCursorItem);
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled) {
            toolGroup.add(leftSelectAnnotItem);
            };
        if (viewer.settings.measToolsEnabled) {
                toolGroup.add(leftCalibrateItem);
                toolGroup.add(leftDistanceItem);
                toolGroup.add(leftRectAreaItem);
                toolGroup.add(leftEllipseAreaItem);
                toolGroup.add(leftAngleOneItem);
                toolGroup.add(leftAngleTwoItem);
                toolGroup.add(leftDensityItem);
                }
            if (viewer.settings.annotToolsEnabled) {
                toolGroup.add(leftAnnotLineItem);
                toolGroup.add(leftAnnotPolylineItem);
                toolGroup.add(leftAnnotInterpItem);
                toolGroup.add(leftAnnotFreeHandItem);
                toolGroup.add(leftAnnotEllipseItem);
                toolGroup.add(leftAnnotRectItem);
                toolGroup.add(leftAnnotTextItem);
                }

        // Initial tick only; syncLeftToolSelection replaces it from leftToolMode each time the
        // popup opens.
        leftSelectStackItem.setSelected(true);
    }

    /**
     * Same setup as for the left tool, using the right-tool items and the same settings checks;
     * the default tick here is window/level, matching the default rightToolMode.
     */
    private void createRightToolMenuItems() {
        viewer.configureButton(rightSelectStackItem, "tool.selectStack.name",  null, null,
            "Select.gif", true, true, this);
        viewer.configureButton(rightZoomAreaItem, "tool.zoomArea.name", null, null,
            "ZoomArea.gif", true, true, this);
        viewer.configureButton(rightMagnifierItem, "tool.magnifier.name", null, null,
            "Zoom.gif", true, true, this);
        viewer.configureButton(rightPanItem, "tool.pan.name", null, null,
            "Pan.gif", true, true, this);
        viewer.configureButton(rightShutterItem, "tool.shutter.name", null, null,
            "Shutter.png", true, true, this);
        viewer.configureButton(rightWindowLevelItem, "tool.windowLevel.name", null, null,
            "Contrast.png", true, true, this);
        viewer.configureButton(right3dCursorItem, "tool.3dCursor.name", null, null,
            "3DCursor.png", true, true, this);
            viewer.configureButton(rightSelectAnnotItem, "tool.selectAnnot.name", null, null,
                "SelectAnnot.png", true, true, this);
            viewer.configureButton(rightCalibrateItem, "tool.measCalibrate.name", null, null,
                "Calibrate.png", true, true, this);
            viewer.configureButton(rightDistanceItem, "tool.measDist.name", null, null,
                "Distance.png", true, true, this);
            viewer.configureButton(rightRectAreaItem, "tool.measRectArea.name", null, null,
                "RectArea.gif", true, true, this);
            viewer.configureButton(rightEllipseAreaItem, "tool.measElliptArea.name", null, null,
                "ElliptArea.gif", true, true, this);
            viewer.configureButton(rightAngleOneItem, "tool.measAngleOne.name", null, null,
                "Angle.gif", true, true, this);
            viewer.configureButton(rightAngleTwoItem, "tool.measAngleTwo.name", null, null,
                "Angle.gif", true, true, this);
            viewer.configureButton(rightDensityItem, "tool.measDens.name", null, null,
                "Density.gif", true, true, this);
            viewer.configureButton(rightAnnotLineItem, "tool.annotLine.name", null, null,
                "AnnotLine.png", true, true, this);
            viewer.configureButton(rightAnnotPolylineItem, "tool.annotPolyline.name", null, null,
                "AnnotPolyline.png", true, true, this);
            viewer.configureButton(rightAnnotInterpItem, "tool.annotInterpLine.name", null, null,
                "AnnotInterp.png", true, true, this);
            viewer.configureButton(rightAnnotFreeHandItem, "tool.annotFreeHandLine.name", null, null,
                "AnnotFreeHand.png", true, true, this);
            viewer.configureButton(rightAnnotEllipseItem, "tool.annotEllipse.name", null, null,
                "AnnotEllipse.png", true, true, this);
            viewer.configureButton(rightAnnotRectItem, "tool.annotRect.name", null, null,
                "AnnotRect.png", true, true, this);
            viewer.configureButton(rightAnnotTextItem, "tool.annotText.name", null, null,
                "AnnotText.png", true, true, this);
        ButtonGroup toolGroup = new ButtonGroup();

        toolGroup.add(rightSelectStackItem);
        toolGroup.add(rightZoomAreaItem);
        toolGroup.add(rightMagnifierItem);
        toolGroup.add(rightPanItem);
        toolGroup.add(rightShutterItem);
        toolGroup.add(rightWindowLevelItem);
        toolGroup.add(right3dCursorItem);
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled) {
            toolGroup.add(rightSelectAnnotItem);
            };
        if (viewer.settings.measToolsEnabled) {
                toolGroup.add(rightCalibrateItem);
                toolGroup.add(rightDistanceItem);
                toolGroup.add(rightRectAreaItem);
                toolGroup.add(rightEllipseAreaItem);
                toolGroup.add(rightAngleOneItem);
                toolGroup.add(rightAngleTwoItem);
                toolGroup.add(rightDensityItem);
                }
            if (viewer.settings.annotToolsEnabled) {
                toolGroup.add(rightAnnotLineItem);
                toolGroup.add(rightAnnotPolylineItem);
                toolGroup.add(rightAnnotInterpItem);
                toolGroup.add(rightAnnotFreeHandItem);
                toolGroup.add(rightAnnotEllipseItem);
                toolGroup.add(rightAnnotRectItem);
                toolGroup.add(rightAnnotTextItem);
                }

        rightWindowLevelItem.setSelected(true);
    }
    
    /**
     * The wheel has just two items, configured and grouped like the left and right tool items,
     * with the stack item ticked at first.
     */
    private void createWheelToolMenuItems() {
        viewer.configureButton(wheelStackItem, "tool.stack.name",  null, null,
            "Stack.png", true, true, this);
        viewer.configureButton(wheelZoomInOutItem, "tool.zoomInOut.name",  null, null,
            "ZoomInOut.png", true, true, this);

        ButtonGroup toolGroup = new ButtonGroup();

        toolGroup.add(wheelStackItem);
        toolGroup.add(wheelZoomInOutItem);

        wheelStackItem.setSelected(true);
    }

    /**
     * Turns leftToolMode into the button's caption and icon, using the same message keys and image
     * files as the menu items. SelAnnotShape and SelMeasShape share one branch, so either stored
     * name shows the select-annotation tool. The icon is loaded at the configured scale and merged
     * with the base icon through setLeftToolIcon.
     */
    private void updateLeftToolButton() {
        ImageIcon icon = null;
        if (leftToolMode.equals("SelectStack")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
            icon = SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("Zoom")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
            icon = SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("Magnifier")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
            icon = SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("Pan")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.pan.name"));
            icon = SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("Shutter")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
            icon = SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("WindowLevel")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
            icon = SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("Cursor3D")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.3dCursor.name"));
            icon = SwingUtils.loadScaledIcon("3DCursor.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("SelAnnotShape")
            || leftToolMode.equals("SelMeasShape")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
            icon = SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasCalibrate")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
            icon = SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasDistance")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
            icon = SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasArea")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
            icon = SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasAreaEllipse")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
            icon = SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasAngleA")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
            icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasAngleB")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
            icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("MeasDensity")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
            icon = SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotLine")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotPolyline")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
            icon = SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotInterpolated")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotFreeHand")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotEllipse")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
            icon = SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotRectangle")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
            icon = SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale);
        } else if (leftToolMode.equals("AnnotText")) {
            leftToolButton.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
            icon = SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale);
        }
        // Only a recognised mode yields an icon, so an unknown mode leaves both the caption and
        // the icon as they were.
        if (icon != null) {
            setLeftToolIcon(icon);
        }
    }
    
    /**
     * Same mapping as updateLeftToolButton, applied to rightToolMode and the right button.
     */
    private void updateRightToolButton() {
        ImageIcon icon = null;
        if (rightToolMode.equals("SelectStack")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
            icon = SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("Zoom")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
            icon = SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("Magnifier")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
            icon = SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("Pan")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.pan.name"));
            icon = SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("Shutter")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
            icon = SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("WindowLevel")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
            icon = SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("Cursor3D")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.3dCursor.name"));
            icon = SwingUtils.loadScaledIcon("3DCursor.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("SelAnnotShape")
            || rightToolMode.equals("SelMeasShape")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
            icon = SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasCalibrate")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
            icon = SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasDistance")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
            icon = SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasArea")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
            icon = SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasAreaEllipse")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
            icon = SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasAngleA")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
            icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasAngleB")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
            icon = SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("MeasDensity")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
            icon = SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotLine")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotPolyline")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
            icon = SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotInterpolated")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotFreeHand")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
            icon = SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotEllipse")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
            icon = SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotRectangle")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
            icon = SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale);
        } else if (rightToolMode.equals("AnnotText")) {
            rightToolButton.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
            icon = SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale);
        }
        if (icon != null) {
            setRightToolIcon(icon);
        }
    }
    
    /**
     * Wheel modes reuse the left and right mode names: SelectStack shows the stack tool and Zoom
     * the zoom in/out tool; any other string changes nothing.
     */
    private void updateWheelToolButton() {
        ImageIcon icon = null;
        if (wheelToolMode.equals("SelectStack")) {
            wheelToolButton.setText(viewer.appConfig.messages.getString("tool.stack.name"));
            icon = SwingUtils.loadScaledIcon("Stack.png", viewer.settings.iconScale);
        } else if (wheelToolMode.equals("Zoom")) {
            wheelToolButton.setText(viewer.appConfig.messages.getString("tool.zoomInOut.name"));
            icon = SwingUtils.loadScaledIcon("ZoomInOut.png", viewer.settings.iconScale);
        }
        if (icon != null) {
            setWheelToolIcon(icon);
        }        
    }
    
    /**
     * Ticks the menu item matching leftToolMode so the popup opens showing the current choice;
     * items in the shared ButtonGroup untick each other. An unknown mode leaves the last tick in
     * place.
     */
    private void syncLeftToolSelection() {
        if (leftToolMode.equals("SelectStack")) {
            leftSelectStackItem.setSelected(true);
        } else if (leftToolMode.equals("Zoom")) {
            leftZoomAreaItem.setSelected(true);
        } else if (leftToolMode.equals("Magnifier")) {
            leftMagnifierItem.setSelected(true);
        } else if (leftToolMode.equals("Pan")) {
            leftPanItem.setSelected(true);
        } else if (leftToolMode.equals("Shutter")) {
            leftShutterItem.setSelected(true);
        } else if (leftToolMode.equals("WindowLevel")) {
            leftWindowLevelItem.setSelected(true);
        } else if (leftToolMode.equals("Cursor3D")) {
            left3dCursorItem.setSelected(true);
        } else if (leftToolMode.equals("SelAnnotShape")
            || leftToolMode.equals("SelMeasShape")) {
            leftSelectAnnotItem.setSelected(true);
        } else if (leftToolMode.equals("MeasCalibrate")) {
            leftCalibrateItem.setSelected(true);
        } else if (leftToolMode.equals("MeasDistance")) {
            leftDistanceItem.setSelected(true);
        } else if (leftToolMode.equals("MeasArea")) {
            leftRectAreaItem.setSelected(true);
        } else if (leftToolMode.equals("MeasAreaEllipse")) {
            leftEllipseAreaItem.setSelected(true);
        } else if (leftToolMode.equals("MeasAngleA")) {
            leftAngleOneItem.setSelected(true);
        } else if (leftToolMode.equals("MeasAngleB")) {
            leftAngleTwoItem.setSelected(true);
        } else if (leftToolMode.equals("MeasDensity")) {
            leftDensityItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotLine")) {
            leftAnnotLineItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotPolyline")) {
            leftAnnotPolylineItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotInterpolated")) {
            leftAnnotInterpItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotFreeHand")) {
            leftAnnotFreeHandItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotEllipse")) {
            leftAnnotEllipseItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotRectangle")) {
            leftAnnotRectItem.setSelected(true);
        } else if (leftToolMode.equals("AnnotText")) {
            leftAnnotTextItem.setSelected(true);
        }
    }
    
    /**
     * Mirror of syncLeftToolSelection for rightToolMode and the right-tool items.
     */
    private void syncRightToolSelection() {
        if (rightToolMode.equals("SelectStack")) {
            rightSelectStackItem.setSelected(true);
        } else if (rightToolMode.equals("Zoom")) {
            rightZoomAreaItem.setSelected(true);
        } else if (rightToolMode.equals("Magnifier")) {
            rightMagnifierItem.setSelected(true);
        } else if (rightToolMode.equals("Pan")) {
            rightPanItem.setSelected(true);
        } else if (rightToolMode.equals("Shutter")) {
            rightShutterItem.setSelected(true);
        } else if (rightToolMode.equals("WindowLevel")) {
            rightWindowLevelItem.setSelected(true);
        } else if (rightToolMode.equals("Cursor3D")) {
            right3dCursorItem.setSelected(true);
        } else if (rightToolMode.equals("SelAnnotShape")
            || rightToolMode.equals("SelMeasShape")) {
            rightSelectAnnotItem.setSelected(true);
        } else if (rightToolMode.equals("MeasCalibrate")) {
            rightCalibrateItem.setSelected(true);
        } else if (rightToolMode.equals("MeasDistance")) {
            rightDistanceItem.setSelected(true);
        } else if (rightToolMode.equals("MeasArea")) {
            rightRectAreaItem.setSelected(true);
        } else if (rightToolMode.equals("MeasAreaEllipse")) {
            rightEllipseAreaItem.setSelected(true);
        } else if (rightToolMode.equals("MeasAngleA")) {
            rightAngleOneItem.setSelected(true);
        } else if (rightToolMode.equals("MeasAngleB")) {
            rightAngleTwoItem.setSelected(true);
        } else if (rightToolMode.equals("MeasDensity")) {
            rightDensityItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotLine")) {
            rightAnnotLineItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotPolyline")) {
            rightAnnotPolylineItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotInterpolated")) {
            rightAnnotInterpItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotFreeHand")) {
            rightAnnotFreeHandItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotEllipse")) {
            rightAnnotEllipseItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotRectangle")) {
            rightAnnotRectItem.setSelected(true);
        } else if (rightToolMode.equals("AnnotText")) {
            rightAnnotTextItem.setSelected(true);
        }
    }
    
    /**
     * Ticks the wheel item for wheelToolMode; the two items share a group, so the other is
     * cleared.
     */
    private void syncWheelToolSelection() {
        if (wheelToolMode.equals("SelectStack")) {
            wheelStackItem.setSelected(true);
        } else if (wheelToolMode.equals("Zoom")) {
            wheelZoomInOutItem.setSelected(true);
        }   
    }
    
    /**
     * Builds a new popup on every click and adds the shared items to it, which moves each item out
     * of any earlier popup. The settings are checked each time, so turning the measurement,
     * annotation or 3D-cursor tools on or off takes effect at the next click.
     */
    private void showLeftToolPopup() {
        JPopupMenu toolsPopup = new JPopupMenu();

        syncLeftToolSelection();

        toolsPopup.add(leftSelectStackItem);
        toolsPopup.add(leftZoomAreaItem);
        toolsPopup.add(leftMagnifierItem);
        toolsPopup.add(leftPanItem);
        toolsPopup.add(leftShutterItem);
        toolsPopup.add(leftWindowLevelItem);
        if (viewer.settings.threeDCursorEnabled) {
            toolsPopup.add(left3dCursorItem);
        }
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled) {
            toolsPopup.add(leftSelectAnnotItem);
            };
        if (viewer.settings.measToolsEnabled) {
            toolsPopup.add(leftCalibrateItem);
            toolsPopup.add(leftDistanceItem);
            toolsPopup.add(leftRectAreaItem);
            toolsPopup.add(leftEllipseAreaItem);
            toolsPopup.add(leftAngleOneItem);
            toolsPopup.add(leftAngleTwoItem);
            toolsPopup.add(leftDensityItem);
        }
        if (viewer.settings.annotToolsEnabled) {
            toolsPopup.add(leftAnnotLineItem);
            toolsPopup.add(leftAnnotPolylineItem);
            toolsPopup.add(leftAnnotInterpItem);
            toolsPopup.add(leftAnnotFreeHandItem);
            toolsPopup.add(leftAnnotEllipseItem);
            toolsPopup.add(leftAnnotRectItem);
            toolsPopup.add(leftAnnotTextItem);
            }

        // Opens just below the button while it is on screen; otherwise it is shown against the
        // dialog itself at an offset of the dialog's width and height.
        if (leftToolButton.isShowing()) {
            toolsPopup.show(leftToolButton, 0, leftToolButton.getHeight());
        } else {
            toolsPopup.show(this, getWidth(), getHeight());
        }
    }
    
    /**
     * Mirror of showLeftToolPopup for the right-tool items and button.
     */
    private void showRightToolPopup() {
        JPopupMenu toolsPopup = new JPopupMenu();

        syncRightToolSelection();

        toolsPopup.add(rightSelectStackItem);
        toolsPopup.add(rightZoomAreaItem);
        toolsPopup.add(rightMagnifierItem);
        toolsPopup.add(rightPanItem);
        toolsPopup.add(rightShutterItem);
        toolsPopup.add(rightWindowLevelItem);
        if (viewer.settings.threeDCursorEnabled) {
            toolsPopup.add(right3dCursorItem);
        }
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled) {
            toolsPopup.add(rightSelectAnnotItem);
            };
        if (viewer.settings.measToolsEnabled) {
            toolsPopup.add(rightCalibrateItem);
            toolsPopup.add(rightDistanceItem);
            toolsPopup.add(rightRectAreaItem);
            toolsPopup.add(rightEllipseAreaItem);
            toolsPopup.add(rightAngleOneItem);
            toolsPopup.add(rightAngleTwoItem);
            toolsPopup.add(rightDensityItem);
        }
        if (viewer.settings.annotToolsEnabled) {
            toolsPopup.add(rightAnnotLineItem);
            toolsPopup.add(rightAnnotPolylineItem);
            toolsPopup.add(rightAnnotInterpItem);
            toolsPopup.add(rightAnnotFreeHandItem);
            toolsPopup.add(rightAnnotEllipseItem);
            toolsPopup.add(rightAnnotRectItem);
            toolsPopup.add(rightAnnotTextItem);
            }

        if (rightToolButton.isShowing()) {
            toolsPopup.show(rightToolButton, 0, rightToolButton.getHeight());
        } else {
            toolsPopup.show(this, getWidth(), getHeight());
        }
    }

    /**
     * The wheel popup always lists both items, with no settings checks.
     */
    private void showWheelToolPopup() {
        JPopupMenu toolsPopup = new JPopupMenu();

        syncWheelToolSelection();

        toolsPopup.add(wheelStackItem);
        toolsPopup.add(wheelZoomInOutItem);

        if (wheelToolButton.isShowing()) {
            toolsPopup.show(wheelToolButton, 0, wheelToolButton.getHeight());
        } else {
            toolsPopup.show(this, getWidth(), getHeight());
        }
    }

    /**
     * Always combines with leftToolIcon rather than the button's current icon, so repeated calls
     * start from the same base each time.
     */
    public void setLeftToolIcon(ImageIcon icon) {
        leftToolButton.setIcon((ImageIcon)SwingUtils.combineIcons(leftToolIcon, icon));
    }
    
    public void setRightToolIcon(ImageIcon icon) {
        rightToolButton.setIcon((ImageIcon)SwingUtils.combineIcons(rightToolIcon, icon));
    }
    
    public void setWheelToolIcon(ImageIcon icon) {
        wheelToolButton.setIcon((ImageIcon)SwingUtils.combineIcons(wheelToolIcon, icon));
    }
    
    /**
     * Parses the column and row fields into columns and rows and accepts only 1 to 10 for each.
     * Parsing assigns before the range check: "12" columns leaves columns at 12 and returns false,
     * and a parse failure on rows keeps the new columns value. With notify false nothing is shown,
     * which lets the keystroke path call it while the user is still typing.
     */
    public boolean validateGridInput(boolean notify) {
        String cols = columnsField.getText().trim();
        String rowsText = rowsField.getText().trim();
        try {
            columns = Integer.parseInt(cols);
            rows = Integer.parseInt(rowsText);
        } catch (Exception e) {
            if (notify) {
                SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("customDispModeFrame.invalidColsRowsError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
            }
            return false;
        }
        // For example columns 3 and rows 4 pass, while columns 0 or rows 11 fall through to the
        // error branch.
        if ((columns > 0) && (columns <= 10) && (rows > 0) && (rows <= 10)) {
            return true;
        }
        if (notify) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("customDispModeFrame.invalidColsRowsError.msg"),
                viewer.appConfig.messages.getString("err.dlg.generic.title"),
                JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
        }
        return false;
    }

    /**
     * Rebuilds the tiling grid from the fields when they hold a valid size, first saving the form
     * into the selected panel's rule so its edits survive the rebuild. Panel 0 is then selected
     * and rule 1 shown. Invalid text, such as an empty field in the middle of an edit, is ignored
     * without a message.
     */
    private void applyGridSelection() {
        if (validateGridInput(false)) {
            // A selected panel of -1 is skipped, since there is no rule to save for it.
            if (tilingPanel.getSelectedPanel() != -1) {
                savePanelRule(getPanelRule(tilingPanel.getSelectedPanel() + 1));
            }
            // setGrid takes columns first, then rows, as in initFormValues.
            tilingPanel.setGrid(columns, rows);
            tilingPanel.selectPanel(0);
            showPanelRule(getPanelRule(1));
        }
    }

    /**
     * Sets the tiling of one panel, given by its 0-based index, from the layout combo. The table
     * matches the maximum/minimum images table in savePanelRule; index 4, the 2x3 caption, sets
     * width 2 and height 3. An index of -1 or past 9 gives 1 by 1.
     */
    private void applyLayoutToTiling(int panelIndex) {
        int layoutIndex = layoutCombo.getSelectedIndex();
        int width = 1;
        int height = 1;
        if (layoutIndex == 0) {         // Single panel
            width = 1;
            height = 1;
        } else if (layoutIndex == 2) {
            width = 1;
            height = 2;
        } else if (layoutIndex == 1) {
            width = 2;
            height = 1;
        } else if (layoutIndex == 3) {
            width = 2;
            height = 2;
        } else if (layoutIndex == 4) {
           width = 2;
           height = 3;
        } else if (layoutIndex == 5) {
            width = 3;
            height = 3;
        } else if (layoutIndex == 6) {
              width = 4;
              height = 2;
        } else if (layoutIndex == 7) {
               width = 4;
               height = 3;
        } else if (layoutIndex == 8) {
               width = 4;
               height = 4;
        } else if (layoutIndex == 9) {
             width = 4;
             height = 5;
        } 
        tilingPanel.setPanelTiling(panelIndex, width, height);
    }

    /**
     * Returns the rule for a 1-based panel number, creating and storing a new HangingProtocolRule
     * on first request, so the result is never null and repeated calls give the same object. The
     * new rule is built with the current protocol, which is still null while a new protocol is
     * being created.
     */
    public HangingProtocolRule getPanelRule(int number) {
        // Keys are the number as a decimal string, the same form initFormValues uses when filling
        // the map.
        HangingProtocolRule panelRule = (HangingProtocolRule) panelRules.get("" + number);
        if (panelRule == null) {
            panelRule = new HangingProtocolRule(rule, number);
            panelRules.put("" + number, panelRule);
        }
        return panelRule;
    }
    
    /**
     * Writes the per-panel widgets into the given rule. The rule's number comes from the panel
     * number field, and parsing it is the first step, so a non-numeric field makes the method
     * leave the rule unchanged; exceptions from the later steps are caught the same way and end
     * the method silently.
     */
    public void savePanelRule(HangingProtocolRule panelRule) {
        String number = panelNumberField.getText();
        try {
            panelRule.setNumber(Integer.parseInt(number));
  
            // Layout index to width and height, stored as maximum and minimum images; index 6, the
            // 4x2 caption, stores 4 and 2. showPanelRule reverses this table and
            // applyLayoutToTiling repeats it, so all three have to change together.
            int layoutIndex = layoutCombo.getSelectedIndex();
            int maximumImages = 1;
            int minimumImages = 1;
             if (layoutIndex == 0) {         // Single panel
                maximumImages = 1;
                minimumImages = 1;
            } else if (layoutIndex == 2) {
                maximumImages = 1;
                minimumImages = 2;
            } else if (layoutIndex == 1) {
                maximumImages = 2;
                minimumImages = 1;
            } else if (layoutIndex == 3) {
                maximumImages = 2;
                minimumImages = 2;
            } else if (layoutIndex == 4) {
                maximumImages = 2;
                minimumImages = 3;
            } else if (layoutIndex == 5) {
                maximumImages = 3;
                minimumImages = 3;
             } else if (layoutIndex == 6) {
                 maximumImages = 4;
                 minimumImages = 2;
             } else if (layoutIndex == 7) {
                maximumImages = 4;
                minimumImages = 3;    
             } else if (layoutIndex == 8) {
                 maximumImages = 4;
                 minimumImages = 4;
            } else if (layoutIndex == 9) {
                maximumImages = 4;
                minimumImages = 5;    
            }
            
            
            
            panelRule.setMaximumImages(maximumImages);
            panelRule.setMinimumImages(minimumImages);
            // If none of the study radios is selected, the comparison level keeps its previous
            // value.
            if (curStudyRadio.isSelected()) {
                panelRule.setComparisonLevel(0);
            } else if (firstPriorRadio.isSelected()) {
                panelRule.setComparisonLevel(1);
            } else if (secondPriorRadio.isSelected()) {
                panelRule.setComparisonLevel(2);
            }
            // Body part, laterality and view position are stored either as type 0 with an empty
            // value, or as type 2, the index of the equals entry in the matching-type combos, with
            // the chosen value.
            if (bodyPartCombo.getSelectedIndex() == 0) {
                panelRule.setFirstMatchType(0);
                panelRule.setFirstMatchValue("");
            } else {
                panelRule.setFirstMatchType(2);
                panelRule.setFirstMatchValue((String) bodyPartCombo.getSelectedItem());
            }
            if (lateralityCombo.getSelectedIndex() == 0) {
                panelRule.setSecondMatchType(0);
                panelRule.setSecondMatchValue("");
            } else {
                panelRule.setSecondMatchType(2);
                if (lateralityCombo.getSelectedIndex() == 1) {
                    panelRule.setSecondMatchValue("R");
                } else if (lateralityCombo.getSelectedIndex() == 2) {
                    panelRule.setSecondMatchValue("L");
                }
            }
            // Both checks are needed: the first item can stay selected while the editor text has
            // already been changed by typing, and that typed text is then stored as type 2. A
            // typed position not in the list, such as "LAO", is stored with type 2 and value
            // "LAO".
            if ((viewPositionCombo.getSelectedIndex() == 0)
                && viewPositionCombo.getEditor().getItem().equals(viewer.appConfig.messages.getString("hangingProtocolFrame.matchingType.anyValueLabel"))) {                
                panelRule.setThirdMatchType(0);
                panelRule.setThirdMatchValue("");
            } else {
                panelRule.setThirdMatchType(2);
                panelRule.setThirdMatchValue((String) viewPositionCombo.getEditor().getItem());
            }
            // Series description and number store the matching-type index and the field text as
            // they are; showPanelRule has left the text empty when the field is disabled.
            panelRule.setFourthMatchType(seriesDescrCombo.getSelectedIndex());
            panelRule.setFourthMatchValue(seriesDescrField.getText());
            panelRule.setFifthMatchType(seriesNumberCombo.getSelectedIndex());
            panelRule.setFifthMatchValue(seriesNumberField.getText());
        } catch (Exception ex) {
        }
    }

    /**
     * Creates every widget, attaches the listeners and lays the dialog out with GroupLayout,
     * ending with pack. It runs before initFormValues, so the states set here, most per-panel
     * widgets disabled, automatic hanging selected and a 1x1 grid, are only a starting point that
     * the form values then adjust.
     */
    private void initComponents() {

        hangingGroup = new ButtonGroup();
        studyGroup = new ButtonGroup();
        rulePanel = new JPanel();
        ruleNameLabel = new JLabel();
        ruleNameField = new JTextField();
        studyDescrLabel = new JLabel();
        studyDescrCombo = new JComboBox();
        studyDescrField = new JTextField();
        modalityLabel = new JLabel();
        modalityCombo = new JComboBox();
        gridPanel = new JPanel();
        columnsLabel = new JLabel();
        columnsField = new JTextField();
        rowsLabel = new JLabel();
        rowsField = new JTextField();
        priorStudiesPanel = new JPanel();
        priorStudy1Check = new JCheckBox();
        priorStudy2Check = new JCheckBox();
        seriesHangingPanel = new JPanel();
        customHangingRadio = new JRadioButton();
        autoHangingRadio = new JRadioButton();
        tilingHostPanel = new JPanel();
        panelNumberField = new JTextField();
        panelNumberLabel = new JLabel();
        useImageTilingLabel = new JLabel();
        layoutCombo = new JComboBox();
        whichStudyLabel = new JLabel();
        curStudyRadio = new JRadioButton();
        firstPriorRadio = new JRadioButton();
        secondPriorRadio = new JRadioButton();
        bodyPartLabel = new JLabel();
        bodyPartCombo = new JComboBox();
        lateralityLabel = new JLabel();
        lateralityCombo = new JComboBox();
        viewPositionLabel = new JLabel();
        viewPositionCombo = new JComboBox();
        seriesDescrLabel = new JLabel();
        seriesDescrCombo = new JComboBox();
        seriesDescrField = new JTextField();
        seriesNumberLabel = new JLabel();
        seriesNumberCombo = new JComboBox();
        seriesNumberField = new JTextField();
        mouseToolsPanel = new JPanel();
        leftToolButton = new JButton();
        rightToolButton = new JButton();
        wheelToolButton = new JButton();
        enableMouseToolsCheck = new JCheckBox();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing from the window frame disposes the dialog without saving, the same end state as
        // cancelDialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("hangingProtocolFrame.frameTitle"));
        setResizable(false);
        
        rulePanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("hangingProtocolFrame.frameTitle")));

        ruleNameLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.ruleNameLabel"));

        studyDescrLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.studyDescrLabel"));

        // The study matcher offers the any/contains/equals choices; its selected index is later
        // stored directly as the study match type.
        populateMatchingTypeCombo(studyDescrCombo);
        studyDescrCombo.addActionListener(
            new ViewerAccessActionListener(this));

        modalityLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.modalityLabel"));

        populateModalityCombo();

        gridPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("hangingProtocolFrame.seriesTiling.frameTitle")));

        columnsLabel.setText(viewer.appConfig.messages.getString("customDispModeFrame.columnsLabel"));

        // Starts at 1 by 1; for a new protocol initFormValues then changes the columns text to 2.
        columnsField.setText("1");
        columnsField.addKeyListener(new ColumnsKeyListener(this));

        rowsLabel.setText(viewer.appConfig.messages.getString("customDispModeFrame.rowsLabel"));

        rowsField.setText("1");
        rowsField.addKeyListener(new KeyReleaseForwarder(this));

        GroupLayout layout = new GroupLayout(gridPanel);
        gridPanel.setLayout(layout);

        // Columns and rows sit on one line with their labels; the two linkSize calls that follow
        // keep both text fields the same size.
        layout.setHorizontalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(columnsLabel)
                .addPreferredGap(0)
                .add(columnsField, -2, 50, -2)
                .add(18, 18, 18)
                .add(rowsLabel)
                .addPreferredGap(0)
                .add(rowsField, -2, 38, -2)
                .addContainerGap(271, 32767)));

        layout.linkSize(new Component[]{columnsField, rowsField}, 1);

        layout.setVerticalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(3)
                    .add(columnsField, -2, -1, -2)
                    .add(columnsLabel)
                    .add(rowsLabel)
                    .add(rowsField, -2, -1, -2))
                .addContainerGap(-1, 32767)));

        layout.linkSize(new Component[]{columnsField, rowsField}, 2);

        priorStudiesPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("hangingProtocolFrame.priorStudies.frameTitle")));

        priorStudy1Check.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.loadFirstPriorOptionCaption"));
        priorStudy1Check.addActionListener(new ForwardingActionListener(this));
        priorStudy2Check.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.loadSecondPriorOptionCaption"));
        priorStudy2Check.addActionListener(new NextPanelBListener(this));
        GroupLayout priorStudyLayout = new GroupLayout(priorStudiesPanel);
        priorStudiesPanel.setLayout(priorStudyLayout);

        priorStudyLayout.setHorizontalGroup(priorStudyLayout.createParallelGroup(1)
            .add(priorStudyLayout.createSequentialGroup()
                .addContainerGap()
                .add(priorStudy1Check)
                .add(18, 18, 18)
                .add(priorStudy2Check)
                .addContainerGap(290, 32767)));

        priorStudyLayout.setVerticalGroup(priorStudyLayout.createParallelGroup(1)
            .add(priorStudyLayout.createSequentialGroup()
                .add(priorStudyLayout.createParallelGroup(3)
                    .add(priorStudy1Check)
                    .add(priorStudy2Check))
                .addContainerGap(-1, 32767)));

        seriesHangingPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("hangingProtocolFrame.seriesHanging.frameTitle")));

        // The two hanging radios share hangingGroup, so choosing one clears the other; automatic
        // hanging starts selected and initFormValues may switch it.
        hangingGroup.add(customHangingRadio);
        customHangingRadio.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.customHangingOptionCaption"));
        customHangingRadio.addActionListener(new NextPanelCListener(this));
        hangingGroup.add(autoHangingRadio);
        autoHangingRadio.setSelected(true);
        autoHangingRadio.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.autoHangingOptionCaption"));
        autoHangingRadio.addActionListener(new NextPanelDListener(this));
        tilingHostPanel.setBackground(new Color(0, 0, 0));
        tilingHostPanel.setLayout(new BorderLayout());

        // The tiling panel is built with the viewer, and setEditor gives it a reference back to
        // this dialog. It starts as a 1x1 grid with panel 0 selected.
        tilingPanel = new TilingPanel(viewer);
        tilingPanel.setBackground(rulePanel.getBackground());
        tilingPanel.setEditor(this);
        tilingPanel.setPreferredSize(new Dimension(150, 130));
        tilingPanel.setGrid(1, 1);
        tilingPanel.selectPanel(0);
        // The panel number field is display-only: the user cannot edit it, and showPanelRule is
        // the only method that changes its text.
        panelNumberField.setEditable(false);
        panelNumberField.setEnabled(false);
        panelNumberLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.panelNumberLabel"));
        panelNumberLabel.setEnabled(false);
        useImageTilingLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.useImageTilingLabel"));
        useImageTilingLabel.setEnabled(false);
        layoutCombo.setEnabled(false);
        populateDisplayModeCombo(layoutCombo);
     layoutCombo.addActionListener(new PanelNumberEditListener(this));

        whichStudyLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.whichStudyLabel"));
        whichStudyLabel.setEnabled(false);
        studyGroup.add(curStudyRadio);
        curStudyRadio.setSelected(true);
        curStudyRadio.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.curStudyOptionCaption"));
        curStudyRadio.setEnabled(false);
        studyGroup.add(firstPriorRadio);
        firstPriorRadio.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.firstPriorStudyOptionCaption"));
        firstPriorRadio.setEnabled(false);
        studyGroup.add(secondPriorRadio);
        secondPriorRadio.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.secondPriorStudyOptionCaption"));
        secondPriorRadio.setEnabled(false);
        bodyPartLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.bodyPartExaminedLabel"));
        bodyPartLabel.setEnabled(false);
        bodyPartCombo.setEnabled(false);
        populateBodyPartCombo();
        lateralityLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.lateralityLabel"));
        lateralityLabel.setEnabled(false);
        lateralityCombo.setEnabled(false);
        populateLateralityCombo();
        viewPositionLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.viewPositionLabel"));
        viewPositionLabel.setEnabled(false);
        // Editable so a view position outside the list can be typed; savePanelRule reads the
        // editor text for that reason.
        try {
            viewPositionCombo.setEditable(true);
        } catch (Exception ex) {
        }
        viewPositionCombo.setEnabled(false);
        populateViewPositionCombo();
        seriesDescrLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.seriesDescrLabel"));
        seriesDescrLabel.setEnabled(false);
        seriesDescrCombo.setEnabled(false);
        populateMatchingTypeCombo(seriesDescrCombo);
        seriesDescrCombo.addActionListener(new SeriesDescrEnabledListener(this));
        seriesDescrField.setEnabled(false);
        seriesNumberLabel.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.seriesNumberLabel"));
        seriesNumberLabel.setEnabled(false);
        seriesNumberCombo.setEnabled(false);
        populateMatchingTypeCombo(seriesNumberCombo);
        seriesNumberCombo.addActionListener(new SeriesNumberEnabledRelay(this));
        seriesNumberField.setEnabled(false);
        GroupLayout seriesHangingLayout = new GroupLayout(seriesHangingPanel);
        seriesHangingPanel.setLayout(seriesHangingLayout);

        seriesHangingLayout.setHorizontalGroup(seriesHangingLayout.createParallelGroup(1)
            .add(seriesHangingLayout.createSequentialGroup()
                .addContainerGap()
                .add(seriesHangingLayout.createParallelGroup(1)
                    .add(seriesHangingLayout.createSequentialGroup()
                        .add(autoHangingRadio)
                        .add(18, 18, 18)
                        .add(customHangingRadio))
                    .add(seriesHangingLayout.createSequentialGroup()
                        .add(tilingHostPanel, -2, -1, -2)
                        .addPreferredGap(1)
                        .add(seriesHangingLayout.createParallelGroup(1)
                            .add(panelNumberLabel)
                            .add(whichStudyLabel)
                            .add(bodyPartLabel)
                            .add(lateralityLabel)
                            .add(seriesNumberLabel)
                            .add(viewPositionLabel)
                            .add(seriesDescrLabel))
                        .add(21, 21, 21)
                        .add(seriesHangingLayout.createParallelGroup(1)
                            .add(seriesHangingLayout.createSequentialGroup()
                                .add(seriesNumberCombo, -2, -1, -2)
                                .addPreferredGap(0)
                                .add(seriesNumberField, -1, 301, 32767))
                            .add(seriesHangingLayout.createSequentialGroup()
                                .add(seriesDescrCombo, -2, -1, -2)
                                .addPreferredGap(0)
                                .add(seriesDescrField, -1, 301, 32767))
                            .add(viewPositionCombo, -2, -1, -2)
                            .add(lateralityCombo, -2, -1, -2)
                            .add(bodyPartCombo, -2, -1, -2)
                            .add(seriesHangingLayout.createSequentialGroup()
                                .add(panelNumberField, -2, 38, -2)
                                .add(18, 18, 18)
                                .add(useImageTilingLabel)
                                .addPreferredGap(0)
                                .add(layoutCombo, -2, -1, -2))
                            .add(seriesHangingLayout.createSequentialGroup()
                                .add(curStudyRadio)
                                .add(18, 18, 18)
                                .add(firstPriorRadio)
                                .add(18, 18, 18)
                                .add(secondPriorRadio)))))
                .addContainerGap()));

        seriesHangingLayout.linkSize(new Component[]{bodyPartCombo, lateralityCombo, seriesDescrCombo, seriesNumberCombo, panelNumberField, viewPositionCombo}, 1);

        seriesHangingLayout.setVerticalGroup(seriesHangingLayout.createParallelGroup(1)
            .add(seriesHangingLayout.createSequentialGroup()
                .add(seriesHangingLayout.createParallelGroup(3)
                    .add(autoHangingRadio)
                    .add(customHangingRadio))
                .addPreferredGap(1)
                .add(seriesHangingLayout.createParallelGroup(1)
                    .add(tilingHostPanel, -2, -1, -2)
                    .add(seriesHangingLayout.createSequentialGroup()
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(panelNumberLabel)
                            .add(panelNumberField, -2, -1, -2)
                            .add(layoutCombo, -2, -1, -2)
                            .add(useImageTilingLabel))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(whichStudyLabel)
                            .add(curStudyRadio)
                            .add(firstPriorRadio)
                            .add(secondPriorRadio))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(bodyPartLabel)
                            .add(bodyPartCombo, -2, -1, -2))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(lateralityLabel)
                            .add(lateralityCombo, -2, -1, -2))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(viewPositionCombo, -2, -1, -2)
                            .add(viewPositionLabel))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(seriesDescrCombo, -2, -1, -2)
                            .add(seriesDescrField, -2, -1, -2)
                            .add(seriesDescrLabel))
                        .addPreferredGap(0)
                        .add(seriesHangingLayout.createParallelGroup(3)
                            .add(seriesNumberCombo, -2, -1, -2)
                            .add(seriesNumberLabel)
                            .add(seriesNumberField, -2, -1, -2))))
                .addContainerGap(-1, 32767)));

        seriesHangingLayout.linkSize(new Component[]{bodyPartCombo, layoutCombo, lateralityCombo, seriesDescrField, seriesDescrCombo, seriesNumberField, seriesNumberCombo, panelNumberField, viewPositionCombo}, 2);
        tilingHostPanel.add(tilingPanel, BorderLayout.CENTER);

        tilingHostPanel.validate();
        mouseToolsPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString("hangingProtocolFrame.mouseTools.frameTitle")));

        // Three icons are set in turn: the image from the class path, the scaled image from
        // SwingUtils, and finally that scaled image with a triangle added, which becomes
        // leftToolIcon, the base for later combined icons. Only the last one stays on the button.
        leftToolButton.setIcon(
            new ImageIcon(getClass().getResource("/imageviewer/images/LeftMouseBtn.png")));
        leftToolButton.setIcon(SwingUtils.loadScaledIcon("LeftMouseBtn.png", viewer.settings.iconScale));
        // Initial caption, replaced by updateLeftToolButton for any recognised mode once
        // initFormValues runs.
        leftToolButton.setText("Left Tool");
        leftToolButton.setEnabled(false);
        leftToolIcon = (ImageIcon)SwingUtils.createTriangleIcon((ImageIcon)leftToolButton.getIcon(), 8);
        leftToolButton.setIcon(leftToolIcon);
        leftToolButton.addActionListener(new LeftToolButtonRelay(this));
        
        // Same icon sequence as the left button: class-path image, scaled image, then the triangle
        // version kept as rightToolIcon.
        rightToolButton.setIcon(
            new ImageIcon(getClass().getResource("/imageviewer/images/RightMouseBtn.png")));
        rightToolButton.setIcon(SwingUtils.loadScaledIcon("RightMouseBtn.png", viewer.settings.iconScale));
        rightToolButton.setText("Right Tool");
        rightToolButton.setEnabled(false);
        rightToolIcon = (ImageIcon)SwingUtils.createTriangleIcon((ImageIcon)rightToolButton.getIcon(), 8);
        rightToolButton.setIcon(rightToolIcon);
        rightToolButton.addActionListener(new RightToolButtonRelay(this));
        // Same icon sequence again; wheelToolIcon keeps the triangle version as the wheel button's
        // base.
        wheelToolButton.setIcon(
            new ImageIcon(getClass().getResource("/imageviewer/images/WheelMouseBtn.png")));
        
        wheelToolButton.setIcon(SwingUtils.loadScaledIcon("WheelMouseBtn.png", viewer.settings.iconScale));
        wheelToolButton.setText("Wheel Tool");
        wheelToolButton.setEnabled(false);
        wheelToolIcon = (ImageIcon)SwingUtils.createTriangleIcon((ImageIcon)wheelToolButton.getIcon(), 8);
        wheelToolButton.setIcon(wheelToolIcon);
        wheelToolButton.addActionListener(new WheelToolButtonRelay(this));
        enableMouseToolsCheck.setText(viewer.appConfig.messages.getString("hangingProtocolFrame.enableSetMouseToolsCaption"));
        enableMouseToolsCheck.addActionListener(new MouseToolsEnabledRelay(this));

        GroupLayout mouseToolsLayout = new GroupLayout(mouseToolsPanel);
        mouseToolsPanel.setLayout(mouseToolsLayout);

        mouseToolsLayout.setHorizontalGroup(mouseToolsLayout.createParallelGroup(1)
            .add(mouseToolsLayout.createSequentialGroup()
                .addContainerGap()
                .add(mouseToolsLayout.createParallelGroup(1)
                    .add(enableMouseToolsCheck)
                    .add(mouseToolsLayout.createSequentialGroup()
                        .add(leftToolButton)
                        .add(18, 18, 18)
                        .add(rightToolButton)
                        .add(18, 18, 18)
                        .add(wheelToolButton)))
                .addContainerGap(191, 32767)));

        mouseToolsLayout.linkSize(new Component[]{leftToolButton, rightToolButton, wheelToolButton}, 1);

        mouseToolsLayout.setVerticalGroup(mouseToolsLayout.createParallelGroup(1)
            .add(mouseToolsLayout.createSequentialGroup()
                .add(enableMouseToolsCheck)
                .addPreferredGap(0)
                .add(mouseToolsLayout.createParallelGroup(3)
                    .add(leftToolButton)
                    .add(rightToolButton)
                    .add(wheelToolButton))
                .addContainerGap(-1, 32767)));

        mouseToolsLayout.linkSize(new Component[]{leftToolButton, rightToolButton, wheelToolButton}, 2);

        GroupLayout layout2 = new GroupLayout(rulePanel);
        rulePanel.setLayout(layout2);

        // Rule name, study description and modality come first with labels in one column, followed
        // by the grid, prior studies, series hanging and mouse-tool panels stretched to full
        // width.
        layout2.setHorizontalGroup(layout2.createParallelGroup(1)
            .add(layout2.createSequentialGroup()
                .addContainerGap()
                .add(layout2.createParallelGroup(1)
                    .add(layout2.createSequentialGroup()
                        .add(layout2.createParallelGroup(1)
                            .add(ruleNameLabel)
                            .add(studyDescrLabel)
                            .add(modalityLabel))
                        .addPreferredGap(0)
                        .add(layout2.createParallelGroup(1)
                            .add(ruleNameField, -1, 502, 32767)
                            .add(layout2.createSequentialGroup()
                                .add(studyDescrCombo, -2, -1, -2)
                                .addPreferredGap(0)
                                .add(studyDescrField, -1, 467, 32767))
                            .add(layout2.createSequentialGroup()
                                .add(modalityCombo, -2, -1, -2)
                                .add(330, 330, 330))))
                    .add(priorStudiesPanel, -1, -1, 32767)
                    .add(gridPanel, -1, -1, 32767)
                    .add(mouseToolsPanel, -1, -1, 32767)
                    .add(seriesHangingPanel, -1, -1, 32767))
                .addContainerGap()));

        layout2.linkSize(new Component[]{modalityCombo, studyDescrCombo}, 1);

        layout2.setVerticalGroup(layout2.createParallelGroup(1)
            .add(layout2.createSequentialGroup()
                .add(layout2.createParallelGroup(3)
                    .add(ruleNameLabel)
                    .add(ruleNameField, -2, -1, -2))
                .addPreferredGap(0)
                .add(layout2.createParallelGroup(3)
                    .add(studyDescrLabel)
                    .add(studyDescrCombo, -2, -1, -2)
                    .add(studyDescrField, -2, -1, -2))
                .addPreferredGap(0)
                .add(layout2.createParallelGroup(3)
                    .add(modalityLabel)
                    .add(modalityCombo, -2, -1, -2))
                .addPreferredGap(0)
                .add(gridPanel, -2, -1, -2)
                .addPreferredGap(0)
                .add(priorStudiesPanel, -2, -1, -2)
                .addPreferredGap(0)
                .add(seriesHangingPanel, -2, -1, -2)
                .addPreferredGap(0)
                .add(mouseToolsPanel, -2, -1, -2)
                .addContainerGap(-1, 32767)));

        layout2.linkSize(new Component[]{modalityCombo, ruleNameField, studyDescrField, studyDescrCombo}, 2);
        // Shows the name passed to the constructor; for an existing protocol initFormValues then
        // overwrites it with the protocol's own name.
        ruleNameField.setText(ruleName);
        
        okButton.setText(viewer.appConfig.messages.getString("frame.generic.okCaption"));
        okButton.addActionListener(new ToolbarStaticActionRelay(this));
        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new FocusReleaseForwarder(this));
        GroupLayout layout3 = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout3);

        layout3.setHorizontalGroup(layout3.createParallelGroup(1)
            .add(layout3.createSequentialGroup()
                .addContainerGap()
                .add(layout3.createParallelGroup(1)
                    .add(rulePanel, -1, -1, 32767)
                    .add(2, layout3.createSequentialGroup()
                        .add(okButton)
                        .addPreferredGap(0)
                        .add(cancelButton)))
                .addContainerGap()));

        layout3.linkSize(new Component[]{cancelButton, okButton}, 1);

        layout3.setVerticalGroup(layout3.createParallelGroup(1)
            .add(layout3.createSequentialGroup()
                .addContainerGap()
                .add(rulePanel, -2, -1, -2)
                .addPreferredGap(0)
                .add(layout3.createParallelGroup(3, false)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap()));

        layout3.linkSize(new Component[]{cancelButton, okButton}, 2);
        // pack sizes the non-resizable dialog to its laid-out preferred size; the constructor
        // positions it afterwards.
        pack();
    }

    /**
     * Handles tool menu selections. The source is compared against every left, right and wheel
     * item in three separate chains, and the matching mode string is stored; all three buttons are
     * then refreshed whatever the source. The strings written here are the ones the update and
     * sync methods and saveRule depend on, and both select-annotation items always write
     * SelAnnotShape.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource().equals(leftSelectStackItem)) {
            leftToolMode = "SelectStack";
        } else if (evt.getSource().equals(leftZoomAreaItem)) {
            leftToolMode = "Zoom";
        } else if (evt.getSource().equals(leftMagnifierItem)) {
            leftToolMode = "Magnifier";
        } else if (evt.getSource().equals(leftPanItem)) {
            leftToolMode = "Pan";
        } else if (evt.getSource().equals(leftShutterItem)) {
            leftToolMode = "Shutter";
        } else if (evt.getSource().equals(leftWindowLevelItem)) {
            leftToolMode = "WindowLevel";
        } else if (evt.getSource().equals(left3dCursorItem)) {
            leftToolMode = "Cursor3D";
        } else if (evt.getSource().equals(leftSelectAnnotItem)) {
            leftToolMode = "SelAnnotShape";
        } else if (evt.getSource().equals(leftCalibrateItem)) {
            leftToolMode = "MeasCalibrate";
        } else if (evt.getSource().equals(leftDistanceItem)) {
            leftToolMode = "MeasDistance";
        } else if (evt.getSource().equals(leftRectAreaItem)) {
            leftToolMode = "MeasArea";
        } else if (evt.getSource().equals(leftEllipseAreaItem)) {
            leftToolMode = "MeasAreaEllipse";
        } else if (evt.getSource().equals(leftAngleOneItem)) {
            leftToolMode = "MeasAngleA";
        } else if (evt.getSource().equals(leftAngleTwoItem)) {
            leftToolMode = "MeasAngleB";
        } else if (evt.getSource().equals(leftDensityItem)) {
            leftToolMode = "MeasDensity";
        } else if (evt.getSource().equals(leftAnnotLineItem)) {
            leftToolMode = "AnnotLine";
        } else if (evt.getSource().equals(leftAnnotPolylineItem)) {
            leftToolMode = "AnnotPolyline";
        } else if (evt.getSource().equals(leftAnnotInterpItem)) {
            leftToolMode = "AnnotInterpolated";
        } else if (evt.getSource().equals(leftAnnotFreeHandItem)) {
            leftToolMode = "AnnotFreeHand";
        } else if (evt.getSource().equals(leftAnnotEllipseItem)) {
            leftToolMode = "AnnotEllipse";
        } else if (evt.getSource().equals(leftAnnotRectItem)) {
            leftToolMode = "AnnotRectangle";
        } else if (evt.getSource().equals(leftAnnotTextItem)) {
            leftToolMode = "AnnotText";
        }

        if (evt.getSource().equals(rightSelectStackItem)) {
            rightToolMode = "SelectStack";
        } else if (evt.getSource().equals(rightZoomAreaItem)) {
            rightToolMode = "Zoom";
        } else if (evt.getSource().equals(rightMagnifierItem)) {
            rightToolMode = "Magnifier";
        } else if (evt.getSource().equals(rightPanItem)) {
            rightToolMode = "Pan";
        } else if (evt.getSource().equals(rightShutterItem)) {
            rightToolMode = "Shutter";
        } else if (evt.getSource().equals(rightWindowLevelItem)) {
            rightToolMode = "WindowLevel";
        } else if (evt.getSource().equals(right3dCursorItem)) {
            rightToolMode = "Cursor3D";
        } else if (evt.getSource().equals(rightSelectAnnotItem)) {
            rightToolMode = "SelAnnotShape";
        } else if (evt.getSource().equals(rightCalibrateItem)) {
            rightToolMode = "MeasCalibrate";
        } else if (evt.getSource().equals(rightDistanceItem)) {
            rightToolMode = "MeasDistance";
        } else if (evt.getSource().equals(rightRectAreaItem)) {
            rightToolMode = "MeasArea";
        } else if (evt.getSource().equals(rightEllipseAreaItem)) {
            rightToolMode = "MeasAreaEllipse";
        } else if (evt.getSource().equals(rightAngleOneItem)) {
            rightToolMode = "MeasAngleA";
        } else if (evt.getSource().equals(rightAngleTwoItem)) {
            rightToolMode = "MeasAngleB";
        } else if (evt.getSource().equals(rightDensityItem)) {
            rightToolMode = "MeasDensity";
        } else if (evt.getSource().equals(rightAnnotLineItem)) {
            rightToolMode = "AnnotLine";
        } else if (evt.getSource().equals(rightAnnotPolylineItem)) {
            rightToolMode = "AnnotPolyline";
        } else if (evt.getSource().equals(rightAnnotInterpItem)) {
            rightToolMode = "AnnotInterpolated";
        } else if (evt.getSource().equals(rightAnnotFreeHandItem)) {
            rightToolMode = "AnnotFreeHand";
        } else if (evt.getSource().equals(rightAnnotEllipseItem)) {
            rightToolMode = "AnnotEllipse";
        } else if (evt.getSource().equals(rightAnnotRectItem)) {
            rightToolMode = "AnnotRectangle";
        } else if (evt.getSource().equals(rightAnnotTextItem)) {
            rightToolMode = "AnnotText";
        }

        if (evt.getSource().equals(wheelStackItem)) {
            wheelToolMode = "SelectStack";
        } else if (evt.getSource().equals(wheelZoomInOutItem)) {
            wheelToolMode = "Zoom";
        }
        
        updateLeftToolButton();
        updateRightToolButton();
        updateWheelToolButton();

    }
    
    /**
     * Validates and stores the dialog's contents, then closes it; every failed check shows an
     * error and returns with the dialog still open. Grid validation runs first so columns and rows
     * hold the parsed size for the rest of the method. The trimmed name must be non-empty and
     * unused by another protocol; while editing, a match with the protocol being edited is
     * allowed, so saving under the same name works.
     */
    void saveRule(ActionEvent evt) {

        // If the grid layout parameters are not valid, exit method
        if (!validateGridInput(true)) {
            return;
        }
        
        boolean editRule = false;

        ruleName = ruleNameField.getText().trim();

        if (rule != null) {
            editRule = true;
            if (ruleName.length() == 0) {
                SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("hangingProtocolFrame.invalidRuleNameError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                return;
            } else {
                // Example: editing protocol A and typing the name of protocol B finds B, which is
                // not equal to A, so the save stops with the existing-name error.
                HangingProtocol existingRule = viewer.settings.protocols.getProtocolByName(ruleName);
                if (existingRule != null) {
                    if (!existingRule.equals(rule)) {
                        SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("hangingProtocolFrame.existingRuleNameError.msg"),
                            viewer.appConfig.messages.getString("err.dlg.generic.title"),
                            JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                        return;
                    }
                }
            }
            // The name is set only after both name checks have passed, and before the remaining
            // fields are written.
            rule.setName(ruleName);
        } else {
            if (ruleName.length() == 0) {
                SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("hangingProtocolFrame.invalidRuleNameError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"),
                    JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                return;
            } else {
                HangingProtocol existingRule = viewer.settings.protocols.getProtocolByName(ruleName);
                if (existingRule != null) {
                    SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString("hangingProtocolFrame.existingRuleNameError.msg"),
                        viewer.appConfig.messages.getString("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
                    return;
                }
            }
            // A new protocol is built only once its name is known to be free; it is handed to the
            // protocol list at the end of the method.
            rule = new HangingProtocol(viewer, ruleName);
        }
        // Modality goes into the series match type and description, the same fields initFormValues
        // reads it from.
        if (modalityCombo.getSelectedIndex() == 0) {
            rule.setSeriesMatchType(0);
            rule.setSeriesDescription("");
        } else {
            rule.setSeriesMatchType(2);
            rule.setSeriesDescription((String) modalityCombo.getSelectedItem());
        }
        rule.setStudyMatchType(studyDescrCombo.getSelectedIndex());
        rule.setStudyDescription(studyDescrField.getText());
        // Grid size goes into the third and fourth match types as columns and rows. The flags that
        // follow mirror initFormValues: selectable and visible for the two prior studies, enabled
        // for automatic hanging, selected for mouse-tool presets.
        rule.setThirdMatchType(columns);
        rule.setFourthMatchType(rows);
        rule.setSelectable(priorStudy1Check.isSelected());
        rule.setVisible(priorStudy2Check.isSelected());
        rule.setEnabled(autoHangingRadio.isSelected());
        rule.setSelected(enableMouseToolsCheck.isSelected());
        // Tool names are written only when presets are on; with them off the protocol keeps
        // whatever names it already had.
        if (enableMouseToolsCheck.isSelected()) {
            rule.setLeftToolName(leftToolMode);
            rule.setRightToolName(rightToolMode);
            rule.setWheelToolName(wheelToolMode);
        }
        // Panel rules are rebuilt on every save, so with automatic hanging the protocol is left
        // with none.
        rule.clearRules();
        if (!autoHangingRadio.isSelected()) {
            try {
                // The panel on screen may not have been written to its rule yet, so it is saved
                // first; a non-numeric panel number skips this step.
                savePanelRule(getPanelRule(Integer.parseInt(panelNumberField.getText())));
            } catch (Exception ex) {

            }

            // Only panels that fit the grid are added: with a 2x1 grid, rule 3 left over from an
            // earlier 2x2 layout has number 3 > 2 and is skipped. Hashtable keys enumerate in no
            // fixed order, so the rules are added in an arbitrary order.
            Enumeration en = panelRules.keys();

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                HangingProtocolRule panelRule = (HangingProtocolRule) panelRules.get(key);
                if (panelRule.getNumber() <= (columns * rows))
                    rule.addRule(panelRule);
            }
        }
        // An edited protocol was changed in place, so only a new protocol is handed to
        // addProtocol.
        if (!editRule)
            viewer.settings.protocols.addProtocol(rule);
        // Reached only on the successful path, after all name and grid checks passed.
        this.dispose();
    }

    /**
     * Closes without calling any protocol setter; saveRule is the only method here that writes to
     * the protocol itself.
     */
    void cancelDialog(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Keeps the study text field usable only for contains or equals; unlike the series fields it
     * does not depend on the hanging radios.
     */
    void updateStudyDescrEnabled(ActionEvent evt) {
        if (studyDescrCombo.getSelectedIndex() > 0) {
            studyDescrField.setEnabled(true);
        } else {
            studyDescrField.setEnabled(false);
        }
    }

    /**
     * Shows the rule of the tiling panel's selected panel, converting the 0-based selection to the
     * 1-based rule number. The three methods that follow do the same, and each also refreshes
     * enabled states, since showPanelRule recomputes them from the hanging radio and prior-study
     * checkboxes.
     */
    final void selectNextPanelA(ActionEvent evt) {
        showPanelRule(getPanelRule(tilingPanel.getSelectedPanel() + 1));
    }

    final void selectNextPanelB(ActionEvent evt) {
        showPanelRule(getPanelRule(tilingPanel.getSelectedPanel() + 1));
    }

    final void selectNextPanelC(ActionEvent evt) {
        showPanelRule(getPanelRule(tilingPanel.getSelectedPanel() + 1));
    }

    final void selectNextPanelD(ActionEvent evt) {
        showPanelRule(getPanelRule(tilingPanel.getSelectedPanel() + 1));
    }

    /**
     * Enables the description field only for contains or equals while custom hanging is selected,
     * and re-applies the combo's own enabled state from the hanging radio.
     */
    final void updateSeriesDescrEnabled(ActionEvent evt) {
        if (seriesDescrCombo.getSelectedIndex() > 0) {
            seriesDescrField.setEnabled(customHangingRadio.isSelected());
        } else {
            seriesDescrField.setEnabled(false);
        }
        seriesDescrCombo.setEnabled(customHangingRadio.isSelected());
    }

    /**
     * Same rule as updateSeriesDescrEnabled, applied to the series number combo and field.
     */
    final void updateSeriesNumberEnabled(ActionEvent evt) {
        if (seriesNumberCombo.getSelectedIndex() > 0) {
            seriesNumberField.setEnabled(customHangingRadio.isSelected());
        } else {
            seriesNumberField.setEnabled(false);
        }
        seriesNumberCombo.setEnabled(customHangingRadio.isSelected());
    }

    /**
     * Each key release re-evaluates the grid, so the tiling follows the typing as soon as the text
     * is a valid size.
     */
    void onColumnsKeyReleased(KeyEvent evt) {
        applyGridSelection();
    }

    /**
     * Same as the columns handler, for the rows field.
     */
    private void onRowsKeyReleased(KeyEvent evt) {
        applyGridSelection();
    }

    /**
     * Writes the form into the rule named by the panel number field and resizes that panel's
     * tiling to the chosen layout; panel number n maps to tiling index n - 1. A non-numeric field
     * makes it do nothing.
     */
    final void onPanelNumberEdited(ActionEvent evt) {
        try {
            int panelNumber = Integer.parseInt(panelNumberField.getText());
            savePanelRule(getPanelRule(panelNumber));
            applyLayoutToTiling(panelNumber - 1);
        } catch(Exception ex) {
        }
    }

    /**
     * The tool buttons open their popups; they can be clicked only while the mouse-tool checkbox
     * is ticked.
     */
    final void onLeftToolButtonClick(ActionEvent evt) {
        showLeftToolPopup();
    }

    final void onRightToolButtonClick(ActionEvent evt) {
        showRightToolPopup();
    }

    final void onWheelToolButtonClick(ActionEvent evt) {
        showWheelToolPopup();
    }

    /**
     * Only the buttons follow the checkbox; the mode strings are kept, and saveRule decides from
     * the checkbox whether to store them.
     */
    final void onMouseToolsEnabledChanged(ActionEvent evt) {
        leftToolButton.setEnabled(enableMouseToolsCheck.isSelected());
        rightToolButton.setEnabled(enableMouseToolsCheck.isSelected());
        wheelToolButton.setEnabled(enableMouseToolsCheck.isSelected());
    }
}
