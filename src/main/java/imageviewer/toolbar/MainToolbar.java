/*
 * Builds the viewer's main toolbar and its load, export and settings popup menus, and runs the
 * action behind each control. The constructor calls buildToolbar, which reads viewer.settings,
 * viewer.appConfig and AppInfo feature checks to decide which buttons, menu items and separators
 * exist and in what order. Every control reports to actionPerformed, which tells them apart by
 * comparing the event source. Loading runs on background threads through FileSetScanner or
 * FilesetLoader, and clipboard copies go through ImageClipboard. The load-behaviour radio items
 * and viewer.settings.loadBehavior are kept in step through refreshTools.
 */
package imageviewer.toolbar;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSet;
import renlador.io.FileUtils;
import renlador.model.SeriesNode;
import renlador.model.SrDocument;
import renlador.model.StudyNode;
import renlador.util.NamedVectorList;
import renlador.util.TextUtils;

import com.minerix.widget.AdaptiveToolBar;
import com.minerix.widget.HoverButton;

import imageviewer.ImageViewer;
import imageviewer.dialogs.AboutDialog;
import imageviewer.dialogs.AviExportDialog;
import imageviewer.dialogs.DicomPrintersDialog;
import imageviewer.dialogs.DisplaySettingsDialog;
import imageviewer.dialogs.JpegExportDialog;
import imageviewer.dialogs.ExportDicomDialog;
import imageviewer.dialogs.HangingProtocolsDialog;
import imageviewer.dialogs.Jpeg2000ExportDialog;
import imageviewer.dialogs.LoadFromUrlDialog;
import imageviewer.dialogs.PngExportDialog;
import imageviewer.loader.FilesetLoader;
import imageviewer.ui.ImageFileChooser;
import imageviewer.util.AppInfo;
import imageviewer.util.FileExtensionFilter;
import imageviewer.util.FileSetScanner;
import imageviewer.util.ImageClipboard;
import imageviewer.util.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

//###################################################################
//MainToolbar.java
//###################################################################
public class MainToolbar
	//#################################################################
	extends AdaptiveToolBar
	implements ActionListener
	//#################################################################
	{
	//#############################################################
	// instance variables
	//#############################################################
	private boolean							exitEnabledFlag		= true;
	private boolean							showTooltipsFlag	= true;
	private boolean							showLoadFlag		= true;
	private boolean							showExportFlag		= true;
	private boolean							showPrintFlag		= true;

	/**
	 * Owning viewer, supplying settings, configuration, panels and dialog parents; buildToolbar
	 * reads it, so it must be set before the toolbar is built.
	 */
	private ImageViewer						viewer				= null;
	private int								unusedIndex			= 0;

	private DicomObject						currentInstance		= null;
	
	private HoverButton						exitButton			= new HoverButton();
	private HoverButton						patientStudiesButton	= new HoverButton();
	private HoverButton						loadButton			= new HoverButton();
	private JPopupMenu						loadPopup			= new JPopupMenu();
	private JMenuItem						loadLocalItem		= new JMenuItem();
	private JMenuItem						loadUrlItem 		= new JMenuItem();
	/**
	 * One menu item per entry of viewer.appConfig.fileSets, at the same index, so actionPerformed
	 * can pass the item's index straight to loadFileSet; null when fileset loading is off or no
	 * filesets are configured.
	 */
	private JMenuItem[]						dynamicFileSetItems	= null;
	private JMenu							loadBehaviorMenu	= new JMenu();
	private JRadioButtonMenuItem			delExistingRadio 	= new JRadioButtonMenuItem();
	private JRadioButtonMenuItem			addExistingRadio 	= new JRadioButtonMenuItem();
	private HoverButton						exportButton 		= new HoverButton();
	private JPopupMenu						exportPopup			= new JPopupMenu();
	private JMenuItem						exportDcmServerItem	= new JMenuItem();
	private JMenuItem						exportDcmLocalItem	= new JMenuItem();
	private JMenuItem						exportJpgItem		= new JMenuItem();
	private JMenuItem						exportPngItem		= new JMenuItem();
	private JMenuItem						exportJ2kItem		= new JMenuItem();
	private JMenuItem						exportAviItem		= new JMenuItem();
	private JMenuItem						copyCurImageItem 	= new JMenuItem();
	private JMenuItem						copyCurSeriesItem 	= new JMenuItem();
	private JMenuItem						copyCurScreenItem 	= new JMenuItem();
	private JMenuItem						copyToClipboardItem = new JMenuItem();
	private JMenuItem						copySeriesItem 		= new JMenuItem();
	private HoverButton						cdReportsButton 	= new HoverButton();
	private HoverButton						nonDicomButton 		= new HoverButton();
	private HoverButton						printButton 		= new HoverButton();
	private JMenuItem						spareMenuItem		= new JMenuItem();
	private JMenuItem						secondSpareMenuItem	= new JMenuItem();
	private HoverButton						settingsButton		= new HoverButton();
	private JPopupMenu						settingsPopup		= new JPopupMenu();
	private JMenuItem						hangingProtocolsItem = new JMenuItem();
	private JMenuItem						dcmPrintersItem 	= new JMenuItem();
	private JMenuItem						displayConfItem 	= new JMenuItem();
	/**
	 * Index i lines up with customButtonLabels, customButtonIconUrls and customButtonActionUrls in
	 * appConfig; null when no custom labels are configured.
	 */
	private HoverButton[]					customButtons 		= null;
	private HoverButton						helpButton			= new HoverButton();
	private HoverButton						aboutButton			= new HoverButton();
	

	//#############################################################
	// constructors
	//#############################################################
	public MainToolbar(ImageViewer viewer)
		{
		super();
		this.viewer 		= viewer;
		// The viewer is assigned first because buildToolbar reads its settings and configuration
		// throughout.
		buildToolbar();		
		}
	
	/**
	 * Rebuilds the fileset entries in the load popup from the current appConfig.fileSets, and can
	 * be called again after the configuration changes.
	 */
	public void initLayout()
		{
		int						i;
		int						offset;
		
		// Items from an earlier call are removed first, so a second call replaces them instead of
		// adding duplicates.
		if (dynamicFileSetItems != null)
			{
			for (i=0; i<dynamicFileSetItems.length; i++)
				{
				loadPopup.remove(dynamicFileSetItems[i]);
				}
			dynamicFileSetItems = null;
			}
		
		// With fileset loading off no items are created and dynamicFileSetItems stays null, which
		// actionPerformed and setControlsEnabled both check for.
		if (viewer.settings.allowFileSetLoad == false) return;
		
		// The offset counts the entries buildToolbar places before the filesets. With local and
		// URL loading both allowed it is 3 (local item, URL item, separator), so the first fileset
		// lands at index 3; with only one allowed it is 2, and with neither it is 0 and no
		// separator was added.
		offset = 0;
		if (viewer.settings.allowLocalLoad == true)
			{
			offset++;
			}
		if (viewer.settings.allowUrlLoad == true)
			{
			offset++;
			}
		if ((viewer.settings.allowLocalLoad == true) || (viewer.settings.allowUrlLoad == true))
			{
			offset++;
			}
		
		// An empty fileSets list leaves dynamicFileSetItems null, so the popup gets no fileset
		// entries.
		if (viewer.appConfig.fileSets.size() > 0)
			{
			dynamicFileSetItems = new JMenuItem[viewer.appConfig.fileSets.size()];
			for (i=0; i<dynamicFileSetItems.length; i++)
				{
				dynamicFileSetItems[i] = new JMenuItem();
				dynamicFileSetItems[i].setFont(SwingUtils.defaultFont);
				dynamicFileSetItems[i].setText(((NamedVectorList)(viewer.appConfig.fileSets.elementAt(i))).getName());
				dynamicFileSetItems[i].addActionListener(this);
				// Inserting at increasing positions keeps the filesets in configuration order,
				// ahead of the separator and load-behaviour submenu that buildToolbar appends
				// after them.
				loadPopup.insert(dynamicFileSetItems[i], offset++);
				}
			}
		}

	/**
	 * Enables or disables only the load controls: the load button, both load items and any fileset
	 * items.
	 */
	public void setControlsEnabled(boolean val)
		{
		int										i;
		
		loadButton.setEnabled(val);
		loadLocalItem.setEnabled(val);
		loadUrlItem.setEnabled(val);
		if (dynamicFileSetItems != null)
			{
			for (i=0; i<dynamicFileSetItems.length; i++)
				{
				dynamicFileSetItems[i].setEnabled(val);
				}
			}
		}

	/**
	 * Enables or disables only the six file-export items; the clipboard items and the export
	 * button itself keep their state.
	 */
	public void setToolbarEnabled(boolean val)
		{
		exportDcmServerItem.setEnabled(val);
		exportDcmLocalItem.setEnabled(val);
		exportJpgItem.setEnabled(val);
		exportPngItem.setEnabled(val);
		exportJ2kItem.setEnabled(val);
		exportAviItem.setEnabled(val);
		}

	//#############################################################
	// methods
	//#############################################################
	private void buildToolbar()
		{
		Insets									insets;
		JLabel									label;
		int										groupCount;
		ImageIcon								combinedIcon;
		ButtonGroup								buttonGroup;
		String									fileUrl;
		ImageIcon								localIcon;

		// Creates and configures every control, fills the three popups, then adds the visible
		// buttons to the bar in a fixed left-to-right order.
		setFloatable(false);
		setRollover(true);

		insets = new Insets(2, 5, 2, 5);
		
		viewer.configureButton(exitButton, "mainToolbar.exitCaption", null, null, "Delete.png", true, true, this);
		exitButton.setTextVisible(true);
		exitButton.setMargin(insets);
			
		viewer.configureButton(settingsButton, "mainToolbar.settingsCaption", null, null, "SettingsDA.png", true, true, this);
		settingsButton.setTextVisible(true);
		settingsButton.setMargin(insets);
			
		// groupCount records whether the current popup group has an entry, so a separator goes in
		// only between two non-empty groups. With the DICOM printers item the settings popup reads
		// hanging protocols, separator, printers, separator, display settings; without it, hanging
		// protocols, separator, display settings.
		groupCount = 0;
		viewer.configureButton(hangingProtocolsItem, "mainToolbar.settings.hangingProtocolsCaption", null, null, null, false, true, this);
		settingsPopup.add(hangingProtocolsItem);
		groupCount++;
		if (viewer.settings.enableDicomPrint == true)
			if (AppInfo.hasFeature(4) == true)
				{
				viewer.configureButton(dcmPrintersItem, "mainToolbar.settings.confDcmPrintersCaption", null, null, null, false, true, this);
				if (groupCount > 0)
					{
					settingsPopup.add(new JSeparator());
					groupCount = 0;
					}
				settingsPopup.add(dcmPrintersItem);
				groupCount++;
				}
	
		viewer.configureButton(displayConfItem, "mainToolbar.settings.displayConfCaption", null, null, null, false, true, this);
		if (groupCount > 0)
			{
			settingsPopup.add(new JSeparator());
			groupCount = 0;
			}
		settingsPopup.add(displayConfItem);
		groupCount++;
		
		viewer.configureButton(loadButton, "mainToolbar.loadCaption", null, null, "OpenSmall.png", true, true, this);
		loadButton.setTextVisible(true);
		loadButton.setMargin(insets);
			
		viewer.configureButton(loadLocalItem, "mainToolbar.load.fromLocalCaption", null, null, null, false, false, this);
		
		viewer.configureButton(loadUrlItem, "mainToolbar.load.fromURLCaption", null, null, null, false, false, this);
		
		viewer.configureButton(loadBehaviorMenu, "mainToolbar.load.behaviorCaption", null, null, null, false, false, null);
		
		viewer.configureButton(addExistingRadio, "loadingOptionsFrame.options.addToExistingCaption", null, null, null, false, false, this);
		viewer.configureButton(delExistingRadio, "loadingOptionsFrame.options.delExistingCaption", null, null, null, false, false, this);
		// The group makes the two load-behaviour items mutually exclusive.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(addExistingRadio);
		buttonGroup.add(delExistingRadio);
		loadBehaviorMenu.add(addExistingRadio);
		loadBehaviorMenu.add(delExistingRadio);
		// Called only after both radio items exist, so the selected one matches the stored
		// loadBehavior.
		refreshTools();
		
		// The load popup holds the local and URL items first, then the fileset items, then a
		// separator and the load-behaviour submenu; initLayout's offset depends on this order.
		if (viewer.settings.allowLocalLoad == true)
			{
			loadPopup.add(loadLocalItem);
			}
		if (viewer.settings.allowUrlLoad == true)
			{
			loadPopup.add(loadUrlItem);
			}
		if (viewer.settings.allowFileSetLoad == true)
			{
			if ((viewer.settings.allowLocalLoad == true) || (viewer.settings.allowUrlLoad == true))
				{
				loadPopup.add(new JSeparator());
				}
			// The separator above is added before initLayout runs, so the inserted filesets sit
			// between it and the separator added next.
			initLayout();
			}
		// This separator and the behaviour submenu are added whatever the load settings are.
		loadPopup.add(new JSeparator());
		loadPopup.add(loadBehaviorMenu);
			
		viewer.configureButton(patientStudiesButton, "mainToolbar.patientsStudiesCaption", null, null, null, true, true, this);
		patientStudiesButton.setTextVisible(true);
		patientStudiesButton.setMargin(insets);
		
		// The patient/studies button gets both icons, each scaled by the configured icon scale,
		// and merged into one.
		combinedIcon = (ImageIcon)SwingUtils.combineIcons(SwingUtils.loadScaledIcon("Patient.png", viewer.settings.iconScale),
														  SwingUtils.loadScaledIcon("Study.png", viewer.settings.iconScale));
		patientStudiesButton.setIcon(combinedIcon);
		
		viewer.configureButton(cdReportsButton, "mainToolbar.cdReportsCaption", null, null, "Report.png", true, true, this);
		cdReportsButton.setTextVisible(true);
		cdReportsButton.setMargin(insets);
		
		viewer.configureButton(nonDicomButton, "mainToolbar.nonDicomCaption", null, null, "OpenSmall.png", true, true, this);
		nonDicomButton.setTextVisible(true);
		nonDicomButton.setMargin(insets);

		viewer.configureButton(exportButton, "mainToolbar.exportCaption", null, null, "ExportSmall.png", true, true, this);
		exportButton.setTextVisible(true);
		exportButton.setMargin(insets);
			
		viewer.configureButton(exportDcmServerItem, "mainToolbar.export.dcmFilesToServerCaption", null, null, null, false, false, this);
			
		viewer.configureButton(exportDcmLocalItem, "mainToolbar.export.dcmFilesToLocalCaption", null, null, null, false, false, this);
		
		viewer.configureButton(exportJpgItem, "mainToolbar.export.jpgCaption", null, null, null, false, false, this);
		
		viewer.configureButton(exportPngItem, "mainToolbar.export.pngCaption", null, null, null, false, false, this);
		
		viewer.configureButton(exportJ2kItem, "mainToolbar.export.j2kCaption", null, null, null, false, false, this);
		
		viewer.configureButton(exportAviItem, "mainToolbar.export.aviCaption", null, null, null, false, false, this);
		
		viewer.configureButton(copyCurImageItem, "mainToolbar.export.expCopyCurImgSSToClipboardCaption", null, null, null, false, false, this);
		
		viewer.configureButton(copyCurSeriesItem, "mainToolbar.export.expCopyCurSeriesSSToClipboardCaption", null, null, null, false, false, this);
		
		viewer.configureButton(copyCurScreenItem, "mainToolbar.export.expCopyCurScreenSSToClipboardCaption", null, null, null, false, false, this);
		
		viewer.configureButton(copyToClipboardItem, "mainToolbar.export.expCopyToClipboardCaption", null, null, null, false, false, this);
		
		viewer.configureButton(copySeriesItem, "mainToolbar.export.expCopySeriesToClipboardCaption", null, null, null, false, false, this);
		
		// groupCount becomes 1 after any DICOM item is added. Both DICOM items need their setting
		// and a feature check, and the server item also needs a non-empty upload URL.
		groupCount = 0;
		if ((viewer.appConfig.uploadUrl.length() > 0) && 
			(AppInfo.hasFeature(256)))
			{
			groupCount = 1;
			exportPopup.add(exportDcmServerItem);
			}
		
		if ((viewer.settings.enableExportDcmToLocal == true) && 
			(AppInfo.hasFeature(128)))
			{
			groupCount = 1;
			exportPopup.add(exportDcmLocalItem);
			}

		
		// A separator precedes the JPEG item only when a DICOM item came before it; PNG, JPEG 2000
		// and AVI items join whatever group is open.
		if (viewer.settings.enableExportJpg == true)
			{
			if (groupCount > 0)
				{
				exportPopup.add(new JSeparator());
				groupCount = 0;
				}
			groupCount = 1;
			exportPopup.add(exportJpgItem);
			}
		if (viewer.settings.enableExportPng == true)
			{
			groupCount = 1;
			exportPopup.add(exportPngItem);
			}
		if (viewer.settings.enableExportJ2k == true)
			{
			groupCount = 1;
			exportPopup.add(exportJ2kItem);
			}
		if (viewer.settings.allowExportAvi == true)
			{
			groupCount = 1;
			exportPopup.add(exportAviItem);
			}
		
		// The five clipboard items form one group, preceded by a separator when any file-export
		// item was added.
		if (viewer.settings.enableCopyToClipboard == true)
			{
			if (groupCount > 0)
				{
				exportPopup.add(new JSeparator());
				groupCount = 0;
				}
			groupCount = 1;
			exportPopup.add(copyCurImageItem);
			exportPopup.add(copyCurSeriesItem);
			exportPopup.add(copyCurScreenItem);
			exportPopup.add(copyToClipboardItem);
			exportPopup.add(copySeriesItem);
			}

		if (((viewer.settings.allowShareExport == true) || (viewer.appConfig.shareServer.length() > 0)) &&
			(AppInfo.hasFeature(64)))
			{
			if (groupCount > 0)
				{
				exportPopup.add(new JSeparator());
				groupCount = 0;
				}
			groupCount = 1;
			}
		
		viewer.configureButton(printButton, "mainToolbar.printCaption", null, null, "Print.png", true, true, this);
		printButton.setTextVisible(true);
		printButton.setMargin(insets);
		
		// One button per configured label; every button uses the same caption key and default
		// icon, and the label then replaces the text.
		if (viewer.appConfig.customButtonLabels.size() > 0)
			{
			customButtons = new HoverButton[viewer.appConfig.customButtonLabels.size()];
			for (int i=0; i<customButtons.length; i++)
				{
				customButtons[i] = new HoverButton();
				viewer.configureButton(customButtons[i], "mainToolbar.customCaption", null, null, "CustomAction.png", true, true, this);
				customButtons[i].setTextVisible(true);
				customButtons[i].setText((String)(viewer.appConfig.customButtonLabels.elementAt(i)));
				customButtons[i].setMargin(insets);
				try
					{
					// "_CODEBASE_" in the icon URL is replaced by the base directory as a file
					// URI. For an existing directory /opt/app that URI is "file:/opt/app/", so
					// "_CODEBASE_icons/a.png" becomes "file:/opt/app/icons/a.png". An empty result
					// leaves the default icon.
					fileUrl = TextUtils.replaceAll((String)(viewer.appConfig.customButtonIconUrls.elementAt(i)), 
												   "_CODEBASE_",
												   new File(viewer.localEye.getBaseDirectory()).toURI().toString());
					if ((fileUrl != null) && (fileUrl.length() > 0))
						{
						localIcon = new ImageIcon(new URL(fileUrl));
						customButtons[i].setIcon(localIcon);
						}
					}
				catch (Exception e)
					{
					// A bad URL or unreadable icon is printed and skipped, so the button keeps its
					// default icon and the remaining buttons are still built.
					e.printStackTrace();
					}
				}
			}
		
		viewer.configureButton(helpButton, "mainToolbar.helpCaption", null, null, "Help.png", true, true, this);
		helpButton.setTextVisible(true);
		helpButton.setMargin(insets);
		
		viewer.configureButton(aboutButton, "mainToolbar.aboutCaption", null, null, "AboutSmall.png", true, true, this);
		aboutButton.setTextVisible(true);
		aboutButton.setMargin(insets);

		// Bar order: exit, patient/studies, load, export, reports and non-DICOM files, print,
		// custom buttons, settings, help, about, and the optional label; the settings and about
		// buttons are always added.
		if (viewer.settings.enableExit == true)
			{
			add(exitButton);
			}
		
		if ((viewer.settings.enableFind == true) ||
			(viewer.settings.worklistEnabled == true))
			{
			addSeparator(new Dimension(20,20));
			add(patientStudiesButton);
			}
							
		addSeparator(new Dimension(20,20));

		// The load button shows when any of the three load sources is allowed, even though the
		// popup may then hold only the separator and behaviour submenu.
		if ((viewer.settings.allowFileSetLoad == true) ||
			(viewer.settings.allowUrlLoad == true) ||
			(viewer.settings.allowLocalLoad == true))
			{
			add(loadButton);
			}
		
		if ((viewer.appConfig.uploadUrl.length() > 0) ||
			(viewer.settings.enableExportDcmToLocal == true) ||
			(viewer.settings.enableExportJpg == true) ||
			(viewer.settings.enableExportPng == true) ||
			(viewer.settings.enableExportJ2k == true) ||
			(viewer.settings.allowExportAvi == true) ||
			(viewer.appConfig.exportTarget.length() > 0) ||
			(viewer.settings.enableCopyToClipboard == true) ||
			(viewer.settings.allowShareExport == true) || 
			(viewer.appConfig.shareServer.length() > 0))
			{
			add(exportButton);
			}
		
		if ((viewer.settings.showReportsButton == true) || (viewer.settings.showNonDicomButton == true))
			{
			addSeparator(new Dimension(20,20));
			if (viewer.settings.showReportsButton == true)
				{
				add(cdReportsButton);
				}
			if (viewer.settings.showNonDicomButton == true)
				{
				add(nonDicomButton);
				}
			}
		
		if ((viewer.settings.enablePrint == true) || (viewer.settings.enableDicomPrint == true))
			{
			addSeparator(new Dimension(20,20));
			add(printButton);
			}
		
		if ((customButtons != null) && (customButtons.length > 0))
			{
			addSeparator(new Dimension(20,20));
			for (int i=0; i<customButtons.length; i++)
				{
				add(customButtons[i]);
				}
			}
		
		addSeparator(new Dimension(20,20));
		add(settingsButton);

		if (viewer.settings.enableHelp == true)
			{
			addSeparator(new Dimension(20,20));
			add(helpButton);
			}	

		addSeparator(new Dimension(20,20));
		add(aboutButton);
		
		// A bold red "NOT FOR RESALE" label is appended after a wider gap when this feature check
		// passes.
		if (AppInfo.hasFeature(1) == true)
			{
			label = new JLabel();
			viewer.configureLabel(label, null, null, null, null, false);
			label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD));
			label.setForeground(Color.RED);
			label.setText("*** NOT FOR RESALE ***");
			addSeparator(new Dimension(40, 20));
			add(label);
			}
		}

	/**
	 * Dispatches on the event source. Fileset items return right after starting a load; custom
	 * buttons run their action; the remaining controls go through one if/else chain, so at most
	 * one branch there runs per event.
	 */
	public void actionPerformed(ActionEvent e)
		{
		int										i;
		
		// handle dynamically-generated fileset menu items
		if (dynamicFileSetItems != null)
			{
			// A fileset item's index i is also its index in appConfig.fileSets, because initLayout
			// built the array in that order.
			for (i=0; i<dynamicFileSetItems.length; i++)
				{
				if (e.getSource().equals(dynamicFileSetItems[i]) == true)
					{
					loadFileSet(i);
					return;
					}
				}
			}

		// handle dynamically-generated button actions
		if ((customButtons != null) && (customButtons.length > 0))
			{
			// Button i runs the action URL at index i of customButtonActionUrls.
			for (i=0; i<customButtons.length; i++)
				{
				if (e.getSource().equals(customButtons[i]) == true)
					{
					runCustomAction((String)(viewer.appConfig.customButtonActionUrls.elementAt(i)));
					}
				}
			}
		
		/////// Exit
		if (e.getSource().equals(exitButton) == true)
			{
			// The viewer is shut down before the JVM exits, so its cleanup runs while the process
			// is still alive.
			viewer.shutdown();
			System.exit(0);
			}
		
		/////// Tools
		if (e.getSource().equals(settingsButton) == true)
			{
			// From the overflow menu the button is hidden, so the menu opens at the toolbar's corner.
			if (settingsButton.isShowing() == true) settingsPopup.show(settingsButton, 0, settingsButton.getHeight());
			else settingsPopup.show(this, getWidth(), getHeight());
			}
		else if (e.getSource().equals(displayConfItem) == true)
			{
			DisplaySettingsDialog displayDialog;
			// Dialogs use viewer.frame as owner when it exists and the owner-less constructor
			// otherwise; the same pattern repeats for most dialogs below.
			if (viewer.frame != null) displayDialog = new DisplaySettingsDialog(viewer, viewer.frame, true);
			else displayDialog = new DisplaySettingsDialog(viewer, true);
			displayDialog.setVisible(true);
			}
		else if (e.getSource().equals(hangingProtocolsItem) == true)
			{
			HangingProtocolsDialog protocolsDialog;
			if (viewer.frame != null) protocolsDialog = new HangingProtocolsDialog(viewer, viewer.frame);
			else protocolsDialog = new HangingProtocolsDialog(viewer);
			protocolsDialog.setVisible(true);
			}
		else if (e.getSource().equals(dcmPrintersItem) == true)
			{
			new DicomPrintersDialog(viewer, viewer.frame).setVisible(true);
			}
		
		/////// Load
		else if (e.getSource().equals(loadButton) == true)
			{
			// Same placement as the settings popup: below the button when it is on screen,
			// otherwise at the toolbar's bottom-right corner.
			if (loadButton.isShowing() == true) loadPopup.show(loadButton, 0, loadButton.getHeight());
			else loadPopup.show(this, getWidth(), getHeight());
			}
		else if (e.getSource().equals(loadLocalItem))
			{
			loadLocalFiles();
			}
		else if (e.getSource().equals(loadUrlItem))
			{
			LoadFromUrlDialog urlDialog;
			if (viewer.frame != null) urlDialog = new LoadFromUrlDialog(viewer, viewer.frame, true);
			else urlDialog = new LoadFromUrlDialog(viewer, true);
			urlDialog.setVisible(true);
			}
		
		/////// Load options
		else if (e.getSource().equals(addExistingRadio) == true)
			{
			// 0 means add to the loaded images and 1 means replace them; refreshTools uses
			// the same values.
			viewer.settings.loadBehavior = 0;
			viewer.playbackControl.refreshTools();
			}
		else if (e.getSource().equals(delExistingRadio) == true)
			{
			viewer.settings.loadBehavior = 1;
			viewer.playbackControl.refreshTools();
			}
		
		/////// Browse patients
		else if (e.getSource().equals(patientStudiesButton) == true)
			{
			viewer.showFindFrame();
			}
		
		/////// Export
		else if (e.getSource().equals(exportButton) == true)
			{
			if (exportButton.isShowing() == true) exportPopup.show(exportButton, 0, exportButton.getHeight());
			else exportPopup.show(this, getWidth(), getHeight());
			}
		else if (e.getSource().equals(exportDcmServerItem))
			{
			ExportDicomDialog dicomDialog;
			// The server and local DICOM items open the same dialog and differ only in the second
			// constructor argument, 0 here and 1 for the local item.
			if (viewer.frame != null) dicomDialog = new ExportDicomDialog(viewer, 0, viewer.frame, false);
			else dicomDialog = new ExportDicomDialog(viewer, 0, false);
			dicomDialog.setVisible(true);	
			}
		else if (e.getSource().equals(exportDcmLocalItem))
			{
			ExportDicomDialog dicomDialog;
			if (viewer.frame != null) dicomDialog = new ExportDicomDialog(viewer, 1, viewer.frame, false);
			else dicomDialog = new ExportDicomDialog(viewer, 1, false);
			dicomDialog.setVisible(true);	
			}
		else if (e.getSource().equals(exportJpgItem))
			{
			JpegExportDialog jpgDialog;
			if (viewer.frame != null) jpgDialog = new JpegExportDialog(viewer, viewer.frame, true, 1);
			else jpgDialog = new JpegExportDialog(viewer, true, 1);
			jpgDialog.setVisible(true);	
			}
		else if (e.getSource().equals(exportPngItem))
			{
			PngExportDialog pngDialog;
			if (viewer.frame != null) pngDialog = new PngExportDialog(viewer, viewer.frame, true, 1);
			else pngDialog = new PngExportDialog(viewer, true, 1);
			pngDialog.setVisible(true);	
			}
		else if (e.getSource().equals(exportJ2kItem))
			{
			Jpeg2000ExportDialog j2kDialog;
			if (viewer.frame != null) j2kDialog = new Jpeg2000ExportDialog(viewer, viewer.frame, true, 1);
			else j2kDialog = new Jpeg2000ExportDialog(viewer, true, 1);
			j2kDialog.setVisible(true);	
			}
		else if (e.getSource().equals(exportAviItem))
			{
			AviExportDialog aviDialog;
			if (viewer.frame != null) aviDialog = new AviExportDialog(viewer, viewer.frame, true, 1);
			else aviDialog = new AviExportDialog(viewer, true, 1);
			aviDialog.setVisible(true);	
			}
		else if (e.getSource().equals(copyToClipboardItem))
			{
			copyImagesToClipboard();
			}
		else if (e.getSource().equals(copySeriesItem))
			{
			copySeriesToClipboard();
			}
		else if (e.getSource().equals(copyCurImageItem))
			{
			copyCurrentImageToClipboard();
			}
		else if (e.getSource().equals(copyCurSeriesItem))
			{
			copyCurrentSeriesToClipboard();
			}
		else if (e.getSource().equals(copyCurScreenItem))
			{
			copyCurrentScreenToClipboard();
			}

		/////// CD Reports
		else if (e.getSource().equals(cdReportsButton) == true)
			{
			openReports();
			}

		/////// Non-DICOM Files
		else if (e.getSource().equals(nonDicomButton) == true)
			{
			openNonDicomFiles();
			}

		/////// Print
		else if (e.getSource().equals(printButton) == true)
			{
			// The print button opens the viewer's settings dialog through showSettingsDialog.
			viewer.showSettingsDialog();
			}
		
		////// Help
		else if (e.getSource().equals(helpButton) == true)
			{
			try
				{
				// The help page is looked for relative to the base directory and opened in the
				// browser only if the file exists; otherwise nothing happens.
				String helpUrlAsRelativePath = viewer.localEye.getBaseDirectory() + "../Help/index.htm";
				File temp = new File (helpUrlAsRelativePath);
				if (temp.exists() == true)
					{
					URL helpUrlAsUrl = temp.toURI().toURL();
					viewer.openUrlInBrowser(helpUrlAsUrl);
					}
				}
			catch (Exception ex)
				{
				ex.printStackTrace();
				}
			}
		
		////// About
		else if (e.getSource().equals(aboutButton) == true)
			{
			AboutDialog aboutDialog;
			if (viewer.frame != null) aboutDialog = new AboutDialog(viewer, viewer.frame);
			else aboutDialog = new AboutDialog(viewer, (Frame)SwingUtilities.getWindowAncestor(viewer.applet));
			aboutDialog.setVisible(true);	
			}
		}

	/**
	 * Runs a custom button's action string, which may hold several actions joined by "_||_"; for
	 * example "a_||_b" runs "a" and then "b", each handled on its own.
	 */
	private void runCustomAction(String customAction)
		{
		// several actions may be chained, separated by "_||_"
		String[] customActionFunctions = customAction.split("_\\|\\|_");
		if (customActionFunctions == null)
			{
			return;
			}
		for (int f=0; f<customActionFunctions.length; f++)
			{
			String customActionFn = customActionFunctions[f];

			// The current frame is read again for each chained action, so every piece uses
			// whatever is displayed when it runs.
			DicomObject image = null;
			DicomFrame dicomFrame = viewer.imagePanel.getCurrentFrame();			// image not required
			if (dicomFrame != null) image = dicomFrame.getDicomObject();
			if ((dicomFrame != null) && (image != null))
				{
				String ptId = image.getPatientId();
				String studyInstUid = image.getStudyUid();
				String accNum = image.getAccessionNumber();
				String seriesInstUid = image.getSeriesUid(); 
				String sopInstUid = image.getSopInstanceUid(); 
				String frameNum = "" + (dicomFrame.getFrameNumber() + 1);	// user-facing 1-based 
				 
				// Placeholders are replaced only when a current frame with a DICOM object exists;
				// otherwise the action text is used with its placeholders unchanged. _FRAMENUM_
				// becomes the one-based number, so frame index 0 gives "1".
				customActionFn = TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(customActionFn, 
						"_AUTHTOKEN_", viewer.appConfig.authToken),
						"_CLISESSID_", "LocalEyeSession"),
						"_PATIENTID_", ptId),
						"_STUDYUID_", studyInstUid),
						"_ACCNUM_", accNum),
						"_SERIESUID_", seriesInstUid),
						"_SOPINSTUID_", sopInstUid),
						"_FRAMENUM_", frameNum);
				}
			
			if (customActionFn.toLowerCase().startsWith("viewer://") == true)
				{ 
				String localAction = customActionFn.substring((new String("viewer://")).length());
				
				// The text after each command prefix is the tool name passed to the side panel; in
				// the example above "Pan" goes to setLeftTool. A local command that matches none
				// of the three prefixes does nothing.
				if (localAction.startsWith("AssocLeftMouseButtonWith") == true)
					{
					String data = localAction.substring((new String("AssocLeftMouseButtonWith")).length()); 
					viewer.sidePanel.setLeftTool(data, true);
					}
				else if (localAction.startsWith("AssocRightMouseButtonWith") == true)
					{
					String data = localAction.substring((new String("AssocRightMouseButtonWith")).length()); 
					viewer.sidePanel.setRightTool(data, true);
					}
				else if (localAction.startsWith("AssocMouseWheelWith") == true)
					{
					String data = localAction.substring((new String("AssocMouseWheelWith")).length()); 
					viewer.sidePanel.setStackTool(data, true);
					}
				}
			else 
				{
				try
					{
					URL webPageAsUrl = new URL(customActionFn);
					viewer.openUrlInBrowser(webPageAsUrl);
					}
				catch (Exception e)
					{
					e.printStackTrace();
					}
			}
			}
		}

	/**
	 * Lets the user pick files and folders, gathers their file URLs into one fileset and scans it
	 * on a background thread.
	 */
	private void loadLocalFiles()
		{
		// Nothing is loaded when the demo check returns false.
		if (AppInfo.checkDemoExpired(viewer) == false) return;
		
		ImageFileChooser dirChooser = new ImageFileChooser(viewer);
		FileExtensionFilter filter = new FileExtensionFilter();
		// The filter shows zip, dic, dcm, pre and ki files and any file named DICOMDIR; folders
		// stay selectable because the mode allows directories.
		filter.addExtension("zip");
		filter.addExtension("dic");
		filter.addExtension("dcm");
		filter.addExtension("pre");
		filter.addExtension("ki");
		filter.addFileName("DICOMDIR");
		filter.setDescription("DICOM Files");
		dirChooser.setFileFilter(filter);
		dirChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		dirChooser.setMultiSelectionEnabled(true);
		dirChooser.setSelectedFile(new File(viewer.settings.defaultLocalLoadPath));
		int fcReturnVal = dirChooser.showOpenDialog(viewer.getParentComponent());
		if (fcReturnVal != JFileChooser.APPROVE_OPTION) 
			{
			return;
			}
		try
			{	
			File fileList[] = dirChooser.getSelectedFiles();
			File incomingDir;
			NamedVectorList fileSetObj = new NamedVectorList("Local fileset");
			for (int i=0; i<fileList.length; i++)
				{
				// A selected path that no longer exists is reported and skipped, and the rest of
				// the selection is still loaded.
				if (fileList[i].exists() == false)
					{
					SwingUtils.showMessageDialog(viewer.getParentComponent(),
												 viewer.appConfig.messages.getString("err.dlg.localFileDoesNotExistPreErr.msg") +
												 fileList[i].getAbsolutePath() +
												 viewer.appConfig.messages.getString("err.dlg.localFileDoesNotExistPostErr.msg"),
												 viewer.appConfig.messages.getString("err.dlg.generic.title"),
												 JOptionPane.ERROR_MESSAGE,
												 viewer.appConfig.dialogStyle);
					continue;
					}
				String theDir = fileList[i].getAbsolutePath();
			
				// Get a file object
				incomingDir = new File(theDir);
				// The first selection becomes the next default path; if that one was missing and
				// skipped, no default is saved.
				if (i == 0) 
					{
					viewer.settings.defaultLocalLoadPath = incomingDir.getAbsolutePath();
					}
			
				if (incomingDir.isDirectory() == true)
					{
					// Load the files from the incomingDirectory
					File dirContents[] = FileUtils.listFiles(incomingDir, true);
					// A directory contributes the regular files returned by FileUtils.listFiles;
					// directory entries in that list are left out.
					for (int j=0; j<dirContents.length; j++)
						{
						if (dirContents[j].isFile() == true)
							{
							fileSetObj.add(dirContents[j].toURI().toURL().toString(), null);
							}
						}
					}
				else	// it's a single file
					{
					// Entries are stored as file: URL strings with no second value, the same form
					// the folder branch uses.
					fileSetObj.add(incomingDir.toURI().toURL().toString(), null);
					}
				}
			// The scanner starts only when at least one file was gathered, so an all-missing
			// selection starts no thread.
			if (fileSetObj.size() != 0)
				{
				FileSetScanner scannerObj = new FileSetScanner(viewer, fileSetObj, true, "LoadDICOMFilesFromLocalDisk");
				Thread scannerThread = new Thread(scannerObj);
				scannerThread.setPriority(Thread.NORM_PRIORITY);
				scannerThread.start();
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	/**
	 * Starts a background scan of the configured fileset at the given index; -1 means no fileset
	 * and returns at once.
	 */
	private void loadFileSet(int index)
		{
		// The index comes from actionPerformed and matches appConfig.fileSets because initLayout
		// built the items in that order.
		if (index == -1) return;
		if (AppInfo.checkDemoExpired(viewer) == false) return;

		NamedVectorList fileSet = (NamedVectorList)viewer.appConfig.fileSets.elementAt(index);
		FileSetScanner scannerObj = new FileSetScanner(viewer, fileSet, true, "LoadRemoteFileSet");
		Thread scannerThread = new Thread(scannerObj);
		scannerThread.setPriority(Thread.NORM_PRIORITY);
		scannerThread.start();
		}

	/**
	 * The four copy methods below do nothing unless hasActiveImage(true) reports an active image;
	 * the screen copy has no such check.
	 */
	public void copyImagesToClipboard() 
		{
		if (viewer.imagePanel.hasActiveImage(true) == false) return;
		ImageClipboard.copyImage(viewer.imagePanel.getActivePanel().renderImage(false));
		}

	public void copySeriesToClipboard() 
		{
		if (viewer.imagePanel.hasActiveImage(true) == false) return;
		ImageClipboard.copyImage(viewer.imagePanel.getPreviewPanel().renderSeries(false));
		}

	public void copyCurrentImageToClipboard() 
		{
		if (viewer.imagePanel.hasActiveImage(true) == false) return;
		ImageClipboard.copyImage(viewer.imagePanel.getActivePanel().captureImage());
		}

	public void copyCurrentSeriesToClipboard() 
		{
		if (viewer.imagePanel.hasActiveImage(true) == false) return;
		ImageClipboard.copyImage(viewer.imagePanel.getPreviewPanel().captureSeries());
		}

	/**
	 * Copies the whole captured screen of the image panel, whether or not an image is loaded.
	 */
	public void copyCurrentScreenToClipboard() 
		{
		ImageClipboard.copyImage(viewer.imagePanel.captureScreen());
		}

	/**
	 * Finds reports for the active image's study and opens every match. It first loads the newest
	 * structured report for the study from the local tree, then searches a NONDICOM directory by
	 * file name, accession folder, patient folder and study folder. With no match, it opens the
	 * directory itself or warns.
	 */
	public void openReports()
		{
		if (viewer.imagePanel.hasActiveImage(true) == false) return;
		DicomObject image = viewer.imagePanel.getActivePanel().getImageData().getDicomObject();
		String studyInstanceUid = image.getStudyUid();
		String patientId = image.getPatientId();
		String accessionNum = image.getAccessionNumber();

		boolean reportFound = false;
		// Try by StudyInstanceUID as primary key
		SrDocument selDoc = null;
		// SR documents are matched to the study through their parent series and its parent study,
		// comparing UIDs without regard to case.
		Vector selStudySrDocs = viewer.appConfig.getLocalTree().findRecords("SR DOCUMENT", false);
		for (int i=0; i<selStudySrDocs.size(); i++)
			{
			SrDocument srDoc = (SrDocument)selStudySrDocs.elementAt(i);
			String curDocStudyUid = ((StudyNode)(((SeriesNode)srDoc.getParent()).getParent())).getStudyUid();
			if (curDocStudyUid.equalsIgnoreCase(studyInstanceUid) == true)
				{
				reportFound = true;
				if (selDoc == null)
					{
					selDoc = srDoc;
					}
				else
					{
					// The newest report wins: a later content date, or the same date with a later
					// time. An exact tie keeps the one found first.
					if (srDoc.getContentDate().compareTo(selDoc.getContentDate()) > 0)
						{
						selDoc = srDoc;
						}
					else if (srDoc.getContentDate().equals(selDoc.getContentDate()) == true)
						{
						if (srDoc.getContentTime().compareTo(selDoc.getContentTime()) > 0)
							{
							selDoc = srDoc;
							}
						}
					}
				}
			}
		// The chosen report is turned into a display image and loaded on its own thread; the file
		// searches below still run afterwards.
		if (selDoc != null)
			{
			ImageSet reportImage = selDoc.createDisplayImage();
			Vector fileset = new Vector();
			fileset.addElement(reportImage);
			
			FilesetLoader loaderObj = new FilesetLoader(viewer, fileset, 0);
			Thread loaderThread = new Thread(loaderObj);
			loaderThread.setPriority(Thread.NORM_PRIORITY);
			loaderThread.start();
			}
		
		// Try report files named after the StudyInstanceUID in the non-DICOM directory
		File dir = new File(viewer.localEye.getBaseDirectory());
		File nonDicomDir = null;
		// A configured path is used as given; otherwise the base directory and then each parent in
		// turn are checked for a NONDICOM subdirectory, and the search gives up at the filesystem
		// root.
		if (viewer.appConfig.nonDicomPath.length() > 0)
			{
			nonDicomDir = new File(viewer.appConfig.nonDicomPath);
			}
		else
			{
			// look for a NONDICOM directory in the base directory or one of its parents
			while ((dir != null) && (nonDicomDir == null))
				{
				// A candidate is kept only if it exists and is a directory; otherwise the loop
				// moves one level up.
				nonDicomDir = new File(dir.getAbsolutePath() + "/NONDICOM");
				if ((nonDicomDir == null) ||
					(nonDicomDir.exists() == false) ||
					(nonDicomDir.isDirectory() == false))
					{
					nonDicomDir = null;
					dir = dir.getParentFile();
					}
				}
			}
		if (nonDicomDir != null)
			{
			File files[] = FileUtils.listFiles(nonDicomDir, true);
			// Names are compared without regard to case, so for study UID 1.2.3 both
			// "RPT_1.2.3.pdf" and "rpt_1.2.3.PDF" match; every matching file is opened, not just
			// the first.
			String compareFileName1 = "RPT_" + studyInstanceUid + ".txt"; 
			String compareFileName2 = "RPT_" + studyInstanceUid + ".pdf";
			String compareFileName3 = "RPT_" + studyInstanceUid + ".doc";
			String compareFileName4 = "RPT_" + studyInstanceUid + ".rtf";
			String compareFileName5 = "RPT_" + studyInstanceUid + ".wav";
			String compareFileName6 = "RPT_" + studyInstanceUid + ".mp3";
			for (int i=0; i<files.length; i++)
				{
				if ((files[i].getName().equalsIgnoreCase(compareFileName1) == true) ||
					(files[i].getName().equalsIgnoreCase(compareFileName2) == true) ||
					(files[i].getName().equalsIgnoreCase(compareFileName3) == true) ||
					(files[i].getName().equalsIgnoreCase(compareFileName4) == true) ||
					(files[i].getName().equalsIgnoreCase(compareFileName5) == true) ||
					(files[i].getName().equalsIgnoreCase(compareFileName6) == true))
					{
					reportFound = true;
					viewer.openFile(files[i]);
					}
				}
			
			
			// Try by AccessionNumber
			String accNumTmp = FileUtils.sanitizeName(patientId);
			// accNumTmp holds the sanitized patient ID and accessionNumberTmp the sanitized
			// accession number; both are used as folder names below.
			String accessionNumberTmp = FileUtils.sanitizeName(accessionNum);

			// Looks in NONDICOM/AccessionNumber/<patient ID>/<accession number>/ for Report with
			// each of four extensions, and every one found is opened.
			File file1 = new File(nonDicomDir.getAbsolutePath() + "/AccessionNumber/" + 
								  accNumTmp + "/" +
								  accessionNumberTmp + "/Report.txt");
			File file2 = new File(nonDicomDir.getAbsolutePath() + "/AccessionNumber/" + 
								  accNumTmp + "/" +
								  accessionNumberTmp + "/Report.pdf");
			File file3 = new File(nonDicomDir.getAbsolutePath() + "/AccessionNumber/" + 
					  			  accNumTmp + "/" +
					  			  accessionNumberTmp + "/Report.doc");
			File file4 = new File(nonDicomDir.getAbsolutePath() + "/AccessionNumber/" + 
					  			  accNumTmp + "/" +
					  			  accessionNumberTmp + "/Report.rtf");
			if (file1.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file1);
				}
			if (file2.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file2);
				}
			if (file3.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file3);
				}
			if (file4.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file4);
				}

			// Try by PatientID  
			file1 = new File(nonDicomDir.getAbsolutePath() + "/PatientID/" + 
							 accNumTmp + "/Report.txt");
			file2 = new File(nonDicomDir.getAbsolutePath() + "/PatientID/" + 
							 accNumTmp + "/Report.pdf");
			file3 = new File(nonDicomDir.getAbsolutePath() + "/PatientID/" + 
							 accNumTmp + "/Report.doc");
			file4 = new File(nonDicomDir.getAbsolutePath() + "/PatientID/" + 
							 accNumTmp + "/Report.rtf");
			// The same four names are then tried under NONDICOM/PatientID/<patient ID>/.
			if (file1.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file1);
				}
			if (file2.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file2);
				}
			if (file3.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file3);
				}
			if (file4.exists() == true)
				{
				reportFound = true;
				viewer.openFile(file4);
				}

			// Try by StudyInstanceUID 
			file1 = new File(nonDicomDir.getAbsolutePath() + "/StudyInstanceUID/" + 
							 studyInstanceUid + "/Report.txt");
			file2 = new File(nonDicomDir.getAbsolutePath() + "/StudyInstanceUID/" + 
							 studyInstanceUid + "/Report.pdf");
			file3 = new File(nonDicomDir.getAbsolutePath() + "/StudyInstanceUID/" + 
							 studyInstanceUid + "/Report.doc");
			file4 = new File(nonDicomDir.getAbsolutePath() + "/StudyInstanceUID/" + 
							 studyInstanceUid + "/Report.rtf");
			// The study UID goes into this path without sanitizing, so all four files are used
			// only if their canonical path stays inside the StudyInstanceUID folder; one check on
			// file1 covers all four because they share a parent.
			boolean studyUidPathValid = isWithinDirectory(new File(nonDicomDir.getAbsolutePath() + "/StudyInstanceUID"), file1);
			if ((studyUidPathValid == true) && (file1.exists() == true))
				{
				reportFound = true;
				viewer.openFile(file1);
				}
			if ((studyUidPathValid == true) && (file2.exists() == true))
				{
				reportFound = true;
				viewer.openFile(file2);
				}
			if ((studyUidPathValid == true) && (file3.exists() == true))
				{
				reportFound = true;
				viewer.openFile(file3);
				}
			if ((studyUidPathValid == true) && (file4.exists() == true))
				{
				reportFound = true;
				viewer.openFile(file4);
				}
			// With no report found, an empty NONDICOM listing gives a warning, while a non-empty
			// one opens the directory so the user can browse it.
			if (reportFound == false)
				{
				if (files.length == 0)
					{
					SwingUtils.showMessageDialog(viewer.getParentComponent(),
							 					 viewer.appConfig.messages.getString("warn.dlg.noReportForStudyWarn.msg"),
							 					 viewer.appConfig.messages.getString("warn.dlg.generic.title"),
							 					 JOptionPane.WARNING_MESSAGE,
							 					 viewer.appConfig.dialogStyle);
					}
				else
					{
		     		viewer.openFile(nonDicomDir);
					}
				}
			}
		else if (reportFound == false)
			{
			// Reached when no NONDICOM directory was found; the warning is shown only if no
			// structured report was loaded either.
			SwingUtils.showMessageDialog(viewer.getParentComponent(),
		 					 			 viewer.appConfig.messages.getString("warn.dlg.noReportForStudyWarn.msg"),
		 					 			 viewer.appConfig.messages.getString("warn.dlg.generic.title"),
		 					 			 JOptionPane.WARNING_MESSAGE,
		 					 			 viewer.appConfig.dialogStyle);
			}
		}
	
	/**
	 * Tells whether file lies inside base after both are resolved to canonical paths, so "." and
	 * ".." segments are removed first. The separator is appended so a sibling such as
	 * /a/StudyInstanceUIDX is not taken as inside /a/StudyInstanceUID. Any IOException gives
	 * false.
	 */
	private static boolean isWithinDirectory(File base, File file)
		{
		try
			{
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
			}
		catch (IOException e)
			{
			return false;
			}
		}

	/**
	 * Opens the NONDICOM directory, found the same way as in openReports, or warns when none is
	 * found.
	 */
	public void openNonDicomFiles()
		{
		File dir = new File(viewer.localEye.getBaseDirectory());
		File nonDicomDir = null;
		if (viewer.appConfig.nonDicomPath.length() > 0)
			{
			// A configured path is opened without checking that it exists.
			nonDicomDir = new File(viewer.appConfig.nonDicomPath);
			}
		else
			{
			// look for a NONDICOM directory in the base directory or one of its parents
			while ((dir != null) && (nonDicomDir == null))
				{
				nonDicomDir = new File(dir.getAbsolutePath() + "/NONDICOM");
				if ((nonDicomDir == null) ||
					(nonDicomDir.exists() == false) ||
					(nonDicomDir.isDirectory() == false))
					{
					nonDicomDir = null;
					dir = dir.getParentFile();
					}
				}
			}
		if (nonDicomDir != null)
			{
    		viewer.openFile(nonDicomDir);
			}
		else
			{
			SwingUtils.showMessageDialog(viewer.getParentComponent(),
		 								 viewer.appConfig.messages.getString("warn.dlg.noNonDicomFilesWarn.msg"),
		 								 viewer.appConfig.messages.getString("warn.dlg.generic.title"),
		 								 JOptionPane.WARNING_MESSAGE,
		 								 viewer.appConfig.dialogStyle);
			}
		}
	
	/**
	 * Selects the radio item for the stored load behaviour; any value other than 0 or 1 leaves the
	 * current selection unchanged.
	 */
	public void refreshTools()
		{
		if (viewer.settings.loadBehavior == 0)
			{
			addExistingRadio.setSelected(true);
			}
		else if (viewer.settings.loadBehavior == 1)
			{
			delExistingRadio.setSelected(true);
			}
		}
	}
