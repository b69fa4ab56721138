package imageviewer.util;

import imageviewer.ImageViewer;

import javax.swing.JOptionPane;

/**
 * This class is used to determine version and edition information.
 */
public class AppInfo
{
	/**
	 * Edition 1 turns on the demo-expiry check in checkDemoExpired.
	 */
	private static int edition = 8; //< Product edition: 1 = demo version.

	private static String productCode = "00000";

	private static int featureMask = 2038;

	//Num of times demo version was launched
	private static int demoUsageCount = 0;

	//Parameters used for product data
	public static String version = "5.3.0";
	public static String fileNamePrefix = "LocEye_";

	//Strings specific for localeye
	public static String productName = "LocalEye Viewer";

	public static int getEdition(){ return(edition); }

	/**
	 * A feature counts as present if any of its bits are set in featureMask.
	 */
	public static boolean hasFeature(int feature){ return((featureMask & feature) != 0); }

	public static void incrementDemoCount() { demoUsageCount++; }

	public static void resetDemoCount() { demoUsageCount = 0; }

	public static boolean checkDemoExpired(ImageViewer viewer)
	{
		//Check expiration for demo version
		if(edition == 1)
		{
			//Check how many times component was launched
			if(AppInfo.demoUsageCount >= 3)
			{
				//Show warning
				SwingUtils.showMessageDialog(viewer.getParentComponent(), viewer.appConfig.messages.getString("warn.dlg.demoVersionShutdownWarn.msg"), viewer.appConfig.messages.getString("warn.dlg.generic.title"), JOptionPane.WARNING_MESSAGE, viewer.appConfig.dialogStyle);

				//Close window
				if(viewer.appConfig.exitOnFinish){ System.exit(0); }
				// If exitOnFinish is set, the process exits before this point. Otherwise the
				// applet is stopped and destroyed, and false is returned.
				viewer.applet.stop();
				viewer.applet.destroy();
				return(false);
			}
		}
		return(true);
	}
}
