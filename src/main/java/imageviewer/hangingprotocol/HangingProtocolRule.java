package imageviewer.hangingprotocol;

import java.util.Vector;

import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;

/**
 * The rule for one panel of a hanging protocol: which study it takes a series from (comparison
 * level 0 = current, 1 = first prior, 2 = second prior), the five series criteria (body part
 * examined, laterality, view position, series description, series number; match types 0 = any,
 * 1 = contains, 2 = equals) and the image grid of the panel (maximum images = columns, minimum
 * images = rows).
 */
public class HangingProtocolRule implements Cloneable {

	// Set again by HangingProtocol.addRule; null while a new protocol is being edited.
	HangingProtocol protocol = null;

	/**
	 * The panel number, from 1, that getRule looks up.
	 */
	private int number = 1;
	private int comparisonLevel = 0;

	private int firstMatchType = 0;
	private String firstMatchValue = "";
	private int secondMatchType = 0;
	private String secondMatchValue = "";
	private int thirdMatchType = 0;
	private String thirdMatchValue = "";
	private int fourthMatchType = 0;
	private String fourthMatchValue = "";
	private int fifthMatchType = 0;
	private String fifthMatchValue = "";

	private int maximumImages = 1;
	private int minimumImages = 1;

	public HangingProtocolRule(HangingProtocol protocol, int number) {
		this.protocol = protocol;
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getComparisonLevel() {
		return comparisonLevel;
	}

	public void setComparisonLevel(int comparisonLevel) {
		this.comparisonLevel = comparisonLevel;
	}

	/**
	 * Body part examined.
	 */
	public int getFirstMatchType() {
		return firstMatchType;
	}

	public void setFirstMatchType(int firstMatchType) {
		this.firstMatchType = firstMatchType;
	}

	public String getFirstMatchValue() {
		return firstMatchValue;
	}

	public void setFirstMatchValue(String firstMatchValue) {
		this.firstMatchValue = firstMatchValue;
	}

	/**
	 * Laterality.
	 */
	public int getSecondMatchType() {
		return secondMatchType;
	}

	public void setSecondMatchType(int secondMatchType) {
		this.secondMatchType = secondMatchType;
	}

	public String getSecondMatchValue() {
		return secondMatchValue;
	}

	public void setSecondMatchValue(String secondMatchValue) {
		this.secondMatchValue = secondMatchValue;
	}

	/**
	 * View position.
	 */
	public int getThirdMatchType() {
		return thirdMatchType;
	}

	public void setThirdMatchType(int thirdMatchType) {
		this.thirdMatchType = thirdMatchType;
	}

	public String getThirdMatchValue() {
		return thirdMatchValue;
	}

	public void setThirdMatchValue(String thirdMatchValue) {
		this.thirdMatchValue = thirdMatchValue;
	}

	/**
	 * Series description.
	 */
	public int getFourthMatchType() {
		return fourthMatchType;
	}

	public void setFourthMatchType(int fourthMatchType) {
		this.fourthMatchType = fourthMatchType;
	}

	public String getFourthMatchValue() {
		return fourthMatchValue;
	}

	public void setFourthMatchValue(String fourthMatchValue) {
		this.fourthMatchValue = fourthMatchValue;
	}

	/**
	 * Series number.
	 */
	public int getFifthMatchType() {
		return fifthMatchType;
	}

	public void setFifthMatchType(int fifthMatchType) {
		this.fifthMatchType = fifthMatchType;
	}

	public String getFifthMatchValue() {
		return fifthMatchValue;
	}

	public void setFifthMatchValue(String fifthMatchValue) {
		this.fifthMatchValue = fifthMatchValue;
	}

	/**
	 * Image columns of the panel.
	 */
	public int getMaximumImages() {
		return maximumImages;
	}

	public void setMaximumImages(int maximumImages) {
		this.maximumImages = maximumImages;
	}

	/**
	 * Image rows of the panel.
	 */
	public int getMinimumImages() {
		return minimumImages;
	}

	public void setMinimumImages(int minimumImages) {
		this.minimumImages = minimumImages;
	}

	/**
	 * The copy shares protocol until addRule sets it again. The other fields are ints and
	 * immutable strings, so a copy can be edited on its own. The class is Cloneable, so the catch
	 * is not reached.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * The index of the first series (ImageSeries) in the list that comes from the rule's study and
	 * meets all five criteria, read from its first image; -1 if none does. With no current study
	 * known, a rule on the current study accepts any study.
	 */
	public int findSeries(Vector seriesList) {
		// Without a protocol the study UID is blank.
		String studyUid = (protocol == null ? "" : protocol.getStudyUid(comparisonLevel).trim());
		for (int i = 0; i < seriesList.size(); i++) {
			// Only the first image is read; a series without a first frame or object is skipped.
			DicomFrame frame = ((ImageSeries) seriesList.elementAt(i)).getInstance(0);
			DicomObject object = (frame == null ? null : frame.getDicomObject());
			if (object == null)
				continue;
			// A blank UID accepts any study only at level 0. At a prior level, a blank UID matches
			// only objects whose own study UID is blank.
			if ((studyUid.length() > 0 || comparisonLevel != 0) && !studyUid.equals(object.getStudyUid().trim()))
				continue;
			// All five criteria must hold, and criteria of type 0 always pass.
			if (HangingProtocol.matches(firstMatchType, firstMatchValue, object.getBodyPartExamined())
				&& HangingProtocol.matches(secondMatchType, secondMatchValue, object.getLaterality())
				&& HangingProtocol.matches(thirdMatchType, thirdMatchValue, object.getViewPosition())
				&& HangingProtocol.matches(fourthMatchType, fourthMatchValue, object.getSeriesDescription())
				&& HangingProtocol.matches(fifthMatchType, fifthMatchValue, object.getSeriesNumber()))
				return i;
		}
		return -1;
	}
}
