/*
 * A dockable toolbar of navigation and cine playback buttons. Each button is set up through the
 * viewer's configureButton with this toolbar as its listener, and actionPerformed routes a click
 * by its source to the active image panel, the preview panel or the viewer's playback methods.
 * Settings flags decide which buttons are added. Enabled states change through refreshView
 * (playback running), updateLayout and syncViews (idle) and the enable/disable methods, and the
 * can* queries read those states back.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;
import imageviewer.display.ImagePanel;
import imageviewer.display.PreviewPanel;
import imageviewer.util.SwingUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import com.minerix.widget.HoverButton;
import com.minerix.widget.ToggleActionButton;
import com.minerix.widget.AdaptiveToolBar;

public class NavigationToolBar extends AdaptiveToolBar implements
		ActionListener {

	/**
	 * Supplies settings, localized messages, layout areas and image panels; it is assigned in the
	 * constructor before buildToolBar reads it.
	 */
	private ImageViewer viewer = null;
	private HoverButton nextFrameButton = new HoverButton();
	private HoverButton prevFrameButton = new HoverButton();
	private ToggleActionButton autoSyncButton = new ToggleActionButton();
	private ToggleActionButton manualSyncButton = new ToggleActionButton();
	private HoverButton nextSceneButton = new HoverButton();
	private HoverButton prevSceneButton = new HoverButton();
	private HoverButton nextSeriesButton = new HoverButton();
	private HoverButton prevSeriesButton = new HoverButton();
	private HoverButton nextStudyButton = new HoverButton();
	private HoverButton prevStudyButton = new HoverButton();
	private HoverButton nextStudyWLButton = new HoverButton();
	private HoverButton prevStudyWLButton = new HoverButton();
	private HoverButton nextPatientButton = new HoverButton();
	private HoverButton prevPatientButton = new HoverButton();
	private HoverButton playButton = new HoverButton();
	private HoverButton stopButton = new HoverButton();
	private HoverButton settingsButton = new HoverButton();

	/**
	 * Both icons are loaded in buildToolBar and swapped onto playButton, so the one button shows
	 * either play or pause.
	 */
	private ImageIcon playIcon = null;
	private ImageIcon pauseIcon = null;
	/**
	 * True while playback counts as running. refreshView sets it, updateLayout and syncViews clear
	 * it, and the play handler and canStartPlayback/canPausePlayback read it.
	 */
	private boolean playing = false;

	public NavigationToolBar(ImageViewer imageViewer) {
		viewer = imageViewer;
		buildToolBar();
	}

	private void buildToolBar() {
		setFloatable(true);
		setRollover(true);
		// Sizes scale from a 30-pixel base and the int cast truncates: with iconScale 1.5 the
		// buttons are 45x45 and the settings button 73x45, since 49 * 1.5 = 73.5.
		Dimension currentSize = new Dimension((int)(30*viewer.settings.iconScale),(int)(30*viewer.settings.iconScale));
		Dimension biggerSize = new Dimension((int)(49*viewer.settings.iconScale),(int)(30*viewer.settings.iconScale));
		
		viewer.configureButton(prevFrameButton, null,"navigation.prevFrameCaption", 
			currentSize,"PrevImage.png", true, true, this);
		viewer.configureButton(nextFrameButton, null,"navigation.nextFrameCaption", 
				currentSize,"NextImage.png", true, true, this);
		viewer.configureButton(autoSyncButton, null,"navigation.autoSyncSeriesCaption", 
				currentSize,"AutoSyncScroll.png", true, true, this);
		viewer.configureButton(manualSyncButton, null,"navigation.manualSyncSeriesCaption", 
				currentSize,"ManualSyncScroll.png", true, true, this);
		viewer.configureButton(prevSceneButton, null,"navigation.prevSceneCaption", 
				currentSize,"PrevScene.png", true, true, this);
		viewer.configureButton(nextSceneButton, null,"navigation.nextSceneCaption", 
				currentSize,"NextScene.png", true, true, this);
		viewer.configureButton(prevSeriesButton, null,"navigation.prevSeriesCaption", 
				currentSize,"PrevSeries.png", true, true, this);
		viewer.configureButton(nextSeriesButton, null,"navigation.nextSeriesCaption", 
				currentSize,"NextSeries.png", true, true, this);
		viewer.configureButton(prevStudyButton, null,"navigation.prevStudyCaption", 
				currentSize,"PrevStudy.png", true, true, this);
		viewer.configureButton(nextStudyButton, null,"navigation.nextStudyCaption", 
				currentSize,"NextStudy.png", true, true, this);
		viewer.configureButton(prevStudyWLButton, null,"navigation.prevStudyWLCaption", 
				currentSize,"PrevStudyWL.png", true, true, this);
		viewer.configureButton(nextStudyWLButton, null,"navigation.nextStudyWLCaption", 
				currentSize,"NextStudyWL.png", true, true, this);
		viewer.configureButton(prevPatientButton, null,"navigation.prevPatientCaption", 
				currentSize,"PrevPatient.png", true, true, this);
		viewer.configureButton(nextPatientButton, null,"navigation.nextPatientCaption", 
				currentSize,"NextPatient.png", true, true, this);
		viewer.configureButton(playButton, null,"operation.cineMovie.playCaption", 
				currentSize,"PlayMovie.png", true, true, this);
		viewer.configureButton(stopButton, null,"operation.cineMovie.stopCaption", 
				currentSize,"StopMovie.png", true, true, this);
		viewer.configureButton(settingsButton, null,"operation.cineMovie.settingsCaption", 
				biggerSize,"CineSettings.png", true, true, this);
		// Stop starts disabled and is only enabled once playback begins in refreshView.
		stopButton.setEnabled(false);

		playIcon = SwingUtils.loadScaledIcon("PlayMovie.png", viewer.settings.iconScale);
		pauseIcon = SwingUtils.loadScaledIcon("PauseMovie.png", viewer.settings.iconScale);

		// This call must come after the icons are loaded just above, because it sets the play
		// icon; it also gives every button its initial idle enabled state.
		syncViews();
		// each button group is only added when enabled in the settings
		if (viewer.settings.enableFrameNavig) {
			add(prevFrameButton);
			add(nextFrameButton);
		}
		if(viewer.settings.enableImageSync) {
			add(autoSyncButton);
			add(manualSyncButton);
		}
		if(viewer.settings.enableSceneNavig) {
			add(prevSceneButton);
			add(nextSceneButton);
		}
		if (viewer.settings.enableSeriesNavig) {
			add(prevSeriesButton);
			add(nextSeriesButton);
		}
		if (viewer.settings.enableStudyNavig) {
			add(prevStudyButton);
			add(nextStudyButton);
		}
		if (viewer.settings.enablePatientNavig) {
			add(prevPatientButton);
			add(nextPatientButton);
		}
		if (viewer.settings.enableCineMode) {
			addSeparator(new Dimension(16, 16));
			add(playButton);
			add(stopButton);
			add(settingsButton);
		}
	}

	public void actionPerformed(ActionEvent event) {
		ImagePanel iPanel = viewer.imagePanel.getActivePanel();
		PreviewPanel prevPanel = viewer.imagePanel.getPreviewPanel();

		// Frame stepping needs a preview panel. With either sync mode on, the step goes to the
		// whole image panel through stepBack with a signed count (-1 back, +1 forward) instead of
		// to the preview panel.
		if (event.getSource().equals(prevFrameButton)) {
			if (prevPanel != null) {
				if (isSyncScrollEnabled() || isSyncStackEnabled()) {
					viewer.imagePanel.stepBack(iPanel, -1, false);
				} else {
					prevPanel.stepBack(iPanel, 1, false);
				}
			}
		} else if (event.getSource().equals(nextFrameButton)) {
			if (prevPanel != null) {
				if (isSyncScrollEnabled() || isSyncStackEnabled()) {
					viewer.imagePanel.stepBack(iPanel, 1, false);
				} else {
					prevPanel.stepForward(iPanel, 1, false);
				}

			}
		} else if (event.getSource().equals(autoSyncButton)) {
			// The two sync modes exclude each other: clicking either clears the other's selection,
			// and the clicked button's new selection decides whether its cache is built or
			// dropped.
			manualSyncButton.setSelected(false);
			if(autoSyncButton.isSelected()) {
				viewer.imagePanel.refreshCache();
			}
			else {
				viewer.imagePanel.clearCache();
			}
			
		} else if (event.getSource().equals(manualSyncButton)) {
			autoSyncButton.setSelected(false);
			if(manualSyncButton.isSelected()) {
				viewer.imagePanel.cacheImagePositions();
			}
			else {
				viewer.imagePanel.resetCache();
			}
			
		}
		else if (event.getSource().equals(prevSceneButton)) {
			if (prevPanel != null) {
				prevPanel.pageBack(iPanel, false);
			}
		} else if (event.getSource().equals(nextSceneButton)) {
			if (prevPanel != null) {
				prevPanel.pageForward(iPanel, false);
			}
		} else if (event.getSource().equals(prevSeriesButton)) {
			if (prevPanel != null) {
				prevPanel.previousSeries(false);
			}
		} else if (event.getSource().equals(nextSeriesButton)) {
			if (prevPanel != null) {
				prevPanel.nextSeries(false);
			}
		} else if (event.getSource().equals(prevStudyButton)) {
			// Study and patient moves go straight to the image panel and need no preview panel;
			// the WL variants below pass true where these pass false.
			viewer.imagePanel.previousStudy(false);
		} else if (event.getSource().equals(nextStudyButton)) {
			viewer.imagePanel.nextStudy(false);
		} else if (event.getSource().equals(prevStudyWLButton)) {
			viewer.imagePanel.previousStudy(true);
		} else if (event.getSource().equals(nextStudyWLButton)) {
			viewer.imagePanel.nextStudy(true);
		} else if (event.getSource().equals(prevPatientButton)) {
			viewer.imagePanel.previousPatient();
		} else if (event.getSource().equals(nextPatientButton)) {
			viewer.imagePanel.nextPatient();
		} else if (event.getSource().equals(playButton)) {
			// The same button starts or pauses; the toolbar's own state changes through
			// refreshView and updateLayout, not here.
			if (playing) {
				viewer.pausePlayback();
			} else {
				viewer.startPlayback();
			}
		} else if (event.getSource().equals(stopButton)) {
			viewer.stopPlayback();
		} else if (event.getSource().equals(settingsButton)) {
			// The dialog is made visible first and then placed next to the settings button.
			viewer.resultsDialog.setVisible(true);
			viewer.resultsDialog.setLocationRelativeTo(settingsButton);
		}
	}

	// side the toolbar is docked at, as SwingConstants values (north, south, east, west)
	public int getDockEdge() {
		// The areas are checked north, south, east, west and the first one holding this toolbar
		// wins; when none holds it, the edge falls back to north (1).
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1) {
			return 1;
		} else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1) {
			return 5;
		} else if (viewer.layout.getEastArea().rowIndexOf(this) != -1) {
			return 3;
		} else if (viewer.layout.getWestArea().rowIndexOf(this) != -1) {
			return 7;
		} else
			return 1;
	}

	public int getDockRow() {
		// Returns the row inside the area found in the same order as getDockEdge, or 2 when the
		// toolbar is in no area.
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1) {
			return viewer.layout.getNorthArea().rowIndexOf(this);
		} else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1) {
			return viewer.layout.getSouthArea().rowIndexOf(this);
		} else if (viewer.layout.getEastArea().rowIndexOf(this) != -1) {
			return viewer.layout.getEastArea().rowIndexOf(this);
		} else if (viewer.layout.getWestArea().rowIndexOf(this) != -1) {
			return viewer.layout.getWestArea().rowIndexOf(this);
		} else
			return 2;
	}

	public int getDockIndex() {
		// The area is still found with rowIndexOf, but the result is the toolbar's position from
		// indexOf, and 0 when it is in no area.
		if (viewer.layout.getNorthArea().rowIndexOf(this) != -1) {
			return viewer.layout.getNorthArea().indexOf(this);
		} else if (viewer.layout.getSouthArea().rowIndexOf(this) != -1) {
			return viewer.layout.getSouthArea().indexOf(this);
		} else if (viewer.layout.getEastArea().rowIndexOf(this) != -1) {
			return viewer.layout.getEastArea().indexOf(this);
		} else if (viewer.layout.getWestArea().rowIndexOf(this) != -1) {
			return viewer.layout.getWestArea().indexOf(this);
		} else
			return 0;
	}

	/**
	 * Each can* query reflects a button's enabled state, so its answer follows the last
	 * refreshView, syncViews or enable/disable call.
	 */
	public boolean canStepBack() {
		return prevFrameButton.isEnabled();
	}

	public boolean canStepForward() {
		return nextFrameButton.isEnabled();
	}

	public boolean canPageBack() {
		return prevSceneButton.isEnabled();
	}

	public boolean canPageForward() {
		return nextSceneButton.isEnabled();
	}

	public boolean canStartPlayback() {
		// Play and pause share playButton; the playing flag splits them, so at most one of
		// canStartPlayback and canPausePlayback is true.
		return playButton.isEnabled() && !playing;
	}

	public boolean canPausePlayback() {
		return playButton.isEnabled() && playing;
	}

	public boolean canStopPlayback() {
		return stopButton.isEnabled();
	}
	public boolean isSyncScrollEnabled() {
		return autoSyncButton.isSelected();
	}
	public boolean isSyncStackEnabled() {
		return manualSyncButton.isSelected();
	}
	public void repaintView() {
		// The patient buttons follow the query/retrieve level, compared without case:
		// "patientroot" enables them and any other value disables them.
		prevPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		nextPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
	}

	/**
	 * Only the study, worklist study and patient buttons change here; the frame, scene, series,
	 * sync and cine buttons keep their state.
	 */
	public void disableTools() {
		nextStudyButton.setEnabled(false);
		prevStudyButton.setEnabled(false);
		nextStudyWLButton.setEnabled(false);
		prevStudyWLButton.setEnabled(false);
		nextPatientButton.setEnabled(false);
		prevPatientButton.setEnabled(false);
	}

	/**
	 * The plain study buttons always come back, the worklist buttons need worklistEnabled, and the
	 * patient buttons need a PatientRoot level.
	 */
	public void enableTools() {
		nextStudyButton.setEnabled(true);
		prevStudyButton.setEnabled(true);
		nextStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		prevStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		nextPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		prevPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
	}

	/**
	 * Sets the same six buttons to the same states as disableTools.
	 */
	public void disableAll() {
		nextStudyButton.setEnabled(false);
		prevStudyButton.setEnabled(false);
		nextStudyWLButton.setEnabled(false);
		prevStudyWLButton.setEnabled(false);
		nextPatientButton.setEnabled(false);
		prevPatientButton.setEnabled(false);
	}

	/**
	 * Gives the same result as enableTools.
	 */
	public void enableAll() {
		nextStudyButton.setEnabled(true);
		prevStudyButton.setEnabled(true);
		nextStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		prevStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		nextPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		prevPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
	}

	/**
	 * Sets the same six buttons to the same states as disableTools.
	 */
	public void disableControls() {
		nextStudyButton.setEnabled(false);
		prevStudyButton.setEnabled(false);
		nextStudyWLButton.setEnabled(false);
		prevStudyWLButton.setEnabled(false);
		nextPatientButton.setEnabled(false);
		prevPatientButton.setEnabled(false);
	}

	/**
	 * Gives the same result as enableTools.
	 */
	public void enableLayout() {
		nextStudyButton.setEnabled(true);
		prevStudyButton.setEnabled(true);
		nextStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		prevStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		nextPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		prevPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
	}

	/**
	 * Puts the toolbar into playback state: every navigation and sync button is disabled,
	 * playButton turns into a pause button and stop becomes available, while the play and settings
	 * buttons keep their enabled state so playback can still be paused or adjusted.
	 */
	public void refreshView() {
		nextFrameButton.setEnabled(false);
		prevFrameButton.setEnabled(false);
		autoSyncButton.setEnabled(false);
		manualSyncButton.setEnabled(false);
		nextSceneButton.setEnabled(false);
		prevSceneButton.setEnabled(false);
		nextSeriesButton.setEnabled(false);
		prevSeriesButton.setEnabled(false);
		nextStudyButton.setEnabled(false);
		prevStudyButton.setEnabled(false);
		nextStudyWLButton.setEnabled(false);
		prevStudyWLButton.setEnabled(false);
		nextPatientButton.setEnabled(false);
		prevPatientButton.setEnabled(false);
		playButton.setToolTipText(viewer.appConfig.messages
				.getString("operation.cineMovie.pauseCaption"));
		playButton.setIcon(pauseIcon);
		playing = true;
		stopButton.setEnabled(true);
	}

	/**
	 * Only restores the play appearance and state; the navigation buttons stay as they are until
	 * syncViews is called.
	 */
	public void updateLayout() {
		playButton.setToolTipText(viewer.appConfig.messages
				.getString("operation.cineMovie.playCaption"));
		playing = false;
		playButton.setIcon(playIcon);
	}

	/**
	 * Restores the idle state, the inverse of refreshView, with worklist and patient buttons
	 * still gated by settings.
	 */
	public void syncViews() {
		nextFrameButton.setEnabled(true);
		prevFrameButton.setEnabled(true);
		autoSyncButton.setEnabled(true);
		manualSyncButton.setEnabled(true);
		nextSceneButton.setEnabled(true);
		prevSceneButton.setEnabled(true);
		nextSeriesButton.setEnabled(true);
		prevSeriesButton.setEnabled(true);
		nextStudyButton.setEnabled(true);
		prevStudyButton.setEnabled(true);
		nextStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		prevStudyWLButton.setEnabled(viewer.settings.worklistEnabled);
		nextPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		prevPatientButton.setEnabled(viewer.settings.queryRetrieveLevel.equalsIgnoreCase("PatientRoot"));
		playButton.setToolTipText(viewer.appConfig.messages
				.getString("operation.cineMovie.playCaption"));
		playButton.setIcon(playIcon);
		playing = false;
		// Stop is disabled again, so canStopPlayback stays false until the next refreshView.
		stopButton.setEnabled(false);
	}
}
