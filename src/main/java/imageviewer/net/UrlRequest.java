/*
 * Wraps one fetch from an HTTP(S), FTP or file URL behind a common read and write interface. The
 * constructor picks the backend from the protocol and sets exactly one of connection, ftpClient or
 * localFile. send then opens the matching input stream and fills contentType, contentLength and
 * contentEncoding. For uploads, beginPost or beginMultipart must run before send to open the
 * request body. The add* and finishMultipart methods write parts into it, and closeOutput must
 * follow before the reply is read.
 */
package imageviewer.net;

import renlador.ftp.FtpClient;
import renlador.ftp.FtpException;
import renlador.io.InterruptibleInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class UrlRequest {

	private URL url = null;

	private URLConnection connection = null;
	private FtpClient ftpClient = null;
	private File localFile = null;

	private InterruptibleInputStream input = null;
	private OutputStream output = null;

	private String contentType = "";
	private int contentLength = 0;
	private String contentEncoding = "";

	private static Random random = new Random();

	private String boundary = "";

	public UrlRequest(URL url) throws IOException, URISyntaxException {
		this.url = url;
		if (this.url.getProtocol().equalsIgnoreCase("FTP")) {
			ftpClient = new FtpClient();
		} else if (this.url.getProtocol().equalsIgnoreCase("FILE")) {
			localFile = new File(url.toURI());
		} else {
			connection = this.url.openConnection();
			// Asks for compressed replies, which connectHttp later decodes.
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
		}
	}

	/**
	 * Returns -1 until send has opened an input, so read loops end at once.
	 */
	public int read(byte[] buf) throws IOException {
		if (input != null)
			return input.read(buf);
		else
			return -1;
	}

	/**
	 * Writes only the low byte of the char, which is enough for the ASCII quote it is used for.
	 */
	protected void writeChar(char c) throws IOException {
		if (output != null)
			output.write(c);
	}

	protected void writeString(String s) throws IOException {
		if (output != null) {
			output.write(s.getBytes("UTF-8"));
		}
	}

	protected void writeNewline() throws IOException {
		writeString("\r\n");
	}

	protected void writeLine(String s) throws IOException {
		writeString(s);
		writeNewline();
	}

	protected String randomToken() {
		return Long.toString(random.nextLong(), 36);
	}

	/**
	 * Every part opens with "--" plus the boundary; writeFieldHeader supplies the CRLF that ends
	 * this line.
	 */
	private void writeBoundary() throws IOException {
		writeString("--");
		writeString(boundary);
	}

	private void writeFieldHeader(String name) throws IOException {
		writeNewline();
		writeString("Content-Disposition: form-data; name=\"");
		writeString(name);
		writeChar('\"');
	}

	/**
	 * Writes a text part: the boundary line, a Content-Disposition header, a blank line, then the
	 * value and CRLF. Does nothing unless an output was opened.
	 */
	public void addField(String name, String value) throws IOException {
		if (output != null) {
			writeBoundary();
			writeFieldHeader(name);
			writeNewline();
			writeNewline();
			writeLine(value);
		}
	}

	/**
	 * The part's Content-Type is guessed from the path, falling back to application/octet-stream.
	 * The raw or deflated bytes follow a blank line and end with CRLF before the next boundary.
	 */
	public void addFileStream(String name, String path, InputStream stream,
			boolean deflateStream) throws IOException {
		if (output != null) {
			writeBoundary();
			writeFieldHeader(name);
			writeString("; filename=\"");
			writeString(path);
			writeChar('\"');
			writeNewline();
			writeString("Content-Type: ");
			String type = URLConnection.guessContentTypeFromName(path);
			if (type == null) {
				type = "application/octet-stream";
			}
			writeLine(type);
			writeNewline();
			copyStream(stream, output, deflateStream);
			writeNewline();
		}
	}

	public void addFileField(String name, File file, boolean deflateStream)
			throws IOException {
		if (output != null) {
			FileInputStream input = new FileInputStream(file);
			addFileStream(name, file.getPath(), input, deflateStream);
			input.close();
		}
	}

	/**
	 * Writes the closing "--boundary--" line, so it must come after the last part.
	 */
	public void finishMultipart() throws IOException {
		writeBoundary();
		writeLine("--");
	}

	/**
	 * Copies until read returns -1. When deflating, finish flushes the remaining compressed data
	 * without closing the request stream, so later parts can still be written.
	 */
	private static void copyStream(InputStream in, OutputStream _out,
			boolean deflateStream) throws IOException {
		byte[] buf = new byte[128 * 1024];
		int size;
		int totalBytes = 0;

		OutputStream out = _out;
		if (deflateStream)
			out = new DeflaterOutputStream(_out);

		synchronized (in) {
			while ((size = in.read(buf, 0, buf.length)) >= 0) {
				out.write(buf, 0, size);
				totalBytes += size;
			}
		}

		if (out instanceof DeflaterOutputStream)
			((DeflaterOutputStream) out).finish();
		out.flush();
		out = null;
	}

	public void closeOutput() throws IOException {
		if (output != null) {
			output.close();
			output = null;
		}
	}

	/**
	 * Also closes the FTP data stream and disconnects, ignoring errors from either.
	 */
	public void closeInput() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}

		if (ftpClient != null) {
			try {
				ftpClient.closeDataStream();
				ftpClient.disconnect();
				ftpClient = null;
			} catch (Exception exc) {
			}
		}
	}

	public void close() throws IOException {
		closeOutput();
		closeInput();
	}

	public void send(int readTimeout) throws FtpException, IOException,
			URISyntaxException {
		if (connection != null) {
			connectHttp(readTimeout);
		} else if (localFile != null) {
			openFile();
		} else if (ftpClient != null) {
			connectFtp();
		}
	}

	/**
	 * contentLength defaults to 999999999 when the server gives no positive length. For an encoded
	 * reply, a numeric "Original-Content-Length" header replaces the length, so progress is
	 * measured against the decoded bytes that read returns. Deflate and gzip rewrap the stream
	 * with a decoder; other encodings are read as sent.
	 */
	private void connectHttp(int readTimeout) throws IOException {
		if (connection != null) {
			connection.setReadTimeout(readTimeout);
			InputStream stream = connection.getInputStream();
			input = new InterruptibleInputStream(stream);
			contentEncoding = "";
			contentType = "";
			contentLength = 999999999;
			if (connection.getContentType() != null)
				contentType = connection.getContentType().trim();
			if (connection.getContentLength() > 0)
				contentLength = connection.getContentLength();
			if (connection.getContentEncoding() != null) {
				contentEncoding = connection.getContentEncoding();

				String sOrigLength = connection
						.getHeaderField("Original-Content-Length");
				if (sOrigLength != null) {
					try {
						contentLength = Integer.parseInt(sOrigLength);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				if (contentEncoding.equalsIgnoreCase("deflate")) {
					input = new InterruptibleInputStream(
							new InflaterInputStream(input.getWrapped()));

				} else if (contentEncoding.equalsIgnoreCase("gzip")) {
					input = new InterruptibleInputStream(new GZIPInputStream(
							input.getWrapped()));

				}
			}
		}
	}

	/**
	 * The length is the file size, so download progress for local files is exact.
	 */
	private void openFile() throws FileNotFoundException {
		if (localFile != null) {
			FileInputStream stream = new FileInputStream(localFile);
			input = new InterruptibleInputStream(stream);
			contentEncoding = "";
			contentType = "";
			contentLength = (int) localFile.length();
		}
	}

	/**
	 * The FTP path sets no real length; the port is set only when the URL names one.
	 */
	private void connectFtp() throws FtpException, IOException,
			URISyntaxException {
		if (ftpClient != null) {
			contentEncoding = "";
			contentType = "";
			contentLength = 999999999;
			String userInfo = url.getUserInfo();
			// Null user info logs in anonymously; a single token sets only the username and keeps
			// the anonymous password.
			StringTokenizer tok = new StringTokenizer(userInfo != null ? userInfo : "", ":");
			String username = "anonymous";
			String password = "anonymous@anonymous.com";
			if (tok.hasMoreTokens())
				username = tok.nextToken();
			if (tok.hasMoreTokens())
				password = tok.nextToken();
			if (url.getPort() != -1)
				ftpClient.setPort(url.getPort());
			ftpClient.login(url.getHost(), username, password);
			// The retrieved path comes from the URI's path converted to a File path.
			input = new InterruptibleInputStream(ftpClient.retrieve(new File(url.toURI().getPath())
					.getAbsolutePath()));
		}
	}

	/**
	 * Must run before send, because the body has to be written before getInputStream issues the
	 * request. It needs a request with a URLConnection.
	 */
	public void beginPost() throws IOException {
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		output = connection.getOutputStream();
	}

	/**
	 * The boundary is 27 hyphens followed by three random base-36 tokens; a token begins with '-'
	 * when its long is negative. The same boundary goes into the Content-Type header and into
	 * every part.
	 */
	public void beginMultipart() throws IOException {
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		boundary = "---------------------------" + randomToken()
				+ randomToken() + randomToken();

		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		output = connection.getOutputStream();
	}

	public URL getUrl() {
		return url;
	}

	public URLConnection getConnection() {
		return connection;
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	public String getContentType() {
		return contentType;
	}

	public int getContentLength() {
		return contentLength;
	}

}
