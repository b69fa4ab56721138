// Stand-in for the viewer's web server, which is not part of this project (no registry serves it). It
// serves one folder of this machine on localhost, with nothing canned: files by path
// (gzip when asked, a "headersOnly=true" probe answered with headers only), the SOPInstanceUIDs
// retrieve as a ZIP of the folder's matching instances, the two AE-title lists from its arguments,
// the multipart DICOM upload into the folder (answers SUCCESS) and the find window's study query
// (the XML that FindDialog.queryStudies reads), reading the folder's files with renlador.
//
// Start: java -cp <build classes> localeye.server.WebServerStandIn FOLDER PORT
//           [callingAETitles=AE1,AE2] [calledAETitles=AE3,AE4]
// (PORT 0 picks a free port.) It prints the start-up keys to give the viewer.
package localeye.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import renlador.DicomObject;
import renlador.util.HtmlEscaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request, whatever its method or path, goes through dispatch, which picks the handler by
 * exact path and sends anything else to serveFile. The only state is the folder and the settings,
 * both fixed at construction, so handlers on different threads share nothing mutable. retrieve and
 * query call scan on each request and keep no index between them, so a file that upload stores is
 * found by the next query or retrieve.
 */
public class WebServerStandIn
{
   /**
    * serveFile's containment check compares canonical paths against this path; main passes it
    * already canonical.
    */
   private final File root;
   /**
    * Key=value arguments from main; of these only callingAETitles and calledAETitles are read.
    */
   private final Map<String, String> settings;

   public WebServerStandIn(File root, Map<String, String> settings)
   {
      this.root = root;
      this.settings = settings;
   }

   public static void main(String[] args) throws IOException
   {
      // Folder and port are both required; with fewer arguments the process exits with status 2.
      if (args.length < 2)
      {
         System.err.println("Usage: WebServerStandIn FOLDER PORT [callingAETitles=AE1,AE2] [calledAETitles=AE3]");
         System.exit(2);
      }
      File root = new File(args[0]).getCanonicalFile();
      if (!root.isDirectory())
         throw new IOException("Not a folder: " + root);
      Map<String, String> settings = new HashMap<String, String>();
      // Starts at 2 because args[0] is the folder and args[1] the port.
      for (int i = 2; i < args.length; i++)
      {
         int eq = args[i].indexOf('=');
         // eq > 0 skips arguments with no '=' or with nothing before it; a repeated key keeps its
         // last value.
         if (eq > 0)
            settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }

      HttpServer server = new WebServerStandIn(root, settings).start(Integer.parseInt(args[1]));
      // Reads the port back from the bound address, so with PORT 0 the printed base carries the
      // port the system actually chose.
      String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
            + server.getAddress().getPort();
      System.out.println("Stand-in web server: " + base + "/ serves " + root);
      System.out.println("Start-up keys for the viewer:");
      System.out.println("  integrationModel=query  (for the find window's query; push, the default, loads filesets and DICOMDIRs at start)");
      System.out.println("  queryStudiesURL=" + base + "/query");
      System.out.println("  queryCallingAETitlesURL=" + base + "/callingAETitles");
      System.out.println("  queryCalledAETitlesURL=" + base + "/calledAETitles");
      System.out.println("  retrieveInstArchiveURL=" + base + "/retrieve");
      System.out.println("  storeSOPInstanceURL=" + base + "/upload");
      System.out.println("  filesetDescr_N=<name> fileURL_N_M=" + base + "/<path under the folder> [sopInstUID_N_M=<UIDs>]");
      System.out.println("  dicomDirURL_N=" + base + "/<path of a DICOMDIR under the folder>");
   }

   /** Binds to the loopback address only and serves until the process ends. */
   public HttpServer start(int port) throws IOException
   {
      // Backlog 0 lets the system pick its default queue length; the loopback address keeps other
      // machines from connecting.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      // The single context "/" matches every path, so all routing is done in dispatch.
      server.createContext("/", new HttpHandler()
      {
         public void handle(HttpExchange exchange) throws IOException
         {
            try
            {
               dispatch(exchange);
            }
            catch (Exception e)
            {
               e.printStackTrace();
               // Any exception from a handler becomes a 500 with the exception's text as the body.
               sendText(exchange, 500, "ERROR: " + e);
            }
            finally
            {
               // Closing the exchange here is what ends each response, since send and sendFile
               // write the body without closing it.
               exchange.close();
            }
         }
      });
      // A cached pool serves each concurrent request on its own thread rather than on the server's
      // single dispatcher thread.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      return server;
   }

   private void dispatch(HttpExchange exchange) throws IOException
   {
      // getPath gives the decoded path, so %20 in a URL arrives here as a space.
      String path = exchange.getRequestURI().getPath();
      // The whole body is read before routing, even for GET; upload gets these raw bytes, the
      // others parse them as a form.
      byte[] body = readAll(exchange.getRequestBody());
      if (path.equals("/upload"))
      {
         upload(exchange, body);
         return;
      }
      // Query parameters come first and an urlencoded body is merged over them, so the body's
      // value wins on a shared key.
      Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      // startsWith also accepts a type with a suffix such as "; charset=UTF-8".
      if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
         form.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));

      if (path.equals("/retrieve"))
         retrieve(exchange, form);
      else if (path.equals("/callingAETitles"))
         sendAeTitles(exchange, "CallingAETitle", settings.get("callingAETitles"));
      else if (path.equals("/calledAETitles"))
         sendAeTitles(exchange, "CalledAETitle", settings.get("calledAETitles"));
      else if (path.equals("/query"))
         query(exchange, form);
      else
         serveFile(exchange, path, "true".equals(form.get("headersOnly")));
   }

   // ---- files ------------------------------------------------------------------------------------

   private void serveFile(HttpExchange exchange, String path, boolean headersOnly) throws IOException
   {
      // The path starts with '/', which File still resolves under root; canonical form removes
      // ".." and follows links, e.g. root /data and path /../etc/x give /etc/x.
      File file = new File(root, path).getCanonicalFile();
      // Requiring root plus a separator rejects /etc/x and also a sibling such as /data2/x, which
      // a bare startsWith("/data") would accept.
      if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator))
      {
         sendText(exchange, 404, "Not found: " + path);
         return;
      }
      sendFile(exchange, file, contentType(file), headersOnly);
   }

   /**
    * Sends a file with its Content-Type and Content-Length; gzip-compressed (Content-Encoding gzip,
    * the plain size in Original-Content-Length, which the viewer reads for progress) when the
    * request's Accept-Encoding names gzip. headersOnly sends the headers and no body.
    */
   private void sendFile(HttpExchange exchange, File file, String type, boolean headersOnly)
      throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      if (headersOnly)
      {
         // A length of -1 tells HttpExchange the response has no body.
         exchange.sendResponseHeaders(200, -1);
         return;
      }
      String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
      File send = file;
      // A plain substring test, so any Accept-Encoding value containing gzip, in any case, selects
      // compression.
      if (accept != null && accept.toLowerCase().contains("gzip"))
      {
         // Compressing to a temp file first makes the compressed length known before the headers,
         // which carry it as Content-Length.
         send = File.createTempFile("standin", ".gz");
         OutputStream gz = new GZIPOutputStream(new FileOutputStream(send));
         copyFile(file, gz);
         // Closing writes the gzip trailer; the length taken below would be short without it.
         gz.close();
         exchange.getResponseHeaders().set("Content-Encoding", "gzip");
         exchange.getResponseHeaders().set("Original-Content-Length", "" + file.length());
      }
      try
      {
         // When compressed, send is the temp file, so the length sent is the compressed size.
         exchange.sendResponseHeaders(200, send.length());
         copyFile(send, exchange.getResponseBody());
      }
      finally
      {
         // Only the temp file is deleted, never the served one.
         if (send != file)
            send.delete();
      }
   }

   /** By content (ZIP or DICOM Part 10 signature), else by name; DICOMDIR and .dcm are DICOM. */
   private static String contentType(File file) throws IOException
   {
      // 132 bytes cover the 128-byte Part 10 preamble and the 4-byte DICM marker after it.
      byte[] head = new byte[132];
      int n = 0;
      InputStream in = new FileInputStream(file);
      try
      {
         int r;
         // Reads until 132 bytes or end of file; read returns -1 at the end, which the > 0 test
         // stops on.
         while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
            n += r;
      }
      finally
      {
         in.close();
      }
      // Content wins over name: a file named x.dcm that starts with the ZIP local header "PK\3\4"
      // is served as a ZIP.
      if (n >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)
         return "application/zip";
      // The marker test needs all 132 bytes, so a shorter file falls through to the name checks.
      if (n == 132 && new String(head, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM"))
         return "application/dicom";
      String name = file.getName().toLowerCase();
      if (name.equals("dicomdir") || name.endsWith(".dcm") || name.endsWith(".dic"))
         return "application/dicom";
      if (name.endsWith(".zip") || name.endsWith(".dcz"))
         return "application/zip";
      String guess = URLConnection.guessContentTypeFromName(name);
      // Names URLConnection does not recognise are sent as octet-stream.
      return guess != null ? guess : "application/octet-stream";
   }

   // ---- retrieve ---------------------------------------------------------------------------------

   /** POST SOPInstanceUIDs=uid1,uid2: a ZIP of those instances found in the folder. */
   private void retrieve(HttpExchange exchange, Map<String, String> form) throws IOException
   {
      // A LinkedHashSet keeps the request's order and drops duplicate and blank UIDs.
      Set<String> wanted = new LinkedHashSet<String>();
      String uids = form.get("SOPInstanceUIDs");
      if (uids != null)
         for (String uid : uids.split(","))
            if (uid.trim().length() > 0)
               wanted.add(uid.trim());

      File zip = File.createTempFile("standin", ".zip");
      try
      {
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
         int found = 0;
         // Each match is removed from wanted, so wanted ends up holding only the UIDs the folder
         // lacks.
         for (Instance instance : scan())
            if (wanted.remove(instance.dicom.getSopInstanceUid()))
            {
               // Entries are named by their path under the folder, with '/' separators.
               out.putNextEntry(new ZipEntry(instance.path));
               copyFile(instance.file, out);
               out.closeEntry();
               found++;
            }
         out.close();
         // Zero matches, including a request with no SOPInstanceUIDs at all, give a 404 instead of
         // an empty ZIP.
         if (found == 0)
         {
            sendText(exchange, 404, "No such instances: " + uids);
            return;
         }
         // A partial match still sends the instances found and only logs the missing UIDs.
         if (!wanted.isEmpty())
            System.out.println("retrieve: not in the folder: " + wanted);
         // sendFile may gzip the ZIP again when the request accepts gzip.
         sendFile(exchange, zip, "application/zip", false);
      }
      finally
      {
         // Deleted in finally, so the temp ZIP is removed on the 404 path and on errors too.
         zip.delete();
      }
   }

   // ---- AE titles --------------------------------------------------------------------------------

   /** <NameResponse><Name>AE</Name>...</NameResponse> for the comma-separated list (may be none). */
   private static void sendAeTitles(HttpExchange exchange, String element, String list) throws IOException
   {
      // The root is the element name plus "sResponse": CallingAETitle with list "AE1,AE2" gives
      // CallingAETitlesResponse holding two CallingAETitle elements.
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + element + "sResponse>\n");
      // An absent setting gives an empty root element, not an error.
      if (list != null)
         for (String ae : list.split(","))
            if (ae.trim().length() > 0)
               element(xml, "  ", element, ae);
      xml.append("</").append(element).append("sResponse>\n");
      send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
   }

   // ---- upload -----------------------------------------------------------------------------------

   /**
    * The export's multipart/form-data POST: the part UploadedDICOMFile (zlib-deflated when the
    * field Content-Encoding is "deflate") is stored in the folder as SOPInstanceUID.dcm when
    * renlador reads it as a DICOM instance.
    */
   private void upload(HttpExchange exchange, byte[] body) throws IOException
   {
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      // Takes the boundary quoted or not, stopping at a quote or ';': boundary="abc" gives abc.
      // Any Content-Type carrying a boundary passes.
      Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type != null ? type : "");
      if (!m.find())
      {
         sendText(exchange, 400, "ERROR: not a multipart/form-data request");
         return;
      }
      Map<String, byte[]> parts = parseMultipart(body, m.group(1));
      byte[] data = parts.get("UploadedDICOMFile");
      if (data == null)
      {
         sendText(exchange, 400, "ERROR: no UploadedDICOMFile part");
         return;
      }
      byte[] encoding = parts.get("Content-Encoding");
      // The form field's value is trimmed and compared ignoring case.
      if (encoding != null && new String(encoding, StandardCharsets.UTF_8).trim().equalsIgnoreCase("deflate"))
      {
         try
         {
            // InflaterInputStream expects zlib data with its header; bad data raises an
            // IOException, answered with a 400 below.
            data = readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
         }
         catch (IOException e)
         {
            sendText(exchange, 400, "ERROR: UploadedDICOMFile is not deflated: " + e.getMessage());
            return;
         }
      }

      // Written to a temp file because readHeader reads by path.
      File temp = File.createTempFile("standin", ".dcm");
      try
      {
         Files.write(temp.toPath(), data);
         DicomObject dicom = readHeader(temp);
         // A DICOMDIR is refused even when it reads as DICOM.
         if (dicom == null || dicom.isMediaStorageDirectory())
         {
            sendText(exchange, 400, "ERROR: UploadedDICOMFile is not a DICOM instance");
            return;
         }
         // Every character other than digits, letters and '.' becomes '_', so the UID cannot put a
         // separator in the name: 1.2.3 is stored as 1.2.3.dcm.
         File target = new File(root, dicom.getSopInstanceUid().replaceAll("[^0-9A-Za-z.]", "_") + ".dcm");
         // An upload with a UID already stored replaces that file.
         Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         System.out.println("upload: stored " + target);
         sendText(exchange, 200, "SUCCESS");
      }
      finally
      {
         // After a successful move the temp path no longer exists; on every early return this
         // removes the temp file.
         temp.delete();
      }
   }

   /** Parts by field name; each part's bytes lie between its blank line and CRLF--boundary. */
   private static Map<String, byte[]> parseMultipart(byte[] body, String boundary)
   {
      Map<String, byte[]> parts = new HashMap<String, byte[]>();
      byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      // The first boundary starts the body with no CRLF before it, so it is searched for without
      // the delimiter's leading CRLF.
      byte[] first = Arrays.copyOfRange(delimiter, 2, delimiter.length);
      byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
      // Requiring ';' then name= skips filename="..." in the same header.
      Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
      int pos = indexOf(body, first, 0);
      if (pos < 0)
         return parts;
      pos += first.length;
      // "--" right after a boundary marks the closing one and ends the loop.
      while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-'))
      {
         int headEnd = indexOf(body, blankLine, pos);
         if (headEnd < 0)
            break;
         // A part ends where CRLF--boundary begins, so binary contents come out byte for byte.
         int next = indexOf(body, delimiter, headEnd + blankLine.length);
         if (next < 0)
            break;
         Matcher m = name.matcher(new String(body, pos, headEnd - pos, StandardCharsets.UTF_8));
         // Parts without a name are skipped; a repeated name keeps the last part.
         if (m.find())
            parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + blankLine.length, next));
         pos = next + delimiter.length;
      }
      return parts;
   }

   private static int indexOf(byte[] data, byte[] pattern, int from)
   {
      // Plain search from from; -1 when the pattern is absent or longer than what remains.
      outer:
      for (int i = from; i <= data.length - pattern.length; i++)
      {
         for (int j = 0; j < pattern.length; j++)
            if (data[i + j] != pattern[j])
               continue outer;
         return i;
      }
      return -1;
   }

   // ---- query ------------------------------------------------------------------------------------

   /**
    * The find window's study query (FindDialog.queryStudies documents the answer): the folder's
    * instances whose patient and study match the filters (text with ...Match 0 starts with,
    * 1 contains, 2 equal to, case ignored; StudyDateFrom/To yyyyMMdd; Modality of the series),
    * grouped into studies, series and instances with URLs back to this server. The folder's files
    * carry no AE titles or reading status, so CallingAETitle, CalledAETitle and the worklist's
    * status flags select nothing here.
    */
   private void query(HttpExchange exchange, Map<String, String> form) throws IOException
   {
      // The Host header makes the URLs match the address the client used; without it the local
      // address and port stand in.
      String host = exchange.getRequestHeaders().getFirst("Host");
      if (host == null)
         host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
      String base = "http://" + host;

      // study UID -> series UID -> instances, in UID order
      Map<String, Map<String, List<Instance>>> studies = new TreeMap<String, Map<String, List<Instance>>>();
      String modality = value(form, "Modality");
      String from = value(form, "StudyDateFrom");
      String to = value(form, "StudyDateTo");
      for (Instance instance : scan())
      {
         DicomObject d = instance.dicom;
         if (!matches(d.getPatientName(), form, "PatientName")
               || !matches(d.getPatientId(), form, "PatientID")
               || !matches(d.getStudyDescription(), form, "StudyDescription")
               || !matches(d.getAccessionNumber(), form, "AccessionNumber")
               || !matches(d.getReferringPhysician(), form, "ReferringPhysician"))
            continue;
         // Compared with each instance's own Modality, trimmed and ignoring case.
         if (modality.length() > 0 && !modality.equalsIgnoreCase(d.getModality().trim()))
            continue;
         String date = d.getStudyDate().trim();
         // yyyyMMdd strings sort like the dates, so both bounds are inclusive: from 20200101 skips
         // 20191231. An instance without a date is skipped whenever either bound is set.
         if ((from.length() > 0 && (date.length() == 0 || date.compareTo(from) < 0))
               || (to.length() > 0 && (date.length() == 0 || date.compareTo(to) > 0)))
            continue;
         // TreeMaps order UIDs as strings, so 1.10 comes before 1.9.
         Map<String, List<Instance>> series = studies.get(d.getStudyUid());
         if (series == null)
            studies.put(d.getStudyUid(), series = new TreeMap<String, List<Instance>>());
         List<Instance> instances = series.get(d.getSeriesUid());
         if (instances == null)
            series.put(d.getSeriesUid(), instances = new ArrayList<Instance>());
         instances.add(instance);
      }

      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<QueryResponse>\n");
      for (Map<String, List<Instance>> series : studies.values())
      {
         // Study and patient fields come from the first instance of the first series in UID order.
         DicomObject s = series.values().iterator().next().get(0).dicom;
         // Distinct non-empty modalities in series order, joined with a backslash as in a DICOM
         // multi-valued field, e.g. CT\PT.
         Set<String> modalities = new LinkedHashSet<String>();
         for (List<Instance> instances : series.values())
            if (instances.get(0).dicom.getModality().trim().length() > 0)
               modalities.add(instances.get(0).dicom.getModality().trim());
         xml.append(" <Study>\n");
         element(xml, "  ", "PatientID", s.getPatientId());
         element(xml, "  ", "PatientName", s.getPatientName());
         element(xml, "  ", "PatientBirthDate", s.getPatientBirthDate());
         element(xml, "  ", "PatientSex", s.getPatientSex());
         element(xml, "  ", "StudyInstanceUID", s.getStudyUid());
         element(xml, "  ", "StudyDate", s.getStudyDate());
         element(xml, "  ", "StudyTime", s.getStudyTime());
         element(xml, "  ", "StudyDescription", s.getStudyDescription());
         element(xml, "  ", "AccessionNumber", s.getAccessionNumber());
         element(xml, "  ", "ReferringPhysician", s.getReferringPhysician());
         element(xml, "  ", "Modality", String.join("\\", modalities));
         for (List<Instance> instances : series.values())
         {
            DicomObject r = instances.get(0).dicom;
            xml.append("  <Series>\n");
            element(xml, "   ", "SeriesInstanceUID", r.getSeriesUid());
            element(xml, "   ", "SeriesNumber", r.getSeriesNumber());
            element(xml, "   ", "SeriesDescription", r.getSeriesDescription());
            element(xml, "   ", "Modality", r.getModality());
            for (Instance instance : instances)
            {
               xml.append("   <Instance>\n");
               element(xml, "    ", "SOPInstanceUID", instance.dicom.getSopInstanceUid());
               element(xml, "    ", "InstanceNumber", instance.dicom.getInstanceNumber());
               element(xml, "    ", "URL", base + urlPath(instance.path));
               xml.append("   </Instance>\n");
            }
            xml.append("  </Series>\n");
         }
         xml.append(" </Study>\n");
      }
      xml.append("</QueryResponse>\n");
      send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
   }

   private static boolean matches(String value, Map<String, String> form, String field)
   {
      // value trims the filter; an empty filter matches every value, null included.
      String filter = value(form, field).toUpperCase();
      if (filter.length() == 0)
         return true;
      String v = value == null ? "" : value.trim().toUpperCase();
      String mode = value(form, field + "Match");
      if (mode.equals("1"))
         return v.contains(filter);
      if (mode.equals("2"))
         return v.equals(filter);
      // A missing or unknown ...Match value means starts with: filter smi matches Smith^John, but
      // with mode 2 it does not.
      return v.startsWith(filter);
   }

   private static String value(Map<String, String> form, String field)
   {
      String v = form.get(field);
      return v == null ? "" : v.trim();
   }

   private static void element(StringBuilder xml, String indent, String name, String value)
   {
      // A null value gives an empty element; values are trimmed before escaping.
      xml.append(indent).append('<').append(name).append('>')
         .append(HtmlEscaper.escape(value == null ? "" : value.trim())).append("</").append(name).append(">\n");
   }

   private static String urlPath(String relativePath) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      // URLEncoder writes spaces as '+', which a path would keep as '+', so they become %20: "my
      // study/a b.dcm" gives /my%20study/a%20b.dcm.
      for (String segment : relativePath.split("/"))
         sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
      return sb.toString();
   }

   // ---- the folder's instances -------------------------------------------------------------------

   private static class Instance
   {
      File file;
      String path;        // relative to the folder, '/'-separated
      DicomObject dicom;  // read up to the patient, study and series data
   }

   /**
    * Every DICOM instance under the folder (DICOMDIRs and other files left out), read anew; a SOP
    * Instance UID found in several files counts once, with its first file in path order.
    */
   private List<Instance> scan() throws IOException
   {
      List<Instance> found = new ArrayList<Instance>();
      // One UID set is shared by the whole recursion, so duplicates are caught across subfolders.
      scan(root, "", found, new HashSet<String>());
      return found;
   }

   private void scan(File dir, String prefix, List<Instance> found, Set<String> uids) throws IOException
   {
      // listFiles gives null for a folder it cannot read, which is then skipped.
      File[] files = dir.listFiles();
      if (files == null)
         return;
      // Sorting makes the walk order, and so which duplicate file is kept, the same on every scan.
      Arrays.sort(files);
      for (File f : files)
      {
         if (f.isDirectory())
            scan(f, prefix + f.getName() + "/", found, uids);
         else if (f.isFile() && contentType(f).equals("application/dicom"))
         {
            DicomObject dicom = readHeader(f);
            // add returns false for a UID already seen, which drops the later file.
            if (dicom != null && !dicom.isMediaStorageDirectory() && uids.add(dicom.getSopInstanceUid()))
            {
               Instance instance = new Instance();
               instance.file = f;
               instance.path = prefix + f.getName();
               instance.dicom = dicom;
               found.add(instance);
            }
         }
      }
   }

   /** The file's header read with renlador, or null when it has no SOP Instance UID. */
   private static DicomObject readHeader(File file)
   {
      DicomObject dicom = new DicomObject(file.getPath(), false);
      try
      {
         dicom.open();
         dicom.readFile(true, 1);
         // An empty SOP Instance UID counts as not an instance.
         return dicom.getSopInstanceUid().length() > 0 ? dicom : null;
      }
      catch (Exception e)
      {
         // Any failure to read gives null, so unreadable files drop out of scan and upload answers
         // 400.
         return null;
      }
      finally
      {
         // Closed on every path, including after a failed read.
         dicom.close();
      }
   }

   // ---- plumbing ---------------------------------------------------------------------------------

   private static Map<String, String> parseForm(String text) throws IOException
   {
      Map<String, String> form = new HashMap<String, String>();
      // A request with no query string gives an empty form.
      if (text == null)
         return form;
      for (String pair : text.split("&"))
      {
         int eq = pair.indexOf('=');
         // Pairs with no '=' or an empty name are skipped; "a=" gives an empty value. URLDecoder
         // turns '+' into a space; a bad escape throws, which the handler turns into a 500.
         if (eq > 0)
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
      return form;
   }

   private static void sendText(HttpExchange exchange, int status, String text) throws IOException
   {
      // Appends a newline so plain-text answers end with one.
      send(exchange, status, "text/plain; charset=UTF-8", text + "\n");
   }

   private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
   {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type);
      // The length is the UTF-8 byte count, not the string's length in chars, as Content-Length
      // needs.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
   }

   private static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[64 * 1024];
      int n;
      // Loops until read returns -1 at end of stream.
      while ((n = in.read(buf)) > 0)
         out.write(buf, 0, n);
      // Closes the stream it was given, including the exchange's request body.
      in.close();
      return out.toByteArray();
   }

   private static void copyFile(File file, OutputStream out) throws IOException
   {
      // Files.copy leaves out open, so callers close the gzip or ZIP stream and the exchange
      // closes the response body.
      Files.copy(file.toPath(), out);
   }
}
