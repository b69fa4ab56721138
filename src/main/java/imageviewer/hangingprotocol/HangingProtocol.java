package imageviewer.hangingprotocol;

import imageviewer.ImageViewer;

import java.util.Vector;

import renlador.model.SeriesNode;
import renlador.model.StudyNode;

/**
 * A hanging protocol: which studies it applies to (modality and study description), the series
 * grid it sets (columns and rows), its per-panel rules and the mouse tools it may set. The fields
 * keep the names the settings and the editor use: the series description and its match type hold
 * the modality, the third and fourth match types the grid columns and rows, selectable and
 * visible the loading of the first and second prior study, enabled automatic hanging (series in
 * loading order, no rules) and selected the setting of the mouse tools.
 * Match types are 0 = any value, 1 = contains, 2 = equals.
 */
public class HangingProtocol {

	private ImageViewer viewer = null;

	private String name = "";

	private String seriesDescription = "";
	private int seriesMatchType = 0;
	private String studyDescription = "";
	private int studyMatchType = 0;
	/**
	 * With these defaults the series grid is 1x1.
	 */
	private int thirdMatchType = 1;
	private int fourthMatchType = 1;

	private boolean selectable = false;
	private boolean visible = false;
	private boolean enabled = true;
	private boolean selected = false;

	private String leftToolName = "SelectStack";
	private String rightToolName = "WindowLevel";
	private String wheelToolName = "SelectStack";

	private Vector rules = new Vector();

	// The study being loaded and the priors found for it; a rule's comparison level picks one.
	private String studyUid = "";
	private String prior1StudyUid = "";
	private String prior2StudyUid = "";

	public HangingProtocol(ImageViewer viewer, String name) {
		this.viewer = viewer;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name, as the protocol selection combo shows it.
	 */
	public String toString() {
		return name;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}

	public int getSeriesMatchType() {
		return seriesMatchType;
	}

	public void setSeriesMatchType(int seriesMatchType) {
		this.seriesMatchType = seriesMatchType;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	public int getStudyMatchType() {
		return studyMatchType;
	}

	public void setStudyMatchType(int studyMatchType) {
		this.studyMatchType = studyMatchType;
	}

	/**
	 * The number of series columns.
	 */
	public int getThirdMatchType() {
		return thirdMatchType;
	}

	public void setThirdMatchType(int thirdMatchType) {
		this.thirdMatchType = thirdMatchType;
	}

	/**
	 * The number of series rows.
	 */
	public int getFourthMatchType() {
		return fourthMatchType;
	}

	public void setFourthMatchType(int fourthMatchType) {
		this.fourthMatchType = fourthMatchType;
	}

	/**
	 * True if the first prior study is loaded too.
	 */
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * True if the second prior study is loaded too.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * True for automatic hanging.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True if the protocol sets the mouse tools.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getLeftToolName() {
		return leftToolName;
	}

	public void setLeftToolName(String leftToolName) {
		this.leftToolName = leftToolName;
	}

	public String getRightToolName() {
		return rightToolName;
	}

	public void setRightToolName(String rightToolName) {
		this.rightToolName = rightToolName;
	}

	public String getWheelToolName() {
		return wheelToolName;
	}

	public void setWheelToolName(String wheelToolName) {
		this.wheelToolName = wheelToolName;
	}

	/**
	 * This is the live list, so changes to it change the protocol.
	 */
	public Vector getRules() {
		return rules;
	}

	/**
	 * Adds the rule and makes this its protocol; the editor builds rules before a new protocol
	 * exists, and copies of the rules of an edited one.
	 */
	public void addRule(HangingProtocolRule rule) {
		// Set before adding, so findSeries reads this protocol's study UIDs.
		rule.protocol = this;
		rules.addElement(rule);
	}

	public void clearRules() {
		rules.removeAllElements();
	}

	/**
	 * The rule for the given panel number (from 1), or null.
	 */
	public HangingProtocolRule getRule(int number) {
		// If two rules share a number, the first one wins.
		for (int i = 0; i < rules.size(); i++) {
			HangingProtocolRule rule = (HangingProtocolRule) rules.elementAt(i);
			if (rule.getNumber() == number)
				return rule;
		}
		return null;
	}

	/**
	 * True without rules: the series then hang in loading order.
	 */
	public boolean isEmpty() {
		return rules.isEmpty();
	}

	public void setStudyUid(String studyUid) {
		this.studyUid = studyUid;
	}

	public void setPrior1StudyUid(String prior1StudyUid) {
		this.prior1StudyUid = prior1StudyUid;
	}

	public void setPrior2StudyUid(String prior2StudyUid) {
		this.prior2StudyUid = prior2StudyUid;
	}

	/**
	 * The study a rule of the given comparison level takes its series from: 0 = the current study,
	 * 1 = the first prior, 2 = the second prior.
	 */
	String getStudyUid(int comparisonLevel) {
		// Any other level gives the current study.
		if (comparisonLevel == 1)
			return prior1StudyUid;
		else if (comparisonLevel == 2)
			return prior2StudyUid;
		return studyUid;
	}

	/**
	 * True if the study has the protocol's modality (in one of its series) and study description.
	 * It decides both which protocols apply to a study and which older studies are its priors.
	 */
	public boolean matchesPrior(StudyNode study) {
		// The study description is checked first. With series match type 0 the series are not
		// walked; otherwise a study without series fails.
		if (!matches(studyMatchType, studyDescription, study.getStudyDescription()))
			return false;
		if (seriesMatchType == 0)
			return true;
		Vector series = study.getChildrenOfType("SERIES", false);
		for (int i = 0; i < series.size(); i++) {
			if (matches(seriesMatchType, seriesDescription, ((SeriesNode) series.elementAt(i)).getModality()))
				return true;
		}
		return false;
	}

	/**
	 * True once every rule of the grid has found its series among the loaded ones, taking them in
	 * panel order as the image grid does; until then the loader applies the protocol again for
	 * each image.
	 */
	public boolean isReady() {
		// This is a copy, so a series taken for one panel leaves the viewer's list untouched. Each
		// series serves at most one panel.
		Vector available = (Vector) viewer.appConfig.getSeriesList().clone();
		// For example, a 2x2 grid checks panels 1 to 4. A panel without a rule needs no series,
		// and a grid with 0 columns or rows is ready at once.
		for (int number = 1; number <= thirdMatchType * fourthMatchType; number++) {
			HangingProtocolRule rule = getRule(number);
			if (rule != null) {
				int index = rule.findSeries(available);
				if (index < 0)
					return false;
				available.removeElementAt(index);
			}
		}
		return true;
	}

	/**
	 * Compares a value with the expected one by match type, ignoring case and surrounding blanks.
	 */
	static boolean matches(int matchType, String expected, String value) {
		if (matchType == 0)
			return true;
		// Null counts as blank. With contains, a blank expected value matches every value.
		String wanted = (expected == null ? "" : expected.trim().toUpperCase());
		String actual = (value == null ? "" : value.trim().toUpperCase());
		if (matchType == 1)
			return actual.indexOf(wanted) >= 0;
		// Any match type other than 0 and 1 compares as equals.
		return actual.equals(wanted);
	}
}
