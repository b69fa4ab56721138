/*
 * Builds the viewer's context popup menus and keeps their radio ticks in line with the current
 * tool configuration. The main popup holds grid tiling, a tool submenu for the left button, the
 * right button and the wheel, geometry, enhancement, navigation, reset, key-image and full-screen
 * entries; three more popups offer only the left, right or wheel tool choice. The constructor
 * calls buildMenus once, which creates every item, registers this object as each item's listener,
 * and adds items to menus according to viewer settings and feature checks. Each popup getter first
 * ticks the radio item that matches the configuration and then returns the shared popup instance.
 * Clicks arrive in actionPerformed, which matches the source by identity and forwards to a small
 * handler that updates the configuration or calls the side panel, image panel or preview panel.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;
import imageviewer.dialogs.CustomDisplayModeDialog;
import imageviewer.display.PreviewPanel;
import imageviewer.util.AppInfo;
import imageviewer.util.SwingUtils;
import org.jdesktop.layout.GroupLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Used to display context-sensitive popup menus in the image viewer.
 */
public class ViewerPopupMenus extends JPanel implements ActionListener{
    /**
     * Holds the viewer whose appConfig, settings, messages and panels every method reads.
     * buildMenus dereferences it at once, so a null viewer makes the constructor fail with
     * NullPointerException. Only the constructor writes this field.
     */
    private ImageViewer viewer = null;

    /** Creates the popup menus for the given viewer. */
    public ViewerPopupMenus(ImageViewer viewer) {
        // Must be assigned before buildMenus runs, because every caption, icon scale and
        // visibility flag is read through this field during construction.
        this.viewer = viewer;
        // After this call every menu, item and group field is non-null. That includes items a
        // settings flag kept out of their menu, so the getters and the enable and disable methods
        // can touch any of them without null checks.
        buildMenus();
    }

    /**
     * Returns the main popup menu.
     */
    public JPopupMenu getCtrlRightPopup() {
        // The three tool submenus of the main popup have their own button groups, apart from the
        // standalone mouse popups, so they are re-ticked here from the configuration on every
        // call. A choice made in the left-mouse popup reaches this menu's ticks only through this
        // step.
        selectLeftToolItem();
        // Right-button tick. When the right setting's name matches none of the checked strings,
        // the window-level item is ticked, not the select-stack item that the left side falls back
        // to.
        selectRightToolItem();
        // The wheel tick checks only two names. For example, a wheel setting named "Zoom" ticks
        // the zoom in/out item, and every other name ticks the stack item.
        selectWheelToolItem();
        // The same popup instance is returned on every call, so a caller that changes it affects
        // every later display.
        return mainPopupMenu;
    }
    
    /**
     * Returns the left-mouse popup menu.
     */
    public JPopupMenu getLeftPopup() {
        // Syncs only the left-button group before returning its popup. The main menu's left tool
        // group is separate and is synced only through getCtrlRightPopup().
        selectLeftMouseItem();
        // getPopupMenu returns the menu's own popup. The header label and radio items built in
        // buildMenus therefore show as a standalone popup, although the JMenu itself is never
        // placed in any menu.
        return leftMouseMenu.getPopupMenu();
    }
    
    /**
     * Returns the right-mouse popup menu.
     */
    public JPopupMenu getRightPopup() {
        // Re-ticks rightMouseGroup from the right-button setting. That group is independent of
        // rightToolGroup, which only getCtrlRightPopup refreshes.
        selectRightMouseItem();
        return rightMouseMenu.getPopupMenu();
    }
    
    /**
     * Returns the wheel-mouse popup menu.
     */
    public JPopupMenu getMiddlePopup() {
        // The wheel popup group is refreshed from getWheelTool before display, using the same
        // two-name rule as the main popup's wheel submenu.
        selectWheelMouseItem();
        return wheelMouseMenu.getPopupMenu();
    }

    /**
     * Maps the left-button setting's name to one radio item by exact, case-sensitive comparison.
     * Because the items share a button group, ticking one clears the rest of leftToolGroup. For
     * example, "MeasAngleB" ticks leftToolMeasAngleTwo, while "pan" in lower case matches nothing
     * and falls through to the select-stack item. A null setting or null name makes the first
     * comparison throw NullPointerException. Items hidden by the measurement or annotation flags
     * are still in the group and can be ticked here.
     */
    private void selectLeftToolItem() {
        // getLeftMouseSetting is called again in each branch, so up to 21 comparisons run before
        // the fallback. The name list here must stay in step with selectLeftMouseItem whenever a
        // tool is added.
        if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelectStack"))
            leftToolSelectStack.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Zoom"))
            leftToolZoomArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Magnifier"))
            leftToolMagnifier.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Pan"))
            leftToolPan.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Shutter"))
            leftToolShutter.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("WindowLevel"))
            leftToolWindowLevel.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelAnnotShape"))
            leftToolSelectAnnot.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasCalibrate"))
            leftToolMeasCalibrate.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDistance"))
            leftToolMeasDistance.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasArea"))
            leftToolMeasRectArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAreaEllipse"))
            leftToolMeasEllipseArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleA"))
            leftToolMeasAngleOne.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleB"))
            leftToolMeasAngleTwo.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDensity"))
            leftToolMeasDensity.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotLine"))
            leftToolAnnotLine.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotPolyline"))
            leftToolAnnotPolyline.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotInterpolated"))
            leftToolAnnotInterpolated.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotFreeHand"))
            leftToolAnnotFreeHand.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotEllipse"))
            leftToolAnnotEllipse.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotRectangle"))
            leftToolAnnotRectangle.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotText"))
            leftToolAnnotText.setSelected(true);
        else leftToolSelectStack.setSelected(true);
    }
    
    /**
     * Applies the same 21-name mapping to leftMouseGroup, which backs the standalone left popup;
     * only getLeftPopup calls it. For example, a setting named "SelAnnotShape" ticks
     * leftMouseSelectAnnot even when both tool flags are off and that item is not in the menu. In
     * that case none of the visible items appears ticked.
     */
    private void selectLeftMouseItem() {
        // The strings are the tool names the configuration reports, not the message keys used for
        // captions. For example, "MeasArea" pairs with the rectangle-area item, whose caption key
        // is tool.measRectArea.name.
        if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelectStack"))
            leftMouseSelectStack.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Zoom"))
            leftMouseZoomArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Magnifier"))
            leftMouseMagnifier.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Pan"))
            leftMousePan.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Shutter"))
            leftMouseShutter.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("WindowLevel"))
            leftMouseWindowLevel.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelAnnotShape"))
            leftMouseSelectAnnot.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasCalibrate"))
            leftMouseMeasCalibrate.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDistance"))
            leftMouseMeasDistance.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasArea"))
            leftMouseMeasRectArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAreaEllipse"))
            leftMouseMeasEllipseArea.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleA"))
            leftMouseMeasAngleOne.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleB"))
            leftMouseMeasAngleTwo.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDensity"))
            leftMouseMeasDensity.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotLine"))
            leftMouseAnnotLine.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotPolyline"))
            leftMouseAnnotPolyline.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotInterpolated"))
            leftMouseAnnotInterpolated.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotFreeHand"))
            leftMouseAnnotFreeHand.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotEllipse"))
            leftMouseAnnotEllipse.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotRectangle"))
            leftMouseAnnotRectangle.setSelected(true);
        else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotText"))
            leftMouseAnnotText.setSelected(true);
        else leftMouseSelectStack.setSelected(true);
    }

    /**
     * Right-button counterpart of selectLeftToolItem over rightToolGroup, with the same 21 names.
     * An unknown name ticks the window-level item, so an unrecognised right setting shows window
     * level as the chosen tool in the main menu.
     */
    private void selectRightToolItem() {
        // Each branch reads getRightMouseSetting again. A null setting or name throws
        // NullPointerException at this first comparison.
        if (viewer.appConfig.getRightMouseSetting().getName().equals("SelectStack"))
            rightToolSelectStack.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Zoom"))
            rightToolZoomArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Magnifier"))
            rightToolMagnifier.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Pan"))
            rightToolPan.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Shutter"))
            rightToolShutter.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("WindowLevel"))
            rightToolWindowLevel.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("SelAnnotShape"))
            rightToolSelectAnnot.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasCalibrate"))
            rightToolMeasCalibrate.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDistance"))
            rightToolMeasDistance.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasArea"))
            rightToolMeasRectArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAreaEllipse"))
            rightToolMeasEllipseArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleA"))
            rightToolMeasAngleOne.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleB"))
            rightToolMeasAngleTwo.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDensity"))
            rightToolMeasDensity.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotLine"))
            rightToolAnnotLine.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotPolyline"))
            rightToolAnnotPolyline.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotInterpolated"))
            rightToolAnnotInterpolated.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotFreeHand"))
            rightToolAnnotFreeHand.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotEllipse"))
            rightToolAnnotEllipse.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotRectangle"))
            rightToolAnnotRectangle.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotText"))
            rightToolAnnotText.setSelected(true);
        else rightToolWindowLevel.setSelected(true);
    }

    /**
     * Applies the right-button mapping to rightMouseGroup for the standalone right popup. It
     * shares the window-level fallback with selectRightToolItem, and both lists need the same edit
     * when a tool name is added.
     */
    private void selectRightMouseItem() {
        if (viewer.appConfig.getRightMouseSetting().getName().equals("SelectStack"))
            rightMouseSelectStack.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Zoom"))
            rightMouseZoomArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Magnifier"))
            rightMouseMagnifier.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Pan"))
            rightMousePan.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("Shutter"))
            rightMouseShutter.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("WindowLevel"))
            rightMouseWindowLevel.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("SelAnnotShape"))
            rightMouseSelectAnnot.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasCalibrate"))
            rightMouseMeasCalibrate.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDistance"))
            rightMouseMeasDistance.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasArea"))
            rightMouseMeasRectArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAreaEllipse"))
            rightMouseMeasEllipseArea.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleA"))
            rightMouseMeasAngleOne.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleB"))
            rightMouseMeasAngleTwo.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDensity"))
            rightMouseMeasDensity.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotLine"))
            rightMouseAnnotLine.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotPolyline"))
            rightMouseAnnotPolyline.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotInterpolated"))
            rightMouseAnnotInterpolated.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotFreeHand"))
            rightMouseAnnotFreeHand.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotEllipse"))
            rightMouseAnnotEllipse.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotRectangle"))
            rightMouseAnnotRectangle.setSelected(true);
        else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotText"))
            rightMouseAnnotText.setSelected(true);
        else rightMouseWindowLevel.setSelected(true);
    }

    /**
     * "Zoom" is the same name the left and right mappings use for the zoom-area item.
     * setLeftZoomArea, setRightZoomArea and setWheelZoomInOut all hand over sidePanel.zoomTool.
     * The same tool object therefore appears under the zoom-area caption for the buttons and the
     * zoom in/out caption for the wheel.
     */
    private void selectWheelToolItem() {
        // The explicit "SelectStack" branch and the fallback both tick the stack item, so that
        // name and any unknown name give the same result.
        if (viewer.appConfig.getWheelTool().getName().equals("SelectStack"))
            wheelToolStack.setSelected(true);
        else if (viewer.appConfig.getWheelTool().getName().equals("Zoom"))
            wheelToolZoomInOut.setSelected(true);
        else wheelToolStack.setSelected(true);
    }

    /**
     * Applies the same two-name rule to wheelMouseGroup for the standalone wheel popup. Only
     * getMiddlePopup calls it.
     */
    private void selectWheelMouseItem() {
        if (viewer.appConfig.getWheelTool().getName().equals("SelectStack"))
            wheelMouseStack.setSelected(true);
        else if (viewer.appConfig.getWheelTool().getName().equals("Zoom"))
            wheelMouseZoomInOut.setSelected(true);
        else wheelMouseStack.setSelected(true);
    }

    /**
     * Switches the full-screen item's caption to the normal-screen text, and resetView switches it
     * back. Only the caption changes here; the actual toggle goes through
     * sidePanel.toggleFullScreen, so callers must keep caption and screen state in step. The text
     * is looked up again from the messages on each call.
     */
    public void refreshPanel() {
        fullScreenItem.setText(viewer.appConfig.messages.getString("display.normalScreenCaption"));
    }
    
    /**
     * Restores the caption first set in buildMenus. When viewer.frame was null the item was never
     * added to the popup, and this call still changes its text with no visible effect.
     */
    public void resetView() {
        fullScreenItem.setText(viewer.appConfig.messages.getString("display.fullScreenCaption"));
    }
    
    /**
     * Re-applies the patient rule to both patient items and leaves the series and study items
     * untouched. The level is compared with equalsIgnoreCase, so "PATIENTROOT" enables them and
     * "StudyRoot" disables them. A null queryRetrieveLevel throws NullPointerException.
     */
    public void repaintView() {
        prevPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        nextPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
    }
    
    /**
     * Disables study and patient navigation but leaves the series items as they are. refreshView
     * is the method that also turns the series items off.
     */
    public void disableTools() {
        nextStudyItem.setEnabled(false);
        prevStudyItem.setEnabled(false);
        nextPatientItem.setEnabled(false);
        prevPatientItem.setEnabled(false);
    }
    
    /**
     * Study items are enabled outright, while patient items follow the PatientRoot rule. After
     * disableTools, a non-patient query level therefore still leaves the patient items off.
     */
    public void enableTools() {
        nextStudyItem.setEnabled(true);
        prevStudyItem.setEnabled(true);
        // The level is read each time this runs rather than cached, so a query level changed since
        // buildMenus takes effect here.
        nextPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        prevPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
    }
    
    /**
     * Has the same effect as disableTools. The series items themselves are not touched.
     */
    public void disableAll() {
        nextStudyItem.setEnabled(false);
        prevStudyItem.setEnabled(false);
        nextPatientItem.setEnabled(false);
        prevPatientItem.setEnabled(false);
    }
    
    /**
     * Has the same effect as enableTools, including the PatientRoot condition for
     * patient items.
     */
    public void enableAll() {
        nextStudyItem.setEnabled(true);
        prevStudyItem.setEnabled(true);
        nextPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        prevPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
    }
    
    /**
     * Has the same effect as disableTools.
     */
    public void disableControls() {
        nextStudyItem.setEnabled(false);
        prevStudyItem.setEnabled(false);
        nextPatientItem.setEnabled(false);
        prevPatientItem.setEnabled(false);
    }
    
    /**
     * Has the same effect as enableTools.
     */
    public void enableLayout() {
        nextStudyItem.setEnabled(true);
        prevStudyItem.setEnabled(true);
        nextPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        prevPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
    }
    
    /**
     * Turns off all six navigation items, series included. syncViews is the call that turns them
     * back on.
     */
    public void refreshView() {
        nextSeriesItem.setEnabled(false);
        prevSeriesItem.setEnabled(false);
        nextStudyItem.setEnabled(false);
        prevStudyItem.setEnabled(false);
        nextPatientItem.setEnabled(false);
        prevPatientItem.setEnabled(false);
    }
    
    public void updateLayout() { }
    
    /**
     * Enables the series and study items unconditionally and the patient items only under the
     * PatientRoot rule. For example, with a level of "StudyRoot" four items end up enabled and the
     * two patient items stay disabled.
     */
    public void syncViews() {
        nextSeriesItem.setEnabled(true);
        prevSeriesItem.setEnabled(true);
        nextStudyItem.setEnabled(true);
        prevStudyItem.setEnabled(true);
        nextPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        prevPatientItem.setEnabled(
            viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
    }

    /**
     * Builds every component in two phases: first every field is assigned a new object, then each
     * item gets its caption, icon, listener and group and is added to its menu. Items are appended
     * in order, so the add calls set the on-screen order. In the main popup that order is tiling,
     * the left, right and wheel tool menus, geometry, enhance, navigation, reset items, key images
     * and full screen, with separators between. Several adds depend on settings flags, but every
     * item is still created, wired and grouped.
     */
    private void buildMenus() {
        // The getters return this instance, and it is never replaced after construction.
        mainPopupMenu = new JPopupMenu();
        imageTilingMenu = new JMenu();
        tiling1x1Item = new JMenuItem();
        tiling2x1Item = new JMenuItem();
        tiling1x2Item = new JMenuItem();
        tiling2x2Item = new JMenuItem();
        tiling2x3Item = new JMenuItem();
        tiling3x3Item = new JMenuItem();
        tiling4x2Item = new JMenuItem();
        tiling4x3Item = new JMenuItem();
        tiling4x4Item = new JMenuItem();
        tiling4x5Item = new JMenuItem();
        // Keeps the fixed grid sizes apart from the custom tiling entry inside the tiling submenu.
        tilingItemsSeparator = new JSeparator();
        customTilingItem = new JMenuItem();
        tilingMenuSeparator = new JSeparator();
        leftToolMenu = new JMenu();
        leftToolSelectStack = new JRadioButtonMenuItem();
        leftToolZoomArea = new JRadioButtonMenuItem();
        leftToolMagnifier = new JRadioButtonMenuItem();
        leftToolPan = new JRadioButtonMenuItem();
        leftToolShutter = new JRadioButtonMenuItem();
        leftToolWindowLevel = new JRadioButtonMenuItem();
        leftToolSelectAnnot = new JRadioButtonMenuItem();
        leftToolMeasCalibrate = new JRadioButtonMenuItem();
        leftToolMeasDistance = new JRadioButtonMenuItem();
        leftToolMeasRectArea = new JRadioButtonMenuItem();
        leftToolMeasEllipseArea = new JRadioButtonMenuItem();
        leftToolMeasAngleOne = new JRadioButtonMenuItem();
        leftToolMeasAngleTwo = new JRadioButtonMenuItem();
        leftToolMeasDensity = new JRadioButtonMenuItem();
        leftToolAnnotLine = new JRadioButtonMenuItem();
        leftToolAnnotPolyline = new JRadioButtonMenuItem();
        leftToolAnnotInterpolated = new JRadioButtonMenuItem();
        leftToolAnnotFreeHand = new JRadioButtonMenuItem();
        leftToolAnnotEllipse = new JRadioButtonMenuItem();
        leftToolAnnotRectangle = new JRadioButtonMenuItem();
        leftToolAnnotText = new JRadioButtonMenuItem();
        rightToolMenu = new JMenu();
        rightToolSelectStack = new JRadioButtonMenuItem();
        rightToolZoomArea = new JRadioButtonMenuItem();
        rightToolMagnifier = new JRadioButtonMenuItem();
        rightToolPan = new JRadioButtonMenuItem();
        rightToolShutter = new JRadioButtonMenuItem();
        rightToolWindowLevel = new JRadioButtonMenuItem();
        rightToolSelectAnnot = new JRadioButtonMenuItem();
        rightToolMeasCalibrate = new JRadioButtonMenuItem();
        rightToolMeasDistance = new JRadioButtonMenuItem();
        rightToolMeasRectArea = new JRadioButtonMenuItem();
        rightToolMeasEllipseArea = new JRadioButtonMenuItem();
        rightToolMeasAngleOne = new JRadioButtonMenuItem();
        rightToolMeasAngleTwo = new JRadioButtonMenuItem();
        rightToolMeasDensity = new JRadioButtonMenuItem();
        rightToolAnnotLine = new JRadioButtonMenuItem();
        rightToolAnnotPolyline = new JRadioButtonMenuItem();
        rightToolAnnotInterpolated = new JRadioButtonMenuItem();
        rightToolAnnotFreeHand = new JRadioButtonMenuItem();
        rightToolAnnotEllipse = new JRadioButtonMenuItem();
        rightToolAnnotRectangle = new JRadioButtonMenuItem();
        rightToolAnnotText = new JRadioButtonMenuItem();
        wheelToolMenu = new JMenu();
        wheelToolStack = new JRadioButtonMenuItem();
        wheelToolZoomInOut = new JRadioButtonMenuItem();
        geometrySeparator = new JSeparator();
        geometryMenu = new JMenu();
        rotateClockwiseItem = new JMenuItem();
        rotateCounterClockwiseItem = new JMenuItem();
        flipHorizontalItem = new JMenuItem();
        flipVerticalItem = new JMenuItem();
        enhanceMenu = new JMenu();
        unsharpMaskItem = new JMenuItem();
        sharpenItem = new JMenuItem();
        softenItem = new JMenuItem();
        vertEdgesSobelItem = new JMenuItem();
        horzEdgesSobelItem = new JMenuItem();
        vertEdgesPrewittItem = new JMenuItem();
        horzEdgesPrewittItem = new JMenuItem();
        enhanceSeparator = new JSeparator();
        navigationMenu = new JMenu();
        prevSeriesItem = new JMenuItem();
        nextSeriesItem = new JMenuItem();
        seriesSeparator = new JSeparator();
        prevStudyItem = new JMenuItem();
        nextStudyItem = new JMenuItem();
        studySeparator = new JSeparator();
        prevPatientItem = new JMenuItem();
        nextPatientItem = new JMenuItem();
        navigationSeparator = new JSeparator();
        resetImageItem = new JMenuItem();
        resetSeriesItem = new JMenuItem();
        resetAllItem = new JMenuItem();
        resetSeparator = new JSeparator();
        keyImageViewItem = new JMenuItem();
        keyImageSeparator = new JSeparator();
        fullScreenItem = new JMenuItem();

        // The first three groups tick the tool submenus of the main popup, and the last three tick
        // the standalone mouse popups. A radio item belongs to one group only, so the two sets of
        // ticks are independent, and each getter refreshes its own set from the configuration.
        leftToolGroup = new ButtonGroup();
        rightToolGroup = new ButtonGroup();
        wheelToolGroup = new ButtonGroup();
        leftMouseGroup = new ButtonGroup();
        rightMouseGroup = new ButtonGroup();
        wheelMouseGroup = new ButtonGroup();
        // leftMouseMenu, rightMouseMenu and wheelMouseMenu are never added to a parent menu. Only
        // their popups are handed out, by getLeftPopup, getRightPopup and getMiddlePopup.
        leftMouseMenu = new JMenu();
        leftMouseSelectStack = new JRadioButtonMenuItem();
        leftMouseZoomArea = new JRadioButtonMenuItem();
        leftMouseMagnifier = new JRadioButtonMenuItem();
        leftMousePan = new JRadioButtonMenuItem();
        leftMouseShutter = new JRadioButtonMenuItem();
        leftMouseWindowLevel = new JRadioButtonMenuItem();
        leftMouseSelectAnnot = new JRadioButtonMenuItem();
        leftMouseMeasCalibrate = new JRadioButtonMenuItem();
        leftMouseMeasDistance = new JRadioButtonMenuItem();
        leftMouseMeasRectArea = new JRadioButtonMenuItem();
        leftMouseMeasEllipseArea = new JRadioButtonMenuItem();
        leftMouseMeasAngleOne = new JRadioButtonMenuItem();
        leftMouseMeasAngleTwo = new JRadioButtonMenuItem();
        leftMouseMeasDensity = new JRadioButtonMenuItem();
        leftMouseAnnotLine = new JRadioButtonMenuItem();
        leftMouseAnnotPolyline = new JRadioButtonMenuItem();
        leftMouseAnnotInterpolated = new JRadioButtonMenuItem();
        leftMouseAnnotFreeHand = new JRadioButtonMenuItem();
        leftMouseAnnotEllipse = new JRadioButtonMenuItem();
        leftMouseAnnotRectangle = new JRadioButtonMenuItem();
        leftMouseAnnotText = new JRadioButtonMenuItem();
        rightMouseMenu = new JMenu();
        rightMouseSelectStack = new JRadioButtonMenuItem();
        rightMouseZoomArea = new JRadioButtonMenuItem();
        rightMouseMagnifier = new JRadioButtonMenuItem();
        rightMousePan = new JRadioButtonMenuItem();
        rightMouseShutter = new JRadioButtonMenuItem();
        rightMouseWindowLevel = new JRadioButtonMenuItem();
        rightMouseSelectAnnot = new JRadioButtonMenuItem();
        rightMouseMeasCalibrate = new JRadioButtonMenuItem();
        rightMouseMeasDistance = new JRadioButtonMenuItem();
        rightMouseMeasRectArea = new JRadioButtonMenuItem();
        rightMouseMeasEllipseArea = new JRadioButtonMenuItem();
        rightMouseMeasAngleOne = new JRadioButtonMenuItem();
        rightMouseMeasAngleTwo = new JRadioButtonMenuItem();
        rightMouseMeasDensity = new JRadioButtonMenuItem();
        rightMouseAnnotLine = new JRadioButtonMenuItem();
        rightMouseAnnotPolyline = new JRadioButtonMenuItem();
        rightMouseAnnotInterpolated = new JRadioButtonMenuItem();
        rightMouseAnnotFreeHand = new JRadioButtonMenuItem();
        rightMouseAnnotEllipse = new JRadioButtonMenuItem();
        rightMouseAnnotRectangle = new JRadioButtonMenuItem();
        rightMouseAnnotText = new JRadioButtonMenuItem();
        wheelMouseMenu = new JMenu();
        wheelMouseStack = new JRadioButtonMenuItem();
        wheelMouseZoomInOut = new JRadioButtonMenuItem();

        // Captions come from viewer.appConfig.messages by key, so every key used below must exist
        // in that message source for the menu text to show.
        imageTilingMenu.setText(viewer.appConfig.messages.getString("operation.imageTiling"));

        // Grid icons load from an absolute classpath path. If getResource finds no file it returns
        // null, and the ImageIcon(URL) constructor then fails with NullPointerException, which
        // aborts the whole constructor. Unlike the tool icons, these are not scaled by iconScale.
        tiling1x1Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/1x1.png")));
        tiling1x1Item.setText(viewer.appConfig.messages.getString("display.1x1ModeCaption"));
        // Every item registers this panel as its listener, and actionPerformed tells items apart
        // only by object identity. An item wired here without a matching branch there does nothing
        // when clicked.
        tiling1x1Item.addActionListener(this);
        imageTilingMenu.add(tiling1x1Item);

        // The 2x1 item is added before the 1x2 item although its field is declared after it; menu
        // order follows these add calls, not field order.
        tiling2x1Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/2x1.png")));
        tiling2x1Item.setText(viewer.appConfig.messages.getString("display.2x1ModeCaption"));
        tiling2x1Item.addActionListener(this);
        imageTilingMenu.add(tiling2x1Item);

        tiling1x2Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/1x2.png")));
        tiling1x2Item.setText(viewer.appConfig.messages.getString("display.1x2ModeCaption"));
        tiling1x2Item.addActionListener(this);
        imageTilingMenu.add(tiling1x2Item);

        tiling2x2Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/2x2.png")));
        tiling2x2Item.setText(viewer.appConfig.messages.getString("display.2x2ModeCaption"));
        tiling2x2Item.addActionListener(this);
        imageTilingMenu.add(tiling2x2Item);

        tiling2x3Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/2x3.png")));
        tiling2x3Item.setText(viewer.appConfig.messages.getString("display.2x3ModeCaption"));
        tiling2x3Item.addActionListener(this);
        imageTilingMenu.add(tiling2x3Item);

        tiling3x3Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/3x3.png")));
        tiling3x3Item.setText(viewer.appConfig.messages.getString("display.3x3ModeCaption"));
        tiling3x3Item.addActionListener(this);
        imageTilingMenu.add(tiling3x3Item);

        tiling4x2Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/4x2.png")));
        tiling4x2Item.setText(viewer.appConfig.messages.getString("display.4x2ModeCaption"));
        tiling4x2Item.addActionListener(this);
        imageTilingMenu.add(tiling4x2Item);

        tiling4x3Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/4x3.png")));
        tiling4x3Item.setText(viewer.appConfig.messages.getString("display.4x3ModeCaption"));
        tiling4x3Item.addActionListener(this);
        imageTilingMenu.add(tiling4x3Item);

        tiling4x4Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/4x4.png")));
        tiling4x4Item.setText(viewer.appConfig.messages.getString("display.4x4ModeCaption"));
        tiling4x4Item.addActionListener(this);
        imageTilingMenu.add(tiling4x4Item);

        tiling4x5Item.setIcon(new ImageIcon(getClass().getResource("/imageviewer/images/4x5.png")));
        tiling4x5Item.setText(viewer.appConfig.messages.getString("display.4x5ModeCaption"));
        tiling4x5Item.addActionListener(this);
        imageTilingMenu.add(tiling4x5Item);

        // Placed before the custom entry, which opens a dialog instead of setting a grid directly.
        imageTilingMenu.add(tilingItemsSeparator);

        customTilingItem.setText(viewer.appConfig.messages.getString("display.customImgTilingCaption"));
        customTilingItem.addActionListener(this);
        imageTilingMenu.add(customTilingItem);

        // The tiling submenu is always added; no setting or feature check hides it.
        mainPopupMenu.add(imageTilingMenu);
        mainPopupMenu.add(tilingMenuSeparator);

        // Uses the same caption key as leftMouseMenu further down, so the submenu and the
        // standalone popup header show the same text.
        leftToolMenu.setText(viewer.appConfig.messages.getString("operation.leftMouseBtn.setToolCaption"));

        // Each item joins its button group before it is added to the menu, and it joins even when
        // a flag keeps it out of the menu, so group membership never depends on settings.
        leftToolGroup.add(leftToolSelectStack);
        leftToolSelectStack.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
        // Tool icons go through SwingUtils.loadScaledIcon with viewer.settings.iconScale, so every
        // tool item here and in the mouse popups is sized by the same factor.
        leftToolSelectStack.setIcon(SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale));
        leftToolSelectStack.addActionListener(this);
        leftToolMenu.add(leftToolSelectStack);
        
        leftToolGroup.add(leftToolZoomArea);
        leftToolZoomArea.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
        leftToolZoomArea.setIcon(SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale));
        leftToolZoomArea.addActionListener(this);
        leftToolMenu.add(leftToolZoomArea);
        
        leftToolGroup.add(leftToolMagnifier);
        leftToolMagnifier.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
        leftToolMagnifier.setIcon(SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale));
        leftToolMagnifier.addActionListener(this);
        leftToolMenu.add(leftToolMagnifier);
        
        leftToolGroup.add(leftToolPan);
        leftToolPan.setText(viewer.appConfig.messages.getString("tool.pan.name"));
        leftToolPan.setIcon(SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale));
        leftToolPan.addActionListener(this);
        leftToolMenu.add(leftToolPan);
        
        leftToolGroup.add(leftToolShutter);
        leftToolShutter.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
        leftToolShutter.setIcon(SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale));
        leftToolShutter.addActionListener(this);
        leftToolMenu.add(leftToolShutter);
        
        leftToolGroup.add(leftToolWindowLevel);
        leftToolWindowLevel.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
        leftToolWindowLevel.setIcon(SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale));
        leftToolWindowLevel.addActionListener(this);
        leftToolMenu.add(leftToolWindowLevel);
        
        leftToolGroup.add(leftToolSelectAnnot);
        leftToolSelectAnnot.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
        leftToolSelectAnnot.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
        leftToolSelectAnnot.addActionListener(this);
        // The select-annotation item is shown when either flag is on. For example, measurement
        // tools on and annotation tools off still shows it; with both off it is hidden.
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolSelectAnnot);
        
        leftToolGroup.add(leftToolMeasCalibrate);
        leftToolMeasCalibrate.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
        leftToolMeasCalibrate.setIcon(SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale));
        leftToolMeasCalibrate.addActionListener(this);
        // The measurement items from calibration to density are shown only with measToolsEnabled.
        // When hidden they stay in leftToolGroup and keep their listener.
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasCalibrate);
            
        leftToolGroup.add(leftToolMeasDistance);
        leftToolMeasDistance.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
        leftToolMeasDistance.setIcon(SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale));
        leftToolMeasDistance.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasDistance);
            
        leftToolGroup.add(leftToolMeasRectArea);
        leftToolMeasRectArea.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
        leftToolMeasRectArea.setIcon(SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale));
        leftToolMeasRectArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasRectArea);
            
        leftToolGroup.add(leftToolMeasEllipseArea);
        leftToolMeasEllipseArea.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
        leftToolMeasEllipseArea.setIcon(SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale));
        leftToolMeasEllipseArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasEllipseArea);

        leftToolGroup.add(leftToolMeasAngleOne);
        leftToolMeasAngleOne.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
        // Both angle items use Angle.gif, so only their captions tell them apart in the menu.
        leftToolMeasAngleOne.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        leftToolMeasAngleOne.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasAngleOne);

        leftToolGroup.add(leftToolMeasAngleTwo);
        leftToolMeasAngleTwo.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
        leftToolMeasAngleTwo.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        leftToolMeasAngleTwo.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasAngleTwo);

        leftToolGroup.add(leftToolMeasDensity);
        leftToolMeasDensity.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
        leftToolMeasDensity.setIcon(SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale));
        leftToolMeasDensity.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftToolMenu.add(leftToolMeasDensity);
            
        leftToolGroup.add(leftToolAnnotLine);
        leftToolAnnotLine.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
        leftToolAnnotLine.setIcon(SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale));
        leftToolAnnotLine.addActionListener(this);
        // The annotation drawing items from line to text are shown only with annotToolsEnabled,
        // independently of the measurement flag.
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotLine);
            
        leftToolGroup.add(leftToolAnnotPolyline);
        leftToolAnnotPolyline.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
        leftToolAnnotPolyline.setIcon(SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale));
        leftToolAnnotPolyline.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotPolyline);
            
        leftToolGroup.add(leftToolAnnotInterpolated);
        leftToolAnnotInterpolated.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
        leftToolAnnotInterpolated.setIcon(SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale));
        leftToolAnnotInterpolated.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotInterpolated);
            
        leftToolGroup.add(leftToolAnnotFreeHand);
        leftToolAnnotFreeHand.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
        leftToolAnnotFreeHand.setIcon(SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale));
        leftToolAnnotFreeHand.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotFreeHand);
            
        leftToolGroup.add(leftToolAnnotEllipse);
        leftToolAnnotEllipse.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
        leftToolAnnotEllipse.setIcon(SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale));
        leftToolAnnotEllipse.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotEllipse);
            
        leftToolGroup.add(leftToolAnnotRectangle);
        leftToolAnnotRectangle.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
        leftToolAnnotRectangle.setIcon(SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale));
        leftToolAnnotRectangle.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotRectangle);
            
        leftToolGroup.add(leftToolAnnotText);
        leftToolAnnotText.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
        leftToolAnnotText.setIcon(SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale));
        leftToolAnnotText.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftToolMenu.add(leftToolAnnotText);
            
        // The left submenu is added after all its items, which places it directly below the tiling
        // separator.
        mainPopupMenu.add(leftToolMenu);

        // The right submenu repeats the left one item for item, with its own group and fields. A
        // change to the tool list must be made here, in the left submenu and in both mouse popups.
        rightToolMenu.setText(viewer.appConfig.messages.getString("operation.rightMouseBtn.setToolCaption"));

        rightToolGroup.add(rightToolSelectStack);
        rightToolSelectStack.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
        rightToolSelectStack.setIcon(SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale));
        rightToolSelectStack.addActionListener(this);
        rightToolMenu.add(rightToolSelectStack);
        
        rightToolGroup.add(rightToolZoomArea);
        rightToolZoomArea.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
        rightToolZoomArea.setIcon(SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale));
        rightToolZoomArea.addActionListener(this);
        rightToolMenu.add(rightToolZoomArea);
        
        rightToolGroup.add(rightToolMagnifier);
        rightToolMagnifier.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
        rightToolMagnifier.setIcon(SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale));
        rightToolMagnifier.addActionListener(this);
        rightToolMenu.add(rightToolMagnifier);
        
        rightToolGroup.add(rightToolPan);
        rightToolPan.setText(viewer.appConfig.messages.getString("tool.pan.name"));
        rightToolPan.setIcon(SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale));
        rightToolPan.addActionListener(this);
        rightToolMenu.add(rightToolPan);
        
        rightToolGroup.add(rightToolShutter);
        rightToolShutter.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
        rightToolShutter.setIcon(SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale));
        rightToolShutter.addActionListener(this);
        rightToolMenu.add(rightToolShutter);

        // Window level is also the item that selectRightToolItem and selectRightMouseItem fall
        // back to for an unknown right-button name.
        rightToolGroup.add(rightToolWindowLevel);
        rightToolWindowLevel.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
        rightToolWindowLevel.setIcon(SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale));
        rightToolWindowLevel.addActionListener(this);
        rightToolMenu.add(rightToolWindowLevel);
        
        rightToolGroup.add(rightToolSelectAnnot);
        rightToolSelectAnnot.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
        rightToolSelectAnnot.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
        rightToolSelectAnnot.addActionListener(this);
        // Same either-flag rule as the left select-annotation item.
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolSelectAnnot);
        
        rightToolGroup.add(rightToolMeasCalibrate);
        rightToolMeasCalibrate.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
        rightToolMeasCalibrate.setIcon(SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale));
        rightToolMeasCalibrate.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasCalibrate);
            
        rightToolGroup.add(rightToolMeasDistance);
        rightToolMeasDistance.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
        rightToolMeasDistance.setIcon(SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale));
        rightToolMeasDistance.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasDistance);
            
        rightToolGroup.add(rightToolMeasRectArea);
        rightToolMeasRectArea.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
        rightToolMeasRectArea.setIcon(SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale));
        rightToolMeasRectArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasRectArea);
            
        rightToolGroup.add(rightToolMeasEllipseArea);
        rightToolMeasEllipseArea.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
        rightToolMeasEllipseArea.setIcon(SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale));
        rightToolMeasEllipseArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasEllipseArea);

        rightToolGroup.add(rightToolMeasAngleOne);
        rightToolMeasAngleOne.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
        rightToolMeasAngleOne.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        rightToolMeasAngleOne.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasAngleOne);

        rightToolGroup.add(rightToolMeasAngleTwo);
        rightToolMeasAngleTwo.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
        rightToolMeasAngleTwo.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        rightToolMeasAngleTwo.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasAngleTwo);

        rightToolGroup.add(rightToolMeasDensity);
        rightToolMeasDensity.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
        rightToolMeasDensity.setIcon(SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale));
        rightToolMeasDensity.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightToolMenu.add(rightToolMeasDensity);
            
        rightToolGroup.add(rightToolAnnotLine);
        rightToolAnnotLine.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
        rightToolAnnotLine.setIcon(SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale));
        rightToolAnnotLine.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotLine);
            
        rightToolGroup.add(rightToolAnnotPolyline);
        rightToolAnnotPolyline.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
        rightToolAnnotPolyline.setIcon(SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale));
        rightToolAnnotPolyline.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotPolyline);
            
        rightToolGroup.add(rightToolAnnotInterpolated);
        rightToolAnnotInterpolated.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
        rightToolAnnotInterpolated.setIcon(SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale));
        rightToolAnnotInterpolated.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotInterpolated);
            
        rightToolGroup.add(rightToolAnnotFreeHand);
        rightToolAnnotFreeHand.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
        rightToolAnnotFreeHand.setIcon(SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale));
        rightToolAnnotFreeHand.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotFreeHand);
            
        rightToolGroup.add(rightToolAnnotEllipse);
        rightToolAnnotEllipse.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
        rightToolAnnotEllipse.setIcon(SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale));
        rightToolAnnotEllipse.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotEllipse);
            
        rightToolGroup.add(rightToolAnnotRectangle);
        rightToolAnnotRectangle.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
        rightToolAnnotRectangle.setIcon(SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale));
        rightToolAnnotRectangle.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotRectangle);

        rightToolGroup.add(rightToolAnnotText);
        rightToolAnnotText.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
        rightToolAnnotText.setIcon(SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale));
        rightToolAnnotText.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightToolMenu.add(rightToolAnnotText);
            
        mainPopupMenu.add(rightToolMenu);

        // The wheel submenu has only two items and no flag checks, so it always offers both.
        wheelToolMenu.setText(viewer.appConfig.messages.getString("operation.wheelMouseBtn.setToolCaption"));

        wheelToolGroup.add(wheelToolStack);
        // The caption key tool.stack.name differs from tool.selectStack.name used for the buttons,
        // although setWheelStack hands over the same sidePanel.selectStackTool.
        wheelToolStack.setText(viewer.appConfig.messages.getString("tool.stack.name"));
        wheelToolStack.setIcon(SwingUtils.loadScaledIcon("Stack.png", viewer.settings.iconScale));
        wheelToolStack.addActionListener(this);
        wheelToolMenu.add(wheelToolStack);

        wheelToolGroup.add(wheelToolZoomInOut);
        wheelToolZoomInOut.setText(viewer.appConfig.messages.getString("tool.zoomInOut.name"));
        wheelToolZoomInOut.setIcon(SwingUtils.loadScaledIcon("ZoomInOut.png", viewer.settings.iconScale));
        wheelToolZoomInOut.addActionListener(this);
        wheelToolMenu.add(wheelToolZoomInOut);
        // Added directly after its two items, below the right submenu.
        mainPopupMenu.add(wheelToolMenu);

        // This separator is added unconditionally, so it shows even when the geometry and enhance
        // menus are both left out.
        mainPopupMenu.add(geometrySeparator);

        geometryMenu.setText(viewer.appConfig.messages.getString("operation.geometry.groupCaption"));

        // Geometry items get captions but no icons, unlike the tool items above.
        rotateClockwiseItem.setText(viewer.appConfig.messages.getString("operation.rotate.clockwiseCaption"));
        rotateClockwiseItem.addActionListener(this);
        geometryMenu.add(rotateClockwiseItem);

        rotateCounterClockwiseItem.setText(viewer.appConfig.messages.getString("operation.rotate.counterClockwiseCaption"));
        rotateCounterClockwiseItem.addActionListener(this);
        geometryMenu.add(rotateCounterClockwiseItem);

        flipHorizontalItem.setText(viewer.appConfig.messages.getString("operation.flip.horizCaption"));
        flipHorizontalItem.addActionListener(this);
        geometryMenu.add(flipHorizontalItem);

        flipVerticalItem.setText(viewer.appConfig.messages.getString("operation.flip.vertCaption"));
        flipVerticalItem.addActionListener(this);
        geometryMenu.add(flipVerticalItem);
        
        // Only the submenu is conditional. Its four items are built and wired either way.
        if (viewer.settings.enableGeomOps)
            mainPopupMenu.add(geometryMenu);

        enhanceMenu.setText(viewer.appConfig.messages.getString("operation.enhance.enhanceCaption"));

        unsharpMaskItem.setText(viewer.appConfig.messages.getString("operation.enhance.unsharpMaskLabel"));
        unsharpMaskItem.addActionListener(this);
        enhanceMenu.add(unsharpMaskItem);

        sharpenItem.setText(viewer.appConfig.messages.getString("operation.enhance.sharpenLabel"));
        sharpenItem.addActionListener(this);
        enhanceMenu.add(sharpenItem);

        softenItem.setText(viewer.appConfig.messages.getString("operation.enhance.softenLabel"));
        softenItem.addActionListener(this);
        enhanceMenu.add(softenItem);

        vertEdgesSobelItem.setText(viewer.appConfig.messages.getString("operation.enhance.vertEdgesSobelLabel"));
        vertEdgesSobelItem.addActionListener(this);
        enhanceMenu.add(vertEdgesSobelItem);

        horzEdgesSobelItem.setText(viewer.appConfig.messages.getString("operation.enhance.horzEdgesSobelLabel"));
        horzEdgesSobelItem.addActionListener(this);
        enhanceMenu.add(horzEdgesSobelItem);

        vertEdgesPrewittItem.setText(viewer.appConfig.messages.getString("operation.enhance.vertEdgesPrewittLabel"));
        vertEdgesPrewittItem.addActionListener(this);
        enhanceMenu.add(vertEdgesPrewittItem);

        horzEdgesPrewittItem.setText(viewer.appConfig.messages.getString("operation.enhance.horzEdgesPrewittLabel"));
        horzEdgesPrewittItem.addActionListener(this);
        enhanceMenu.add(horzEdgesPrewittItem);

        // The enhance submenu needs both enableEnhancOps and a true AppInfo.hasFeature(512); if
        // either is false it is left out.
        if (viewer.settings.enableEnhancOps && AppInfo.hasFeature(512))
            mainPopupMenu.add(enhanceMenu);
            
        // This separator depends only on the two settings flags, not on the feature check. For
        // example, enableEnhancOps true with the feature check false adds the separator but not
        // the enhance menu.
        if (viewer.settings.enableGeomOps || viewer.settings.enableEnhancOps)
            mainPopupMenu.add(enhanceSeparator);

        // The navigation submenu is always added. Its series, study and patient pairs are split by
        // two internal separators.
        navigationMenu.setText(viewer.appConfig.messages.getString("navigation.groupCaption"));

        // Series items start enabled. Of the methods here, only refreshView and syncViews change
        // them afterwards.
        prevSeriesItem.setText(viewer.appConfig.messages.getString("navigation.prevSeriesCaption"));
        prevSeriesItem.addActionListener(this);
        navigationMenu.add(prevSeriesItem);

        nextSeriesItem.setText(viewer.appConfig.messages.getString("navigation.nextSeriesCaption"));
        nextSeriesItem.addActionListener(this);
        navigationMenu.add(nextSeriesItem);

        navigationMenu.add(seriesSeparator);

        // Study items start enabled and are switched by every enable and disable method here, but
        // not by repaintView.
        prevStudyItem.setText(viewer.appConfig.messages.getString("navigation.prevStudyCaption"));
        prevStudyItem.addActionListener(this);
        navigationMenu.add(prevStudyItem);

        nextStudyItem.setText(viewer.appConfig.messages.getString("navigation.nextStudyCaption"));
        nextStudyItem.addActionListener(this);
        navigationMenu.add(nextStudyItem);

        navigationMenu.add(studySeparator);

        prevPatientItem.setText(viewer.appConfig.messages.getString("navigation.prevPatientCaption"));
        // The initial enabled state uses the same PatientRoot rule as repaintView.
        prevPatientItem.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        prevPatientItem.addActionListener(this);
        navigationMenu.add(prevPatientItem);

        nextPatientItem.setText(viewer.appConfig.messages.getString("navigation.nextPatientCaption"));
        // Gets the same initial rule as prevPatientItem, so the two patient items always start in
        // the same state.
        nextPatientItem.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
        nextPatientItem.addActionListener(this);
        navigationMenu.add(nextPatientItem);

        // The navigation separator is added unconditionally, before the optional reset, key-image
        // and full-screen entries.
        mainPopupMenu.add(navigationMenu);
        mainPopupMenu.add(navigationSeparator);

        resetImageItem.setText(viewer.appConfig.messages.getString("operation.reset.curImageCaption"));
        resetImageItem.addActionListener(this);
        // Each reset item checks resetEnabled on its own. With the flag false, none of the three
        // items nor their separator appear, though all three remain wired.
        if (viewer.settings.resetEnabled)
            mainPopupMenu.add(resetImageItem);

        resetSeriesItem.setText(viewer.appConfig.messages.getString("operation.reset.curSeriesCaption"));
        resetSeriesItem.addActionListener(this);
        if (viewer.settings.resetEnabled)
            mainPopupMenu.add(resetSeriesItem);

        resetAllItem.setText(viewer.appConfig.messages.getString("operation.reset.allCaption"));
        resetAllItem.addActionListener(this);
        if (viewer.settings.resetEnabled)
            mainPopupMenu.add(resetAllItem);

        if (viewer.settings.resetEnabled)
            mainPopupMenu.add(resetSeparator);

        keyImageViewItem.setText(viewer.appConfig.messages.getString("operation.keyImage.viewCaption"));
        keyImageViewItem.addActionListener(this);
        // The key-image item and its separator use the same two-part condition, so they are added
        // together or not at all.
        if (AppInfo.hasFeature(1024) && viewer.settings.keyImagesEnabled)
            mainPopupMenu.add(keyImageViewItem);
        if (AppInfo.hasFeature(1024) && viewer.settings.keyImagesEnabled)
            mainPopupMenu.add(keyImageSeparator);

        // Starts with the full-screen caption; refreshPanel and resetView swap this text later.
        fullScreenItem.setText(viewer.appConfig.messages.getString("display.fullScreenCaption"));
        fullScreenItem.addActionListener(this);
        // Added only when the viewer has a frame. Without one, showCustomTilingDialog looks up the
        // applet's window instead, and this item is absent from the menu.
        if (viewer.frame != null)
            mainPopupMenu.add(fullScreenItem);
        
        // Must be set before the header label is built, because the label reads its text back from
        // this menu with getText.
        leftMouseMenu.setText(viewer.appConfig.messages.getString("operation.leftMouseBtn.setToolCaption"));
        
        // A plain label, not a menu item, is the first entry of this popup and serves as its
        // heading. It has no listener, so clicking it changes nothing. The 5-pixel empty border
        // pads it on all four sides.
        JLabel tempLabel = new JLabel();
        tempLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tempLabel.setFont(SwingUtils.defaultFont);
        // The caption is wrapped in HTML so the label renders it in bold.
        tempLabel.setText("<html><strong>" + leftMouseMenu.getText() + "</strong><br/></html>");
        // The heading icon uses the same iconScale factor as the tool icons.
        tempLabel.setIcon(SwingUtils.loadScaledIcon("LeftMouseBtn.png", viewer.settings.iconScale));
        leftMouseMenu.add(tempLabel);
        
        // The left-mouse items mirror the left submenu with separate objects and a separate group.
        // actionPerformed sends both sets to the same setters, so either popup changes the same
        // setting.
        leftMouseGroup.add(leftMouseSelectStack);
        leftMouseSelectStack.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
        leftMouseSelectStack.setIcon(SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale));
        leftMouseSelectStack.addActionListener(this);
        leftMouseMenu.add(leftMouseSelectStack);
        
        leftMouseGroup.add(leftMouseZoomArea);
        leftMouseZoomArea.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
        leftMouseZoomArea.setIcon(SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale));
        leftMouseZoomArea.addActionListener(this);
        leftMouseMenu.add(leftMouseZoomArea);
        
        leftMouseGroup.add(leftMouseMagnifier);
        leftMouseMagnifier.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
        leftMouseMagnifier.setIcon(SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale));
        leftMouseMagnifier.addActionListener(this);
        leftMouseMenu.add(leftMouseMagnifier);
        
        leftMouseGroup.add(leftMousePan);
        leftMousePan.setText(viewer.appConfig.messages.getString("tool.pan.name"));
        leftMousePan.setIcon(SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale));
        leftMousePan.addActionListener(this);
        leftMouseMenu.add(leftMousePan);
        
        leftMouseGroup.add(leftMouseShutter);
        leftMouseShutter.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
        leftMouseShutter.setIcon(SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale));
        leftMouseShutter.addActionListener(this);
        leftMouseMenu.add(leftMouseShutter);
        
        leftMouseGroup.add(leftMouseWindowLevel);
        leftMouseWindowLevel.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
        leftMouseWindowLevel.setIcon(SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale));
        leftMouseWindowLevel.addActionListener(this);
        leftMouseMenu.add(leftMouseWindowLevel);
        
        leftMouseGroup.add(leftMouseSelectAnnot);
        leftMouseSelectAnnot.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
        leftMouseSelectAnnot.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
        leftMouseSelectAnnot.addActionListener(this);
        // The same flag rules as in the main popup's submenus apply here, so both views hide the
        // same tools.
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseSelectAnnot);
        
        leftMouseGroup.add(leftMouseMeasCalibrate);
        leftMouseMeasCalibrate.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
        leftMouseMeasCalibrate.setIcon(SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale));
        leftMouseMeasCalibrate.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasCalibrate);
            
        leftMouseGroup.add(leftMouseMeasDistance);
        leftMouseMeasDistance.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
        leftMouseMeasDistance.setIcon(SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale));
        leftMouseMeasDistance.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasDistance);
            
        leftMouseGroup.add(leftMouseMeasRectArea);
        leftMouseMeasRectArea.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
        leftMouseMeasRectArea.setIcon(SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale));
        leftMouseMeasRectArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasRectArea);
            
        leftMouseGroup.add(leftMouseMeasEllipseArea);
        leftMouseMeasEllipseArea.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
        leftMouseMeasEllipseArea.setIcon(SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale));
        leftMouseMeasEllipseArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasEllipseArea);

        leftMouseGroup.add(leftMouseMeasAngleOne);
        leftMouseMeasAngleOne.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
        leftMouseMeasAngleOne.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        leftMouseMeasAngleOne.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasAngleOne);

        leftMouseGroup.add(leftMouseMeasAngleTwo);
        leftMouseMeasAngleTwo.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
        leftMouseMeasAngleTwo.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        leftMouseMeasAngleTwo.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasAngleTwo);

        leftMouseGroup.add(leftMouseMeasDensity);
        leftMouseMeasDensity.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
        leftMouseMeasDensity.setIcon(SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale));
        leftMouseMeasDensity.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            leftMouseMenu.add(leftMouseMeasDensity);
            
        leftMouseGroup.add(leftMouseAnnotLine);
        leftMouseAnnotLine.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
        leftMouseAnnotLine.setIcon(SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale));
        leftMouseAnnotLine.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotLine);
            
        leftMouseGroup.add(leftMouseAnnotPolyline);
        leftMouseAnnotPolyline.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
        leftMouseAnnotPolyline.setIcon(SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale));
        leftMouseAnnotPolyline.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotPolyline);
            
        leftMouseGroup.add(leftMouseAnnotInterpolated);
        leftMouseAnnotInterpolated.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
        leftMouseAnnotInterpolated.setIcon(SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale));
        leftMouseAnnotInterpolated.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotInterpolated);
            
        leftMouseGroup.add(leftMouseAnnotFreeHand);
        leftMouseAnnotFreeHand.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
        leftMouseAnnotFreeHand.setIcon(SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale));
        leftMouseAnnotFreeHand.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotFreeHand);
            
        leftMouseGroup.add(leftMouseAnnotEllipse);
        leftMouseAnnotEllipse.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
        leftMouseAnnotEllipse.setIcon(SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale));
        leftMouseAnnotEllipse.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotEllipse);
            
        leftMouseGroup.add(leftMouseAnnotRectangle);
        leftMouseAnnotRectangle.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
        leftMouseAnnotRectangle.setIcon(SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale));
        leftMouseAnnotRectangle.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotRectangle);
            
        leftMouseGroup.add(leftMouseAnnotText);
        leftMouseAnnotText.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
        leftMouseAnnotText.setIcon(SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale));
        leftMouseAnnotText.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            leftMouseMenu.add(leftMouseAnnotText);
            
        // The right popup heading follows the left one: the caption is set first, then the label
        // is built from getText.
        rightMouseMenu.setText(viewer.appConfig.messages.getString("operation.rightMouseBtn.setToolCaption"));
        
        JLabel XTempLabel = new JLabel();
        XTempLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        XTempLabel.setFont(SwingUtils.defaultFont);
        XTempLabel.setText("<html><strong>" + rightMouseMenu.getText() + "</strong><br/></html>");
        XTempLabel.setIcon(SwingUtils.loadScaledIcon("RightMouseBtn.png", viewer.settings.iconScale));
        rightMouseMenu.add(XTempLabel);
        
        // Right-mouse items join rightMouseGroup, not rightToolGroup, so ticking here leaves the
        // main popup's right submenu unchanged until getCtrlRightPopup runs.
        rightMouseGroup.add(rightMouseSelectStack);
        rightMouseSelectStack.setText(viewer.appConfig.messages.getString("tool.selectStack.name"));
        rightMouseSelectStack.setIcon(SwingUtils.loadScaledIcon("Select.gif", viewer.settings.iconScale));
        rightMouseSelectStack.addActionListener(this);
        rightMouseMenu.add(rightMouseSelectStack);
        
        rightMouseGroup.add(rightMouseZoomArea);
        rightMouseZoomArea.setText(viewer.appConfig.messages.getString("tool.zoomArea.name"));
        rightMouseZoomArea.setIcon(SwingUtils.loadScaledIcon("ZoomArea.gif", viewer.settings.iconScale));
        rightMouseZoomArea.addActionListener(this);
        rightMouseMenu.add(rightMouseZoomArea);
        
        rightMouseGroup.add(rightMouseMagnifier);
        rightMouseMagnifier.setText(viewer.appConfig.messages.getString("tool.magnifier.name"));
        rightMouseMagnifier.setIcon(SwingUtils.loadScaledIcon("Zoom.gif", viewer.settings.iconScale));
        rightMouseMagnifier.addActionListener(this);
        rightMouseMenu.add(rightMouseMagnifier);
        
        rightMouseGroup.add(rightMousePan);
        rightMousePan.setText(viewer.appConfig.messages.getString("tool.pan.name"));
        rightMousePan.setIcon(SwingUtils.loadScaledIcon("Pan.gif", viewer.settings.iconScale));
        rightMousePan.addActionListener(this);
        rightMouseMenu.add(rightMousePan);
        
        rightMouseGroup.add(rightMouseShutter);
        rightMouseShutter.setText(viewer.appConfig.messages.getString("tool.shutter.name"));
        rightMouseShutter.setIcon(SwingUtils.loadScaledIcon("Shutter.png", viewer.settings.iconScale));
        rightMouseShutter.addActionListener(this);
        rightMouseMenu.add(rightMouseShutter);
        
        rightMouseGroup.add(rightMouseWindowLevel);
        rightMouseWindowLevel.setText(viewer.appConfig.messages.getString("tool.windowLevel.name"));
        rightMouseWindowLevel.setIcon(SwingUtils.loadScaledIcon("Contrast.png", viewer.settings.iconScale));
        rightMouseWindowLevel.addActionListener(this);
        rightMouseMenu.add(rightMouseWindowLevel);
        
        rightMouseGroup.add(rightMouseSelectAnnot);
        rightMouseSelectAnnot.setText(viewer.appConfig.messages.getString("tool.selectAnnot.name"));
        rightMouseSelectAnnot.setIcon(SwingUtils.loadScaledIcon("SelectAnnot.png", viewer.settings.iconScale));
        rightMouseSelectAnnot.addActionListener(this);
        if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseSelectAnnot);
        
        rightMouseGroup.add(rightMouseMeasCalibrate);
        rightMouseMeasCalibrate.setText(viewer.appConfig.messages.getString("tool.measCalibrate.name"));
        rightMouseMeasCalibrate.setIcon(SwingUtils.loadScaledIcon("Calibrate.png", viewer.settings.iconScale));
        rightMouseMeasCalibrate.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasCalibrate);
            
        rightMouseGroup.add(rightMouseMeasDistance);
        rightMouseMeasDistance.setText(viewer.appConfig.messages.getString("tool.measDist.name"));
        rightMouseMeasDistance.setIcon(SwingUtils.loadScaledIcon("Distance.png", viewer.settings.iconScale));
        rightMouseMeasDistance.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasDistance);
            
        rightMouseGroup.add(rightMouseMeasRectArea);
        rightMouseMeasRectArea.setText(viewer.appConfig.messages.getString("tool.measRectArea.name"));
        rightMouseMeasRectArea.setIcon(SwingUtils.loadScaledIcon("RectArea.gif", viewer.settings.iconScale));
        rightMouseMeasRectArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasRectArea);
            
        rightMouseGroup.add(rightMouseMeasEllipseArea);
        rightMouseMeasEllipseArea.setText(viewer.appConfig.messages.getString("tool.measElliptArea.name"));
        rightMouseMeasEllipseArea.setIcon(SwingUtils.loadScaledIcon("ElliptArea.gif", viewer.settings.iconScale));
        rightMouseMeasEllipseArea.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasEllipseArea);
        
        rightMouseGroup.add(rightMouseMeasAngleOne);
        rightMouseMeasAngleOne.setText(viewer.appConfig.messages.getString("tool.measAngleOne.name"));
        rightMouseMeasAngleOne.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        rightMouseMeasAngleOne.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasAngleOne);

        rightMouseGroup.add(rightMouseMeasAngleTwo);
        rightMouseMeasAngleTwo.setText(viewer.appConfig.messages.getString("tool.measAngleTwo.name"));
        rightMouseMeasAngleTwo.setIcon(SwingUtils.loadScaledIcon("Angle.gif", viewer.settings.iconScale));
        rightMouseMeasAngleTwo.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasAngleTwo);

        rightMouseGroup.add(rightMouseMeasDensity);
        rightMouseMeasDensity.setText(viewer.appConfig.messages.getString("tool.measDens.name"));
        rightMouseMeasDensity.setIcon(SwingUtils.loadScaledIcon("Density.gif", viewer.settings.iconScale));
        rightMouseMeasDensity.addActionListener(this);
        if (viewer.settings.measToolsEnabled)
            rightMouseMenu.add(rightMouseMeasDensity);
        
        rightMouseGroup.add(rightMouseAnnotLine);
        rightMouseAnnotLine.setText(viewer.appConfig.messages.getString("tool.annotLine.name"));
        rightMouseAnnotLine.setIcon(SwingUtils.loadScaledIcon("AnnotLine.png", viewer.settings.iconScale));
        rightMouseAnnotLine.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotLine);
            
        rightMouseGroup.add(rightMouseAnnotPolyline);
        rightMouseAnnotPolyline.setText(viewer.appConfig.messages.getString("tool.annotPolyline.name"));
        rightMouseAnnotPolyline.setIcon(SwingUtils.loadScaledIcon("AnnotPolyline.png", viewer.settings.iconScale));
        rightMouseAnnotPolyline.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotPolyline);
            
        rightMouseGroup.add(rightMouseAnnotInterpolated);
        rightMouseAnnotInterpolated.setText(viewer.appConfig.messages.getString("tool.annotInterpLine.name"));
        rightMouseAnnotInterpolated.setIcon(SwingUtils.loadScaledIcon("AnnotInterp.png", viewer.settings.iconScale));
        rightMouseAnnotInterpolated.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotInterpolated);
            
        rightMouseGroup.add(rightMouseAnnotFreeHand);
        rightMouseAnnotFreeHand.setText(viewer.appConfig.messages.getString("tool.annotFreeHandLine.name"));
        rightMouseAnnotFreeHand.setIcon(SwingUtils.loadScaledIcon("AnnotFreeHand.png", viewer.settings.iconScale));
        rightMouseAnnotFreeHand.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotFreeHand);
            
        rightMouseGroup.add(rightMouseAnnotEllipse);
        rightMouseAnnotEllipse.setText(viewer.appConfig.messages.getString("tool.annotEllipse.name"));
        rightMouseAnnotEllipse.setIcon(SwingUtils.loadScaledIcon("AnnotEllipse.png", viewer.settings.iconScale));
        rightMouseAnnotEllipse.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotEllipse);
            
        rightMouseGroup.add(rightMouseAnnotRectangle);
        rightMouseAnnotRectangle.setText(viewer.appConfig.messages.getString("tool.annotRect.name"));
        rightMouseAnnotRectangle.setIcon(SwingUtils.loadScaledIcon("AnnotRect.png", viewer.settings.iconScale));
        rightMouseAnnotRectangle.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotRectangle);
            
        rightMouseGroup.add(rightMouseAnnotText);
        rightMouseAnnotText.setText(viewer.appConfig.messages.getString("tool.annotText.name"));
        rightMouseAnnotText.setIcon(SwingUtils.loadScaledIcon("AnnotText.png", viewer.settings.iconScale));
        rightMouseAnnotText.addActionListener(this);
        if (viewer.settings.annotToolsEnabled)
            rightMouseMenu.add(rightMouseAnnotText);
            
        // The wheel popup also gets a heading, built from the wheel caption in the same way.
        wheelMouseMenu.setText(viewer.appConfig.messages.getString("operation.wheelMouseBtn.setToolCaption"));
        
        JLabel wheelTempLabel = new JLabel();
        wheelTempLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        wheelTempLabel.setFont(SwingUtils.defaultFont);
        wheelTempLabel.setText("<html><strong>" + wheelMouseMenu.getText() + "</strong><br/></html>");
        wheelTempLabel.setIcon(SwingUtils.loadScaledIcon("WheelMouseBtn.png", viewer.settings.iconScale));
        wheelMouseMenu.add(wheelTempLabel);
        
        // Only two wheel items, with no flag checks, matching the wheel submenu of the main popup.
        wheelMouseGroup.add(wheelMouseStack);
        wheelMouseStack.setText(viewer.appConfig.messages.getString("tool.stack.name"));
        wheelMouseStack.setIcon(SwingUtils.loadScaledIcon("Stack.png", viewer.settings.iconScale));
        wheelMouseStack.addActionListener(this);
        wheelMouseMenu.add(wheelMouseStack);
        
        wheelMouseGroup.add(wheelMouseZoomInOut);
        wheelMouseZoomInOut.setText(viewer.appConfig.messages.getString("tool.zoomInOut.name"));
        wheelMouseZoomInOut.setIcon(SwingUtils.loadScaledIcon("ZoomInOut.png", viewer.settings.iconScale));
        wheelMouseZoomInOut.addActionListener(this);
        wheelMouseMenu.add(wheelMouseZoomInOut);

        // Leading-aligned group with a 400x300 preferred size gap
        GroupLayout XGroupLayout = new GroupLayout(this);

        // This panel is a JPanel, but none of the menus are placed in it; the layout only gives
        // the otherwise empty panel a size.
        setLayout(XGroupLayout);
        // The horizontal range is 0 minimum, 400 preferred and 32767 maximum, so the panel can
        // stretch well beyond its preferred width.
        XGroupLayout.setHorizontalGroup(XGroupLayout.createParallelGroup(1).add(0, 400, 32767));
        // The vertical range matches the horizontal one except for a preferred height of 300.
        XGroupLayout.setVerticalGroup(XGroupLayout.createParallelGroup(1).add(0, 300, 32767));
    }

    /**
     * Event handler.
     */

    public void actionPerformed(ActionEvent e){
        // Dispatches by comparing the event source with each item reference. The first match wins,
        // and an unmatched source is ignored. Main-menu and standalone-popup items for the same
        // tool reach the same setter; for example, leftToolPan and leftMousePan both call
        // setLeftPan. Because each reference is a distinct object, the order of the branches only
        // affects how many comparisons run.
        if (e.getSource() == tiling1x1Item)
            tile1x1(e);
        else if (e.getSource() == tiling2x1Item)
            tile2x1(e);
        else if (e.getSource() == tiling1x2Item)
            tile1x2(e);
        else if (e.getSource() == tiling2x2Item)
            tile2x2(e);
        else if (e.getSource() == tiling2x3Item)
            tile2x3(e);
        else if (e.getSource() == tiling3x3Item)
            tile3x3(e);
        else if (e.getSource() == tiling4x2Item)
            tile4x2(e);
        else if (e.getSource() == tiling4x3Item)
            tile4x3(e);
        else if (e.getSource() == tiling4x4Item)
            tile4x4(e);
        else if (e.getSource() == tiling4x5Item)
            tile4x5(e);
        else if (e.getSource() == customTilingItem)
            showCustomTilingDialog(e);
        else if (e.getSource() == leftToolSelectStack)
            setLeftSelectStack(e);
        else if (e.getSource() == leftToolZoomArea)
            setLeftZoomArea(e);
        else if (e.getSource() == leftToolMagnifier)
            setLeftMagnifier(e);
        else if (e.getSource() == leftToolPan)
            setLeftPan(e);
        else if (e.getSource() == leftToolShutter)
            setLeftShutter(e);
        else if (e.getSource() == leftToolWindowLevel)
            setLeftWindowLevel(e);
        else if (e.getSource() == leftToolSelectAnnot)
            setLeftSelectAnnot(e);
        else if (e.getSource() == leftToolMeasCalibrate)
            setLeftMeasCalibrate(e);
        else if (e.getSource() == leftToolMeasDistance)
            setLeftMeasDistance(e);
        else if (e.getSource() == leftToolMeasRectArea)
            setLeftMeasRectArea(e);
        else if (e.getSource() == leftToolMeasEllipseArea)
            setLeftMeasEllipseArea(e);
        else if (e.getSource() == leftToolMeasAngleOne)
            setLeftMeasAngleOne(e);
        else if (e.getSource() == leftToolMeasAngleTwo)
            setLeftMeasAngleTwo(e);
        else if (e.getSource() == leftToolMeasDensity)
            setLeftMeasDensity(e);
        else if (e.getSource() == leftToolAnnotLine)
            setLeftAnnotLine(e);
        else if (e.getSource() == leftToolAnnotPolyline)
            setLeftAnnotPolyline(e);
        else if (e.getSource() == leftToolAnnotInterpolated)
            setLeftAnnotInterpolated(e);
        else if (e.getSource() == leftToolAnnotFreeHand)
            setLeftAnnotFreeHand(e);
        else if (e.getSource() == leftToolAnnotEllipse)
            setLeftAnnotEllipse(e);
        else if (e.getSource() == leftToolAnnotRectangle)
            setLeftAnnotRectangle(e);
        else if (e.getSource() == leftToolAnnotText)
            setLeftAnnotText(e);
        else if (e.getSource() == rightToolSelectStack)
            setRightSelectStack(e);
        else if (e.getSource() == rightToolZoomArea)
            setRightZoomArea(e);
        else if (e.getSource() == rightToolMagnifier)
            setRightMagnifier(e);
        else if (e.getSource() == rightToolPan)
            setRightPan(e);
        else if (e.getSource() == rightToolShutter)
            setRightShutter(e);
        else if (e.getSource() == rightToolWindowLevel)
            setRightWindowLevel(e);
        else if (e.getSource() == rightToolSelectAnnot)
            setRightSelectAnnot(e);
        else if (e.getSource() == rightToolMeasCalibrate)
            setRightMeasCalibrate(e);
        else if (e.getSource() == rightToolMeasDistance)
            setRightMeasDistance(e);
        else if (e.getSource() == rightToolMeasRectArea)
            setRightMeasRectArea(e);
        else if (e.getSource() == rightToolMeasEllipseArea)
            setRightMeasEllipseArea(e);
        else if (e.getSource() == rightToolMeasAngleOne)
            setRightMeasAngleOne(e);
        else if (e.getSource() == rightToolMeasAngleTwo)
            setRightMeasAngleTwo(e);
        else if (e.getSource() == rightToolMeasDensity)
            setRightMeasDensity(e);
        else if (e.getSource() == rightToolAnnotLine)
            setRightAnnotLine(e);
        else if (e.getSource() == rightToolAnnotPolyline)
            setRightAnnotPolyline(e);
        else if (e.getSource() == rightToolAnnotInterpolated)
            setRightAnnotInterpolated(e);
        else if (e.getSource() == rightToolAnnotFreeHand)
            setRightAnnotFreeHand(e);
        else if (e.getSource() == rightToolAnnotEllipse)
            setRightAnnotEllipse(e);
        else if (e.getSource() == rightToolAnnotRectangle)
            setRightAnnotRectangle(e);
        else if (e.getSource() == rightToolAnnotText)
            setRightAnnotText(e);
        else if (e.getSource() == wheelToolStack)
            setWheelStack(e);
        else if (e.getSource() == wheelToolZoomInOut)
            setWheelZoomInOut(e);
        else if (e.getSource() == rotateClockwiseItem)
            rotateClockwise(e);
        else if (e.getSource() == rotateCounterClockwiseItem)
            rotateCounterClockwise(e);
        else if (e.getSource() == flipHorizontalItem)
            flipHorizontal(e);
        else if (e.getSource() == flipVerticalItem)
            flipVertical(e);
        else if (e.getSource() == unsharpMaskItem)
            unsharpMask(e);
        else if (e.getSource() == sharpenItem)
            sharpen(e);
        else if (e.getSource() == softenItem)
            soften(e);
        else if (e.getSource() == vertEdgesSobelItem)
            vertEdgesSobel(e);
        else if (e.getSource() == horzEdgesSobelItem)
            horzEdgesSobel(e);
        else if (e.getSource() == vertEdgesPrewittItem)
            vertEdgesPrewitt(e);
        else if (e.getSource() == horzEdgesPrewittItem)
            horzEdgesPrewitt(e);
        else if (e.getSource() == prevSeriesItem)
            prevSeries(e);
        else if (e.getSource() == nextSeriesItem)
            nextSeries(e);
        else if (e.getSource() == prevStudyItem)
            prevStudy(e);
        else if (e.getSource() == nextStudyItem)
            nextStudy(e);
        else if (e.getSource() == prevPatientItem)
            prevPatient(e);
        else if (e.getSource() == nextPatientItem)
            nextPatient(e);
        else if (e.getSource() == resetImageItem)
            resetImage(e);
        else if (e.getSource() == resetSeriesItem)
            resetSeries(e);
        else if (e.getSource() == resetAllItem)
            resetAll(e);
        else if (e.getSource() == keyImageViewItem)
            showKeyImages(e);
        else if (e.getSource() == fullScreenItem)
            toggleFullScreen(e);
        else if (e.getSource() == rightMouseSelectStack)
            setRightSelectStack(e);
        else if (e.getSource() == rightMouseZoomArea)
            setRightZoomArea(e);
        else if (e.getSource() == rightMouseMagnifier)
            setRightMagnifier(e);
        else if (e.getSource() == rightMousePan)
            setRightPan(e);
        else if (e.getSource() == rightMouseShutter)
            setRightShutter(e);
        else if (e.getSource() == rightMouseWindowLevel)
            setRightWindowLevel(e);
        else if (e.getSource() == rightMouseSelectAnnot)
            setRightSelectAnnot(e);
        else if (e.getSource() == rightMouseMeasCalibrate)
            setRightMeasCalibrate(e);
        else if (e.getSource() == rightMouseMeasDistance)
            setRightMeasDistance(e);
        else if (e.getSource() == rightMouseMeasRectArea)
            setRightMeasRectArea(e);
        else if (e.getSource() == rightMouseMeasEllipseArea)
            setRightMeasEllipseArea(e);
        else if (e.getSource() == rightMouseMeasAngleOne)
            setRightMeasAngleOne(e);
        else if (e.getSource() == rightMouseMeasAngleTwo)
            setRightMeasAngleTwo(e);
        else if (e.getSource() == rightMouseMeasDensity)
            setRightMeasDensity(e);
        else if (e.getSource() == rightMouseAnnotLine)
            setRightAnnotLine(e);
        else if (e.getSource() == rightMouseAnnotPolyline)
            setRightAnnotPolyline(e);
        else if (e.getSource() == rightMouseAnnotInterpolated)
            setRightAnnotInterpolated(e);
        else if (e.getSource() == rightMouseAnnotFreeHand)
            setRightAnnotFreeHand(e);
        else if (e.getSource() == rightMouseAnnotEllipse)
            setRightAnnotEllipse(e);
        else if (e.getSource() == rightMouseAnnotRectangle)
            setRightAnnotRectangle(e);
        else if (e.getSource() == rightMouseAnnotText)
            setRightAnnotText(e);
        else if (e.getSource() == wheelMouseStack)
            setWheelStack(e);
        else if (e.getSource() == wheelMouseZoomInOut)
            setWheelZoomInOut(e);
        else if (e.getSource() == leftMouseSelectStack)
            setLeftSelectStack(e);
        else if (e.getSource() == leftMouseZoomArea)
            setLeftZoomArea(e);
        else if (e.getSource() == leftMouseMagnifier)
            setLeftMagnifier(e);
        else if (e.getSource() == leftMousePan)
            setLeftPan(e);
        else if (e.getSource() == leftMouseShutter)
            setLeftShutter(e);
        else if (e.getSource() == leftMouseWindowLevel)
            setLeftWindowLevel(e);
        else if (e.getSource() == leftMouseSelectAnnot)
            setLeftSelectAnnot(e);
        else if (e.getSource() == leftMouseMeasCalibrate)
            setLeftMeasCalibrate(e);
        else if (e.getSource() == leftMouseMeasDistance)
            setLeftMeasDistance(e);
        else if (e.getSource() == leftMouseMeasRectArea)
            setLeftMeasRectArea(e);
        else if (e.getSource() == leftMouseMeasEllipseArea)
            setLeftMeasEllipseArea(e);
        else if (e.getSource() == leftMouseMeasAngleOne)
            setLeftMeasAngleOne(e);
        else if (e.getSource() == leftMouseMeasAngleTwo)
            setLeftMeasAngleTwo(e);
        else if (e.getSource() == leftMouseMeasDensity)
            setLeftMeasDensity(e);
        else if (e.getSource() == leftMouseAnnotLine)
            setLeftAnnotLine(e);
        else if (e.getSource() == leftMouseAnnotPolyline)
            setLeftAnnotPolyline(e);
        else if (e.getSource() == leftMouseAnnotInterpolated)
            setLeftAnnotInterpolated(e);
        else if (e.getSource() == leftMouseAnnotFreeHand)
            setLeftAnnotFreeHand(e);
        else if (e.getSource() == leftMouseAnnotEllipse)
            setLeftAnnotEllipse(e);
        else if (e.getSource() == leftMouseAnnotRectangle)
            setLeftAnnotRectangle(e);
        else if (e.getSource() == leftMouseAnnotText)
            setLeftAnnotText(e);
    }

    /**
     * Each left setter assigns the tool to the left button in the configuration, and then calls
     * activateTool with the same tool object. Both calls are made, in that order.
     */
    private void setLeftSelectStack(ActionEvent e) {
        // The tool object comes from viewer.sidePanel, so the configuration stores the side
        // panel's own instance. sidePanel and its tool fields must be set before any item is
        // clicked. Both leftToolSelectStack and leftMouseSelectStack reach here.
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.selectStackTool);
        viewer.appConfig.activateTool(viewer.sidePanel.selectStackTool);
    }
    
    /**
     * Reached from leftToolZoomArea and leftMouseZoomArea. zoomTool is also what the wheel zoom
     * setter assigns, so one tool object can serve a button and the wheel at once.
     */
    private void setLeftZoomArea(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.zoomTool);
        viewer.appConfig.activateTool(viewer.sidePanel.zoomTool);
    }
    
    /**
     * On the next popup request the left item is re-ticked only if this tool's getName() matches
     * one of the strings in selectLeftToolItem; otherwise the select-stack item shows as chosen.
     */
    private void setLeftMagnifier(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.magnifierTool);
        viewer.appConfig.activateTool(viewer.sidePanel.magnifierTool);
    }
    
    /**
     * Either left pan item leads to this same pair of configuration calls.
     */
    private void setLeftPan(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.panTool);
        viewer.appConfig.activateTool(viewer.sidePanel.panTool);
    }

    /**
     * Reached from leftToolShutter and leftMouseShutter alike.
     */
    private void setLeftShutter(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.shutterTool);
        viewer.appConfig.activateTool(viewer.sidePanel.shutterTool);
    }
    
    /**
     * The left fallback in the select methods is select stack, so a left setting whose name
     * matched nothing would not show this item ticked.
     */
    private void setLeftWindowLevel(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.windowLevelTool);
        viewer.appConfig.activateTool(viewer.sidePanel.windowLevelTool);
    }
    
    /**
     * A user can click this only when the measurement or annotation flag put the item in a menu.
     */
    private void setLeftSelectAnnot(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.selAnnotTool);
        viewer.appConfig.activateTool(viewer.sidePanel.selAnnotTool);
    }
    
    /**
     * Its items appear only with measToolsEnabled.
     */
    private void setLeftMeasCalibrate(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.calibrateTool);
        viewer.appConfig.activateTool(viewer.sidePanel.calibrateTool);
    }
    
    /**
     * Its items appear only with measToolsEnabled, like the other measurement setters.
     */
    private void setLeftMeasDistance(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.distanceTool);
        viewer.appConfig.activateTool(viewer.sidePanel.distanceTool);
    }
    
    /**
     * The select methods pair this tool's item with the configuration name "MeasArea".
     */
    private void setLeftMeasRectArea(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.rectAreaTool);
        viewer.appConfig.activateTool(viewer.sidePanel.rectAreaTool);
    }
    
    /**
     * The select methods pair this tool's item with the name "MeasAreaEllipse".
     */
    private void setLeftMeasEllipseArea(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.ellipseAreaTool);
        viewer.appConfig.activateTool(viewer.sidePanel.ellipseAreaTool);
    }
    
    /**
     * angleATool backs the item captioned by tool.measAngleOne.name and is matched as "MeasAngleA"
     * when re-ticking.
     */
    private void setLeftMeasAngleOne(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.angleATool);
        viewer.appConfig.activateTool(viewer.sidePanel.angleATool);
    }

    /**
     * angleBTool is matched as "MeasAngleB"; its item shares Angle.gif with the first angle item.
     */
    private void setLeftMeasAngleTwo(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.angleBTool);
        viewer.appConfig.activateTool(viewer.sidePanel.angleBTool);
    }

    /**
     * The density item is matched as "MeasDensity" when re-ticking.
     */
    private void setLeftMeasDensity(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.densityTool);
        viewer.appConfig.activateTool(viewer.sidePanel.densityTool);
    }
    
    /**
     * Annotation setters from here on are reachable only through items shown under
     * annotToolsEnabled.
     */
    private void setLeftAnnotLine(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotLineTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotLineTool);
    }
    
    /**
     * Matched as "AnnotPolyline" when re-ticking.
     */
    private void setLeftAnnotPolyline(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotPolylineTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotPolylineTool);
    }
    
    /**
     * annotInterpTool is matched as "AnnotInterpolated" when re-ticking.
     */
    private void setLeftAnnotInterpolated(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotInterpTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotInterpTool);
    }
    
    /**
     * Matched as "AnnotFreeHand" when re-ticking.
     */
    private void setLeftAnnotFreeHand(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotFreeHandTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotFreeHandTool);
    }
    
    /**
     * Matched as "AnnotEllipse" when re-ticking.
     */
    private void setLeftAnnotEllipse(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotEllipseTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotEllipseTool);
    }
    
    /**
     * annotRectTool is matched as "AnnotRectangle" when re-ticking.
     */
    private void setLeftAnnotRectangle(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotRectTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotRectTool);
    }
    
    /**
     * Matched as "AnnotText" when re-ticking.
     */
    private void setLeftAnnotText(ActionEvent e) {
        viewer.appConfig.setLeftMouseTool(viewer.sidePanel.annotTextTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotTextTool);
    }
    
    /**
     * The right-button setters follow the left pattern but call setRightMouseTool before
     * activateTool. Each is reached from a rightTool item and from the matching rightMouse item.
     */
    private void setRightSelectStack(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.selectStackTool);
        viewer.appConfig.activateTool(viewer.sidePanel.selectStackTool);
    }
    
    /**
     * Hands the same zoomTool to the right button that setLeftZoomArea gives the left.
     */
    private void setRightZoomArea(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.zoomTool);
        viewer.appConfig.activateTool(viewer.sidePanel.zoomTool);
    }
    
    /**
     * Reached from rightToolMagnifier and rightMouseMagnifier.
     */
    private void setRightMagnifier(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.magnifierTool);
        viewer.appConfig.activateTool(viewer.sidePanel.magnifierTool);
    }
    
    /**
     * Either right pan item leads here.
     */
    private void setRightPan(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.panTool);
        viewer.appConfig.activateTool(viewer.sidePanel.panTool);
    }

    /**
     * Reached from rightToolShutter and rightMouseShutter.
     */
    private void setRightShutter(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.shutterTool);
        viewer.appConfig.activateTool(viewer.sidePanel.shutterTool);
    }
    
    /**
     * Window level is also the right-button fallback in the select methods, so this item shows
     * ticked both for its own name and for any unmatched name.
     */
    private void setRightWindowLevel(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.windowLevelTool);
        viewer.appConfig.activateTool(viewer.sidePanel.windowLevelTool);
    }

    /**
     * Clickable only when either tool flag put the item in a menu.
     */
    private void setRightSelectAnnot(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.selAnnotTool);
        viewer.appConfig.activateTool(viewer.sidePanel.selAnnotTool);
    }
    
    /**
     * Shown only with measToolsEnabled.
     */
    private void setRightMeasCalibrate(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.calibrateTool);
        viewer.appConfig.activateTool(viewer.sidePanel.calibrateTool);
    }
    
    /**
     * Shown only with measToolsEnabled.
     */
    private void setRightMeasDistance(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.distanceTool);
        viewer.appConfig.activateTool(viewer.sidePanel.distanceTool);
    }
    
    /**
     * Matched as "MeasArea" in the right select methods.
     */
    private void setRightMeasRectArea(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.rectAreaTool);
        viewer.appConfig.activateTool(viewer.sidePanel.rectAreaTool);
    }
    
    /**
     * Matched as "MeasAreaEllipse" in the right select methods.
     */
    private void setRightMeasEllipseArea(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.ellipseAreaTool);
        viewer.appConfig.activateTool(viewer.sidePanel.ellipseAreaTool);
    }
    
    /**
     * Matched as "MeasAngleA" in the right select methods.
     */
    private void setRightMeasAngleOne(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.angleATool);
        viewer.appConfig.activateTool(viewer.sidePanel.angleATool);
    }

    /**
     * Matched as "MeasAngleB" in the right select methods.
     */
    private void setRightMeasAngleTwo(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.angleBTool);
        viewer.appConfig.activateTool(viewer.sidePanel.angleBTool);
    }

    /**
     * Matched as "MeasDensity" in the right select methods.
     */
    private void setRightMeasDensity(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.densityTool);
        viewer.appConfig.activateTool(viewer.sidePanel.densityTool);
    }

    /**
     * Shown only with annotToolsEnabled.
     */
    private void setRightAnnotLine(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotLineTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotLineTool);
    }
    
    /**
     * Matched as "AnnotPolyline" in the right select methods.
     */
    private void setRightAnnotPolyline(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotPolylineTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotPolylineTool);
    }
    
    /**
     * Matched as "AnnotInterpolated" in the right select methods.
     */
    private void setRightAnnotInterpolated(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotInterpTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotInterpTool);
    }
    
    /**
     * Matched as "AnnotFreeHand" in the right select methods.
     */
    private void setRightAnnotFreeHand(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotFreeHandTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotFreeHandTool);
    }
    
    /**
     * Matched as "AnnotEllipse" in the right select methods.
     */
    private void setRightAnnotEllipse(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotEllipseTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotEllipseTool);
    }
    
    /**
     * Matched as "AnnotRectangle" in the right select methods.
     */
    private void setRightAnnotRectangle(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotRectTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotRectTool);
    }

    /**
     * Matched as "AnnotText" in the right select methods.
     */
    private void setRightAnnotText(ActionEvent e) {
        viewer.appConfig.setRightMouseTool(viewer.sidePanel.annotTextTool);
        viewer.appConfig.activateTool(viewer.sidePanel.annotTextTool);
    }

    /**
     * Wheel setters only assign the tool and do not call activateTool, unlike the button
     * setters.
     */
    private void setWheelStack(ActionEvent e) {
        // Assigns sidePanel.selectStackTool to the wheel. Reached from wheelToolStack and
        // wheelMouseStack.
        viewer.appConfig.setWheelTool(viewer.sidePanel.selectStackTool);
    }

    private void setWheelZoomInOut(ActionEvent e) {
        // Assigns zoomTool to the wheel; the wheel select methods tick zoom in/out when the wheel
        // tool's name is "Zoom".
        viewer.appConfig.setWheelTool(viewer.sidePanel.zoomTool);
    }

    private void resetImage(ActionEvent e) {
        // The reset codes used here are 0, 1 and 2 for image, series and all; sidePanel.applyReset
        // defines what each does.
        viewer.sidePanel.applyReset(0);
    }

    private void resetSeries(ActionEvent e) {
        viewer.sidePanel.applyReset(1);
    }

    private void resetAll(ActionEvent e) {
        viewer.sidePanel.applyReset(2);
    }

    private void showKeyImages(ActionEvent e) {
        // Passes true to imagePanel.showKeyImages. The item that calls this is shown only under
        // the key-image condition in buildMenus.
        viewer.imagePanel.showKeyImages(true);
    }

    private void toggleFullScreen(ActionEvent e) {
        // The toggle lives in the side panel. This class changes the item's caption only through
        // refreshPanel and resetView, which are not called here.
        viewer.sidePanel.toggleFullScreen();
    }

    private void rotateClockwise(ActionEvent e) {
        // Geometry codes do not follow menu order: rotate clockwise passes 2, rotate
        // counter-clockwise 3, flip horizontal 0 and flip vertical 1. A new geometry item must
        // take its code from applyGeometry, not from its menu position.
        viewer.sidePanel.applyGeometry(2);
    }

    private void rotateCounterClockwise(ActionEvent e) {
        // Code 3 here, one above the clockwise rotation.
        viewer.sidePanel.applyGeometry(3);
    }

    private void flipHorizontal(ActionEvent e) {
        // Code 0 here, although this is the third geometry item in the menu.
        viewer.sidePanel.applyGeometry(0);
    }

    private void flipVertical(ActionEvent e) {
        // Code 1 here, the last geometry item in the menu.
        viewer.sidePanel.applyGeometry(1);
    }

    private void unsharpMask(ActionEvent e) {
        // Enhance codes: unsharp mask 2, sharpen 0, soften 1, horizontal and vertical Sobel 3 and
        // 4, horizontal and vertical Prewitt 5 and 6. In each edge pair the horizontal variant has
        // the lower code, while the menu lists vertical first.
        viewer.sidePanel.applyEnhance(2);
    }
    
    private void sharpen(ActionEvent e) {
        // Code 0, although sharpen is the second enhance item.
        viewer.sidePanel.applyEnhance(0);
    }

    private void soften(ActionEvent e) {
        // Code 1, the third enhance item.
        viewer.sidePanel.applyEnhance(1);
    }

    private void vertEdgesSobel(ActionEvent e) {
        // Code 4, one above its horizontal Sobel partner.
        viewer.sidePanel.applyEnhance(4);
    }

    private void horzEdgesSobel(ActionEvent e) {
        // Code 3, listed after the vertical Sobel item in the menu.
        viewer.sidePanel.applyEnhance(3);
    }

    private void vertEdgesPrewitt(ActionEvent e) {
        // Code 6, the highest enhance code.
        viewer.sidePanel.applyEnhance(6);
    }

    private void horzEdgesPrewitt(ActionEvent e) {
        // Code 5, one below its vertical Prewitt partner.
        viewer.sidePanel.applyEnhance(5);
    }
    
    private void prevSeries(ActionEvent e) {
        // The preview panel can be absent; in that case the click does nothing and no message is
        // shown. Series moves pass false, as do the study moves below.
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.previousSeries(false);
    }
    
    private void nextSeries(ActionEvent e) {
        // Same null check as prevSeries; nothing happens without a preview panel.
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.nextSeries(false);
    }
    
    private void prevStudy(ActionEvent e) {
        // Study moves go straight to the image panel, with no preview-panel lookup or null check.
        viewer.imagePanel.previousStudy(false);
    }
    
    private void nextStudy(ActionEvent e) {
        viewer.imagePanel.nextStudy(false);
    }
    
    private void prevPatient(ActionEvent e) {
        // Patient moves take no argument. Their items are enabled only under the PatientRoot rule,
        // so with any other level they cannot be clicked.
        viewer.imagePanel.previousPatient();
    }
    
    private void nextPatient(ActionEvent e) {
        viewer.imagePanel.nextPatient();
    }
    
    private void tile1x1(ActionEvent e) {
        // Each tiling handler fetches the preview panel anew and skips the call when it is null.
        // The two numbers follow the item's name, so the 1x1 item passes (1, 1).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(1, 1);
    }
    
    private void tile2x1(ActionEvent e) {
        // The 2x1 item passes (2, 1) and the 1x2 item passes (1, 2); only the argument order tells
        // the two apart.
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(2, 1);
    }
    
    private void tile1x2(ActionEvent e) {
        // Passes (1, 2), the reverse of the 2x1 handler.
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(1, 2);
    }
    
    private void tile2x2(ActionEvent e) {
        // Passes (2, 2).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(2, 2);
    }
    
    private void tile2x3(ActionEvent e) {
        // Passes (2, 3).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(2, 3);
    }
    
    private void tile3x3(ActionEvent e) {
        // Passes (3, 3).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(3, 3);
    }
    
    private void tile4x2(ActionEvent e) {
        // Passes (4, 2).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(4, 2);
    }
    
    private void tile4x3(ActionEvent e) {
        // Passes (4, 3).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(4, 3);
    }
    
    private void tile4x4(ActionEvent e) {
        // Passes (4, 4).
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(4, 4);
    }
    
    private void showCustomTilingDialog(ActionEvent e) {
        // A new dialog is built on every click; none is kept between clicks.
        CustomDisplayModeDialog XCustomDisplayModeDialog = null;
        
        // With a frame, the dialog is owned by it; otherwise the owner is the window that holds
        // viewer.applet, cast to Frame.
        if (viewer.frame != null) {
            XCustomDisplayModeDialog = new CustomDisplayModeDialog
                (viewer, viewer.frame, 1);
        } else {
            // SwingUtilities.getWindowAncestor returns null when the applet is not in a window,
            // and the cast throws ClassCastException if that window is not a Frame.
            XCustomDisplayModeDialog = new CustomDisplayModeDialog
                (viewer, (Frame)SwingUtilities.getWindowAncestor(viewer.applet),
                1);
        }
        
        // The same value 1 goes to both the constructor and setScope; the dialog defines what it
        // selects.
        XCustomDisplayModeDialog.setScope(1);
        XCustomDisplayModeDialog.setVisible(true);
    }
    
    private void tile4x5(ActionEvent e) {
        // 4x5 is the last fixed grid in the menu, listed just before the separator and the custom
        // entry.
        PreviewPanel xPreviewPanel = viewer.imagePanel.getPreviewPanel();
        if (xPreviewPanel != null)
            xPreviewPanel.setGrid(4, 5);
    }
    
    /**
     * The main popup returned by getCtrlRightPopup; built once and reused.
     */
    private JPopupMenu mainPopupMenu;
    private JMenu imageTilingMenu;
    private JSeparator tilingItemsSeparator;
    private JMenuItem tiling1x1Item;
    private JMenuItem tiling1x2Item;
    private JMenuItem tiling2x1Item;
    private JMenuItem tiling2x2Item;
    private JMenuItem tiling2x3Item;
    private JMenuItem tiling3x3Item;
    private JMenuItem tiling4x2Item;
    private JMenuItem tiling4x3Item;
    private JMenuItem tiling4x4Item;
    private JMenuItem tiling4x5Item;
    private JMenuItem customTilingItem;
    private JSeparator tilingMenuSeparator;
    private JMenu leftToolMenu;

    /**
     * Holds all 21 left submenu items, shown or not; selectLeftToolItem ticks one of them.
     */
    private ButtonGroup leftToolGroup;
    private JRadioButtonMenuItem leftToolAnnotLine;
    private JRadioButtonMenuItem leftToolAnnotPolyline;
    private JRadioButtonMenuItem leftToolAnnotInterpolated;
    private JRadioButtonMenuItem leftToolAnnotFreeHand;
    private JRadioButtonMenuItem leftToolAnnotEllipse;
    private JRadioButtonMenuItem leftToolAnnotRectangle;
    private JRadioButtonMenuItem leftToolMagnifier;
    private JRadioButtonMenuItem leftToolPan;
    private JRadioButtonMenuItem leftToolShutter;
    private JRadioButtonMenuItem leftToolWindowLevel;
    private JRadioButtonMenuItem leftToolAnnotText;
    private JRadioButtonMenuItem leftToolZoomArea;
    private JRadioButtonMenuItem leftToolSelectStack;
    private JRadioButtonMenuItem leftToolMeasAngleOne;
    private JRadioButtonMenuItem leftToolMeasAngleTwo;
    private JRadioButtonMenuItem leftToolMeasDensity;
    private JRadioButtonMenuItem leftToolMeasDistance;
    private JRadioButtonMenuItem leftToolMeasEllipseArea;
    private JRadioButtonMenuItem leftToolMeasRectArea;
    private JRadioButtonMenuItem leftToolMeasCalibrate;
    private JRadioButtonMenuItem leftToolSelectAnnot;
    private JMenu rightToolMenu;

    /**
     * Same role for the right submenu; selectRightToolItem ticks it, with a window-level fallback.
     */
    private ButtonGroup rightToolGroup;
    private JRadioButtonMenuItem rightToolMagnifier;
    private JRadioButtonMenuItem rightToolPan;
    private JRadioButtonMenuItem rightToolShutter;
    private JRadioButtonMenuItem rightToolWindowLevel;
    private JRadioButtonMenuItem rightToolZoomArea;
    private JRadioButtonMenuItem rightToolSelectStack;
    private JRadioButtonMenuItem rightToolMeasAngleOne;
    private JRadioButtonMenuItem rightToolMeasAngleTwo;
    private JRadioButtonMenuItem rightToolMeasDensity;
    private JRadioButtonMenuItem rightToolMeasDistance;
    private JRadioButtonMenuItem rightToolMeasEllipseArea;
    private JRadioButtonMenuItem rightToolMeasRectArea;
    private JRadioButtonMenuItem rightToolMeasCalibrate;
    private JRadioButtonMenuItem rightToolSelectAnnot;
    private JRadioButtonMenuItem rightToolAnnotText;
    private JRadioButtonMenuItem rightToolAnnotLine;
    private JRadioButtonMenuItem rightToolAnnotPolyline;
    private JRadioButtonMenuItem rightToolAnnotInterpolated;
    private JRadioButtonMenuItem rightToolAnnotFreeHand;
    private JRadioButtonMenuItem rightToolAnnotEllipse;
    private JRadioButtonMenuItem rightToolAnnotRectangle;
    private JMenu wheelToolMenu;

    /**
     * Only two members, both always shown.
     */
    private ButtonGroup wheelToolGroup;
    private JRadioButtonMenuItem wheelToolStack;
    private JRadioButtonMenuItem wheelToolZoomInOut;
    private JSeparator geometrySeparator;
    /**
     * Added to the main popup only with enableGeomOps.
     */
    private JMenu geometryMenu;
    private JMenuItem rotateClockwiseItem;
    private JMenuItem rotateCounterClockwiseItem;
    private JMenuItem flipHorizontalItem;
    private JMenuItem flipVerticalItem;
    /**
     * Added only with enableEnhancOps and a true feature check.
     */
    private JMenu enhanceMenu;
    private JMenuItem unsharpMaskItem;
    private JMenuItem sharpenItem;
    private JMenuItem softenItem;
    private JMenuItem vertEdgesSobelItem;
    private JMenuItem horzEdgesSobelItem;
    private JMenuItem vertEdgesPrewittItem;
    private JMenuItem horzEdgesPrewittItem;
    private JSeparator navigationSeparator;
    private JMenu navigationMenu;
    /**
     * After construction, series items change only in refreshView and syncViews.
     */
    private JMenuItem prevSeriesItem;
    private JMenuItem nextSeriesItem;
    private JSeparator seriesSeparator;
    private JMenuItem prevStudyItem;
    private JMenuItem nextStudyItem;
    private JSeparator studySeparator;
    /**
     * Patient items start with the PatientRoot rule, and repaintView and each enable method
     * evaluate that rule again.
     */
    private JMenuItem prevPatientItem;
    private JMenuItem nextPatientItem;
    private JSeparator resetSeparator;
    private JMenuItem resetImageItem;
    private JMenuItem resetSeriesItem;
    private JMenuItem resetAllItem;
    private JSeparator enhanceSeparator;
    private JMenuItem keyImageViewItem;
    private JSeparator keyImageSeparator;
    /**
     * Its caption is swapped by refreshPanel and resetView. It is in the main popup only if
     * viewer.frame was non-null at construction.
     */
    private JMenuItem fullScreenItem;
    /**
     * Never added to a parent menu; only its popup is used.
     */
    private JMenu leftMouseMenu;
    private JMenu rightMouseMenu;
    private JMenu wheelMouseMenu;

    /**
     * Backs the standalone left popup and is separate from leftToolGroup.
     */
    private ButtonGroup leftMouseGroup;
    private JRadioButtonMenuItem leftMouseAnnotLine;
    private JRadioButtonMenuItem leftMouseAnnotPolyline;
    private JRadioButtonMenuItem leftMouseAnnotInterpolated;
    private JRadioButtonMenuItem leftMouseAnnotFreeHand;
    private JRadioButtonMenuItem leftMouseAnnotEllipse;
    private JRadioButtonMenuItem leftMouseAnnotRectangle;
    private JRadioButtonMenuItem leftMouseMagnifier;
    private JRadioButtonMenuItem leftMousePan;
    private JRadioButtonMenuItem leftMouseShutter;
    private JRadioButtonMenuItem leftMouseWindowLevel;
    private JRadioButtonMenuItem leftMouseAnnotText;
    private JRadioButtonMenuItem leftMouseZoomArea;
    private JRadioButtonMenuItem leftMouseSelectStack;
    private JRadioButtonMenuItem leftMouseMeasAngleOne;
    private JRadioButtonMenuItem leftMouseMeasAngleTwo;
    private JRadioButtonMenuItem leftMouseMeasDensity;
    private JRadioButtonMenuItem leftMouseMeasDistance;
    private JRadioButtonMenuItem leftMouseMeasEllipseArea;
    private JRadioButtonMenuItem leftMouseMeasRectArea;
    private JRadioButtonMenuItem leftMouseMeasCalibrate;
    private JRadioButtonMenuItem leftMouseSelectAnnot;
    private JRadioButtonMenuItem rightMouseSelectStack;

    /**
     * Backs the standalone right popup; selectRightMouseItem ticks it.
     */
    private ButtonGroup rightMouseGroup;
    private JRadioButtonMenuItem rightMouseMagnifier;
    private JRadioButtonMenuItem rightMousePan;
    private JRadioButtonMenuItem rightMouseShutter;
    private JRadioButtonMenuItem rightMouseWindowLevel;
    private JRadioButtonMenuItem rightMouseZoomArea;
    private JRadioButtonMenuItem rightMouseMeasAngleOne;
    private JRadioButtonMenuItem rightMouseMeasAngleTwo;
    private JRadioButtonMenuItem rightMouseMeasDensity;
    private JRadioButtonMenuItem rightMouseMeasDistance;
    private JRadioButtonMenuItem rightMouseMeasEllipseArea;
    private JRadioButtonMenuItem rightMouseMeasRectArea;
    private JRadioButtonMenuItem rightMouseMeasCalibrate;
    private JRadioButtonMenuItem rightMouseSelectAnnot;
    private JRadioButtonMenuItem rightMouseAnnotText;
    private JRadioButtonMenuItem rightMouseAnnotLine;
    private JRadioButtonMenuItem rightMouseAnnotPolyline;
    private JRadioButtonMenuItem rightMouseAnnotInterpolated;
    private JRadioButtonMenuItem rightMouseAnnotFreeHand;
    private JRadioButtonMenuItem rightMouseAnnotEllipse;
    private JRadioButtonMenuItem rightMouseAnnotRectangle;
    private JRadioButtonMenuItem wheelMouseStack;
    /**
     * Backs the standalone wheel popup; selectWheelMouseItem ticks it.
     */
    private ButtonGroup wheelMouseGroup;
    private JRadioButtonMenuItem wheelMouseZoomInOut;
}
