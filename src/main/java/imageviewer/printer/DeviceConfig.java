/*
 * Holds the name, host, AE title and TCP port of a remote device, starting from fixed defaults and
 * overwritten by readConfig from named values under an XML node. toString returns the device name,
 * so lists show it.
 */
package imageviewer.printer;

import renlador.util.XmlUtils;

import org.w3c.dom.Node;

public class DeviceConfig {

	protected String deviceName = "DICOM Device";

	protected String hostName = "localhost";

	protected String aeTitle = "AE_TITLE";

	protected int tcpPort = 104;

	public String toString() {
		return deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getAeTitle() {
		return aeTitle;
	}

	public void readConfig(Node node) {
		// Each lookup receives the field's current value, so the defaults declared above feed
		// every read.
		deviceName = XmlUtils.getString(node, "DeviceName", deviceName);
		hostName = XmlUtils.getString(node, "HostName", hostName);
		tcpPort = XmlUtils.getInt(node, "TcpPort", tcpPort);
		aeTitle = XmlUtils.getString(node, "AETitle", aeTitle);
	}
}
