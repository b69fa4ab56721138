/*
 * Extends the device settings with film print settings such as colour, priority, medium, film size
 * and orientation, copies and density limits, each with a fixed default. readConfig first runs the
 * inherited reading, so device and print settings come from the same node, and then reads each
 * print setting by its element name, passing the current value along as for the device fields.
 */
package imageviewer.printer;

import renlador.util.XmlUtils;

import org.w3c.dom.Node;

public class PrinterConfig extends DeviceConfig {

	private boolean color = false;

	private String priority = "MED";

	private String mediumType = "BLUE FILM";

	private String filmDest = "PROCESSOR";

	private int numOfCopies = 1;

	/**
	 * The doubled backslash in the literal is a single backslash in the stored value.
	 */
	private String imageDispFormat = "STANDARD\\1,1";

	private String filmSizeId = "8INX10IN";

	private String filmOrient = "PORTRAIT";

	private String magnifType = "CUBIC";

	private String smoothType = "SMOOTH";

	private String borderDens = "BLACK";

	private String emptyImageDens = "BLACK";

	private int minDens = 0;

	private int maxDens = 300;

	private String trim = "NO";

	private String configInfo = "";

	public void readConfig(Node node) {
		super.readConfig(node);
		color = XmlUtils.getBoolean(node, "Color", color);
		priority = XmlUtils.getString(node, "Priority", priority);
		mediumType = XmlUtils.getString(node, "MediumType", mediumType);
		filmDest = XmlUtils.getString(node, "FilmDest", filmDest);
		numOfCopies = XmlUtils.getInt(node, "NumOfCopies", numOfCopies);
		imageDispFormat = XmlUtils
				.getString(node, "ImageDispFormat", imageDispFormat);
		filmSizeId = XmlUtils.getString(node, "FilmSizeID", filmSizeId);
		filmOrient = XmlUtils.getString(node, "FilmOrient", filmOrient);
		magnifType = XmlUtils.getString(node, "MagnifType", magnifType);
		smoothType = XmlUtils.getString(node, "SmoothType", smoothType);
		borderDens = XmlUtils.getString(node, "BorderDens", borderDens);
		emptyImageDens = XmlUtils.getString(node, "EmptyImageDens",
				emptyImageDens);
		minDens = XmlUtils.getInt(node, "MinDens", minDens);
		maxDens = XmlUtils.getInt(node, "MaxDens", maxDens);
		trim = XmlUtils.getString(node, "Trim", trim);
		configInfo = XmlUtils.getString(node, "ConfigInfo", configInfo);
	}
}
