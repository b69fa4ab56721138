package imageviewer.input;

/**
 * Callback for accepting or rejecting a string value.
 */
public interface StringCallback {
	/**
	 * Called when the value is accepted.
	 * @param value the string value.
	 */
	void acceptValue(String value);

	/**
	 * Called when the value is rejected.
	 * @param value the string value.
	 */
	void rejectValue(String value);
}
