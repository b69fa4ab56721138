/*
 * Edits the viewer's display preferences in a dialog: GUI font size, icon scale, which screens the
 * main window is maximized on, dual-head spanning, and the screen for the find and replace
 * windows. The constructors build the widgets, copy values from viewer.settings into them through
 * loadSettings, and then position the dialog. Toggling a main-window screen check box goes through
 * actionPerformed to updateDualHeadCheck, which keeps the dual-head box in step with how many
 * screens are ticked. On OK, three validators run in turn. Only when all pass are the widget
 * states written back to viewer.settings and saved to a file, and the dialog is disposed with a
 * notice; Cancel just disposes.
 */
package imageviewer.dialogs;

import imageviewer.ImageViewer;
import imageviewer.util.AppInfo;
import imageviewer.util.SwingUtils;
import org.jdesktop.layout.GroupLayout;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The dialog is its own ActionListener for the five main-screen check boxes and the OK and Cancel
 * buttons. The radio buttons and the dual-head box have no listener and are only read when OK is
 * pressed.
 */
public class DisplaySettingsDialog extends JDialog implements ActionListener {
    /**
     * Source of appConfig (message texts and dialogStyle) and of settings. The settings fields are
     * overwritten in place when OK succeeds, so other code reading viewer.settings sees the new
     * values at once.
     */
    private ImageViewer viewer = null;

    private JButton cancelButton;
    private JLabel findWinLabel;
    private JLabel repWinLabel;
    /**
     * When saved, a checked box gives displayMode "dual" and an unchecked one gives "mono". The
     * box is forced on and disabled while two or more main screens are ticked.
     */
    private JCheckBox dualHeadCheck;
    /**
     * The five find-window radios share findGroup. Radio N stands for stored screen index N-1, so
     * findScreen1Radio means findWinScreen 0.
     */
    private JRadioButton findScreen5Radio;
    private JRadioButton findScreen4Radio;
    private JRadioButton findScreen1Radio;
    private JRadioButton findScreen3Radio;
    private JRadioButton findScreen2Radio;
    private JPanel findPanel;
    private ButtonGroup findGroup;
    private ButtonGroup guiFontGroup;
    private JRadioButton guiFontLargeRadio;
    private JRadioButton guiFontMediumRadio;
    private JPanel guiFontPanel;
    private JRadioButton guiFontSmallRadio;
    private ButtonGroup iconsSizeGroup;
    private JRadioButton iconsSizeLargeRadio;
    private JRadioButton iconsSizeMediumRadio;
    private JPanel iconsSizePanel;
    private JRadioButton iconsSizeSmallRadio;
    /**
     * Check box N maps to device index N-1 in mainWinDevIndexes. These boxes are not in a
     * ButtonGroup, so several may be ticked at once; validateMainScreens limits the count.
     */
    private JCheckBox mainScreen5Check;
    private JCheckBox mainScreen4Check;
    private JCheckBox mainScreen1Check;
    private JCheckBox mainScreen3Check;
    private JCheckBox mainScreen2Check;
    private JPanel mainWinPanel;
    private JLabel maximizeMainWinLabel;
    private JButton okButton;
    /**
     * The replace-window radios follow the same numbering as the find radios: radio N means
     * repWinScreen N-1. They share repGroup.
     */
    private JRadioButton repScreen5Radio;
    private JRadioButton repScreen4Radio;
    private JRadioButton repScreen1Radio;
    private JRadioButton repScreen3Radio;
    private JRadioButton repScreen2Radio;
    private ButtonGroup repGroup;
    private JPanel repPanel;

    /** Creates the display settings dialog. */
    public DisplaySettingsDialog(ImageViewer viewer, Frame owner, boolean modal) {
        super(owner, modal);
        this.viewer = viewer;

        // initComponents must run before loadSettings, because loadSettings writes into the
        // widgets it creates.
        initComponents();
        loadSettings();
        // Pressing Enter anywhere in the dialog acts as an OK click and runs the same validation.
        getRootPane().setDefaultButton(okButton);

        // Positioning comes last because initComponents has already called pack(), so the dialog's
        // final size is known when it is placed.
        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Does the same setup as the other constructor, but the owner is the window that contains
     * viewer.applet, cast to Frame.
     */
    public DisplaySettingsDialog(ImageViewer viewer, boolean modal) {
        super((Frame)SwingUtilities.getWindowAncestor(viewer.applet), modal);
        this.viewer = viewer;

        initComponents();
        loadSettings();
        getRootPane().setDefaultButton(okButton);

        SwingUtils.positionDialogNear(this, viewer.appConfig.dialogStyle);
    }

    /**
     * Copies viewer.settings into the widgets and hides screen controls for screens beyond the
     * current count. If a stored value matches none of the choices, that group is left with
     * nothing selected. For font and icon size, onOkClicked then keeps the old value. For the find
     * and replace windows, validation refuses OK until a screen is picked. Icon scale is compared
     * with exact float equality, so only 1, 1.5 and 2 select a radio.
     */
    private void loadSettings() {
        // GUI font size
        if (viewer.settings.guiFontSize.equalsIgnoreCase("small"))
            guiFontSmallRadio.setSelected(true);
        else if (viewer.settings.guiFontSize.equalsIgnoreCase("medium"))
            guiFontMediumRadio.setSelected(true);
        else if (viewer.settings.guiFontSize.equalsIgnoreCase("large"))
            guiFontLargeRadio.setSelected(true);

        // Icons size
        if (viewer.settings.iconScale == 1.f)
            iconsSizeSmallRadio.setSelected(true);
        else if (viewer.settings.iconScale == 1.5f)
            iconsSizeMediumRadio.setSelected(true);
        else if (viewer.settings.iconScale == 2.f)
            iconsSizeLargeRadio.setSelected(true);

        // Main window screen selection

        // Screen 1
        for (int i = 0; i < viewer.settings.mainWinDevIndexes.length; i++)
            if (viewer.settings.mainWinDevIndexes[i] == 0)
                mainScreen1Check.setSelected(true);
        
        // Screen 2
        int screenCount = SwingUtils.getScreenCount();
        // Check box N is hidden when fewer than N screens exist; with screenCount 2, for example,
        // boxes 3 to 5 disappear. Visibility and selection are set by separate statements.
        if (screenCount < 2)
            mainScreen2Check.setVisible(false);
        // Every element of mainWinDevIndexes is scanned, so the order of the stored array and any
        // duplicates make no difference. Any occurrence of 1 ticks box 2.
        for (int i = 0; i < viewer.settings.mainWinDevIndexes.length; i++)
            if (viewer.settings.mainWinDevIndexes[i] == 1)
                mainScreen2Check.setSelected(true);

        // Screen 3
        if (screenCount < 3)
            mainScreen3Check.setVisible(false);
        // Same pattern for device index 2 and box 3.
        for (int i = 0; i < viewer.settings.mainWinDevIndexes.length; i++)
            if (viewer.settings.mainWinDevIndexes[i] == 2)
                mainScreen3Check.setSelected(true);

        // Screen 4
        if (screenCount < 4)
            mainScreen4Check.setVisible(false);
        for (int i = 0; i < viewer.settings.mainWinDevIndexes.length; i++)
            if (viewer.settings.mainWinDevIndexes[i] == 3)
                mainScreen4Check.setSelected(true);

        // Screen 5
        if (screenCount < 5)
            mainScreen5Check.setVisible(false);
        // Stored indexes above 4 have no box and are dropped here. On the next successful OK,
        // mainWinDevIndexes is rebuilt only from the boxes.
        for (int i = 0; i < viewer.settings.mainWinDevIndexes.length; i++)
            if (viewer.settings.mainWinDevIndexes[i] == 4)
                mainScreen5Check.setSelected(true);

        // Dual-head spanning
        if (viewer.settings.displayMode.equalsIgnoreCase("dual"))
            dualHeadCheck.setSelected(true);
        // Runs after the stored display mode is applied. If the stored indexes tick two or more
        // screens, the box ends up checked and disabled even when displayMode was not "dual".
        updateDualHeadCheck();

        // Find window screen
        if (viewer.settings.findWinScreen == 0)
            findScreen1Radio.setSelected(true);

        // The find radios use the same hiding rule: radio N is hidden below N screens. Because 0
        // to 4 are distinct values, at most one radio can match findWinScreen.
        if (screenCount < 2)
            findScreen2Radio.setVisible(false);
        // findWinScreen 1 selects radio 2. Selecting a radio in a ButtonGroup deselects any other,
        // but only one of these tests can be true anyway.
        if (viewer.settings.findWinScreen == 1)
            findScreen2Radio.setSelected(true);

        if (screenCount < 3)
            findScreen3Radio.setVisible(false);
        if (viewer.settings.findWinScreen == 2)
            findScreen3Radio.setSelected(true);

        if (screenCount < 4)
            findScreen4Radio.setVisible(false);
        if (viewer.settings.findWinScreen == 3)
            findScreen4Radio.setSelected(true);

        if (screenCount < 5)
            findScreen5Radio.setVisible(false);
        // A findWinScreen outside 0 to 4 selects nothing, which validateFindScreens later catches.
        if (viewer.settings.findWinScreen == 4)
            findScreen5Radio.setSelected(true);

        // Replace window screen
        if (viewer.settings.repWinScreen == 0)
            repScreen1Radio.setSelected(true);

        // The replace-window block mirrors the find block, driven by repWinScreen.
        if (screenCount < 2)
            repScreen2Radio.setVisible(false);
        if (viewer.settings.repWinScreen == 1)
            repScreen2Radio.setSelected(true);

        if (screenCount < 3)
            repScreen3Radio.setVisible(false);
        if (viewer.settings.repWinScreen == 2)
            repScreen3Radio.setSelected(true);

        if (screenCount < 4)
            repScreen4Radio.setVisible(false);
        if (viewer.settings.repWinScreen == 3)
            repScreen4Radio.setSelected(true);

        if (screenCount < 5)
	    repScreen5Radio.setVisible(false);
        // As with the find radios, a repWinScreen outside 0 to 4 leaves repGroup empty until the
        // user picks a radio.
        if (viewer.settings.repWinScreen == 4)
            repScreen5Radio.setSelected(true);
    }

    /**
     * Counts the ticked main-screen boxes, hidden ones included, giving a value from 0 to 5. The
     * count drives validation, the array size in getSelectedMainScreens and the dual-head lock.
     */
    private int countSelectedMainScreens() {
        int count = 0;

        if (mainScreen1Check.isSelected())
            count++;
        if (mainScreen2Check.isSelected())
            count++;
        if (mainScreen3Check.isSelected())
            count++;
        if (mainScreen4Check.isSelected())
            count++;
        if (mainScreen5Check.isSelected())
            count++;

        return count;
    }

    /**
     * Accepts exactly one screen outright, or two screens that touch horizontally; any other count
     * returns false. For two screens, getSelectedMainScreens has already sorted them left to
     * right, and the left screen's x plus width must equal the right screen's x. Example: a
     * 1920-wide screen at x 0 and another at x 1920 pass, since 0 + 1920 = 1920; a second screen
     * at x 2000 fails. The y positions take no part in the test.
     */
    private boolean isMainScreenSelectionValid() {
        int selectedCount = countSelectedMainScreens();

        if (selectedCount == 1)
            return true;

        if (selectedCount == 2) {
            int[] selectedScreens = getSelectedMainScreens();
            // configs[0] and configs[1] are used as the bounds of the left and right screens, in
            // the sorted order of selectedScreens.
            GraphicsConfiguration[] configs = SwingUtils.getScreenConfigurations(selectedScreens);
            Rectangle[] bounds = new Rectangle[selectedScreens.length];

            bounds[0] = configs[0].getBounds();
            bounds[1] = configs[1].getBounds();
            
            // the two screens must be horizontally adjacent
            if (bounds[0].x + bounds[0].width == bounds[1].x)
                return true;
        }

        return false;
    }

    /**
     * Collects the ticked device indexes into an array sized by countSelectedMainScreens. The
     * boxes are tested in the same order as there, so j ends exactly at the array length. The
     * array is then bubble-sorted by each screen's bounds x. Example: boxes 1 and 2 ticked, device
     * 0 at x 0 and device 1 at x -1280. The array starts as [0, 1]; since 0 > -1280 it is swapped
     * to [1, 0], and the next pass makes no swap. This sorted order is what gets saved.
     */
    private int[] getSelectedMainScreens() {
        int[] screens = new int[countSelectedMainScreens()];
        int j = 0;

        if (mainScreen1Check.isSelected())
            screens[j++] = 0;
        if (mainScreen2Check.isSelected())
            screens[j++] = 1;
        if (mainScreen3Check.isSelected())
            screens[j++] = 2;
        if (mainScreen4Check.isSelected())
            screens[j++] = 3;
        if (mainScreen5Check.isSelected())
            screens[j++] = 4;

        // sort screens w.r.t. its x-coordinate
        boolean changed = true;
        // Passes repeat until one makes no swap. With zero or one element the inner loop never
        // runs, so the first pass ends the loop. The comparison is strictly greater, so screens
        // with equal x are never swapped and keep check-box order.
        while (changed) {
            changed = false;
            for (int i = 0; i < screens.length - 1; i++) {
                Rectangle bounds1 = SwingUtils.getScreenConfiguration(screens[i]).getBounds();
                Rectangle bounds2 = SwingUtils.getScreenConfiguration(screens[i + 1]).getBounds();
                
                if (bounds1.x > bounds2.x) {
                    int temp = screens[i];
                    screens[i] = screens[i + 1];
                    screens[i + 1] = temp;

                    changed = true;
                }
            }
        }

        return screens;
    }

    /**
     * Two or more screens mean spanning, so the box is forced on and locked. Dropping below two
     * only unlocks it; its checked state stays as it was for the user to change.
     */
    private void updateDualHeadCheck() {
        if (countSelectedMainScreens() >= 2) {
            dualHeadCheck.setSelected(true);
            dualHeadCheck.setEnabled(false);
        } else
            dualHeadCheck.setEnabled(true);
    }

    /**
     * Reports only the first problem found, each with its own message, and returns false. The
     * checks run in this order: no screen ticked, more than two ticked, or two that are not side
     * by side. The messages use this dialog as parent, so they appear over it while it is still
     * open.
     */
    private boolean validateMainScreens() {
        int selectedCount = countSelectedMainScreens();

        if (selectedCount == 0) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString(
                    "dispSettingsFrame.noMainWinScreenSelectedError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            return false;
        }

        if (selectedCount > 2) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString(
                    "dispSettingsFrame.tooManyMainWinScreensSelectedError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            return false;
        }

        // selectedCount can only be 1 or 2 here. isMainScreenSelectionValid returns true for 1, so
        // only a pair that does not touch reaches this message.
        if (selectedCount == 2 && !isMainScreenSelectionValid()) {
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString(
                    "dispSettingsFrame.notConsecMainWinScreensSelectedError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            return false;
        }

        return true;
    }

    /**
     * A ButtonGroup allows at most one selection but can start with none. This check catches the
     * case where loadSettings matched no findWinScreen and the user has not picked a radio. Hidden
     * radios are included in the test.
     */
    private boolean validateFindScreens() {
        if (!findScreen1Radio.isSelected() && !findScreen2Radio.isSelected() &&
                !findScreen3Radio.isSelected() && !findScreen4Radio.isSelected() &&
                !findScreen5Radio.isSelected()) {
            
            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString(
                    "dispSettingsFrame.noFindWinScreenSelectedError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            return false;
        }

        return true;
    }

    /**
     * Same check for the replace-window radios, with its own message key.
     */
    private boolean validateRepScreens() {
        if (!repScreen1Radio.isSelected() && !repScreen2Radio.isSelected() &&
                !repScreen3Radio.isSelected() && !repScreen4Radio.isSelected() &&
                !repScreen5Radio.isSelected()) {

            SwingUtils.showMessageDialog(this, viewer.appConfig.messages.getString(
                    "dispSettingsFrame.noRepWinsScreenSelectedError.msg"),
                    viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                    viewer.appConfig.dialogStyle);
            return false;
        }

        return true;
    }

    /**
     * Parented to the viewer's component rather than to this dialog, because it is shown after
     * this dialog is disposed.
     */
    private void showRestartNotice() {
        SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString(
                "msg.dlg.settingsWillApplyAfterRestart.msg"),
                viewer.appConfig.messages.getString("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE,
                viewer.appConfig.dialogStyle);
    }

    /**
     * Creates every widget, sets captions from viewer.appConfig.messages, and puts each set of
     * radios in its ButtonGroup so only one per set can be on. It then lays out five titled panels
     * and the button row with GroupLayout and packs the dialog. It must run before loadSettings
     * and before any listener fires, since every other method dereferences these fields.
     */
    private void initComponents() {
        repGroup = new ButtonGroup();
        iconsSizeGroup = new ButtonGroup();
        findGroup = new ButtonGroup();
        guiFontGroup = new ButtonGroup();
        guiFontPanel = new JPanel();
        guiFontSmallRadio = new JRadioButton();
        guiFontMediumRadio = new JRadioButton();
        guiFontLargeRadio = new JRadioButton();
        iconsSizePanel = new JPanel();
        iconsSizeSmallRadio = new JRadioButton();
        iconsSizeMediumRadio = new JRadioButton();
        iconsSizeLargeRadio = new JRadioButton();
        mainWinPanel = new JPanel();
        maximizeMainWinLabel = new JLabel();
        mainScreen1Check = new JCheckBox();
        mainScreen2Check = new JCheckBox();
        mainScreen3Check = new JCheckBox();
        dualHeadCheck = new JCheckBox();
        mainScreen4Check = new JCheckBox();
        mainScreen5Check = new JCheckBox();
        findPanel = new JPanel();
        findWinLabel = new JLabel();
        findScreen1Radio = new JRadioButton();
        findScreen2Radio = new JRadioButton();
        findScreen3Radio = new JRadioButton();
        findScreen4Radio = new JRadioButton();
        findScreen5Radio = new JRadioButton();
        okButton = new JButton();
        cancelButton = new JButton();
        repPanel = new JPanel();
        repWinLabel = new JLabel();
        repScreen1Radio = new JRadioButton();
        repScreen2Radio = new JRadioButton();
        repScreen3Radio = new JRadioButton();
        repScreen4Radio = new JRadioButton();
        repScreen5Radio = new JRadioButton();

        // The window close button therefore behaves like Cancel: the dialog is disposed and
        // nothing is written back.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(viewer.appConfig.messages.getString("dispSettingsFrame.frameTitle"));
        guiFontPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString(
                "dispSettingsFrame.guiFontSizeCaption")));
        guiFontGroup.add(guiFontSmallRadio);
        guiFontSmallRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeSmallCaption"));

        guiFontGroup.add(guiFontMediumRadio);
        guiFontMediumRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeMediumCaption"));

        guiFontGroup.add(guiFontLargeRadio);
        guiFontLargeRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeLargeCaption"));

        // Horizontally the three radios sit in one row with fixed 18-pixel gaps. The trailing
        // container gap has a preferred size of 263 and a maximum of 32767, so it takes up any
        // extra panel width.
        GroupLayout guiFontLayout = new GroupLayout(guiFontPanel);
        guiFontPanel.setLayout(guiFontLayout);
        guiFontLayout.setHorizontalGroup(
                guiFontLayout.createParallelGroup(1)
                        .add(
                                guiFontLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(guiFontSmallRadio)
                                        .add(18, 18, 18)
                                        .add(guiFontMediumRadio)
                                        .add(18, 18, 18)
                                        .add(guiFontLargeRadio)
                                        .addContainerGap(263, 32767)));
        // Vertically the radios share one parallel group with alignment 3 (baseline), so the panel
        // is one row high.
        guiFontLayout.setVerticalGroup(
                guiFontLayout.createParallelGroup(1)
                        .add(
                                guiFontLayout.createParallelGroup(3).add(guiFontSmallRadio).add(guiFontMediumRadio)
                                        .add(guiFontLargeRadio)));
        iconsSizePanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString(
                "dispSettingsFrame.iconsSizeCaption")));
        // The icon-size radios reuse the font-size small, medium and large caption keys.
        iconsSizeGroup.add(iconsSizeSmallRadio);
        iconsSizeSmallRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeSmallCaption"));

        iconsSizeGroup.add(iconsSizeMediumRadio);
        iconsSizeMediumRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeMediumCaption"));

        iconsSizeGroup.add(iconsSizeLargeRadio);
        iconsSizeLargeRadio.setText(
                viewer.appConfig.messages.getString("dispSettingsFrame.guiFontSizeLargeCaption"));

        GroupLayout iconsSizeLayout = new GroupLayout(iconsSizePanel);
        iconsSizePanel.setLayout(iconsSizeLayout);
        iconsSizeLayout.setHorizontalGroup(
                iconsSizeLayout.createParallelGroup(1)
                        .add(
                                iconsSizeLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(iconsSizeSmallRadio)
                                        .add(18, 18, 18)
                                        .add(iconsSizeMediumRadio)
                                        .add(18, 18, 18)
                                        .add(iconsSizeLargeRadio)
                                        .addContainerGap(263, 32767)));
        iconsSizeLayout.setVerticalGroup(
                iconsSizeLayout.createParallelGroup(1)
                        .add(
                                iconsSizeLayout.createParallelGroup(3).add(iconsSizeSmallRadio)
                                        .add(iconsSizeMediumRadio).add(iconsSizeLargeRadio)));
        mainWinPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString(
                "dispSettingsFrame.mainWinConfigCaption")));
        // The main-window, find and replace panels all use the same AppInfo.hasFeature(32) test,
        // so they appear or vanish together. When hidden, their widgets are still loaded from
        // settings and still validated on OK.
        mainWinPanel.setVisible(AppInfo.hasFeature(32));
        maximizeMainWinLabel.setText(viewer.appConfig.messages.getString(
                "dispSettingsFrame.maximizeMainWinOnScreensCaption"));
       
        // The caption is set, read back and suffixed with the 1-based screen number: the
        // screenCaption text followed by " 1". The number shown is always one more than the device
        // index it stands for.
        mainScreen1Check.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        mainScreen1Check.setText(mainScreen1Check.getText() + " " + (1));
        // Only the main-screen boxes get this listener, so the dual-head lock updates each time
        // one is toggled.
        mainScreen1Check.addActionListener(this);
       
        mainScreen2Check.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        mainScreen2Check.setText(mainScreen2Check.getText() + " " + (2));
        mainScreen2Check.addActionListener(this);

        mainScreen3Check.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        mainScreen3Check.setText(mainScreen3Check.getText() + " " + (3));
        mainScreen3Check.addActionListener(this);

        // The dual-head box gets a caption but no listener, so toggling it runs no code until OK
        // reads it.
        dualHeadCheck.setText(viewer.appConfig.messages.getString("dispSettingsFrame.dualHeadCaption"));
        mainScreen4Check.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        mainScreen4Check.setText(mainScreen4Check.getText() + " " + (4));
        mainScreen4Check.addActionListener(this);
        mainScreen5Check.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        mainScreen5Check.setText(mainScreen5Check.getText() + " " + (5));
        mainScreen5Check.addActionListener(this);
        
        GroupLayout mainWinLayout = new GroupLayout(mainWinPanel);
        mainWinPanel.setLayout(mainWinLayout);
        // In the main panel, the label, the row of five check boxes and the dual-head box stack in
        // a leading-aligned column. The row uses the same 18-pixel spacing as the other panels.
        mainWinLayout.setHorizontalGroup(
                mainWinLayout.createParallelGroup(1)
                        .add(
                                mainWinLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                mainWinLayout
                                                        .createParallelGroup(1)
                                                        .add(dualHeadCheck)
                                                        .add(
                                                                mainWinLayout
                                                                        .createSequentialGroup()
                                                                        .add(mainScreen1Check)
                                                                        .add(18, 18, 18)
                                                                        .add(mainScreen2Check)
                                                                        .add(18, 18, 18)
                                                                        .add(mainScreen3Check)
                                                                        .add(18, 18, 18)
                                                                        .add(mainScreen4Check)
                                                                        .add(18, 18, 18)
                                                                        .add(mainScreen5Check))
                                                        .add(maximizeMainWinLabel)).addContainerGap(91, 32767)));
        // The vertical order is label, then the check-box row, then the dual-head box, separated
        // by preferred gaps.
        mainWinLayout.setVerticalGroup(
                mainWinLayout.createParallelGroup(1)
                        .add(
                                mainWinLayout
                                        .createSequentialGroup()
                                        .add(maximizeMainWinLabel)
                                        .addPreferredGap(0)
                                        .add(
                                                mainWinLayout.createParallelGroup(3).add(mainScreen1Check)
                                                        .add(mainScreen2Check).add(mainScreen3Check)
                                                        .add(mainScreen4Check).add(mainScreen5Check))
                                        .addPreferredGap(0).add(dualHeadCheck)));
        findPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString(
                "dispSettingsFrame.findWinConfigCaption")));
        findPanel.setVisible(AppInfo.hasFeature(32));

        findWinLabel.setText(viewer.appConfig.messages.getString(
                "dispSettingsFrame.dispFindWinOnScreensCaption"));
        
        // findGroup makes the five find radios mutually exclusive, which matches the single
        // findWinScreen value they map to.
        findGroup.add(findScreen1Radio);
        findScreen1Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        findScreen1Radio.setText(findScreen1Radio.getText() + " " + (1));

        findGroup.add(findScreen2Radio);
        findScreen2Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        findScreen2Radio.setText(findScreen2Radio.getText() + " " + (2));

        findGroup.add(findScreen3Radio);
        findScreen3Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        findScreen3Radio.setText(findScreen3Radio.getText() + " " + (3));

        findGroup.add(findScreen4Radio);
        findScreen4Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        findScreen4Radio.setText(findScreen4Radio.getText() + " " + (4));

        findGroup.add(findScreen5Radio);
        findScreen5Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        findScreen5Radio.setText(findScreen5Radio.getText() + " " + (5));

        // The find panel's layout has the same shape as the main panel's, but without a dual-head
        // row.
        GroupLayout findLayout = new GroupLayout(findPanel);
        findPanel.setLayout(findLayout);
        findLayout.setHorizontalGroup(
                findLayout
                        .createParallelGroup(1)
                        .add(
                                findLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                findLayout
                                                        .createParallelGroup(1)
                                                        .add(
                                                                findLayout
                                                                        .createSequentialGroup()
                                                                        .add(findScreen1Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(findScreen2Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(findScreen3Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(findScreen4Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(findScreen5Radio))
                                                        .add(findWinLabel)).addContainerGap(91, 32767)));
        findLayout.setVerticalGroup(
                findLayout
                        .createParallelGroup(1)
                        .add(
                                findLayout
                                        .createSequentialGroup()
                                        .add(findWinLabel)
                                        .addPreferredGap(0)
                                        .add(
                                                findLayout.createParallelGroup(3).add(findScreen1Radio)
                                                        .add(findScreen2Radio).add(findScreen3Radio)
                                                        .add(findScreen4Radio).add(findScreen5Radio))));
        
        // OK and Cancel are dispatched through actionPerformed, like the check boxes.
        okButton.setText(viewer.appConfig.messages.getString("frame.generic.okCaption"));
        okButton.addActionListener(this);

        cancelButton.setText(viewer.appConfig.messages.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);

        repPanel.setBorder(BorderFactory.createTitledBorder(viewer.appConfig.messages.getString(
                "dispSettingsFrame.repWinConfigCaption")));
        repPanel.setVisible(AppInfo.hasFeature(32));

        repWinLabel.setText(viewer.appConfig.messages.getString(
                "dispSettingsFrame.dispRepWinOnScreensCaption"));
        
        // repGroup gives the replace radios the same one-of-five rule, matching the single
        // repWinScreen value.
        repGroup.add(repScreen1Radio);
        repScreen1Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        repScreen1Radio.setText(repScreen1Radio.getText() + " " + (1));

        repGroup.add(repScreen2Radio);
        repScreen2Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        repScreen2Radio.setText(repScreen2Radio.getText() + " " + (2));

        repGroup.add(repScreen3Radio);
        repScreen3Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        repScreen3Radio.setText(repScreen3Radio.getText() + " " + (3));

        repGroup.add(repScreen4Radio);
        repScreen4Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        repScreen4Radio.setText(repScreen4Radio.getText() + " " + (4));

        repGroup.add(repScreen5Radio);
        repScreen5Radio.setText(viewer.appConfig.messages.getString("dispSettingsFrame.screenCaption"));
        repScreen5Radio.setText(repScreen5Radio.getText() + " " + (5));

        GroupLayout repLayout = new GroupLayout(repPanel);
        repPanel.setLayout(repLayout);
        repLayout.setHorizontalGroup(
                repLayout.createParallelGroup(1)
                        .add(
                                repLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                repLayout
                                                        .createParallelGroup(1)
                                                        .add(
                                                                repLayout
                                                                        .createSequentialGroup()
                                                                        .add(repScreen1Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(repScreen2Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(repScreen3Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(repScreen4Radio)
                                                                        .add(18, 18, 18)
                                                                        .add(repScreen5Radio)).add(
                                                                repWinLabel)).addContainerGap(91, 32767)));
        repLayout
                .setVerticalGroup(
                        repLayout
                                .createParallelGroup(1)
                                .add(
                                        repLayout
                                                .createSequentialGroup()
                                                .add(repWinLabel)
                                                .addPreferredGap(0)
                                                .add(
                                                        repLayout.createParallelGroup(3).add(repScreen1Radio)
                                                                .add(repScreen2Radio)
                                                                .add(repScreen3Radio)
                                                                .add(repScreen4Radio)
                                                                .add(repScreen5Radio))));
        // In the content pane, every panel is added with minimum and preferred sizes of -1
        // (default) and a maximum of 32767, so it can stretch to the dialog's width. The replace
        // panel and the OK/Cancel row are added with alignment 2 (trailing).
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(1)
                        .add(
                                layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                layout
                                                        .createParallelGroup(1)
                                                        .add(guiFontPanel, -1, -1, 32767)
                                                        .add(iconsSizePanel, -1, -1, 32767)
                                                        .add(mainWinPanel, -1, -1, 32767)
                                                        .add(2, repPanel, -1, -1, 32767)
                                                        .add(findPanel, -1, -1, 32767)
                                                        .add(
                                                                2,
                                                                layout.createSequentialGroup().add(okButton).addPreferredGap(0)
                                                                        .add(cancelButton))).addContainerGap()));
        // This call links OK and Cancel along one axis. The second linkSize call, after the
        // vertical group, links the other axis, so the two buttons end up the same size.
        layout.linkSize(new Component[] { cancelButton, okButton }, 1);

        // Vertically the panels are stacked at preferred height in the order font, icons, main,
        // find, replace, then the buttons. The find and replace panels are separated by a fixed
        // 11-pixel gap instead of a preferred gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(1)
                        .add(
                                layout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(guiFontPanel, -2, -1, -2)
                                        .addPreferredGap(1)
                                        .add(iconsSizePanel, -2, -1, -2)
                                        .addPreferredGap(1)
                                        .add(mainWinPanel, -2, -1, -2)
                                        .addPreferredGap(1)
                                        .add(findPanel, -2, -1, -2)
                                        .add(11, 11, 11)
                                        .add(repPanel, -2, -1, -2)
                                        .add(18, 18, 18)
                                        .add(
                                                layout.createParallelGroup(3).add(okButton)
                                                        .add(cancelButton)).addContainerGap(-1, 32767)));
        layout.linkSize(new Component[] { cancelButton, okButton }, 2);
        // pack sizes the dialog from these layouts. The constructors position the dialog only
        // after this.
        pack();
    }

    /**
     * Dispatches by comparing the event source with each registered widget. The five check-box
     * handlers all do the same thing. An event from any other source matches no branch and is
     * ignored.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == mainScreen1Check)
            onMainScreen1Changed(event);
        else if (event.getSource() == mainScreen2Check)
            onMainScreen2Changed(event);
        else if (event.getSource() == mainScreen3Check)
            onMainScreen3Changed(event);
        else if (event.getSource() == okButton)
            onOkClicked(event);
        else if (event.getSource() == cancelButton)
            onCancelClicked(event);
        else if (event.getSource() == mainScreen4Check)
            onMainScreen4Changed(event);
        else if (event.getSource() == mainScreen5Check)
            onMainScreen5Changed(event);
    }

    /**
     * On success, every choice is copied back to viewer.settings before the save is attempted, so
     * the in-memory values change even if the file cannot be written. If no font or icon radio is
     * selected, the matching if/else chain sets nothing and the old value stays. The find and
     * replace chains always find a selected radio, because validation has already checked for one.
     */
    private void onOkClicked(ActionEvent event) {
        // The validators are chained with &&, so they run in order and stop at the first failure.
        // The failing one shows its message and the dialog stays open with nothing written.
        if (validateMainScreens() && validateFindScreens() && validateRepScreens()) {
            // GUI font size
            if (guiFontSmallRadio.isSelected())
                viewer.settings.guiFontSize = "small";
            else if (guiFontMediumRadio.isSelected())
                viewer.settings.guiFontSize = "medium";
            else if (guiFontLargeRadio.isSelected())
                viewer.settings.guiFontSize = "large";

            // Icons size
            if (iconsSizeSmallRadio.isSelected())
                viewer.settings.iconScale = 1.f;
            else if (iconsSizeMediumRadio.isSelected())
                viewer.settings.iconScale = 1.5f;
            else if (iconsSizeLargeRadio.isSelected())
                viewer.settings.iconScale = 2.f;

            // Main window screen selection
            viewer.settings.mainWinDevIndexes = getSelectedMainScreens();

            // Dual-head spanning
            if (dualHeadCheck.isSelected())
                viewer.settings.displayMode = "dual";
            else
                viewer.settings.displayMode = "mono";
            
            // Find window screen
            if (findScreen1Radio.isSelected())
                viewer.settings.findWinScreen = 0;
            else if (findScreen2Radio.isSelected())
                viewer.settings.findWinScreen = 1;
            else if (findScreen3Radio.isSelected())
                viewer.settings.findWinScreen = 2;
            else if (findScreen4Radio.isSelected())
                viewer.settings.findWinScreen = 3;
            else if (findScreen5Radio.isSelected())
                viewer.settings.findWinScreen = 4;

            // Replace window screen
            if (repScreen1Radio.isSelected())
                viewer.settings.repWinScreen = 0;
            else if (repScreen2Radio.isSelected())
                viewer.settings.repWinScreen = 1;
            else if (repScreen3Radio.isSelected())
                viewer.settings.repWinScreen = 2;
            else if (repScreen4Radio.isSelected())
                viewer.settings.repWinScreen = 3;
            else if (repScreen5Radio.isSelected())
                viewer.settings.repWinScreen = 4;

            // The choices are also written to Settings.xml in the base directory, which
            // loadUserSettings reads at the next start.
            String path = viewer.localEye.getBaseDirectory() + "Settings.xml";
            // The path is the base directory string with "Settings.xml" appended directly. The
            // directory value must therefore already end with a separator for the file to land
            // inside it. The returned flag decides which message follows the dispose.
            boolean saved = viewer.settings.saveDisplaySettings(new File(path));

            // The dialog is disposed before the notice is shown. The notice is parented to the
            // viewer's component, not to this dialog, so it still has a live owner.
            dispose();

            // The notice tells the user the settings take effect after a restart; if they could
            // not be written, the error is shown instead.
            if (saved)
                showRestartNotice();
            else
                SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString(
                        "err.dlg.unableToSaveUserSettings.msg") + " [" + path + "]",
                        viewer.appConfig.messages.getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE,
                        viewer.appConfig.dialogStyle);
        }
    }

    /**
     * Closes without touching viewer.settings, the same outcome as the window close button.
     */
    private void onCancelClicked(ActionEvent event) {
        dispose();
    }

    /**
     * Each of the five handlers only refreshes the dual-head box, because its lock depends on the
     * total count of ticked screens, not on which box changed.
     */
    private void onMainScreen1Changed(ActionEvent event) {
        updateDualHeadCheck();
    }

    private void onMainScreen2Changed(ActionEvent event) {
        updateDualHeadCheck();
    }

    private void onMainScreen3Changed(ActionEvent event) {
        updateDualHeadCheck();
    }

    private void onMainScreen4Changed(ActionEvent event) {
        updateDualHeadCheck();
    }
    
    /**
     * Same as the other handlers; a screen-5 toggle can move the count across two and lock or
     * unlock the dual-head box.
     */
    private void onMainScreen5Changed(ActionEvent event) {
        updateDualHeadCheck();
    }

}
