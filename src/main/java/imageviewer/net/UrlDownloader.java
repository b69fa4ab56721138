/*
 * Opens URL requests through UrlRequest, writes optional form or multipart bodies, and reads the
 * replies into memory or into a local file with progress reports. There are two ways to use it.
 * openConnection parses an embedded POST flag and sends at once. Otherwise a caller opens with
 * openPost or openMultipart, writes the body with writeFormFields or writeMultipartFields, then
 * calls send, reads and closes. downloadFile and fetchBytes wrap these steps and turn failures
 * into false or an empty array. downloadFile also records a downloaded network file as a redirect
 * in the viewer's settings store.
 */
package imageviewer.net;

import renlador.ftp.FtpException;
import renlador.listener.Cancellable;
import renlador.listener.ProgressListener;

import imageviewer.ImageViewer;
import imageviewer.util.FileIndex;
import imageviewer.util.SwingUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

public class UrlDownloader {

	private static boolean enabled = false;

	/**
	 * Connects to a URL.
	 */
	public static UrlRequest openConnection(ImageViewer viewer, String uri)
			throws FtpException, IOException, URISyntaxException {
		String smallUri = uri;
		String postData = "";
		boolean doPost = false;
		ByteArrayOutputStream postStream = null;

		if (smallUri.indexOf("&post=true") != -1) {
			doPost = true;
			int iQuest = smallUri.indexOf('?');
			if (iQuest != -1) {
				postData = smallUri.substring(iQuest + 1);
				smallUri = smallUri.substring(0, iQuest);
			}
		}

		URL url = new URL(null, smallUri);

		// attempt to resolve URL
		url = viewer.settingsStore.resolveUrl(url, (String) null);

		// A file URL gives a UrlRequest with no URLConnection, so there is nothing to write a body
		// to and it is simply opened as a file.
		if (FileIndex.isFileUrl(url))
			doPost = false;

		UrlRequest request = new UrlRequest(url);

		if (doPost) {
			request.beginPost();
			OutputStreamWriter stream = new OutputStreamWriter(request
					.getOutputStream());
			stream.write(postData);
			stream.flush();
			stream.close();
		}
		// Sending comes after the body writer is closed; send opens the reply stream that the read
		// helpers consume.
		request.send(viewer.appConfig.readTimeout);

		return request;
	}

	public static UrlRequest openPost(ImageViewer viewer, String uri)
			throws IOException, URISyntaxException {
		URL url = new URL(null, uri);
		UrlRequest request = new UrlRequest(url);
		request.beginPost();
		return request;
	}

	public static UrlRequest openMultipart(ImageViewer viewer, String uri)
			throws IOException, URISyntaxException {
		URL url = new URL(null, uri);
		UrlRequest request = new UrlRequest(url);
		request.beginMultipart();
		return request;
	}

	/**
	 * Joins every property as URL-encoded key=value pairs separated by '&', in whatever order
	 * Properties.keys yields. It then closes the output so the request is ready for send. An empty
	 * Properties writes an empty body.
	 */
	public static void writeFormFields(UrlRequest request, Properties fields)
			throws IOException {
		String listString = "";
		Enumeration enum1 = fields.keys();

		while (enum1.hasMoreElements()) {
			String key = (String) enum1.nextElement();
			String value = fields.getProperty(key);

			if (listString.length() > 0) {
				listString += "&";
			}

			String encKey = URLEncoder.encode(key, "UTF-8");
			String encValue = URLEncoder.encode(value, "UTF-8");
			listString += encKey + "=" + encValue;
		}

		OutputStreamWriter stream = new OutputStreamWriter(request
				.getOutputStream());
		stream.write(listString);
		stream.flush();
		stream.close();
		request.closeOutput();
	}

	/**
	 * A key starting "file.deflate." attaches that file deflated, under the rest of the key:
	 * "file.deflate.scan" sends field "scan". A key starting "file." attaches the file as is, and
	 * any other key becomes a text field. The closing boundary follows the last field.
	 */
	public static void writeMultipartFields(UrlRequest request,
			Properties fields) throws IOException {
		Enumeration enum1 = fields.keys();
		while (enum1.hasMoreElements()) {
			String key = (String) enum1.nextElement();
			String value = fields.getProperty(key);

			if (key.startsWith("file.deflate.")) {
				request.addFileField(key.substring(13), new File(value), true);
			} else if (key.startsWith("file.")) {
				request.addFileField(key.substring(5), new File(value), false);
			} else {
				request.addField(key, value);
			}
		}

		request.finishMultipart();
		request.closeOutput();
	}

	/**
	 * Stops when read returns 0 or less, including the -1 that UrlRequest gives when send has
	 * opened no input.
	 */
	public static byte[] readBytes(UrlRequest request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[128 * 1024];
		int count = 0;
		while ((count = request.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
		out.close();
		return out.toByteArray();
	}

	/**
	 * Each line is re-ended with "\n", so CRLF replies come back with plain newlines, and a final
	 * newline is added even if the reply lacked one.
	 */
	public static String readText(UrlRequest request) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				request.getInputStream(), "UTF-8"));
		StringBuffer sb = new StringBuffer("");
		String line = "";
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Deletes any existing target file and creates missing parent directories first. Returns false
	 * if the file cannot be newly created, or on cancel, which also removes the partial file.
	 */
	public static boolean downloadToFile(UrlRequest request,
			String fileOutput, ProgressListener listener, int startPct,
			int endPct, String pctDescr, Cancellable task) throws IOException {
		File fileOut = new File(fileOutput);
		if (fileOut.exists())
			fileOut.delete();
		String dir = fileOut.getParent();
		if (dir != null) {
			File dirPath = new File(dir);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
		}

		byte[] buf = new byte[128 * 1024];

		if (fileOut.createNewFile()) {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(fileOut));

			int count = 0;
			int pctLastUpdate = 0;
			while ((count = request.read(buf)) > 0) {
				out.write(buf, 0, count);
				pctLastUpdate += count;

				if (listener != null) {
					// 999999999 is passed on when UrlRequest left its length at that value, which
					// is how it marks an unknown length. Otherwise progress is scaled into
					// startPct..endPct: with 10..50, a length of 1000 and 500 bytes read, 10 + 0.5
					// * 40 = 30.
					int pctComplete = 999999999;
					if (request.getContentLength() != 999999999
							&& request.getContentLength() > 0) {
						pctComplete = (int) (startPct + ((double) pctLastUpdate / (double) request
								.getContentLength()) * (endPct - startPct));
					}
					listener.onWarning(pctComplete, pctDescr);
				}

				if (task != null && task.isCancelled())
					break;
			}

			// The listener gets endPct after the loop, also after a cancel.
			if (listener != null) {
				listener.onWarning(endPct, pctDescr);
			}

			out.close();

			if (task != null && task.isCancelled()) {
				fileOut.delete();
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns false on any exception, showing a localized error dialog only when allowDisplay is
	 * set. A missing file gets its own message, prefixed with the exception text.
	 */
	public static boolean downloadFile(ImageViewer viewer, String uri,
			String fileOutput, ProgressListener listener, int startPct,
			int endPct, String pctDescr, Cancellable task, boolean allowDisplay) {

		boolean success = false;

		UrlRequest request = null;
		try {
			request = openConnection(viewer, uri);
			success = downloadToFile(request, fileOutput, listener, startPct,
					endPct, pctDescr, task);
			request.close();

			// Only network downloads are recorded, mapping the fetched URL to the saved file's
			// file URL.
			if (success && !FileIndex.isFileUrl(request.getUrl())) {
				File fileOut = new File(fileOutput);
				viewer.settingsStore.addRedirect(request.getUrl(), fileOut
						.toURI().toURL());
			}

		} catch (FileNotFoundException exc) {
			exc.printStackTrace();
			if (allowDisplay)
				SwingUtils.showMessageDialog(viewer.getParentComponent(), exc
						.getMessage()
						+ ": "
						+ viewer.appConfig.messages
								.getString("err.dlg.fileNotFoundExc.msg"), viewer.appConfig.messages
						.getString("err.dlg.fileNotFoundExc.title"),
						JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
			return false;
		} catch (Exception exc) {
			exc.printStackTrace();
			if (allowDisplay)
				SwingUtils
						.showMessageDialog(viewer.getParentComponent(),
								viewer.appConfig.messages
										.getString("err.dlg.unableToDownloadFileExc.msg"),
								viewer.appConfig.messages
										.getString("err.dlg.unableToDownloadFileExc.title"),
								JOptionPane.ERROR_MESSAGE, viewer.appConfig.dialogStyle);
			return false;
		}

		// A cancel seen after the download still yields false.
		if (task != null && task.isCancelled())
			return false;

		return success;
	}

	/**
	 * Failures are printed and become an empty array, so an error looks like an empty reply to
	 * callers.
	 */
	public static byte[] fetchBytes(ImageViewer viewer, String uri) {
		UrlRequest request = null;
		try {
			request = openConnection(viewer, uri);
			byte[] bytes = readBytes(request);
			request.close();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new byte[0];
	}

	/**
	 * Unlike fetchBytes, exceptions reach the caller.
	 */
	public static byte[] postBytes(ImageViewer viewer, String uri,
			Properties formFields) throws FtpException, IOException,
			URISyntaxException {
		UrlRequest request = openPost(viewer, uri);
		writeFormFields(request, formFields);
		request.send(viewer.appConfig.readTimeout);
		byte[] bytes = readBytes(request);
		request.close();
		return bytes;
	}

	/**
	 * Errors from disconnect are ignored, and connections of other types are left untouched.
	 */
	public static void disconnectQuietly(URLConnection conn) {
		try {
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.disconnect();
			} else if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpConn = (HttpsURLConnection) conn;
				httpConn.disconnect();
			}
		} catch (Exception exc) {
		}
	}
}
