package imageviewer.presets;

/**
 * Window/level preset; width defaults to 256 and center to 128, and modality starts empty, meaning
 * any modality.
 */
public class Preset {

	private String modality = "";

	private String description = "";

	private int winWidth = 256;

	private int winCenter = 128;

	public Preset(String descr, int winWidth, int winCenter) {
		this.description = descr;
		this.winWidth = winWidth;
		this.winCenter = winCenter;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return Returns the modality.
	 */
	public String getModality() {
		return modality;
	}

	/**
	 * @return Returns the winWidth.
	 */
	public int getWinWidth() {
		return winWidth;
	}

	/**
	 * @return Returns the winCenter.
	 */
	public int getWinCenter() {
		return winCenter;
	}

	public String toString() {
		return description;
	}

	/**
	 * @param modality
	 *            The modality to set.
	 */
	public void setModality(String modality) {
		this.modality = modality;
	}

	/**
	 * Equality covers all four fields; hashCode is not overridden, so equal presets may hash
	 * differently.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Preset))
			return false;
		Preset p = (Preset) obj;
		// Fails with NullPointerException if either modality or description was set to null.
		if (modality.equals(p.modality) && description.equals(p.description)
				&& winWidth == p.winWidth && winCenter == p.winCenter)
			return true;
		return false;
	}
}
