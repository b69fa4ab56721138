/*
 * Builds the viewer's main toolbar and handles every action on it. The constructor runs
 * initLayout, which sets up each button and popup item with this object as its listener, creates
 * the mouse tools and binds the saved tool names in viewer.appConfig. It then adds only the
 * controls that viewer.settings allows. Each click comes back through actionPerformed, which looks
 * at the event source and either opens a popup, changes tiling, binds a tool, or runs an image
 * operation on the current frame or its whole series, as the apply-to-series flags in
 * viewer.settings decide. Image operations run a LutImageSet, ImageTransforms or ConvolutionFilter
 * over the chosen frames, set the modified or filtered flags on each DicomFrame, and ask the image
 * panel to redraw. Radio selections in the popups are re-read from appConfig or the current frame
 * just before each menu opens, so they show changes made elsewhere.
 */
package imageviewer.toolbar;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.images.filter.ConvolutionFilter;
import renlador.images.filter.ImageTransforms;
import renlador.images.filter.LutImageSet;

import imageviewer.ImageViewer;
import imageviewer.dialogs.CustomDisplayModeDialog;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.hangingprotocol.HangingProtocol;
import imageviewer.tool.DensityTool;
import imageviewer.tool.MagnifierTool;
import imageviewer.tool.PanTool;
import imageviewer.tool.SelectStackTool;
import imageviewer.tool.Tool;
import imageviewer.tool.ViewerTool;
import imageviewer.tool.WindowLevelTool;
import imageviewer.util.AppInfo;
import imageviewer.util.SwingUtils;

import com.minerix.widget.AdaptiveToolBar;
import com.minerix.widget.HoverButton;
import com.minerix.widget.ToggleActionButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Listens to its own buttons and menu items. The viewer passed in must already have settings,
 * toolPanel, imagePanel and appConfig ready, because construction reads all of them through
 * initLayout. Menu items are created once as fields and reused by every popup, so their checks and
 * listeners carry over between displays.
 */
public class ViewerToolBar extends AdaptiveToolBar implements ActionListener
{
	/**
	 * The owning viewer. Every setting, panel, dialog parent and tool binding this toolbar reads
	 * or changes is reached through it, so the toolbar keeps no copy of that state.
	 */
	private ImageViewer viewer = null;
	
	private HoverButton displayModeButton = new HoverButton();
	/**
	 * Series-tiling radio items. Each name gives rows then columns, as actionPerformed passes them
	 * to setSeriesTiling; mode2x3Item, for example, requests 2 rows by 3 columns.
	 */
	private JRadioButtonMenuItem mode1x1Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode2x1Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode1x2Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode2x2Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode3x3Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode4x4Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode2x3Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode4x2Item = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem mode4x3Item = new JRadioButtonMenuItem();
	/**
	 * Belongs to the tiling button group but is never added to a popup. syncTilingSelection
	 * selects it when the current layout matches none of the preset shapes, so no visible item
	 * shows a check then.
	 */
	private JRadioButtonMenuItem modeCustomItem = new JRadioButtonMenuItem();
	private JMenuItem autoTilingItem = new JMenuItem();
	private JMenuItem customTilingItem = new JMenuItem();
	/**
	 * Image-tiling items are plain menu items, not radio items, so they keep no selection state.
	 * Each click calls applyTiling with the rows and columns written in the field name.
	 */
	private JMenuItem imageTiling1x1Item = new JMenuItem();
	private JMenuItem imageTiling2x1Item = new JMenuItem();
	private JMenuItem imageTiling1x2Item = new JMenuItem();
	private JMenuItem imageTiling2x2Item = new JMenuItem();
	private JMenuItem imageTiling2x3Item = new JMenuItem();
	private JMenuItem imageTiling3x3Item = new JMenuItem();
	private JMenuItem imageTiling4x2Item = new JMenuItem();
	private JMenuItem imageTiling4x3Item = new JMenuItem();
	private JMenuItem imageTiling4x4Item = new JMenuItem();
	private JMenuItem imageTiling4x5Item = new JMenuItem();
	private JMenuItem customImageTilingItem = new JMenuItem();
	/**
	 * Its caption is switched between the full-screen and normal-screen texts by resetView and
	 * refreshPanel. showSeriesTilingMenu shows it only when the viewer has its own frame.
	 */
	private JMenuItem fullScreenItem = new JMenuItem();

	/**
	 * Toggle whose state is copied into settings.overlayEnabledOnStartup on every click, after
	 * which the image panel redraws.
	 */
	private ToggleActionButton enableOverlaysButton = new ToggleActionButton();
	private HoverButton refLinesButton = new HoverButton();
	/**
	 * The three reference-line check boxes are read together in one actionPerformed branch.
	 * Clicking any one of them copies all three states into viewer.settings and updates the
	 * reference lines.
	 */
	private JCheckBoxMenuItem curRefLineItem = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem firstLastRefLinesItem = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem allRefLinesItem = new JCheckBoxMenuItem();
	/**
	 * Opens the popup with the annotation, orientation-marker and ruler check boxes. This is the
	 * display-options popup, not the overlays toggle above.
	 */
	private HoverButton optionsButton = new HoverButton();
	private JCheckBoxMenuItem annotationsItem = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem orientMarkersItem = new JCheckBoxMenuItem();
	private JCheckBoxMenuItem rulersItem = new JCheckBoxMenuItem();
	private HoverButton imageInfoButton = new HoverButton();
	
	/**
	 * Mouse-button and wheel buttons each open a popup of tools that can be bound to that input.
	 * Their icons also show the tool currently bound.
	 */
	private HoverButton leftMouseButton = new HoverButton();
	private HoverButton rightMouseButton = new HoverButton();
	private HoverButton wheelMouseButton = new HoverButton();
	private ToggleActionButton toolOptsToggle = new ToggleActionButton();

	/**
	 * Base icons, each the button image plus the popup triangle, stored once in initLayout.
	 * setLeftMouseIcon and its siblings combine a new tool icon onto these untouched bases, so
	 * repeated calls do not stack icons on an already combined image.
	 */
	private ImageIcon leftMouseIcon = null;
	private ImageIcon rightMouseIcon = null;
	private ImageIcon wheelMouseIcon = null;

	/**
	 * Maps a tool name to its tool instance. It holds only the tools whose feature flags are on at
	 * startup. setLeftTool, setRightTool and setStackTool look names up here, so a name for a
	 * disabled or unknown tool changes nothing.
	 */
	private Hashtable toolMap = new Hashtable();
	
	/**
	 * Left-button tool choices. In actionPerformed each item binds one tool field below, and
	 * syncLeftToolSelection maps tool names back to these items.
	 */
	private JRadioButtonMenuItem leftSelectStackItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftZoomAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMagnifierItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftPanItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftShutterItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftWindowLevelItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftSelAnnotItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasCalibrateItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasDistanceItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasRectAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasEllipseAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasAngleAItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasAngleBItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftMeasDensityItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotLineItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotPolylineItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotInterpItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotFreeHandItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotEllipseItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotRectItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem leftAnnotTextItem = new JRadioButtonMenuItem();

	/**
	 * Right-button copies of the left-button items. They are separate objects because a menu item
	 * can sit in only one button group, and the two buttons keep separate selections.
	 */
	private JRadioButtonMenuItem rightSelectStackItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightZoomAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMagnifierItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightPanItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightShutterItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightWindowLevelItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightSelAnnotItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasCalibrateItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasDistanceItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasRectAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasEllipseAreaItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasAngleAItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasAngleBItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightMeasDensityItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotLineItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotPolylineItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotInterpItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotFreeHandItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotEllipseItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotRectItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rightAnnotTextItem = new JRadioButtonMenuItem();
	
	/**
	 * Wheel choices: only stack selection and zoom are offered. Picking one rebinds the wheel
	 * without changing the active tool.
	 */
	private JRadioButtonMenuItem stackToolItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem zoomInOutItem = new JRadioButtonMenuItem();

	/**
	 * Tool instances shared by all three bindings and created once in initLayout. All of them are
	 * built even when measurement or annotation tools are turned off, so initLayout and
	 * applyProtocol can call getName on any of them without a null check.
	 */
	public SelectStackTool selectStackTool = null;
	public ViewerTool zoomTool = null;
	public MagnifierTool magnifierTool = null;
	public PanTool panTool = null;
	public ViewerTool shutterTool = null;
	public WindowLevelTool windowLevelTool = null;
	public ViewerTool selAnnotTool = null;
	public ViewerTool calibrateTool = null;
	public ViewerTool distanceTool = null;
	public ViewerTool rectAreaTool = null;
	public ViewerTool ellipseAreaTool = null;
	public ViewerTool angleATool = null;
	public ViewerTool angleBTool = null;
	/**
	 * Has its own class, as do selectStackTool, magnifierTool, panTool and windowLevelTool. The
	 * remaining tools are generic ViewerTool objects told apart only by the name string given to
	 * their constructor.
	 */
	public DensityTool densityTool = null;
	public ViewerTool annotLineTool = null;
	public ViewerTool annotPolylineTool = null;
	public ViewerTool annotInterpTool = null;
	public ViewerTool annotFreeHandTool = null;
	public ViewerTool annotEllipseTool = null;
	public ViewerTool annotRectTool = null;
	public ViewerTool annotTextTool = null;
	
	/**
	 * Its state is copied into settings.applyZoomToAllPanels on click. isApplyToAllPanels reads
	 * the button itself, so the zoom range follows what the toggle shows.
	 */
	private ToggleActionButton applyAllPanelsToggle = new ToggleActionButton();
	private HoverButton zoomToFitButton = new HoverButton();
	private HoverButton zoomResetButton = new HoverButton();
	private HoverButton zoomInButton = new HoverButton();
	private HoverButton zoomOutButton = new HoverButton();
	/**
	 * Each of these triggers a whole-series or single-image action through actionPerformed when
	 * clicked.
	 */
	private HoverButton invertImageButton = new HoverButton();
	private HoverButton invertSeriesButton = new HoverButton();
	private HoverButton keyImagesButton = new HoverButton();

	/**
	 * Declared as JToggleButton but built as ToggleActionButton; only setSelected and isSelected
	 * are called on it. Its state is the contrast apply-to-series flag that applyWindowLevel,
	 * applyGrayscaleOperation and applyPseudoColor test.
	 */
	private JToggleButton applyContrastToggle = new ToggleActionButton();
	private HoverButton invertButton = new HoverButton();
	private HoverButton autoWinButton = new HoverButton();
	private HoverButton pseudoColorButton = new HoverButton();
	/**
	 * Pseudo-color choices. Each item's visible text is the localized label that applyPseudoColor
	 * matches back to an internal color-map name, so the labels and the comparisons must come from
	 * the same message keys.
	 */
	private JRadioButtonMenuItem noLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem thermalLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem blackBodyLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem spectralLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem rainbowLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem redLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem greenLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem blueLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem cyanLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem magentaLutItem = new JRadioButtonMenuItem();
	private JRadioButtonMenuItem yellowLutItem = new JRadioButtonMenuItem();
	private HoverButton resetContrastButton = new HoverButton();
	
	/**
	 * Its state is written to settings.applyGeometryToSeries, which applyGeometry reads to choose
	 * between the current frame and its whole series.
	 */
	private JToggleButton applyGeometryToggle = new ToggleActionButton();
	private HoverButton flipHorizButton = new HoverButton();
	private HoverButton flipVertButton = new HoverButton();
	private HoverButton rotateCwButton = new HoverButton();
	private HoverButton rotateCcwButton = new HoverButton();
	private HoverButton resetGeometryButton = new HoverButton();

	/**
	 * Its state is written to settings.applyEnhanceToSeries, which applyEnhance reads to choose
	 * its scope.
	 */
	private ToggleActionButton applyEnhanceToggle = new ToggleActionButton();
	private HoverButton enhanceButton = new HoverButton();
	/**
	 * Filter items keep no selection. In actionPerformed each one maps to a numbered applyEnhance
	 * action.
	 */
	private JMenuItem unsharpItem = new JMenuItem();
	private JMenuItem sharpenItem = new JMenuItem();
	private JMenuItem softenItem = new JMenuItem();
	private JMenuItem vertSobelItem = new JMenuItem();
	private JMenuItem horzSobelItem = new JMenuItem();
	private JMenuItem vertPrewittItem = new JMenuItem();
	private JMenuItem horzPrewittItem = new JMenuItem();
	private HoverButton resetEnhanceButton = new HoverButton();

	/**
	 * Reset buttons map to applyReset actions 0, 1 and 2: current image, current series, all
	 * series.
	 */
	private HoverButton resetCurImageButton = new HoverButton();
	private HoverButton resetCurSeriesButton = new HoverButton();
	private HoverButton resetAllButton = new HoverButton();

	/**
	 * Builds everything at once. Creating the toolbar also creates every tool instance and sets
	 * the current left, right and wheel bindings in appConfig.
	 */
	public ViewerToolBar(ImageViewer viewer)
	{
		this.viewer = viewer;
		initLayout();
	}
	
	/**
	 * Runs once, in a fixed order: set up buttons and items, build the radio groups, create and
	 * register tools, turn the saved tool names into appConfig bindings, set the button icons from
	 * the bound tools, then add the visible controls. The icon step reads appConfig's bindings, so
	 * it must follow tool resolution.
	 */
	private void initLayout()
	{
		setFloatable(true);
		setRollover(true);
		
		// Icon sizes scale with settings.iconScale and are cut to whole pixels. At a scale of 1.5
		// the square icons are 45 x 45, and the wide mouse-button icons are 73 x 45, since 49
		// times 1.5 is 73.5.
		Dimension iconSize = new Dimension((int) (30 * viewer.settings.iconScale), (int) (30 * viewer.settings.iconScale));
		Dimension wideIconSize = new Dimension((int) (49 * viewer.settings.iconScale), (int) (30 * viewer.settings.iconScale));
		
		// Series tiling menu

		viewer.configureButton(displayModeButton, null, "display.layoutCaption", iconSize, "DisplayMode.png",
			true, true, this);
		// The buttons given this triangle-decorated icon are the ones whose click opens a popup in
		// actionPerformed: display mode, reference lines, options, the three mouse buttons,
		// pseudo-color and enhance.
		displayModeButton.setIcon(SwingUtils.createTriangleIcon(
			(ImageIcon) displayModeButton.getIcon(), 8));
		
		// Keeps one series-tiling item selected at a time, the hidden custom item included, so
		// syncTilingSelection can move the check by selecting one item.
		ButtonGroup displayModeGroup = new ButtonGroup();

		// Series-tiling items reuse the caption keys and icons that the image-tiling items use
		// later. Only the listener branch in actionPerformed tells the two sets apart.
		viewer.configureButton(mode1x1Item, "display.1x1ModeCaption", null, null, "1x1.png",
			true, true, this);
		viewer.configureButton(mode2x1Item, "display.2x1ModeCaption", null, null, "2x1.png",
			true, true, this);
		viewer.configureButton(mode1x2Item, "display.1x2ModeCaption", null, null, "1x2.png",
			true, true, this);
		viewer.configureButton(mode2x2Item, "display.2x2ModeCaption", null, null, "2x2.png",
			true, true, this);
		viewer.configureButton(mode2x3Item, "display.2x3ModeCaption", null, null, "2x3.png",
			true, true, this);
		viewer.configureButton(mode3x3Item, "display.3x3ModeCaption", null, null, "3x3.png",
			true, true, this);
		viewer.configureButton(mode4x4Item, "display.4x4ModeCaption", null, null, "4x4.png",
			true, true, this);
		viewer.configureButton(mode4x2Item, "display.4x2ModeCaption", null, null, "4x2.png",
			true, true, this);
		viewer.configureButton(mode4x3Item, "display.4x3ModeCaption", null, null, "4x3.png",
			true, true, this);

		displayModeGroup.add(mode1x1Item);
		displayModeGroup.add(mode2x1Item);
		displayModeGroup.add(mode1x2Item);
		displayModeGroup.add(mode2x2Item);
		displayModeGroup.add(mode2x3Item);
		displayModeGroup.add(mode3x3Item);
		displayModeGroup.add(mode4x4Item);
		displayModeGroup.add(mode4x2Item);
		displayModeGroup.add(mode4x3Item);
		displayModeGroup.add(modeCustomItem);

		// Called once the group is filled so the item matching the image panel's current tiling
		// starts checked. This needs viewer.imagePanel to exist before the toolbar is constructed.
		syncTilingSelection();
		
		// Neither item joins the tiling group. Auto tiling runs resetLayout and custom tiling
		// opens the series dialog; neither leaves a check behind.
		viewer.configureButton(autoTilingItem, "display.autoSeTilingCaption", null, null, null,
			true, true, this);
		viewer.configureButton(customTilingItem, "display.customSeTilingCaption", null, null, null,
			true, true, this);

		// Image tiling menu
		
		viewer.configureButton(imageTiling1x1Item, "display.1x1ModeCaption", null, null,
			"1x1.png", true, true, this);
		// Same shapes as the series items plus 4 x 5, which has no series counterpart.
		viewer.configureButton(imageTiling2x1Item, "display.2x1ModeCaption", null, null,
			"2x1.png", true, true, this);
		viewer.configureButton(imageTiling1x2Item, "display.1x2ModeCaption", null, null,
			"1x2.png", true, true, this);
		viewer.configureButton(imageTiling2x2Item, "display.2x2ModeCaption", null, null,
			"2x2.png", true, true, this);
		viewer.configureButton(imageTiling2x3Item, "display.2x3ModeCaption", null, null,
			"2x3.png", true, true, this);
		viewer.configureButton(imageTiling3x3Item, "display.3x3ModeCaption", null, null,
			"3x3.png", true, true, this);
		viewer.configureButton(imageTiling4x2Item, "display.4x2ModeCaption", null, null,
			"4x2.png", true, true, this);
		viewer.configureButton(imageTiling4x3Item, "display.4x3ModeCaption", null, null,
			"4x3.png", true, true, this);
		viewer.configureButton(imageTiling4x4Item, "display.4x4ModeCaption", null, null,
			"4x4.png", true, true, this);
		viewer.configureButton(imageTiling4x5Item, "display.4x5ModeCaption", null, null,
			"4x5.png", true, true, this);
		viewer.configureButton(customImageTilingItem, "display.customImgTilingCaption", 
			null, null, null, true, true, this);

		// Shares this listener; its click calls toggleFullScreen.
		viewer.configureButton(fullScreenItem, "display.fullScreenCaption", 
			null, null, "FullScreen.png", false, true, this);

		// Overlays button
		
		viewer.configureButton(enableOverlaysButton, null, "display.enableOverlaysCaption",
			iconSize, "TextOverlay.png", true, true, this);
		// Starts from the saved overlay flag, and the click handler writes the new state back to
		// that same flag, so the two stay matched.
		enableOverlaysButton.setSelected(viewer.settings.overlayEnabledOnStartup);

		// Reference lines menu
		
		viewer.configureButton(refLinesButton, null, "display.refLinesCaption",
			iconSize, "RefLines.png", true, true, this);		
		// Replaces the plain icon with the triangle version straight away; no base copy is kept,
		// since this button never combines icons later.
		refLinesButton.setIcon(SwingUtils.createTriangleIcon(
			(ImageIcon) refLinesButton.getIcon(), 8));

		// Button for the display-options popup, showing the three check boxes set up next.
		viewer.configureButton(optionsButton, null, "display.optionsCaption",
			iconSize, "DisplayOptions.png", true, true, this);		
		optionsButton.setIcon(SwingUtils.createTriangleIcon(
			(ImageIcon) optionsButton.getIcon(), 8));

		viewer.configureButton(annotationsItem, "display.enableAnnotationsCaption",
			null, null, null, true, false, this);
		// Each display-option check box starts from its setting. Its click handler writes the new
		// state back and redraws the image panel.
		annotationsItem.setSelected(viewer.settings.showAnnotations);

		viewer.configureButton(orientMarkersItem, "display.enableOrientMarkersCaption",
			null, null, null, true, false, this);
		orientMarkersItem.setSelected(viewer.settings.orientMarkersEnabled);

		viewer.configureButton(rulersItem, "display.enableRulersCaption",
			null, null, null, true, false, this);
		rulersItem.setSelected(viewer.settings.showRulers);

		viewer.configureButton(curRefLineItem, "display.enableCurRefLineCaption",
			null, null, null, true, false, this);
		// Reference-line items start disabled. refreshViews enables them for CT and MR
		// series.
		curRefLineItem.setEnabled(false);
		// The saved selection is applied even while the item is disabled, so when refreshViews
		// enables it for CT or MR the user sees the saved choice.
		curRefLineItem.setSelected(viewer.settings.showCurRefLine);

		viewer.configureButton(firstLastRefLinesItem, "display.enableFirstLastRefLinesCaption",
			null, null, null, true, false, this);
		firstLastRefLinesItem.setEnabled(false);
		// Same pattern as the current-line item: disabled until refreshViews finds a CT or MR
		// series, but already showing the saved setting.
		firstLastRefLinesItem.setSelected(viewer.settings.showFirstLastRefLines);

		viewer.configureButton(allRefLinesItem, "display.enableAllRefLinesCaption",
			null, null, null, true, false, this);
		allRefLinesItem.setEnabled(false);
		allRefLinesItem.setSelected(viewer.settings.showAllRefLines);

		// Image information button
		
		viewer.configureButton(imageInfoButton, null, "operation.imageInfo.infoCaption",
			iconSize, "ImageInfo.png", true, true, this);

		// Mouse button & tool buttons
		
		viewer.configureButton(leftMouseButton, null, "operation.leftMouseBtn.setToolCaption",
			wideIconSize, "LeftMouseBtn.png", true, true, this);
		// The result is stored as the base icon for later combining. The cast assumes
		// createTriangleIcon returns an ImageIcon, as the other call sites also do.
		leftMouseIcon = (ImageIcon) SwingUtils.createTriangleIcon((ImageIcon) leftMouseButton.getIcon(), 8);
		leftMouseButton.setIcon(leftMouseIcon);

		// Right-button counterpart, with its own base icon kept for setRightMouseIcon.
		viewer.configureButton(rightMouseButton, null, "operation.rightMouseBtn.setToolCaption",
			wideIconSize, "RightMouseBtn.png", true, true, this);
		rightMouseIcon = (ImageIcon) SwingUtils.createTriangleIcon((ImageIcon) rightMouseButton.getIcon(), 8);
		rightMouseButton.setIcon(rightMouseIcon);

		// Wheel counterpart, with its own base icon for setWheelMouseIcon.
		viewer.configureButton(wheelMouseButton, null, "operation.wheelMouseBtn.setToolCaption",
			wideIconSize, "WheelMouseBtn.png", true, true, this);
		wheelMouseIcon = (ImageIcon) SwingUtils.createTriangleIcon((ImageIcon) wheelMouseButton.getIcon(), 8);
		wheelMouseButton.setIcon(wheelMouseIcon);
		wheelMouseButton.setIcon(wheelMouseIcon);

		viewer.configureButton(toolOptsToggle, null, "operation.showToolOptsCaption",
			iconSize, "ToolOptsPanel.png", true, true, this);
		// Starts from the saved tool-options preference. The click handler shows or removes the
		// tool panel and saves the new state.
		toolOptsToggle.setSelected(viewer.settings.showToolOptsToolbar);

		// Left mouse button tool menu

		viewer.configureButton(leftSelectStackItem, "tool.selectStack.name",
			null, null, "Select.gif", true, true, this);
		// Measurement and annotation items are always set up here. Whether they join a group, a
		// popup or toolMap depends on the feature flags checked below.
		viewer.configureButton(leftZoomAreaItem, "tool.zoomArea.name",
			null, null, "ZoomArea.gif", true, true, this);
		viewer.configureButton(leftMagnifierItem, "tool.magnifier.name",
			null, null, "Zoom.gif", true, true, this);
		viewer.configureButton(leftPanItem, "tool.pan.name",
			null, null, "Pan.gif", true, true, this);
		viewer.configureButton(leftShutterItem, "tool.shutter.name",
			null, null, "Shutter.png", true, true, this);
		viewer.configureButton(leftWindowLevelItem, "tool.windowLevel.name",
			null, null, "Contrast.png", true, true, this);
		viewer.configureButton(leftSelAnnotItem, "tool.selectAnnot.name",
			null, null, "SelectAnnot.png", true, true, this);
		viewer.configureButton(leftMeasCalibrateItem, "tool.measCalibrate.name",
			null, null, "Calibrate.png", true, true, this);
		viewer.configureButton(leftMeasDistanceItem, "tool.measDist.name",
			null, null, "Distance.png", true, true, this);
		viewer.configureButton(leftMeasRectAreaItem, "tool.measRectArea.name",
			null, null, "RectArea.gif", true, true, this);
		viewer.configureButton(leftMeasEllipseAreaItem, "tool.measElliptArea.name",
			null, null, "ElliptArea.gif", true, true, this);
		viewer.configureButton(leftMeasAngleAItem, "tool.measAngleOne.name",
			null, null, "Angle.gif", true, true, this);
		viewer.configureButton(leftMeasAngleBItem, "tool.measAngleTwo.name",
			null, null, "Angle.gif", true, true, this);
		viewer.configureButton(leftMeasDensityItem, "tool.measDens.name",
			null, null, "Density.gif", true, true, this);
		viewer.configureButton(leftAnnotLineItem, "tool.annotLine.name",
			null, null, "AnnotLine.png", true, true, this);
		viewer.configureButton(leftAnnotPolylineItem, "tool.annotPolyline.name",
			null, null, "AnnotPolyline.png", true, true, this);
		viewer.configureButton(leftAnnotInterpItem, "tool.annotInterpLine.name",
			null, null, "AnnotInterp.png", true, true, this);
		viewer.configureButton(leftAnnotFreeHandItem, "tool.annotFreeHandLine.name",
			null, null, "AnnotFreeHand.png", true, true, this);
		viewer.configureButton(leftAnnotEllipseItem, "tool.annotEllipse.name",
			null, null, "AnnotEllipse.png", true, true, this);
		viewer.configureButton(leftAnnotRectItem, "tool.annotRect.name",
			null, null, "AnnotRect.png", true, true, this);
		viewer.configureButton(leftAnnotTextItem, "tool.annotText.name",
			null, null, "AnnotText.png", true, true, this);

		// Items for a disabled tool family stay out of this group, just as they stay out of the
		// popup and toolMap. The same three flag tests repeat in each of those places and must
		// change together.
		ButtonGroup leftToolGroup = new ButtonGroup();
		leftToolGroup.add(leftSelectStackItem);
		leftToolGroup.add(leftZoomAreaItem);
		leftToolGroup.add(leftMagnifierItem);
		leftToolGroup.add(leftPanItem);
		leftToolGroup.add(leftShutterItem);
		leftToolGroup.add(leftWindowLevelItem);
		// The select-annotation item is shared by both families, so either flag brings it in.
		if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
			leftToolGroup.add(leftSelAnnotItem);
		if (viewer.settings.measToolsEnabled)
		{
			leftToolGroup.add(leftMeasCalibrateItem);
			leftToolGroup.add(leftMeasDistanceItem);
			leftToolGroup.add(leftMeasRectAreaItem);
			leftToolGroup.add(leftMeasEllipseAreaItem);
			leftToolGroup.add(leftMeasAngleAItem);
			leftToolGroup.add(leftMeasAngleBItem);
			leftToolGroup.add(leftMeasDensityItem);
		}
		if (viewer.settings.annotToolsEnabled)
		{
			leftToolGroup.add(leftAnnotLineItem);
			leftToolGroup.add(leftAnnotPolylineItem);
			leftToolGroup.add(leftAnnotInterpItem);
			leftToolGroup.add(leftAnnotFreeHandItem);
			leftToolGroup.add(leftAnnotEllipseItem);
			leftToolGroup.add(leftAnnotRectItem);
			leftToolGroup.add(leftAnnotTextItem);
		}
		// Only a starting check. showLeftToolMenu runs syncLeftToolSelection before each display,
		// which moves the check to the tool actually bound.
		leftSelectStackItem.setSelected(true);

		// Right mouse button tool menu

		viewer.configureButton(rightSelectStackItem, "tool.selectStack.name",
			null, null, "Select.gif", true, true, this);
		// Right-button items mirror the left ones one for one and use the same captions and icons.
		viewer.configureButton(rightZoomAreaItem, "tool.zoomArea.name",
			null, null, "ZoomArea.gif", true, true, this);
		viewer.configureButton(rightMagnifierItem, "tool.magnifier.name",
			null, null, "Zoom.gif", true, true, this);
		viewer.configureButton(rightPanItem, "tool.pan.name",
			null, null, "Pan.gif", true, true, this);
		viewer.configureButton(rightShutterItem, "tool.shutter.name",
			null, null, "Shutter.png", true, true, this);
		viewer.configureButton(rightWindowLevelItem, "tool.windowLevel.name",
			null, null, "Contrast.png", true, true, this);
		viewer.configureButton(rightSelAnnotItem, "tool.selectAnnot.name",
			null, null, "SelectAnnot.png", true, true, this);
		viewer.configureButton(rightMeasCalibrateItem, "tool.measCalibrate.name",
			null, null, "Calibrate.png", true, true, this);
		viewer.configureButton(rightMeasDistanceItem, "tool.measDist.name",
			null, null, "Distance.png", true, true, this);
		viewer.configureButton(rightMeasRectAreaItem, "tool.measRectArea.name",
			null, null, "RectArea.gif", true, true, this);
		viewer.configureButton(rightMeasEllipseAreaItem, "tool.measElliptArea.name",
			null, null, "ElliptArea.gif", true, true, this);
		viewer.configureButton(rightMeasAngleAItem, "tool.measAngleOne.name",
			null, null, "Angle.gif", true, true, this);
		viewer.configureButton(rightMeasAngleBItem, "tool.measAngleTwo.name",
			null, null, "Angle.gif", true, true, this);
		viewer.configureButton(rightMeasDensityItem, "tool.measDens.name",
			null, null, "Density.gif", true, true, this);
		viewer.configureButton(rightAnnotLineItem, "tool.annotLine.name",
			null, null, "AnnotLine.png", true, true, this);
		viewer.configureButton(rightAnnotPolylineItem, "tool.annotPolyline.name",
			null, null, "AnnotPolyline.png", true, true, this);
		viewer.configureButton(rightAnnotInterpItem, "tool.annotInterpLine.name",
			null, null, "AnnotInterp.png", true, true, this);
		viewer.configureButton(rightAnnotFreeHandItem, "tool.annotFreeHandLine.name",
			null, null, "AnnotFreeHand.png", true, true, this);
		viewer.configureButton(rightAnnotEllipseItem, "tool.annotEllipse.name",
			null, null, "AnnotEllipse.png", true, true, this);
		viewer.configureButton(rightAnnotRectItem, "tool.annotRect.name",
			null, null, "AnnotRect.png", true, true, this);
		viewer.configureButton(rightAnnotTextItem, "tool.annotText.name",
			null, null, "AnnotText.png", true, true, this);

		ButtonGroup rightToolGroup = new ButtonGroup();
		rightToolGroup.add(rightSelectStackItem);
		rightToolGroup.add(rightZoomAreaItem);
		rightToolGroup.add(rightMagnifierItem);
		rightToolGroup.add(rightPanItem);
		rightToolGroup.add(rightShutterItem);
		rightToolGroup.add(rightWindowLevelItem);
		// Same flag rules as the left group, so both popups offer the same tools.
		if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
			rightToolGroup.add(rightSelAnnotItem);
		if (viewer.settings.measToolsEnabled)
		{
			rightToolGroup.add(rightMeasCalibrateItem);
			rightToolGroup.add(rightMeasDistanceItem);
			rightToolGroup.add(rightMeasRectAreaItem);
			rightToolGroup.add(rightMeasEllipseAreaItem);
			rightToolGroup.add(rightMeasAngleAItem);
			rightToolGroup.add(rightMeasAngleBItem);
			rightToolGroup.add(rightMeasDensityItem);
		}
		if (viewer.settings.annotToolsEnabled)
		{
			rightToolGroup.add(rightAnnotLineItem);
			rightToolGroup.add(rightAnnotPolylineItem);
			rightToolGroup.add(rightAnnotInterpItem);
			rightToolGroup.add(rightAnnotFreeHandItem);
			rightToolGroup.add(rightAnnotEllipseItem);
			rightToolGroup.add(rightAnnotRectItem);
			rightToolGroup.add(rightAnnotTextItem);
		}
		// The right button starts checked on window level, which matches the right-button fallback
		// used when the saved name does not resolve.
		rightWindowLevelItem.setSelected(true);

		// Only two wheel choices exist. Their group starts on stack selection, the wheel fallback
		// used below.
		viewer.configureButton(stackToolItem, "tool.stack.name",
			null, null, "Stack.png", true, true, this);
		viewer.configureButton(zoomInOutItem, "tool.zoomInOut.name",
			null, null, "ZoomInOut.png", true, true, this);
		ButtonGroup stackToolGroup = new ButtonGroup();
		stackToolGroup.add(stackToolItem);
		stackToolGroup.add(zoomInOutItem);
		stackToolItem.setSelected(true);

		//------------------------------
		// Look-up mouse tool actions
		//------------------------------
		
		selectStackTool = new SelectStackTool(viewer, viewer.toolPanel.optionsContainer);
		// All tools share the tool panel's options container, so viewer.toolPanel must be built
		// before the toolbar. For the generic ViewerTool instances, the string given here becomes
		// the name that toolMap keys on and that the sync methods compare against; for example
		// "MeasArea" is the rectangle-area tool.
		zoomTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "Zoom");
		magnifierTool = new MagnifierTool(viewer, viewer.toolPanel.optionsContainer);
		panTool = new PanTool(viewer, viewer.toolPanel.optionsContainer);
		shutterTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "Shutter");
		windowLevelTool = new WindowLevelTool(viewer, viewer.toolPanel.optionsContainer);
		selAnnotTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "SelMeasShape");
		calibrateTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasCalibrate");
		distanceTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasDistance");
		rectAreaTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasArea");
		ellipseAreaTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasAreaEllipse");
		angleATool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasAngleA");
		angleBTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "MeasAngleB");
		densityTool = new DensityTool(viewer, viewer.toolPanel.optionsContainer);
		annotLineTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotLine");
		annotPolylineTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotPolyline");
		annotInterpTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotInterpolated");
		annotFreeHandTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotFreeHand");
		annotEllipseTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotEllipse");
		annotRectTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotRectangle");
		annotTextTool = new ViewerTool(viewer, viewer.toolPanel.optionsContainer, "AnnotText");
		
		// Tools are keyed by getName. Two tools reporting the same name would leave only the later
		// one reachable through setLeftTool and its siblings.
		toolMap.put(selectStackTool.getName(), selectStackTool);
		toolMap.put(zoomTool.getName(), zoomTool);
		toolMap.put(magnifierTool.getName(), magnifierTool);
		toolMap.put(panTool.getName(), panTool);
		toolMap.put(shutterTool.getName(), shutterTool);
		toolMap.put(windowLevelTool.getName(), windowLevelTool);
		// Measurement and annotation tools are registered under the same flag rules used for the
		// radio groups.
		if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
			toolMap.put(selAnnotTool.getName(), selAnnotTool);
		if (viewer.settings.measToolsEnabled)
		{
			toolMap.put(calibrateTool.getName(), calibrateTool);
			toolMap.put(distanceTool.getName(), distanceTool);
			toolMap.put(rectAreaTool.getName(), rectAreaTool);
			toolMap.put(ellipseAreaTool.getName(), ellipseAreaTool);
			toolMap.put(angleATool.getName(), angleATool);
			toolMap.put(angleBTool.getName(), angleBTool);
			toolMap.put(densityTool.getName(), densityTool);
		}
		if (viewer.settings.annotToolsEnabled)
		{
			toolMap.put(annotLineTool.getName(), annotLineTool);
			toolMap.put(annotPolylineTool.getName(), annotPolylineTool);
			toolMap.put(annotInterpTool.getName(), annotInterpTool);
			toolMap.put(annotFreeHandTool.getName(), annotFreeHandTool);
			toolMap.put(annotEllipseTool.getName(), annotEllipseTool);
			toolMap.put(annotRectTool.getName(), annotRectTool);
			toolMap.put(annotTextTool.getName(), annotTextTool);
		}
		
		// Turns the saved left-button name into a tool. Each measurement or annotation branch also
		// requires its feature flag, so a saved name for a disabled tool falls through to the
		// stack-selection default, as does an unknown name. For example, a saved "MeasDistance"
		// with measurement tools off ends in the final else.
		if (viewer.settings.leftMouseTool.equals(selectStackTool.getName()))
			viewer.appConfig.setLeftMouseTool(selectStackTool);
		else if (viewer.settings.leftMouseTool.equals(zoomTool.getName()))
			viewer.appConfig.setLeftMouseTool(zoomTool);
		else if (viewer.settings.leftMouseTool.equals(magnifierTool.getName()))
			viewer.appConfig.setLeftMouseTool(magnifierTool);
		else if (viewer.settings.leftMouseTool.equals(panTool.getName()))
			viewer.appConfig.setLeftMouseTool(panTool);
		else if (viewer.settings.leftMouseTool.equals(shutterTool.getName()))
			viewer.appConfig.setLeftMouseTool(shutterTool);
		else if (viewer.settings.leftMouseTool.equals(windowLevelTool.getName()))
			viewer.appConfig.setLeftMouseTool(windowLevelTool);
		else if ((viewer.settings.leftMouseTool.equals(selAnnotTool.getName()) &&
			(viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)))
		{
			// The shared select-annotation tool is accepted when either feature family is on.
			viewer.appConfig.setLeftMouseTool(selAnnotTool);
		}
		else if (viewer.settings.leftMouseTool.equals(calibrateTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(calibrateTool);
		}
		else if (viewer.settings.leftMouseTool.equals(distanceTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(distanceTool);
		}
		else if (viewer.settings.leftMouseTool.equals(rectAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(rectAreaTool);
		}
		else if (viewer.settings.leftMouseTool.equals(ellipseAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(ellipseAreaTool);
		}
		else if (viewer.settings.leftMouseTool.equals(angleATool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(angleATool);
		}
		else if (viewer.settings.leftMouseTool.equals(angleBTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(angleBTool);
		}
		else if (viewer.settings.leftMouseTool.equals(densityTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(densityTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotLineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotLineTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotPolylineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotPolylineTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotInterpTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotInterpTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotFreeHandTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotFreeHandTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotEllipseTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotEllipseTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotRectTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotRectTool);
		}
		else if (viewer.settings.leftMouseTool.equals(annotTextTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotTextTool);
		}
		else
		{
			// Default left tool when no branch matched.
			viewer.appConfig.setLeftMouseTool(selectStackTool);
		}

		// Same resolution for the right button, but the default is the window-level tool, which
		// matches the item checked earlier in the right-button group.
		if (viewer.settings.rightMouseTool.equals(selectStackTool.getName()))
			viewer.appConfig.setRightMouseTool(selectStackTool);
		else if (viewer.settings.rightMouseTool.equals(zoomTool.getName()))
			viewer.appConfig.setRightMouseTool(zoomTool);
		else if (viewer.settings.rightMouseTool.equals(magnifierTool.getName()))
			viewer.appConfig.setRightMouseTool(magnifierTool);
		else if (viewer.settings.rightMouseTool.equals(panTool.getName()))
			viewer.appConfig.setRightMouseTool(panTool);
		else if (viewer.settings.rightMouseTool.equals(shutterTool.getName()))
			viewer.appConfig.setRightMouseTool(shutterTool);
		else if (viewer.settings.rightMouseTool.equals(windowLevelTool.getName()))
			viewer.appConfig.setRightMouseTool(windowLevelTool);
		else if ((viewer.settings.rightMouseTool.equals(selAnnotTool.getName()) &&
			(viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)))
		{
			viewer.appConfig.setRightMouseTool(selAnnotTool);
		}
		else if (viewer.settings.rightMouseTool.equals(calibrateTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(calibrateTool);
		}
		else if (viewer.settings.rightMouseTool.equals(distanceTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(distanceTool);
		}
		else if (viewer.settings.rightMouseTool.equals(rectAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(rectAreaTool);
		}
		else if (viewer.settings.rightMouseTool.equals(ellipseAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(ellipseAreaTool);
		}
		else if (viewer.settings.rightMouseTool.equals(angleATool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(angleATool);
		}
		else if (viewer.settings.rightMouseTool.equals(angleBTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(angleBTool);
		}
		else if (viewer.settings.rightMouseTool.equals(densityTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(densityTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotLineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotLineTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotPolylineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotPolylineTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotInterpTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotInterpTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotFreeHandTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotFreeHandTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotEllipseTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotEllipseTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotRectTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotRectTool);
		}
		else if (viewer.settings.rightMouseTool.equals(annotTextTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotTextTool);
		}
		else
		{
			// Default right tool when the saved name did not resolve.
			viewer.appConfig.setRightMouseTool(windowLevelTool);
		}

		// The wheel accepts only stack selection or zoom. Any other saved name binds stack
		// selection.
		if (viewer.settings.wheelMouseTool.equals(selectStackTool.getName()))
			viewer.appConfig.setWheelTool(selectStackTool);
		else if (viewer.settings.wheelMouseTool.equals(zoomTool.getName()))
			viewer.appConfig.setWheelTool(zoomTool);
		else
			viewer.appConfig.setWheelTool(selectStackTool);
		
		// At startup the left-button tool becomes the active tool, whatever is bound to the right
		// button.
		viewer.appConfig.activateTool(viewer.appConfig.getLeftMouseSetting());
		
		// Combines each bound tool's icon onto the button's stored base. The wheel button asks its
		// tool for the icon variant named WheelButton rather than the default icon.
		setLeftMouseIcon(viewer.appConfig.getLeftMouseSetting().getIcon());
		setRightMouseIcon(viewer.appConfig.getRightMouseSetting().getIcon());
		setWheelMouseIcon(viewer.appConfig.getWheelTool().getIconFor("WheelButton"));

		// Apply toggle
		
		viewer.configureButton(applyAllPanelsToggle, null, "operation.zoom.applyToAllCaption",
			iconSize, "ApplyToAllPanels.png", true, true, this);
		// Starts from the saved zoom-to-all setting. The click handler keeps that setting in step
		// with the toggle.
		applyAllPanelsToggle.setSelected(viewer.settings.applyZoomToAllPanels);

		// Zoom buttons
		
		viewer.configureButton(zoomInButton, null, "operation.zoom.zoomInCaption",
			iconSize, "ZoomIn.png", true, true, this);
		// These four zoom buttons are added to the toolbar in every configuration. Each one sends
		// a range chosen from the apply-to-all toggle.
		viewer.configureButton(zoomOutButton, null, "operation.zoom.zoomOutCaption",
			iconSize, "ZoomOut.png", true, true, this);
		viewer.configureButton(zoomToFitButton, null, "operation.zoom.toFitCaption",
			iconSize, "ZoomToFit.png", true, true, this);
		viewer.configureButton(zoomResetButton, null, "operation.zoom.resetCaption",
			iconSize, "ResetZoom.png", true, true, this);
		
		// Key image button
		
		viewer.configureButton(keyImagesButton, null, "operation.keyImage.viewCaption",
			iconSize, "ViewKeyImages.png", true, true, this);
			
		// Gray scale button

		viewer.configureButton(applyContrastToggle, null, "operation.contrast.applyToWholeSeriesCaption",
			iconSize, "ApplyToWholeSeries.png", true, true, this);
		// Starts from the saved contrast scope. Invert, auto-window, pseudo-color and contrast
		// reset all read the same setting when they run.
		applyContrastToggle.setSelected(viewer.settings.applyContrastToSeries);

		// Runs applyGrayscaleOperation(0), which respects the contrast scope. It is separate from
		// the single-image and series invert buttons.
		viewer.configureButton(invertButton, null, "operation.invert.invertCaption",
			iconSize, "Invert.png", true, true, this);

		// Runs applyGrayscaleOperation(1), automatic window-level, for the frame or series the
		// contrast scope selects.
		viewer.configureButton(autoWinButton, null, "operation.contrast.autoWinCaption",
			iconSize, "ContrastAuto.png", true, true, this);

		viewer.configureButton(pseudoColorButton, null, "operation.pseudoColor.applyLUTCaption",
			iconSize, "PseudoColor.png", true, true, this);
		// Decorated because clicking it opens the LUT popup rather than acting right away.
		pseudoColorButton.setIcon(SwingUtils.createTriangleIcon(
			(ImageIcon) pseudoColorButton.getIcon(), 8));
		
		// LUT preview strips are a fixed 64 x 20 pixels and do not scale with iconScale.
		int iconWidth = 64;
		int iconHeight = 20;
		
		viewer.configureButton(noLutItem, "operation.pseudoColor.noLUTLabel",
			null, null, null, true, true, this);
		// A null map chooses the gray-ramp branch in createLutIcon.
		ImageIcon noLutIcon = createLutIcon((byte[][]) null, iconWidth, iconHeight);
		noLutItem.setIcon(noLutIcon);

		viewer.configureButton(thermalLutItem, "operation.pseudoColor.thermalLUTLabel",
			null, null, null, true, true, this);
		// This map is built only for the preview icon. applyPseudoColor builds the real map
		// separately with buildColorMapFor, using the frame being colored.
		ImageIcon thermalIcon = createLutIcon(LutImageSet.buildColorMap("Thermal", 8), iconWidth, iconHeight);
		thermalLutItem.setIcon(thermalIcon);

		viewer.configureButton(blackBodyLutItem, "operation.pseudoColor.blackBodyLUTLabel",
			null, null, null, true, true, this);
		ImageIcon blackBodyIcon = createLutIcon(LutImageSet.buildColorMap("BlackBody", 8), iconWidth, iconHeight);
		blackBodyLutItem.setIcon(blackBodyIcon);

		viewer.configureButton(spectralLutItem, "operation.pseudoColor.spectralLUTLabel",
			null, null, null, true, true, this);
		ImageIcon spectralIcon = createLutIcon(LutImageSet.buildColorMap("Spectral", 8), iconWidth, iconHeight);
		spectralLutItem.setIcon(spectralIcon);

		viewer.configureButton(rainbowLutItem, "operation.pseudoColor.rainbowLUTLabel",
			null, null, null, true, true, this);
		ImageIcon rainbowIcon = createLutIcon(LutImageSet.buildColorMap("Rainbow", 8), iconWidth, iconHeight);
		rainbowLutItem.setIcon(rainbowIcon);

		viewer.configureButton(redLutItem, "operation.pseudoColor.redLUTLabel",
			null, null, null, true, true, this);
		ImageIcon redIcon = createLutIcon(LutImageSet.buildColorMap("Red", 8), iconWidth, iconHeight);
		redLutItem.setIcon(redIcon);

		viewer.configureButton(greenLutItem, "operation.pseudoColor.greenLUTLabel",
			null, null, null, true, true, this);
		ImageIcon greenIcon = createLutIcon(LutImageSet.buildColorMap("Green", 8), iconWidth, iconHeight);
		greenLutItem.setIcon(greenIcon);

		viewer.configureButton(blueLutItem, "operation.pseudoColor.blueLUTLabel",
			null, null, null, true, true, this);
		ImageIcon blueIcon = createLutIcon(LutImageSet.buildColorMap("Blue", 8), iconWidth, iconHeight);
		blueLutItem.setIcon(blueIcon);

		viewer.configureButton(cyanLutItem, "operation.pseudoColor.cyanLUTLabel",
			null, null, null, true, true, this);
		ImageIcon cyanIcon = createLutIcon(LutImageSet.buildColorMap("Cyan", 8), iconWidth, iconHeight);
		cyanLutItem.setIcon(cyanIcon);

		viewer.configureButton(magentaLutItem, "operation.pseudoColor.magentaLUTLabel",
			null, null, null, true, true, this);
		ImageIcon magentaIcon = createLutIcon(LutImageSet.buildColorMap("Magenta", 8), iconWidth, iconHeight);
		magentaLutItem.setIcon(magentaIcon);

		viewer.configureButton(yellowLutItem, "operation.pseudoColor.yellowLUTLabel",
			null, null, null, true, true, this);
		ImageIcon yellowIcon = createLutIcon(LutImageSet.buildColorMap("Yellow", 8), iconWidth, iconHeight);
		yellowLutItem.setIcon(yellowIcon);

		ButtonGroup lutGroup = new ButtonGroup();
		lutGroup.add(noLutItem);
		lutGroup.add(thermalLutItem);
		lutGroup.add(blackBodyLutItem);
		lutGroup.add(spectralLutItem);
		lutGroup.add(rainbowLutItem);
		lutGroup.add(redLutItem);
		lutGroup.add(greenLutItem);
		lutGroup.add(blueLutItem);
		lutGroup.add(cyanLutItem);
		lutGroup.add(magentaLutItem);
		lutGroup.add(yellowLutItem);
		// The no-LUT item starts checked. syncPseudoColorSelection re-checks from the current
		// frame's LUT name each time the popup opens.
		noLutItem.setSelected(true);

		viewer.configureButton(resetContrastButton, null, "operation.contrast.resetCaption",
			iconSize, "ContrastReset.png", true, true, this);
			
		// Geometry button
		
		viewer.configureButton(applyGeometryToggle, null, "operation.geometry.applyToWholeSeriesCaption",
			iconSize, "ApplyToWholeSeries.png", true, true, this);
		// Starts from the saved geometry scope, which applyGeometry reads on every flip, rotate or
		// reset.
		applyGeometryToggle.setSelected(viewer.settings.applyGeometryToSeries);
	
		viewer.configureButton(rotateCwButton, null, "operation.rotate.clockwiseCaption",
			iconSize, "RotateRight.png", true, true, this);
		viewer.configureButton(rotateCcwButton, null, "operation.rotate.counterClockwiseCaption",
			iconSize, "RotateLeft.png", true, true, this);
		viewer.configureButton(flipHorizButton, null, "operation.flip.horizCaption",
			iconSize, "FlipHoriz.png", true, true, this);
		viewer.configureButton(flipVertButton, null, "operation.flip.vertCaption",
			iconSize, "FlipVert.png", true, true, this);
		// Runs applyGeometry(9), which undoes the flips and rotations within the current geometry
		// scope.
		viewer.configureButton(resetGeometryButton, null, "operation.geometry.resetCaption",
			iconSize, "ResetGeom.png", true, true, this);
			
		// Filter button
		
		viewer.configureButton(applyEnhanceToggle, null, "operation.enhance.applyToWholeSeriesCaption",
			iconSize, "ApplyToWholeSeries.png", true, true, this);
		// Starts from the saved enhancement scope, which applyEnhance reads for every filter and
		// for its reset.
		applyEnhanceToggle.setSelected(viewer.settings.applyEnhanceToSeries);

		viewer.configureButton(enhanceButton, null, "operation.enhance.enhanceCaption",
			iconSize, "Filter.png", true, true, this);
		enhanceButton.setIcon(SwingUtils.createTriangleIcon(
			(ImageIcon) enhanceButton.getIcon(), 8));

		viewer.configureButton(unsharpItem, "operation.enhance.unsharpMaskLabel",
			null, null, null, true, true, this);
		viewer.configureButton(sharpenItem, "operation.enhance.sharpenLabel",
			null, null, null, true, true, this);
		viewer.configureButton(softenItem, "operation.enhance.softenLabel",
			null, null, null, true, true, this);
		viewer.configureButton(vertSobelItem, "operation.enhance.vertEdgesSobelLabel",
			null, null, null, true, true, this);
		viewer.configureButton(horzSobelItem, "operation.enhance.horzEdgesSobelLabel",
			null, null, null, true, true, this);
		viewer.configureButton(vertPrewittItem, "operation.enhance.vertEdgesPrewittLabel",
			null, null, null, true, true, this);
		viewer.configureButton(horzPrewittItem, "operation.enhance.horzEdgesPrewittLabel",
			null, null, null, true, true, this);
		// Runs applyEnhance(9), which undoes filtering and clears the filtered flag within the
		// current scope.
		viewer.configureButton(resetEnhanceButton, null, "operation.enhance.resetCaption",
			iconSize, "ResetFilter.png", true, true, this);
		
		// Reset button
		
		viewer.configureButton(resetCurImageButton, null, "operation.reset.curImageCaption",
			iconSize, "ResetImage.png", true, true, this);
		// The series reset is applyReset(1) and reset-all is applyReset(2). Reset-all does not
		// depend on the current frame.
		viewer.configureButton(resetCurSeriesButton, null, "operation.reset.curSeriesCaption",
			iconSize, "ResetSeries.png", true, true, this);
		viewer.configureButton(resetAllButton, null, "operation.reset.allCaption",
			iconSize, "ResetAll.png", true, true, this);
		
		//---------------------
		// Toolbar contents
		//---------------------
		
		// Series tiling
		add(displayModeButton);
		
		// Toggle-able elements
		
		if (viewer.settings.overlayAllowUserSelection)
			add(enableOverlaysButton);
		// Controls left off here are still fully set up. The popup methods check isShowing and
		// fall back to placing the menu at the toolbar's bottom-right corner when their button is
		// not on screen.
		if (viewer.settings.enableRefLinesOpts)
			add(refLinesButton);
		if (viewer.settings.enableDisplayOpts)
			add(optionsButton);
		if (viewer.settings.showImageInfo)
		{
			// The image-info button gets its own 16 x 16 gap only when it is shown, so no empty
			// gap is left when it is hidden.
			addSeparator(new Dimension(16, 16));
			add(imageInfoButton);
		}
		
		// Mouse buttons
		
		addSeparator(new Dimension(16, 16));
		// This separator is added even when none of the mouse buttons or the options toggle are
		// enabled.
		if (viewer.settings.enableLeftToolSel)
			add(leftMouseButton);
		if (viewer.settings.enableRightToolSel)
			add(rightMouseButton);
		if (viewer.settings.enableWheelToolSel)
			add(wheelMouseButton);
		if (viewer.settings.enableShowToolOpts)
			add(toolOptsToggle);
		
		// Zoom
		
		addSeparator(new Dimension(16, 16));
		// Only the apply-to-all toggle is optional. isApplyToAllPanels reads its state even when
		// it is not on the toolbar, in which case the saved setting it started from decides the
		// range.
		if (viewer.settings.enableZoomApplyToAllPanels)
			add(applyAllPanelsToggle);
		add(zoomInButton);
		add(zoomOutButton);
		add(zoomToFitButton);
		add(zoomResetButton);

		// Key images

		if (AppInfo.hasFeature(1024) &&
			viewer.settings.keyImagesEnabled)
		{
			// Added only when AppInfo reports the feature and settings.keyImagesEnabled is on.
			// Both tests must pass.
			addSeparator(new Dimension(16, 16)); 
			add(keyImagesButton);
		}

		// Contrast/brightness	
		
		addSeparator(new Dimension(16, 16));
		// Auto-window is always added. Invert, pseudo-color, contrast reset and the scope toggle
		// each depend on their own setting.
		if (viewer.settings.enableApplyToWholeSeriesContrOps)
			add(applyContrastToggle);
		if (viewer.settings.enableInvert)
			add(invertButton);
		add(autoWinButton);
		if (viewer.settings.enablePseudoColoring)		
			add(pseudoColorButton);
		if (viewer.settings.enableResetContrast)
			add(resetContrastButton);

		// Geometry
		
		if (viewer.settings.enableGeomOps)
		{
			// The four flip and rotate buttons are added only inside enableGeomOps. The scope
			// toggle and the reset button also need their own flags.
			addSeparator(new Dimension(16, 16));  	
			if (viewer.settings.enableApplyToWholeSeriesGeom)
				add(applyGeometryToggle);
			add(rotateCwButton);
			add(rotateCcwButton);
			add(flipHorizButton);
			add(flipVertButton);
			if (viewer.settings.enableResetGeom)
				add(resetGeometryButton);
		}

		// Enhancement and filtering
		
		if (viewer.settings.enableEnhancOps && AppInfo.hasFeature(512))
		{
			// Filter controls need both the setting and the AppInfo feature. The scope toggle and
			// filter reset are optional inside that.
			addSeparator(new Dimension(16, 16));
			if (viewer.settings.enableApplyToWholeSeriesEnhance)
				add(applyEnhanceToggle);
			add(enhanceButton);
			if (viewer.settings.enableResetEnhance)
				add(resetEnhanceButton);
		}
		
		// Reset function
		
		addSeparator(new Dimension(16, 16));
		// When resets are enabled, reset-all is always added. The image and series reset buttons
		// also need enableImage and enableSeries.
		if (viewer.settings.resetEnabled)
		{
			if (viewer.settings.enableImage)
				add(resetCurImageButton);
			if (viewer.settings.enableSeries)
				add(resetCurSeriesButton);
			add(resetAllButton);				
		}
	}

	/**
	 * Rebuilds the left button's icon from the stored base plus the given tool icon. initLayout
	 * calls it at startup with the bound tool's icon.
	 */
	public void setLeftMouseIcon(ImageIcon icon)
	{
		leftMouseButton.setIcon((ImageIcon) SwingUtils.combineIcons(
			leftMouseIcon, icon));
	}
	
	/**
	 * Right-button version, built on the right-button base icon.
	 */
	public void setRightMouseIcon(ImageIcon icon)
	{
		rightMouseButton.setIcon((ImageIcon) SwingUtils.combineIcons(
			rightMouseIcon, icon));
	}
	
	/**
	 * Wheel version, built on the wheel base icon. initLayout passes the tool's WheelButton icon
	 * variant.
	 */
	public void setWheelMouseIcon(ImageIcon icon)
	{
		wheelMouseButton.setIcon((ImageIcon) SwingUtils.combineIcons(
			wheelMouseIcon, icon));
	}
	
	/**
	 * Reads the toggle rather than settings.applyZoomToAllPanels. The two agree because the toggle
	 * starts from the setting and its handler writes the setting back.
	 */
	public boolean isApplyToAllPanels()
	{
		if (applyAllPanelsToggle == null)
			return false;
			
		return applyAllPanelsToggle.isSelected();
	}

	/**
	 * Sets image tiling inside series cells. With a single 1 x 1 series cell there is only one
	 * target, so the cell shift is applied directly. Otherwise the user chooses between the
	 * current series panel and all panels. For example, picking 2 x 3 while four series are tiled
	 * 2 x 2 brings up the dialog; choosing the current series then sets a 2 x 3 grid on the
	 * preview panel, but only if an image is active.
	 */
	public void applyTiling(int rows, int columns)
	{
		if (viewer.imagePanel.getTilingRows() == 1 && viewer.imagePanel.getTilingColumns() == 1)
		{
			viewer.imagePanel.setCellShift(rows, columns);				
		}
		else
		{
			String applyToCurSeries = viewer.appConfig.messages.getString(
				"display.applyToCurSeriesPanelCaption");
			String applyToAllSeries = viewer.appConfig.messages.getString(
				"display.applyToAllSeriesPanelsCaption");
				
			Object[] options = {applyToCurSeries, applyToAllSeries};
			// Returns the chosen option object. That object is compared by equals against the same
			// localized caption strings placed in the options array, so both must come from the
			// same message lookups.
			Object choice = SwingUtils.showOptionDialog(this,
				viewer.appConfig.messages.getString("display.applyImageTilingToCaption"),
				viewer.appConfig.messages.getString("display.imageTilingCaption"),
				options, viewer.appConfig.dialogStyle);

			if (choice.equals(applyToCurSeries))
			{
				if (viewer.imagePanel.hasActiveImage(true))
					viewer.imagePanel.getPreviewPanel().setGrid(rows, columns);
			}
			else
			{
				// Any choice other than the current-series caption takes this branch, so the
				// all-panels path is also the one used for every other result.
				viewer.imagePanel.setCellShift(rows, columns);
			}
		}				
	}
	
	/**
	 * Builds a new popup on each click but reuses the same item objects, so selection state and
	 * listeners carry over between displays. The two bold headings are HTML labels built from
	 * message strings.
	 */
	private void showSeriesTilingMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		
		JLabel headingLabel = new JLabel();
		headingLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		headingLabel.setFont(SwingUtils.defaultFont);
		headingLabel.setText("<html><strong>" + viewer.appConfig.messages.getString(
			"display.seriesTilingCaption") + "</strong><br/></html>");
		popup.add(headingLabel);

		// In dual display mode the 1 x 2 and 3 x 3 series layouts are left out of the menu.
		// syncTilingSelection can still check those items when the panel already uses one of those
		// layouts.
		if (viewer.settings.displayMode.equalsIgnoreCase("dual"))
		{
			popup.add(mode1x1Item);
			popup.add(mode2x1Item);
			popup.add(mode2x2Item);
			popup.add(mode2x3Item);
			popup.add(mode4x2Item);
			popup.add(mode4x3Item);
			popup.add(mode4x4Item);
		}
		else
		{
			popup.add(mode1x1Item);
			popup.add(mode2x1Item);
			popup.add(mode1x2Item);
			popup.add(mode2x2Item);
			popup.add(mode2x3Item);
			popup.add(mode3x3Item);
			popup.add(mode4x2Item);
			popup.add(mode4x3Item);
			popup.add(mode4x4Item);
		}
		
		popup.add(autoTilingItem);
		popup.add(customTilingItem);

		popup.add(new JSeparator());
		
		JLabel headingLabel2 = new JLabel();
		headingLabel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		headingLabel2.setFont(SwingUtils.defaultFont);
		headingLabel2.setText("<html><strong>" + viewer.appConfig.messages.getString(
			"display.imageTilingCaption") + "</strong><br/></html>");
		popup.add(headingLabel2);

		popup.add(imageTiling1x1Item);
		popup.add(imageTiling2x1Item);
		popup.add(imageTiling1x2Item);
		popup.add(imageTiling2x2Item);
		popup.add(imageTiling2x3Item);
		popup.add(imageTiling3x3Item);
		popup.add(imageTiling4x2Item);
		popup.add(imageTiling4x3Item);
		popup.add(imageTiling4x4Item);
		popup.add(imageTiling4x5Item);
		popup.add(customImageTilingItem);

		// Full screen is offered only when the viewer runs in its own frame, since
		// toggleFullScreen works directly on viewer.frame.
		if (viewer.frame != null)
		{
			popup.add(new JSeparator());
			popup.add(fullScreenItem);
		}

		// Drops the popup just below the button when it is on screen. If the button is hidden, for
		// example because its setting kept it off the toolbar, the menu opens at the toolbar's
		// bottom-right corner.
		if (displayModeButton.isShowing())
		{
			popup.show(displayModeButton, 0, displayModeButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
		
	}
	
	/**
	 * Lists the three reference-line check boxes. Their enabled state comes from the last
	 * refreshViews call for the current modality.
	 */
	private void showRefLinesMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		popup.add(curRefLineItem);
		popup.add(firstLastRefLinesItem);
		popup.add(allRefLinesItem);

		if (refLinesButton.isShowing())
		{
			popup.show(refLinesButton, 0, refLinesButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Opened from the display-options button. It lists the annotation, orientation-marker and
	 * ruler check boxes, whose selection is already kept in step with settings by their handlers.
	 */
	private void showOverlayMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		
		popup.add(annotationsItem);
		popup.add(orientMarkersItem);
		popup.add(rulersItem);

		if (optionsButton.isShowing())
		{
			popup.show(optionsButton, 0, optionsButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Checks the left-button radio item whose tool name equals the name bound in appConfig. Both
	 * SelAnnotShape and SelMeasShape check the shared select-annotation item. A name that matches
	 * nothing leaves the previous check as it was.
	 */
	private void syncLeftToolSelection()
	{
		if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelectStack"))
			leftSelectStackItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Zoom"))
			leftZoomAreaItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Magnifier"))
			leftMagnifierItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Pan"))
			leftPanItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("Shutter"))
			leftShutterItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("WindowLevel"))
			leftWindowLevelItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("SelAnnotShape") ||
			viewer.appConfig.getLeftMouseSetting().getName().equals("SelMeasShape"))
		{
			leftSelAnnotItem.setSelected(true);
		}
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasCalibrate"))
			leftMeasCalibrateItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDistance"))
			leftMeasDistanceItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasArea"))
			leftMeasRectAreaItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAreaEllipse"))
			leftMeasEllipseAreaItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleA"))
			leftMeasAngleAItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasAngleB"))
			leftMeasAngleBItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("MeasDensity"))
			leftMeasDensityItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotLine"))
			leftAnnotLineItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotPolyline"))
			leftAnnotPolylineItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotInterpolated"))
			leftAnnotInterpItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotFreeHand"))
			leftAnnotFreeHandItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotEllipse"))
			leftAnnotEllipseItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotRectangle"))
			leftAnnotRectItem.setSelected(true);
		else if (viewer.appConfig.getLeftMouseSetting().getName().equals("AnnotText"))
			leftAnnotTextItem.setSelected(true);
	}
	
	/**
	 * Right-button version of syncLeftToolSelection. A name that matches nothing leaves the
	 * current check unchanged.
	 */
	private void syncRightToolSelection()
	{
		// The names compared are the strings reported by the bound tools' getName; the generic
		// tools get theirs from the constructor strings in initLayout.
		if (viewer.appConfig.getRightMouseSetting().getName().equals("SelectStack"))
			rightSelectStackItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("Zoom"))
			rightZoomAreaItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("Magnifier"))
			rightMagnifierItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("Pan"))
			rightPanItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("Shutter"))
			rightShutterItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("WindowLevel"))
			rightWindowLevelItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("SelAnnotShape"))
			rightSelAnnotItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasCalibrate"))
			rightMeasCalibrateItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDistance"))
			rightMeasDistanceItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasArea"))
			rightMeasRectAreaItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAreaEllipse"))
			rightMeasEllipseAreaItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleA"))
			rightMeasAngleAItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasAngleB"))
			rightMeasAngleBItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("MeasDensity"))
			rightMeasDensityItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotLine"))
			rightAnnotLineItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotPolyline"))
			rightAnnotPolylineItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotInterpolated"))
			rightAnnotInterpItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotFreeHand"))
			rightAnnotFreeHandItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotEllipse"))
			rightAnnotEllipseItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotRectangle"))
			rightAnnotRectItem.setSelected(true);
		else if (viewer.appConfig.getRightMouseSetting().getName().equals("AnnotText"))
			rightAnnotTextItem.setSelected(true);
	}
	
	/**
	 * Checks the wheel item matching the bound wheel tool's name. Any name other than SelectStack
	 * or Zoom leaves both items as they were.
	 */
	private void syncStackToolSelection()
	{
		if (viewer.appConfig.getWheelTool().getName().equals("SelectStack"))
			stackToolItem.setSelected(true);
		else if (viewer.appConfig.getWheelTool().getName().equals("Zoom"))
			zoomInOutItem.setSelected(true);
	}
	
	/**
	 * Syncs before showing, so the check reflects bindings made elsewhere, such as by setLeftTool
	 * or applyProtocol. Items are added under the same feature-flag tests as the group in
	 * initLayout.
	 */
	private void showLeftToolMenu()
	{
		JPopupMenu popup = new JPopupMenu();

		syncLeftToolSelection();
		popup.add(leftSelectStackItem);
		popup.add(leftZoomAreaItem);
		popup.add(leftMagnifierItem);
		popup.add(leftPanItem);
		popup.add(leftShutterItem);
		popup.add(leftWindowLevelItem);
		if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
			popup.add(leftSelAnnotItem);
		if (viewer.settings.measToolsEnabled)
		{
			popup.add(leftMeasCalibrateItem);
			popup.add(leftMeasDistanceItem);
			popup.add(leftMeasRectAreaItem);
			popup.add(leftMeasEllipseAreaItem);
			popup.add(leftMeasAngleAItem);
			popup.add(leftMeasAngleBItem);
			popup.add(leftMeasDensityItem);
		}
		if (viewer.settings.annotToolsEnabled)
		{
			popup.add(leftAnnotLineItem);
			popup.add(leftAnnotPolylineItem);
			popup.add(leftAnnotInterpItem);
			popup.add(leftAnnotFreeHandItem);
			popup.add(leftAnnotEllipseItem);
			popup.add(leftAnnotRectItem);
			popup.add(leftAnnotTextItem);
		}
		
		if (leftMouseButton.isShowing())
		{
			popup.show(leftMouseButton, 0, leftMouseButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Right-button popup, built the same way as the left one from the right-button items.
	 */
	private void showRightToolMenu()
	{
		JPopupMenu popup = new JPopupMenu();

		syncRightToolSelection();
		popup.add(rightSelectStackItem);
		popup.add(rightZoomAreaItem);
		popup.add(rightMagnifierItem);
		popup.add(rightPanItem);
		popup.add(rightShutterItem);
		popup.add(rightWindowLevelItem);
		if (viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled)
			popup.add(rightSelAnnotItem);
		if (viewer.settings.measToolsEnabled)
		{
			popup.add(rightMeasCalibrateItem);
			popup.add(rightMeasDistanceItem);
			popup.add(rightMeasRectAreaItem);
			popup.add(rightMeasEllipseAreaItem);
			popup.add(rightMeasAngleAItem);
			popup.add(rightMeasAngleBItem);
			popup.add(rightMeasDensityItem);
		}
		if (viewer.settings.annotToolsEnabled)
		{
			popup.add(rightAnnotLineItem);
			popup.add(rightAnnotPolylineItem);
			popup.add(rightAnnotInterpItem);
			popup.add(rightAnnotFreeHandItem);
			popup.add(rightAnnotEllipseItem);
			popup.add(rightAnnotRectItem);
			popup.add(rightAnnotTextItem);
		}
		
		if (rightMouseButton.isShowing())
		{
			popup.show(rightMouseButton, 0, rightMouseButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Wheel popup, synced from appConfig before display like the mouse-button popups.
	 */
	private void showStackToolMenu()
	{
		JPopupMenu popup = new JPopupMenu();

		syncStackToolSelection();
		popup.add(stackToolItem);
		popup.add(zoomInOutItem);
		
		if (wheelMouseButton.isShowing())
		{
			popup.show(wheelMouseButton, 0, wheelMouseButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * The sync runs after the items are added and before the popup is shown, so the checked LUT is
	 * that of the current frame.
	 */
	private void showPseudoColorMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		
		popup.add(noLutItem);
		popup.add(thermalLutItem);
		popup.add(blackBodyLutItem);
		popup.add(spectralLutItem);
		popup.add(rainbowLutItem);
		popup.add(redLutItem);
		popup.add(greenLutItem);
		popup.add(blueLutItem);
		popup.add(cyanLutItem);
		popup.add(magentaLutItem);
		popup.add(yellowLutItem);
		
		syncPseudoColorSelection();

		if (pseudoColorButton.isShowing())
		{
			popup.show(pseudoColorButton, 0, pseudoColorButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Lists the seven filters. None of them keep a selection; each click applies one filter
	 * through applyEnhance.
	 */
	private void showEnhanceMenu()
	{
		JPopupMenu popup = new JPopupMenu();
		
		popup.add(unsharpItem);
		popup.add(sharpenItem);
		popup.add(softenItem);
		popup.add(vertSobelItem);
		popup.add(horzSobelItem);
		popup.add(vertPrewittItem);
		popup.add(horzPrewittItem);
		
		if (enhanceButton.isShowing())
		{
			popup.show(enhanceButton, 0, enhanceButton.getHeight());
		}
		else
		{
			popup.show(this, getWidth(), getHeight());
		}
	}
	
	/**
	 * Auto tiling: asks the image panel for a layout sized to the number of loaded series, then
	 * returns each cell to 1 x 1 image tiling and selects the first image. The series count is
	 * passed as rows; setLayoutForCount decides the resulting shape.
	 */
	private void resetLayout()
	{
		int rows = viewer.appConfig.getSeriesCount();
		viewer.imagePanel.setLayoutForCount(rows, false);
		viewer.imagePanel.setCellShift(1, 1);
		viewer.imagePanel.selectFirstImage();
	}

	/**
	 * Opens the custom layout dialog with mode 0, used for series tiling;
	 * showCustomImageTilingDialog passes 1 for image tiling. When the viewer has no frame of its
	 * own, the dialog's parent is the window holding viewer.applet.
	 */
	public void showCustomTilingDialog()
	{
		CustomDisplayModeDialog dialog = null;
		
		if (viewer.frame != null)	
			dialog = new CustomDisplayModeDialog(viewer, viewer.frame, 0);
		else
			dialog = new CustomDisplayModeDialog(viewer,
				(Frame) SwingUtilities.getWindowAncestor(viewer.applet), 0);		
		
		dialog.setVisible(true);	
	}

	/**
	 * Image-tiling version of showCustomTilingDialog: same parent choice, mode 1.
	 */
	public void showCustomImageTilingDialog()
	{
		CustomDisplayModeDialog dialog = null;
		
		if (viewer.frame != null)	
			dialog = new CustomDisplayModeDialog(viewer, viewer.frame, 1);
		else
			dialog = new CustomDisplayModeDialog(viewer,
				(Frame) SwingUtilities.getWindowAncestor(viewer.applet), 1);		
		
		dialog.setVisible(true);	
	}
	
	/**
	 * Compares the image panel's series tiling with the nine preset shapes. Anything else, such as
	 * 3 rows by 2 columns, checks the hidden custom item, so no listed shape appears checked.
	 */
	public void syncTilingSelection()
	{
		if (viewer.imagePanel.getTilingRows() == 1 && 
			viewer.imagePanel.getTilingColumns() == 1)
			mode1x1Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 2 && 
			viewer.imagePanel.getTilingColumns() == 1)
			mode2x1Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 1 && 
			viewer.imagePanel.getTilingColumns() == 2)
			mode1x2Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 2 && 
			viewer.imagePanel.getTilingColumns() == 2)
			mode2x2Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 2 && 
			viewer.imagePanel.getTilingColumns() == 3)
			mode2x3Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 3 && 
			viewer.imagePanel.getTilingColumns() == 3)
			mode3x3Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 4 && 
			viewer.imagePanel.getTilingColumns() == 2)
			mode4x2Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 4 && 
			viewer.imagePanel.getTilingColumns() == 3)
			mode4x3Item.setSelected(true);
		else if (viewer.imagePanel.getTilingRows() == 4 && 
			viewer.imagePanel.getTilingColumns() == 4)
			mode4x4Item.setSelected(true);
		else
			modeCustomItem.setSelected(true);
	}
	
	/**
	 * Turns the reference-line button and its three items on only when the current frame's
	 * modality is CT or MR, ignoring case. With no current frame or no DICOM object, the modality
	 * stays an empty string and everything is turned off.
	 */
	public void refreshViews()
	{
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		
		// Check the modality of current series, and adjust the availability of
		// the reference lines features accordingly
		
		DicomObject dobj = null;
		if (frame != null)
			dobj = frame.getDicomObject();
		
		String modality = "";
		if (dobj != null)
			modality = dobj.getModality();
			
		// Enable only for CT and MR modalities
		if (modality.equalsIgnoreCase("CT") ||
			modality.equalsIgnoreCase("MR"))
		{
			refLinesButton.setEnabled(true);
			curRefLineItem.setEnabled(true);
			firstLastRefLinesItem.setEnabled(true);
			allRefLinesItem.setEnabled(true);
		}
		else
		{
			refLinesButton.setEnabled(false);
			curRefLineItem.setEnabled(false);
			firstLastRefLinesItem.setEnabled(false);
			allRefLinesItem.setEnabled(false);
		}
	}

	/**
	 * Switches the viewer frame between decorated and undecorated. The frame's undecorated flag is
	 * the only record of which mode is on, so this method assumes viewer.frame is not null, which
	 * showSeriesTilingMenu ensures before offering the item.
	 */
	public void toggleFullScreen()
	{
		// findFrame is suspended for the whole switch and resumed at the end. fireViewUpdate and
		// fireViewReset bracket the change for listeners.
		viewer.findFrame.suspend();
		viewer.fireViewUpdate();
		
		if (viewer.frame.isUndecorated())
		{
			// The frame is disposed before setUndecorated because AWT will not change decoration
			// on a frame that is displayable. setVisible then shows it again in the new mode.
			viewer.frame.dispose();
			viewer.frame.setUndecorated(false);
			// Going back to normal mode re-adds the panels whose layout savePanelLayout stored
			// when full screen was entered, then relayouts and resets the playback control.
			viewer.addPanels();
			viewer.refreshLayout();
			viewer.frame.setVisible(true);
			viewer.imagePanel.relayout();
			viewer.playbackControl.resetView();
		}
		else
		{
			// With one configured screen index the frame is just maximized. With several, it is
			// stretched across those screens before being redecorated.
			if (viewer.settings.mainWinDevIndexes.length == 1)
				viewer.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			else
				SwingUtils.spanFrameAcrossScreens(viewer.frame, viewer.settings.mainWinDevIndexes);
				
			viewer.frame.dispose();
			viewer.savePanelLayout();
			viewer.frame.setUndecorated(true);
			viewer.frame.setVisible(true);
			viewer.imagePanel.relayout();
			viewer.playbackControl.refreshPanel();
		}
		
		viewer.findFrame.resume();
		viewer.fireViewReset();
	}

	/**
	 * Flips only the current frame's inversion flag and redraws that frame. Does nothing when
	 * there is no current frame.
	 */
	public void toggleImageInvert()
	{
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		if (frame == null)
			return;
			
		frame.setInverted(!frame.isInverted());
		viewer.imagePanel.refreshFrame(frame, false);
	}
	
	/**
	 * The new state comes from the current frame and is written to every frame in its series, so a
	 * mixed series becomes uniform. If the current frame is normal and the others are inverted,
	 * all of them end up inverted. Only the current frame is redrawn.
	 */
	public void toggleSeriesInvert()
	{
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		if (frame == null)
			return;
			
		boolean isInverted = !frame.isInverted();
		Vector frames = frame.getSeries().getInstances();
		for (int i = 0; i < frames.size(); i++)
			((DicomFrame) frames.elementAt(i)).setInverted(isInverted);
		viewer.imagePanel.refreshFrame(frame, false);		
	}
	
	/**
	 * Reset window-level to default values for the current image/
	 * series according to "apply-to-series" option. 
	 */
	private void applyWindowLevel()
	{
		// Collects the series frames that the LutImageSet in the series branch works on.
		Vector frameList = new Vector();
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		Vector frames = null;
		if (frame != null)
		{
			series = frame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}
				
		// The contrast scope chooses the branch: the whole series of the current frame, or only
		// the current frame.
		if (viewer.settings.applyContrastToSeries)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;
				
			for (int i = 0; i < frames.size(); i++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i);
				frameList.addElement(dframe);

				// Reset Min/Max to default values
				dframe.setPresetWindow(dframe.getOriginX(), dframe.getOriginY());
			}
			
			// The LUT resets run after every frame's window has been restored, so inversion and
			// grayscale are cleared over the whole set in one pass.
			LutImageSet lut = new LutImageSet(frameList);
			lut.resetInversion();			
			lut.resetGrayscale();
			viewer.imagePanel.refreshSeries(series, true);
		}
		else
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Reset Min/Max to default values
			frame.setPresetWindow(frame.getOriginX(), frame.getOriginY());
			
			// Single-frame version: restore the window, clear inversion and grayscale, then redraw
			// only this frame.
			LutImageSet lut = new LutImageSet(frame);
			lut.resetInversion();			
			lut.resetGrayscale();
			viewer.imagePanel.refreshFrame(frame, true);
		}
		
		// If the window-level tool is active, refresh it
		if (viewer.appConfig.getCurrentTool().getName().equals("WindowLevel"))
			viewer.appConfig.getCurrentTool().refreshPanel();
	}
		
	/**
	 * Apply inversion or automatic windowing to current image/series
	 * according to "apply-to-series" option. 
	 * 
	 * @param action    0: invert; 1: automatic window-level
	 */
	private void applyGrayscaleOperation(int action)
	{
		// Finds the current frame's series and instances once. Which of them is used depends on
		// the contrast scope checked next.
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		Vector frames = null;
		if (frame != null)
		{
			series = frame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}
				
		if (viewer.settings.applyContrastToSeries)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// One LutImageSet covers every frame of the series, so the operation runs on them as a
			// set and not one frame at a time.
			LutImageSet lut = new LutImageSet(frames);

			if (action == 1)
				lut.computeWindow();
			else if (action == 0)
				lut.invertAll();

			// Every frame is then marked modified, the flag applyReset later clears, and its
			// preset window is written from getTileX and getTileY.
			for (int i = 0; i < frames.size(); i++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i);

				// Mark the frame as modified
				dframe.setModified(true);

				// Restore the previous min/max values
				dframe.setPresetWindow(dframe.getTileX(), dframe.getTileY());
			}			

			viewer.imagePanel.refreshSeries(series, true);
			
			// If the window-level tool is active, refresh it
			if (action == 1 &&
				viewer.appConfig.getCurrentTool().getName().equals("WindowLevel"))
			{
				viewer.appConfig.getCurrentTool().refreshPanel();
			}
		}
		else
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			LutImageSet lut = new LutImageSet(frame);

			// In single-frame mode the window-level panel refresh follows computeWindow directly,
			// before the preset window is written back. In series mode it follows the series
			// redraw.
			if (action == 1)
			{
				lut.computeWindow();
				
				// If the window-level tool is active, refresh it
				if (viewer.appConfig.getCurrentTool().getName().equals("WindowLevel"))
					viewer.appConfig.getCurrentTool().refreshPanel();
			}
			else if (action == 0)
				lut.invertAll();
				
			// Mark the frame as modified
			frame.setModified(true);

			// Restore the previous min/max values
			frame.setPresetWindow(frame.getTileX(), frame.getTileY());

			viewer.imagePanel.refreshFrame(frame, true);
		}		
	}
	
	/**
	 * Applies the LUT whose localized label equals lutLabel to the current frame or its series, as
	 * the contrast scope decides. The label becomes an internal name such as Thermal. The no-LUT
	 * label resets grayscale instead and leaves the name empty, so no color map is built. A label
	 * that matches nothing also leaves the name empty, yet the frames are still marked modified
	 * and redrawn.
	 */
	public void applyPseudoColor(String lutLabel)
	{
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		Vector frames = null;
		if (frame != null)
		{
			series = frame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}
				
		if (viewer.settings.applyContrastToSeries)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Copied into an array because this LutImageSet constructor takes DicomFrame[], and
			// the first element is the reference frame for buildColorMapFor.
			DicomFrame[] frameArray = new DicomFrame[frames.size()];
			frames.toArray(frameArray);

			LutImageSet lut = new LutImageSet(frameArray);
			
			byte[][] colorMap = null;
			
			String name = "";

			if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.noLUTLabel")))
			{
				lut.resetGrayscale();
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.thermalLUTLabel")))
			{
				 name = "Thermal";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.blackBodyLUTLabel")))
			{
				 name = "BlackBody";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.spectralLUTLabel")))
			{
				 name = "Spectral";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.rainbowLUTLabel")))
			{
				 name = "Rainbow";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.redLUTLabel")))
			{
				 name = "Red";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.greenLUTLabel")))
			{
				 name = "Green";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.blueLUTLabel")))
			{
				 name = "Blue";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.cyanLUTLabel")))
			{
				 name = "Cyan";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.magentaLUTLabel")))
			{
				 name = "Magenta";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.yellowLUTLabel")))
			{
				 name = "Yellow";
			}
			
			// The length check skips map building for an empty series. The map is built once from
			// the first frame and applied to all of them.
			if (name.length() > 0 && frameArray.length > 0)
				colorMap = LutImageSet.buildColorMapFor(name, frameArray[0]);

			// The map is applied together with its name, and that name is what
			// syncPseudoColorSelection later reads from each frame through getLutName.
			if (colorMap != null)
				lut.applyColorLut(colorMap, name);
				
			// Every frame in the series is marked modified, even when the no-LUT label only reset
			// grayscale.
			for (int i = 0; i < frameArray.length; i++)
			{
				// Mark the frame as modified
				frameArray[i].setModified(true);
			}

			viewer.imagePanel.refreshSeries(series, true);
		}
		else
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Single-frame version with the same label-to-name matching; the map is built from
			// this frame alone.
			LutImageSet lut = new LutImageSet(frame);
			
			byte[][] colorMap = null;
			
			String name = "";

			if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.noLUTLabel")))
			{
				lut.resetGrayscale();
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.thermalLUTLabel")))
			{
				 name = "Thermal";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.blackBodyLUTLabel")))
			{
				 name = "BlackBody";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.spectralLUTLabel")))
			{
				 name = "Spectral";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.rainbowLUTLabel")))
			{
				 name = "Rainbow";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.redLUTLabel")))
			{
				 name = "Red";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.greenLUTLabel")))
			{
				 name = "Green";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.blueLUTLabel")))
			{
				 name = "Blue";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.cyanLUTLabel")))
			{
				 name = "Cyan";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.magentaLUTLabel")))
			{
				 name = "Magenta";
			}
			else if (lutLabel.equals(
				viewer.appConfig.messages.getString("operation.pseudoColor.yellowLUTLabel")))
			{
				 name = "Yellow";
			}
			
			// An empty name, from the no-LUT label or an unknown label, skips building a map.
			if (name.length() > 0)
				colorMap = LutImageSet.buildColorMapFor(name, frame);

			if (colorMap != null)
				lut.applyColorLut(colorMap, name);
				
			// Mark the frame as modified
			frame.setModified(true);

			viewer.imagePanel.refreshFrame(frame, true);
		}
	}
	
	/**
	 * Checks the LUT item matching the name stored on the current frame, which is the name
	 * applyPseudoColor passed to applyColorLut. No frame, no transformed image, or an unknown name
	 * checks the no-LUT item.
	 */
	private void syncPseudoColorSelection()
	{
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		if (frame == null)
		{
			noLutItem.setSelected(true);
			return;
		}
		
		if (frame.getTransformedImage() == null)
		{
			noLutItem.setSelected(true);
			return;
		}		

		RenderedOp op = frame.getTransformedImage();
		if (op != null)
		{
			// LUT names are compared exactly, with case, against the internal names
			// applyPseudoColor uses, so a new LUT needs matching strings in both methods.
			String lutName = frame.getLutName();
			 
			LookupTableJAI lut = (LookupTableJAI) op.getObjectParameter(0);

			if (lutName.equals("Thermal"))
			{
				thermalLutItem.setSelected(true);
			}
			else if (lutName.equals("BlackBody"))
			{
				blackBodyLutItem.setSelected(true);
			}
			else if (lutName.equals("Spectral"))
			{
				spectralLutItem.setSelected(true);
			}
			else if (lutName.equals("Rainbow"))
			{
				rainbowLutItem.setSelected(true);
			}
			else if (lutName.equals("Red"))
			{
				redLutItem.setSelected(true);
			}
			else if (lutName.equals("Green"))
			{
				greenLutItem.setSelected(true);
			}
			else if (lutName.equals("Blue"))
			{
				blueLutItem.setSelected(true);
			}
			else if (lutName.equals("Cyan"))
			{
				cyanLutItem.setSelected(true);
			}
			else if (lutName.equals("Magenta"))
			{
				magentaLutItem.setSelected(true);
			}
			else if (lutName.equals("Yellow"))
			{
				yellowLutItem.setSelected(true);
			}
			else
			{
				noLutItem.setSelected(true);
			}
		}
		else
		{
			noLutItem.setSelected(true);
		}
	}

	/**
	 * Create an icon showing a strip of the color map specified
	 * as input, or of the plain gray-scale table.
	 * 
	 * @param colorMap    a 3 X <C> color map table where
	 *                    colorMap[0][c] is the red LUT,
	 *                    colorMap[1][c] is the green LUT,
	 *                    colorMap[2][c] is the blue LUT,
	 *                    or null for a plain 8-bits gray-scale table.
	 * @return            a javax.swing.ImageIcon of the requested size
	 *                    and content, painted using the color table. 
	 */
	private ImageIcon createLutIcon(byte[][] colorMap,
		int iconWidth, int iconHeight)
	{
		// TYPE_3BYTE_BGR has no alpha channel, so the whole image is filled with a solid
		// background first.
		BufferedImage image = new BufferedImage(iconWidth, iconHeight,
			BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();

		// Filled with the menu item's background color, so the one-pixel gap between the two
		// strips blends into the menu.
		g.setColor(noLutItem.getBackground());
		g.fillRect(0, 0, iconWidth, iconHeight);

		// 256 entries for the gray ramp; otherwise the length of the supplied red table.
		int items = 256;
		if (colorMap != null)
			items = colorMap[0].length;
		
		// Each pixel column samples one table entry, spread evenly from 0 to items - 1 and
		// rounded. With 64 columns and 256 entries, column 0 uses entry 0, column 32 uses (32 /
		// 64) * 255 + 0.5 = 128, and column 63 uses 251.
		for (int i = 0; i < iconWidth; i++)
		{
			// Finds table index for horizontal position
			int c = (int) (((double) i / (double) iconWidth) *
				(double) (items - 1) + 0.5);

			// Color map bytes are masked with 0xFF because Java bytes are signed; a stored -1
			// becomes 255.
			Color color = null;

			if (colorMap == null)
			{
				// Assume 8-bit gray-scales
				color = new Color(c, c, c);
			}
			else
			{
				// Color map always has 8-bit entries
				color = new Color(
					colorMap[0][c] & 0xFF,
					colorMap[1][c] & 0xFF,
					colorMap[2][c] & 0xFF);
			}

			// Draw a gray-scale line for the table position
			int lightness = (int) (c / (items / 256));
			
			// The upper strip covers rows 0 to iconHeight / 2 - 1, rows 0 to 9 for a 20-pixel
			// icon, and shows the gray level for that table position. With 256 entries the
			// lightness equals c.
			Color lightColor = new Color(lightness, lightness, lightness);
			g.setColor(lightColor);
			g.drawLine(i, 0, i, iconHeight / 2 - 1);
			
			// Draw a line of the color itself
			// under the gray-scale one
			g.setColor(color);
			// The color strip starts at iconHeight / 2 + 1, row 11 here, which leaves row 10 in
			// the background color as a divider. The end point lies one row past the image and is
			// clipped.
			g.drawLine(i, iconHeight / 2 + 1, i, iconHeight);
		}
				
		return new ImageIcon(image);		
	}

	/**
	 * Apply geometric transform (flip or rotate) to current image/
	 * series according to "apply-to-series" option. 
	 * 
	 * @param action    0: flip horizontally; 1: flip vertically;
	 *                  2: rotate clockwise; 3: rotate counter-clockwise;
	 *                  9: reset
	 */
	public void applyGeometry(int action)
	{
		// Used only for reset, where the series frames are copied into it; the other actions reuse
		// the instance vector itself.
		Vector frameList = new Vector();
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		Vector frames = null;
		if (frame != null)
		{
			series = frame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}
				
		// The scope comes from settings.applyGeometryToSeries, which the geometry toggle writes.
		if (viewer.settings.applyGeometryToSeries)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;
				
			// For reset, work on a copy of the series frame list
			if (action == 9)
			{
			    for (int i = 0; i < frames.size(); i++)
			       frameList.addElement((DicomFrame) frames.elementAt(i));
			}
			else
			{
				// Flips and rotations work on the series' own instance vector.
				frameList = frames;
			}

			ImageTransforms transforms = new ImageTransforms(frameList);

			if (action == 0)
			{
				transforms.flipHorizontal();
			}
			else if (action == 1)
			{
				transforms.flipVertical();			    
			}
			else if (action == 2)
			{
				transforms.rotate90();
			}
			else if (action == 3)
			{
				transforms.rotateCounterClockwise();
			}
			else if (action == 9)
			{
				transforms.reset();
			}

			// Every series frame is marked modified afterwards, reset included. Only applyReset
			// clears that flag.
			for (int i = 0; i < frames.size(); i++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i);
				dframe.setModified(true);
			}
			
			viewer.imagePanel.refreshSeries(series, true);
		}
		else
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Single-frame version: one transform on the current frame, then mark it modified and
			// redraw it alone.
			ImageTransforms transforms = new ImageTransforms(frame);

			if (action == 0)
			{
				transforms.flipHorizontal();
			}
			else if (action == 1)
			{
				transforms.flipVertical();
			}
			else if (action == 2)
			{
				transforms.rotate90();
			}
			else if (action == 3)
			{
				transforms.rotateCounterClockwise();
			}
			else if (action == 9)
			{
				transforms.reset();
			}
			
			frame.setModified(true);
			viewer.imagePanel.refreshFrame(frame, true);
		}		
	}
	
	/**
	 * Apply image enhancement filters to current image/
	 * series according to "apply-to-series" option. 
	 * 
	 * @param action    0: sharpen; 1: soften; 2: unsharp mask;
	 *                  3: horizontal Sobel; 4: vertical Sobel;
	 *                  5: horizontal Prewitt; 6: vertical Prewitt;
	 *                  9: reset
	 */
	public void applyEnhance(int action)
	{
		// Used only for reset, where the series frames are copied into it, as in applyGeometry.
		Vector frameList = new Vector();
		DicomFrame frame = viewer.imagePanel.getCurrentFrame();
		ImageSeries series = null;
		Vector frames = null;
		if (frame != null)
		{
			series = frame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}
				
		// The scope comes from settings.applyEnhanceToSeries, which the enhance toggle writes.
		if (viewer.settings.applyEnhanceToSeries)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// For reset, work on a copy of the series frame list
			if (action == 9)
			{
			    for (int i = 0; i < frames.size(); i++)
			       frameList.addElement((DicomFrame) frames.elementAt(i));
			}
			else
			{
				frameList = frames;
			}

			// One filter object covers every frame in the list, so a series-wide action applies
			// the same kernel to all of them.
			ConvolutionFilter filter = new ConvolutionFilter(frameList);

			if (action == 0)
			{
				filter.sharpen();
			}
			else if (action == 1)
			{
				filter.soften();
			}
			else if (action == 2)
			{
				filter.unsharpMask();
			}
			else if (action == 3)
			{
				filter.horizontalSobel();			    
			}
			else if (action == 4)
			{
				filter.verticalSobel();
			}
			else if (action == 5)
			{
				filter.horizontalPrewitt();
			}
			else if (action == 6)
			{
				filter.verticalPrewitt();
			}
			else if (action == 9)
			{
				filter.reset();
			}			

			// The filtered flag follows the action code: reset (9) clears it, and any other code
			// sets it, even a code that matched no filter branch.
			for (int i = 0; i < frames.size(); i++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i);
				
				if (action == 9)
					dframe.setFiltered(false);
				else
					dframe.setFiltered(true);				
				
			}
			
			viewer.imagePanel.refreshSeries(series, true);
		}
		else
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Single-frame version with the same action codes and the same rule for the filtered
			// flag.
			ConvolutionFilter filter = new ConvolutionFilter(frame);

			if (action == 0)
			{
				filter.sharpen();
			}
			else if (action == 1)
			{
				filter.soften();
			}
			else if (action == 2)
			{
				filter.unsharpMask();
			}
			else if (action == 3)
			{
				filter.horizontalSobel();			    
			}
			else if (action == 4)
			{
				filter.verticalSobel();
			}
			else if (action == 5)
			{
				filter.horizontalPrewitt();
			}
			else if (action == 6)
			{
				filter.verticalPrewitt();
			}
			else if (action == 9)
			{
				filter.reset();
			}

			if (action == 9)
				frame.setFiltered(false);
			else
				frame.setFiltered(true);				

			viewer.imagePanel.refreshFrame(frame, true);
		}		
	}

	/**
	 * Reset all restorable transformations for all series,
	 * the current series or the current image (according
	 * to input parameter). 
	 * 
	 * @param action    0: current image; 1: current series; 2: all series
	 */
	public void applyReset(int action)
	{
		// Both panels are fetched up front. The image branch resets the active panel's view and
		// the series branch resets the preview panel's view.
		ImagePanel imgPanel = viewer.imagePanel.getActivePanel();
		PreviewPanel prevPanel = viewer.imagePanel.getPreviewPanel();
		DicomFrame curFrame = viewer.imagePanel.getCurrentFrame();

		ImageSeries series = null;
		Vector frames = null;
		if (curFrame != null)
		{
			series = curFrame.getSeries();
			if (series != null)
				frames = series.getInstances();
		}

		// Reset-all walks every loaded series through appConfig rather than starting from the
		// current frame, so it also works with no current frame. Unlike the other two branches it
		// makes no editability check.
		if (action == 2)
		{
			for (int i = 0; i < viewer.appConfig.getSeriesCount(); i++)
			{
				ImageSeries loopSeries = viewer.appConfig.getSeries(i);
				// Frames are fetched by the series' own index, not by the loop counter i.
				Vector seriesFrames = viewer.appConfig.getSeriesImages(
					loopSeries.getSeriesIndex());
				Vector workFrames = new Vector();

				for (int i2 = 0; i2 < seriesFrames.size(); i2++)
				{
					DicomFrame dframe = (DicomFrame) seriesFrames.elementAt(i2);
					workFrames.addElement(dframe);

					// Reset Max/Min to default values
					dframe.setPresetWindow(dframe.getOriginX(), dframe.getOriginY());
				}

				// Reset geometric transforms, restoring original orientation
				ImageTransforms transforms = new ImageTransforms(workFrames);
				// For each series the order is: preset window per frame, geometry reset, filter
				// reset, then inversion and grayscale reset, with the tracking flags cleared last.
				transforms.reset();
				
				// Reset convolution filters
				ConvolutionFilter filter = new ConvolutionFilter(workFrames);
				filter.reset();

				// Reset inversion and grayscale transform
				LutImageSet lut = new LutImageSet(workFrames);
				lut.resetInversion();			
				lut.resetGrayscale();
				
				// Reset tracking flags
				for (int i3 = 0; i3 < seriesFrames.size(); i3++)
				{
					// Both flags are cleared, so later partial operations start again from an
					// unmodified, unfiltered state.
					DicomFrame dframe = (DicomFrame) seriesFrames.elementAt(i3);
					dframe.setFiltered(false);
					dframe.setModified(false);
				}				
			}
			
			// After all series are restored, zoom is fitted and the whole image panel is redrawn.
			viewer.imagePanel.zoomToFit(2);
			viewer.imagePanel.refresh(true);
		}
		else if (action == 1)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;

			// Series reset builds its own list of the current series' frames and runs the same
			// four resets as reset-all, restricted to that series.
			Vector workFrames = new Vector();
			for (int i = 0; i < frames.size(); i++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i);
				workFrames.addElement(dframe);

				// Reset Max/Min to default values
				dframe.setPresetWindow(dframe.getOriginX(), dframe.getOriginY());
			}

			// Reset geometric transforms, restoring original orientation
			ImageTransforms transforms = new ImageTransforms(workFrames);
			transforms.reset();

			// Reset convolution filters
			ConvolutionFilter filter = new ConvolutionFilter(workFrames);
			filter.reset();

			// Reset inversion and grayscale transform
			LutImageSet lut = new LutImageSet(workFrames);
			lut.resetInversion();			
			lut.resetGrayscale();

			// The preview panel's view is reset after the frames are restored and before the flags
			// are cleared.
			prevPanel.resetView();
				
			// Reset tracking flags
			for (int i3 = 0; i3 < frames.size(); i3++)
			{
				DicomFrame dframe = (DicomFrame) frames.elementAt(i3);
				dframe.setFiltered(false);
				dframe.setModified(false);
			}			
			
			viewer.imagePanel.refreshSeries(series, true);			
		}
		else if (action == 0)
		{
			// Stop if the image cannot be modified
			if (!viewer.imagePanel.checkEditable(true))
				return;
				
			// Reset Max/Min to default values				
			curFrame.setPresetWindow(curFrame.getOriginX(), curFrame.getOriginY());

			// Reset geometric transforms, restoring original orientation
			ImageTransforms transforms = new ImageTransforms(curFrame);
			transforms.reset();

			// Reset convolution filters
			ConvolutionFilter filter = new ConvolutionFilter(curFrame);
			filter.reset();

			// Reset inversion and grayscale transform
			LutImageSet lut = new LutImageSet(curFrame);
			lut.resetInversion();			
			lut.resetGrayscale();
			
			// The active image panel's view is reset after the current frame is restored.
			imgPanel.resetView();
				
			// Reset tracking flags
			curFrame.setFiltered(false);
			curFrame.setModified(false);
			
			viewer.imagePanel.refreshFrame(curFrame, true);
		}
		
		// Reached by every branch that does not return early on the editability check, including
		// an action code that matched no branch.
		viewer.playbackControl.refreshViews();
	}
	
	/**
	 * Set left mouse button tool.
	 * 
	 * @param toolName   the tool name.
	 * @param updateCurrentPanels whether to also activate the tool.
	 */
	public void setLeftTool(String toolName, boolean updateCurrentPanels)
	{
		// A name missing from toolMap, including any tool whose feature flag is off, leaves the
		// binding unchanged. The popup check is not updated here; showLeftToolMenu syncs it on the
		// next display.
		Tool tool = (Tool) toolMap.get(toolName);
		if (tool != null)
		{
			viewer.appConfig.setLeftMouseTool(tool);
			// Binding and activation are separate: with false, the tool is bound to the button but
			// the active tool stays the same.
			if (updateCurrentPanels)
				viewer.appConfig.activateTool(tool);
		}
	}
	
	/**
	 * Set right mouse button tool.
	 * 
	 * @param toolName   the tool name.
	 * @param updateCurrentPanels whether to also activate the tool.
	 */
	public void setRightTool(String toolName, boolean updateCurrentPanels)
	{
		// Right-button version of setLeftTool with the same lookup and activation rules.
		Tool tool = (Tool) toolMap.get(toolName);
		if (tool != null)
		{
			viewer.appConfig.setRightMouseTool(tool);
			if (updateCurrentPanels)
				viewer.appConfig.activateTool(tool);
		}
	}
	
	/**
	 * Set scroll wheel tool.
	 * 
	 * @param toolName    the tool name.
	 * @param updateCurrentPanels whether to also activate the tool.
     */
	public void setStackTool(String toolName, boolean updateCurrentPanels)
	{
		// Any tool in toolMap can be bound here, while the wheel popup offers only stack selection
		// and zoom. syncStackToolSelection checks neither item for other tool names.
		Tool tool = (Tool) toolMap.get(toolName);
		if (tool != null)
		{
			viewer.appConfig.setWheelTool(tool);
			if (updateCurrentPanels)
				viewer.appConfig.activateTool(tool);
		}
	}

	/**
	 * Binds the protocol's left, right and wheel tool names with the same defaults as startup:
	 * stack selection for the left button and wheel, window level for the right. Because of the
	 * feature-flag tests, a protocol naming a disabled measurement or annotation tool gets the
	 * default. The left tool is activated last.
	 */
	public void applyProtocol(HangingProtocol protocol)
	{
		// A null protocol leaves every binding as it was.
		if (protocol == null)
			return;
			
		if (protocol.getLeftToolName().equals(selectStackTool.getName()))
			viewer.appConfig.setLeftMouseTool(selectStackTool);
		else if (protocol.getLeftToolName().equals(zoomTool.getName()))
			viewer.appConfig.setLeftMouseTool(zoomTool);
		else if (protocol.getLeftToolName().equals(magnifierTool.getName()))
			viewer.appConfig.setLeftMouseTool(magnifierTool);
		else if (protocol.getLeftToolName().equals(panTool.getName()))
			viewer.appConfig.setLeftMouseTool(panTool);
		else if (protocol.getLeftToolName().equals(shutterTool.getName()))
			viewer.appConfig.setLeftMouseTool(shutterTool);
		else if (protocol.getLeftToolName().equals(windowLevelTool.getName()))
			viewer.appConfig.setLeftMouseTool(windowLevelTool);
		else if (protocol.getLeftToolName().equals(selAnnotTool.getName()) &&
			(viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled))
		{
			viewer.appConfig.setLeftMouseTool(selAnnotTool);
		}
		else if (protocol.getLeftToolName().equals(calibrateTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(calibrateTool);
		}
		else if (protocol.getLeftToolName().equals(distanceTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(distanceTool);
		}
		else if (protocol.getLeftToolName().equals(rectAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(rectAreaTool);
		}
		else if (protocol.getLeftToolName().equals(ellipseAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(ellipseAreaTool);
		}
		else if (protocol.getLeftToolName().equals(angleATool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(angleATool);
		}
		else if (protocol.getLeftToolName().equals(angleBTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(angleBTool);
		}
		else if (protocol.getLeftToolName().equals(densityTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(densityTool);
		}
		else if (protocol.getLeftToolName().equals(annotLineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotLineTool);
		}
		else if (protocol.getLeftToolName().equals(annotPolylineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotPolylineTool);
		}
		else if (protocol.getLeftToolName().equals(annotInterpTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotInterpTool);
		}
		else if (protocol.getLeftToolName().equals(annotFreeHandTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotFreeHandTool);
		}
		else if (protocol.getLeftToolName().equals(annotEllipseTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotEllipseTool);
		}
		else if (protocol.getLeftToolName().equals(annotRectTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotRectTool);
		}
		else if (protocol.getLeftToolName().equals(annotTextTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setLeftMouseTool(annotTextTool);
		}
		else
		{
			viewer.appConfig.setLeftMouseTool(selectStackTool);
		}

		if (protocol.getRightToolName().equals(selectStackTool.getName()))
			viewer.appConfig.setRightMouseTool(selectStackTool);
		else if (protocol.getRightToolName().equals(zoomTool.getName()))
			viewer.appConfig.setRightMouseTool(zoomTool);
		else if (protocol.getRightToolName().equals(magnifierTool.getName()))
			viewer.appConfig.setRightMouseTool(magnifierTool);
		else if (protocol.getRightToolName().equals(panTool.getName()))
			viewer.appConfig.setRightMouseTool(panTool);
		else if (protocol.getRightToolName().equals(shutterTool.getName()))
			viewer.appConfig.setRightMouseTool(shutterTool);
		else if (protocol.getRightToolName().equals(windowLevelTool.getName()))
			viewer.appConfig.setRightMouseTool(windowLevelTool);
		else if (protocol.getRightToolName().equals(selAnnotTool.getName()) &&
			(viewer.settings.measToolsEnabled || viewer.settings.annotToolsEnabled))
		{
			viewer.appConfig.setRightMouseTool(selAnnotTool);
		}
		else if (protocol.getRightToolName().equals(calibrateTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(calibrateTool);
		}
		else if (protocol.getRightToolName().equals(distanceTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(distanceTool);
		}
		else if (protocol.getRightToolName().equals(rectAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(rectAreaTool);
		}
		else if (protocol.getRightToolName().equals(ellipseAreaTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(ellipseAreaTool);
		}
		else if (protocol.getRightToolName().equals(angleATool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(angleATool);
		}
		else if (protocol.getRightToolName().equals(angleBTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(angleBTool);
		}
		else if (protocol.getRightToolName().equals(densityTool.getName()) &&
			viewer.settings.measToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(densityTool);
		}
		else if (protocol.getRightToolName().equals(annotLineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotLineTool);
		}
		else if (protocol.getRightToolName().equals(annotPolylineTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotPolylineTool);
		}
		else if (protocol.getRightToolName().equals(annotInterpTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotInterpTool);
		}
		else if (protocol.getRightToolName().equals(annotFreeHandTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotFreeHandTool);
		}
		else if (protocol.getRightToolName().equals(annotEllipseTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotEllipseTool);
		}
		else if (protocol.getRightToolName().equals(annotRectTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotRectTool);
		}
		else if (protocol.getRightToolName().equals(annotTextTool.getName()) &&
			viewer.settings.annotToolsEnabled)
		{
			viewer.appConfig.setRightMouseTool(annotTextTool);
		}
		else
		{
			viewer.appConfig.setRightMouseTool(windowLevelTool);
		}

		if (protocol.getWheelToolName().equals(selectStackTool.getName()))
			viewer.appConfig.setWheelTool(selectStackTool);
		else if (protocol.getWheelToolName().equals(zoomTool.getName()))
			viewer.appConfig.setWheelTool(zoomTool);
		else
			viewer.appConfig.setWheelTool(selectStackTool);
		
		viewer.appConfig.activateTool(viewer.appConfig.getLeftMouseSetting());
	}	
	
	/**
	 * Compares the event source with each field using equals, which for these components is
	 * identity. Every component set up with this listener therefore needs its own branch here.
	 * Popup buttons open their menus, tiling items change the layout, tool items bind and
	 * activate, toggles copy their state into viewer.settings, and operation buttons call the
	 * apply methods with their action codes.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource().equals(displayModeButton))
		{
			showSeriesTilingMenu();
		}
		else if (evt.getSource().equals(mode1x1Item))
		{
			// Rows first, then columns, exactly as in the item's name.
			viewer.imagePanel.setSeriesTiling(1, 1);
		}
		else if (evt.getSource().equals(mode2x1Item))
		{
			viewer.imagePanel.setSeriesTiling(2, 1);
		}
		else if (evt.getSource().equals(mode1x2Item))
		{
			viewer.imagePanel.setSeriesTiling(1, 2);
		}
		else if (evt.getSource().equals(mode2x2Item))
		{
			viewer.imagePanel.setSeriesTiling(2, 2);			
		}
		else if (evt.getSource().equals(mode2x3Item))
		{
			viewer.imagePanel.setSeriesTiling(2, 3);	
		}
		else if (evt.getSource().equals(mode3x3Item))
		{
			viewer.imagePanel.setSeriesTiling(3, 3);
		}
		else if (evt.getSource().equals(mode4x2Item))
		{
			viewer.imagePanel.setSeriesTiling(4, 2);			
		}
		else if (evt.getSource().equals(mode4x3Item))
		{
			viewer.imagePanel.setSeriesTiling(4, 3);			
		}
		else if (evt.getSource().equals(mode4x4Item))
		{
			viewer.imagePanel.setSeriesTiling(4, 4);
		}
		else if (evt.getSource().equals(imageTiling1x1Item))
		{
			// Image tiling goes through applyTiling, which may ask whether to apply to one series
			// or all.
			applyTiling(1, 1);
		}
		else if (evt.getSource().equals(imageTiling2x1Item))
		{
			applyTiling(2, 1);
		}
		else if (evt.getSource().equals(imageTiling1x2Item))
		{
			applyTiling(1, 2);
		}
		else if (evt.getSource().equals(imageTiling2x2Item))
		{
			applyTiling(2, 2);			
		}
		else if (evt.getSource().equals(imageTiling2x3Item))
		{
			applyTiling(2, 3);
		}
		else if (evt.getSource().equals(imageTiling3x3Item))
		{
			applyTiling(3, 3);
		}
		else if (evt.getSource().equals(imageTiling4x2Item))
		{
			applyTiling(4, 2);			
		}
		else if (evt.getSource().equals(imageTiling4x3Item))
		{
			applyTiling(4, 3);			
		}
		else if (evt.getSource().equals(imageTiling4x4Item))
		{
			applyTiling(4, 4);
		}
		else if (evt.getSource().equals(imageTiling4x5Item))
		{
			applyTiling(4, 5);
		}
		else if (evt.getSource().equals(autoTilingItem))
		{
			// Auto tiling resets both the series layout and the image cell shift through
			// resetLayout.
			resetLayout();
		}
		else if (evt.getSource().equals(customTilingItem))
		{
			showCustomTilingDialog();
		}
		else if (evt.getSource().equals(customImageTilingItem))
		{
			showCustomImageTilingDialog();
		}
		else if (evt.getSource().equals(fullScreenItem))
		{
			toggleFullScreen();
		}
		else if (evt.getSource().equals(optionsButton))
		{
			showOverlayMenu();
		}
		else if (evt.getSource().equals(enableOverlaysButton))
		{
			// The overlay choice is saved into the startup setting straight away, and the image
			// panel is redrawn to show it.
			viewer.settings.overlayEnabledOnStartup = enableOverlaysButton.isSelected();			
			viewer.imagePanel.refresh(false);
		}
		else if (evt.getSource().equals(refLinesButton))
		{
			showRefLinesMenu();
		}
		else if (evt.getSource().equals(annotationsItem))
		{
			// Each display option writes its own setting and redraws. The three handlers differ
			// only in the flag they set.
			viewer.settings.showAnnotations = annotationsItem.isSelected();
			viewer.imagePanel.refresh(false);
		}
		else if (evt.getSource().equals(orientMarkersItem))
		{
			viewer.settings.orientMarkersEnabled = orientMarkersItem.isSelected();
			viewer.imagePanel.refresh(false);
		}
		else if (evt.getSource().equals(rulersItem))
		{
			viewer.settings.showRulers = rulersItem.isSelected();
			viewer.imagePanel.refresh(false);
		}
		else if (evt.getSource().equals(curRefLineItem) ||
			evt.getSource().equals(firstLastRefLinesItem) ||
			evt.getSource().equals(allRefLinesItem))
		{
			// All three flags are copied again whenever any one changes, so settings always match
			// the visible check boxes before the reference lines are updated.
			viewer.settings.showCurRefLine = curRefLineItem.isSelected();
			viewer.settings.showFirstLastRefLines = firstLastRefLinesItem.isSelected();
			viewer.settings.showAllRefLines = allRefLinesItem.isSelected();
			viewer.imagePanel.updateRefLines();
		}
		else if (evt.getSource().equals(imageInfoButton))
		{
			// The image-info panel is made visible first and then placed near the button that
			// opened it.
			viewer.controlPanel.setVisible(true);
			viewer.controlPanel.setLocationRelativeTo(imageInfoButton);
		}
		else if (evt.getSource().equals(leftMouseButton))
		{
			showLeftToolMenu();
		}
		else if (evt.getSource().equals(leftSelectStackItem))
		{
			// Choosing a tool from the popup binds it and makes it active at once, unlike
			// setLeftTool, which activates only when asked.
			viewer.appConfig.setLeftMouseTool(selectStackTool);			
			viewer.appConfig.activateTool(selectStackTool);
		}
		else if (evt.getSource().equals(leftZoomAreaItem))
		{
			viewer.appConfig.setLeftMouseTool(zoomTool);			
			viewer.appConfig.activateTool(zoomTool);
		}
		else if (evt.getSource().equals(leftMagnifierItem))
		{
			viewer.appConfig.setLeftMouseTool(magnifierTool);			
			viewer.appConfig.activateTool(magnifierTool);
		}
		else if (evt.getSource().equals(leftPanItem))
		{
			viewer.appConfig.setLeftMouseTool(panTool);			
			viewer.appConfig.activateTool(panTool);
		}
		else if (evt.getSource().equals(leftShutterItem))
		{
			viewer.appConfig.setLeftMouseTool(shutterTool);			
			viewer.appConfig.activateTool(shutterTool);
		}
		else if (evt.getSource().equals(leftWindowLevelItem))
		{
			viewer.appConfig.setLeftMouseTool(windowLevelTool);			
			viewer.appConfig.activateTool(windowLevelTool);
		}
		else if (evt.getSource().equals(leftSelAnnotItem))
		{
			viewer.appConfig.setLeftMouseTool(selAnnotTool);			
			viewer.appConfig.activateTool(selAnnotTool);
		}
		else if (evt.getSource().equals(leftMeasCalibrateItem))
		{
			viewer.appConfig.setLeftMouseTool(calibrateTool);			
			viewer.appConfig.activateTool(calibrateTool);
		}
		else if (evt.getSource().equals(leftMeasDistanceItem))
		{
			viewer.appConfig.setLeftMouseTool(distanceTool);			
			viewer.appConfig.activateTool(distanceTool);
		}
		else if (evt.getSource().equals(leftMeasRectAreaItem))
		{
			viewer.appConfig.setLeftMouseTool(rectAreaTool);			
			viewer.appConfig.activateTool(rectAreaTool);
		}
		else if (evt.getSource().equals(leftMeasEllipseAreaItem))
		{
			viewer.appConfig.setLeftMouseTool(ellipseAreaTool);			
			viewer.appConfig.activateTool(ellipseAreaTool);
		}
		else if (evt.getSource().equals(leftMeasAngleAItem))
		{
			viewer.appConfig.setLeftMouseTool(angleATool);			
			viewer.appConfig.activateTool(angleATool);
		}
		else if (evt.getSource().equals(leftMeasAngleBItem))
		{
			viewer.appConfig.setLeftMouseTool(angleBTool);			
			viewer.appConfig.activateTool(angleBTool);
		}
		else if (evt.getSource().equals(leftMeasDensityItem))
		{
			viewer.appConfig.setLeftMouseTool(densityTool);			
			viewer.appConfig.activateTool(densityTool);
		}
		else if (evt.getSource().equals(leftAnnotLineItem))
		{
			viewer.appConfig.setLeftMouseTool(annotLineTool);			
			viewer.appConfig.activateTool(annotLineTool);
		}
		else if (evt.getSource().equals(leftAnnotPolylineItem))
		{
			viewer.appConfig.setLeftMouseTool(annotPolylineTool);			
			viewer.appConfig.activateTool(annotPolylineTool);
		}
		else if (evt.getSource().equals(leftAnnotInterpItem))
		{
			viewer.appConfig.setLeftMouseTool(annotInterpTool);			
			viewer.appConfig.activateTool(annotInterpTool);
		}
		else if (evt.getSource().equals(leftAnnotFreeHandItem))
		{
			viewer.appConfig.setLeftMouseTool(annotFreeHandTool);			
			viewer.appConfig.activateTool(annotFreeHandTool);
		}
		else if (evt.getSource().equals(leftAnnotEllipseItem))
		{
			viewer.appConfig.setLeftMouseTool(annotEllipseTool);			
			viewer.appConfig.activateTool(annotEllipseTool);
		}
		else if (evt.getSource().equals(leftAnnotRectItem))
		{
			viewer.appConfig.setLeftMouseTool(annotRectTool);			
			viewer.appConfig.activateTool(annotRectTool);
		}
		else if (evt.getSource().equals(leftAnnotTextItem))
		{
			viewer.appConfig.setLeftMouseTool(annotTextTool);			
			viewer.appConfig.activateTool(annotTextTool);
		}
		else if (evt.getSource().equals(rightMouseButton))
		{
			showRightToolMenu();
		}
		else if (evt.getSource().equals(rightSelectStackItem))
		{
			// Right-button items also activate the tool they bind, so picking one makes it the
			// current tool even though the left button was used last.
			viewer.appConfig.setRightMouseTool(selectStackTool);
			viewer.appConfig.activateTool(selectStackTool);
		}
		else if (evt.getSource().equals(rightZoomAreaItem))
		{
			viewer.appConfig.setRightMouseTool(zoomTool);	
			viewer.appConfig.activateTool(zoomTool);
		}
		else if (evt.getSource().equals(rightMagnifierItem))
		{
			viewer.appConfig.setRightMouseTool(magnifierTool);
			viewer.appConfig.activateTool(magnifierTool);
		}
		else if (evt.getSource().equals(rightPanItem))
		{
			viewer.appConfig.setRightMouseTool(panTool);
			viewer.appConfig.activateTool(panTool);
		}
		else if (evt.getSource().equals(rightShutterItem))
		{
			viewer.appConfig.setRightMouseTool(shutterTool);
			viewer.appConfig.activateTool(shutterTool);
		}
		else if (evt.getSource().equals(rightWindowLevelItem))
		{
			viewer.appConfig.setRightMouseTool(windowLevelTool);
			viewer.appConfig.activateTool(windowLevelTool);
		}
		else if (evt.getSource().equals(rightSelAnnotItem))
		{
			viewer.appConfig.setRightMouseTool(selAnnotTool);
			viewer.appConfig.activateTool(selAnnotTool);
		}
		else if (evt.getSource().equals(rightMeasCalibrateItem))
		{
			viewer.appConfig.setRightMouseTool(calibrateTool);			
			viewer.appConfig.activateTool(calibrateTool);
		}
		else if (evt.getSource().equals(rightMeasDistanceItem))
		{
			viewer.appConfig.setRightMouseTool(distanceTool);			
			viewer.appConfig.activateTool(distanceTool);
		}
		else if (evt.getSource().equals(rightMeasRectAreaItem))
		{
			viewer.appConfig.setRightMouseTool(rectAreaTool);			
			viewer.appConfig.activateTool(rectAreaTool);
		}
		else if (evt.getSource().equals(rightMeasEllipseAreaItem))
		{
			viewer.appConfig.setRightMouseTool(ellipseAreaTool);			
			viewer.appConfig.activateTool(ellipseAreaTool);
		}
		else if (evt.getSource().equals(rightMeasAngleAItem))
		{
			viewer.appConfig.setRightMouseTool(angleATool);			
			viewer.appConfig.activateTool(angleATool);
		}
		else if (evt.getSource().equals(rightMeasAngleBItem))
		{
			viewer.appConfig.setRightMouseTool(angleBTool);			
			viewer.appConfig.activateTool(angleBTool);
		}
		else if (evt.getSource().equals(rightMeasDensityItem))
		{
			viewer.appConfig.setRightMouseTool(densityTool);			
			viewer.appConfig.activateTool(densityTool);
		}
		else if (evt.getSource().equals(rightAnnotLineItem))
		{
			viewer.appConfig.setRightMouseTool(annotLineTool);			
			viewer.appConfig.activateTool(annotLineTool);
		}
		else if (evt.getSource().equals(rightAnnotPolylineItem))
		{
			viewer.appConfig.setRightMouseTool(annotPolylineTool);			
			viewer.appConfig.activateTool(annotPolylineTool);
		}
		else if (evt.getSource().equals(rightAnnotInterpItem))
		{
			viewer.appConfig.setRightMouseTool(annotInterpTool);			
			viewer.appConfig.activateTool(annotInterpTool);
		}
		else if (evt.getSource().equals(rightAnnotFreeHandItem))
		{
			viewer.appConfig.setRightMouseTool(annotFreeHandTool);			
			viewer.appConfig.activateTool(annotFreeHandTool);
		}
		else if (evt.getSource().equals(rightAnnotEllipseItem))
		{
			viewer.appConfig.setRightMouseTool(annotEllipseTool);			
			viewer.appConfig.activateTool(annotEllipseTool);
		}
		else if (evt.getSource().equals(rightAnnotRectItem))
		{
			viewer.appConfig.setRightMouseTool(annotRectTool);			
			viewer.appConfig.activateTool(annotRectTool);
		}
		else if (evt.getSource().equals(rightAnnotTextItem))
		{
			viewer.appConfig.setRightMouseTool(annotTextTool);			
			viewer.appConfig.activateTool(annotTextTool);
		}
		else if (evt.getSource().equals(wheelMouseButton))
		{
			showStackToolMenu();
		}
		else if (evt.getSource().equals(toolOptsToggle))
		{
			// Shows or removes the tool panel to match the toggle and saves the choice in
			// settings.showToolOptsToolbar.
			if (toolOptsToggle.isSelected())
			{
				viewer.restoreToolPanel();
				viewer.settings.showToolOptsToolbar = true;
			}
			else
			{
				viewer.removeToolPanel();
				viewer.settings.showToolOptsToolbar = false;
			}
		}
		else if (evt.getSource().equals(stackToolItem))
		{
			// Wheel choices only rebind. No activateTool call follows, unlike the left and right
			// items.
			viewer.appConfig.setWheelTool(selectStackTool);			
		}
		else if (evt.getSource().equals(zoomInOutItem))
		{
			viewer.appConfig.setWheelTool(zoomTool);
		}
		else if (evt.getSource().equals(applyAllPanelsToggle))
		{
			// Only saves the setting. The zoom buttons read the toggle itself through
			// isApplyToAllPanels.
			viewer.settings.applyZoomToAllPanels = applyAllPanelsToggle.isSelected();
		}
		else if (evt.getSource().equals(zoomToFitButton))
		{
			// The range is 0 by default and 1 when apply-to-all is selected. The same choice is
			// made for all four zoom buttons.
			int range = 0;
			if (isApplyToAllPanels())
				range = 1;			
			viewer.imagePanel.zoomToFit(range);
		}
		else if (evt.getSource().equals(zoomResetButton))
		{
			int range = 0;
			if (isApplyToAllPanels())
				range = 1;			
			viewer.imagePanel.resetZoom(range);
		}
		else if (evt.getSource().equals(zoomInButton))
		{
			int range = 0;
			if (isApplyToAllPanels())
				range = 1;			
			viewer.imagePanel.zoom(true, range);
		}
		else if (evt.getSource().equals(zoomOutButton))
		{
			int range = 0;
			if (isApplyToAllPanels())
				range = 1;			
			viewer.imagePanel.zoom(false, range);
		}
		else if (evt.getSource().equals(invertImageButton))
		{
			toggleImageInvert();
		}
		else if (evt.getSource().equals(invertSeriesButton))
		{
			toggleSeriesInvert();
		}
		else if (evt.getSource().equals(keyImagesButton))
		{
			// Opens the key images through the image panel.
			viewer.imagePanel.showKeyImages(true);
		}
		else if (evt.getSource().equals(applyContrastToggle))
		{
			// Only changes the scope. The next contrast or LUT action reads the new value.
			viewer.settings.applyContrastToSeries = applyContrastToggle.isSelected();
		}
		else if (evt.getSource().equals(invertButton))
		{
			// Code 0 inverts and code 1 runs automatic window-level, as the codes are defined in
			// applyGrayscaleOperation.
			applyGrayscaleOperation(0);
		}
		else if (evt.getSource().equals(autoWinButton))
		{
			applyGrayscaleOperation(1);
		}
		else if (evt.getSource().equals(pseudoColorButton))
		{
			showPseudoColorMenu();
		}
		else if (evt.getSource().equals(noLutItem))
		{
			// The item's displayed text is passed as the label. applyPseudoColor compares it with
			// the same message keys that captioned the item, so a changed caption still matches.
			applyPseudoColor(noLutItem.getText());
		}
		else if (evt.getSource().equals(thermalLutItem))
		{
			applyPseudoColor(thermalLutItem.getText());
		}
		else if (evt.getSource().equals(blackBodyLutItem))
		{
			applyPseudoColor(blackBodyLutItem.getText());
		}
		else if (evt.getSource().equals(spectralLutItem))
		{
			applyPseudoColor(spectralLutItem.getText());
		}
		else if (evt.getSource().equals(rainbowLutItem))
		{
			applyPseudoColor(rainbowLutItem.getText());
		}
		else if (evt.getSource().equals(redLutItem))
		{
			applyPseudoColor(redLutItem.getText());
		}
		else if (evt.getSource().equals(greenLutItem))
		{
			applyPseudoColor(greenLutItem.getText());
		}
		else if (evt.getSource().equals(blueLutItem))
		{
			applyPseudoColor(blueLutItem.getText());
		}
		else if (evt.getSource().equals(cyanLutItem))
		{
			applyPseudoColor(cyanLutItem.getText());
		}
		else if (evt.getSource().equals(magentaLutItem))
		{
			applyPseudoColor(magentaLutItem.getText());
		}
		else if (evt.getSource().equals(yellowLutItem))
		{
			applyPseudoColor(yellowLutItem.getText());
		}
		else if (evt.getSource().equals(resetContrastButton))
		{
			// Contrast reset goes through applyWindowLevel, which restores preset windows and
			// clears inversion and grayscale within the contrast scope.
			applyWindowLevel();
		}
		else if (evt.getSource().equals(applyGeometryToggle))
		{
			viewer.settings.applyGeometryToSeries = applyGeometryToggle.isSelected();
		}
		else if (evt.getSource().equals(rotateCcwButton))
		{
			// Counter-clockwise is code 3 and clockwise is code 2, matching applyGeometry's action
			// table; flips are 0 and 1, reset is 9.
			applyGeometry(3);
		}
		else if (evt.getSource().equals(rotateCwButton))
		{
			applyGeometry(2);
		}
		else if (evt.getSource().equals(flipHorizButton))
		{
			applyGeometry(0);
		}
		else if (evt.getSource().equals(flipVertButton))
		{
			applyGeometry(1);
		}
		else if (evt.getSource().equals(resetGeometryButton))
		{
			applyGeometry(9);
		}
		else if (evt.getSource().equals(applyEnhanceToggle))
		{
			viewer.settings.applyEnhanceToSeries = applyEnhanceToggle.isSelected();
		}
		else if (evt.getSource().equals(enhanceButton))
		{
			showEnhanceMenu();
		}
		else if (evt.getSource().equals(sharpenItem))
		{
			// Filter codes follow applyEnhance's table: sharpen 0, soften 1, unsharp mask 2.
			applyEnhance(0);
		}
		else if (evt.getSource().equals(softenItem))
		{
			applyEnhance(1);
		}
		else if (evt.getSource().equals(unsharpItem))
		{
			applyEnhance(2);
		}
		else if (evt.getSource().equals(vertSobelItem))
		{
			// Vertical Sobel is code 4 and horizontal 3. The Prewitt pair follows the same pattern
			// with 6 and 5.
			applyEnhance(4);
		}
		else if (evt.getSource().equals(horzSobelItem))
		{
			applyEnhance(3);
		}
		else if (evt.getSource().equals(vertPrewittItem))
		{
			applyEnhance(6);
		}
		else if (evt.getSource().equals(horzPrewittItem))
		{
			applyEnhance(5);
		}
		else if (evt.getSource().equals(resetEnhanceButton))
		{
			applyEnhance(9);
		}
		else if (evt.getSource().equals(resetCurImageButton))
		{
			// Reset codes: 0 current image, 1 current series, 2 all series.
			applyReset(0);
		}
		else if (evt.getSource().equals(resetCurSeriesButton))
		{
			applyReset(1);
		}
		else if (evt.getSource().equals(resetAllButton))
		{
			applyReset(2);
		}
	}
	
	// Side of the window the toolbar is docked at (1: north, 5: south, 3: east, 7: west)
	public int getDockEdge()
	{
		// Checks each dock area in turn for a row holding this toolbar. When it is in none of
		// them, north (1) is returned.
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
			return 1;
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
			return 5;
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
			return 3;
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
			return 7;
			
		return 1;
	}
	
	/**
	 * Row index of this toolbar within whichever dock area holds it, checking north, south, east
	 * and west in that order. Returns 1 when the toolbar is in none of them.
	 */
	public int getDockRow()
	{
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
			return viewer.layout.getNorthArea().rowIndexOf(this);
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
			return viewer.layout.getSouthArea().rowIndexOf(this);
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
			return viewer.layout.getEastArea().rowIndexOf(this);
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
			return viewer.layout.getWestArea().rowIndexOf(this);
		
		return 1;
	}

	/**
	 * Position of this toolbar within its dock area as reported by indexOf, with the area found by
	 * rowIndexOf as in getDockRow. Returns 0 when the toolbar is docked nowhere.
	 */
	public int getDockIndex()
	{
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1)
			return viewer.layout.getNorthArea().indexOf(this);
		else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1)
			return viewer.layout.getSouthArea().indexOf(this);
		else if (viewer.layout.getEastArea().rowIndexOf(this) != -1)
			return viewer.layout.getEastArea().indexOf(this);
		else if (viewer.layout.getWestArea().rowIndexOf(this) != -1)
			return viewer.layout.getWestArea().indexOf(this);
		
		return 0;		
	}
	
	/**
	 * Changes the full-screen item's caption to the normal-screen text, so the same item then
	 * reads as the way back. resetView restores the full-screen caption.
	 */
	public void refreshPanel()
	{
		fullScreenItem.setText(viewer.appConfig.messages.getString(
			"display.normalScreenCaption"));
	}

	/**
	 * Restores the full-screen caption on the item that refreshPanel relabels.
	 */
	public void resetView()
	{
		fullScreenItem.setText(viewer.appConfig.messages.getString(
			"display.fullScreenCaption"));
	}

	public void enableAll()
	{		
	}

	public void disableAll()
	{
	}

	public void enableTools()
	{
	}

	public void disableTools()
	{
	}

	public void enableLayout()
	{
	}
	
	public void clearPanel()
	{		
	}

	public void disableControls()
	{
	}
}
