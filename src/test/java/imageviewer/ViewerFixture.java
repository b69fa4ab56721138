package imageviewer;

import imageviewer.util.PropertiesLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/** Builds the viewer the way LocalEye.start does, from key=value arguments, and waits for it. */
public class ViewerFixture
{
   /** Starts the viewer with the given arguments (the JRE version question is answered by a key). */
   public static ImageViewer start(String... args) throws Exception
   {
      // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
      // throw.
      List<String> all = new ArrayList<String>(Arrays.asList(args));
      all.add("checkJREVersion=false");
      LocalEye localEye = new LocalEye();
      localEye.parseArguments(all.toArray(new String[0]));
      PropertiesLoader stringTable = new PropertiesLoader(localEye, localEye.getBaseDirectory() + "GUILabels.properties");
      ImageViewer viewer = new ImageViewer(localEye);
      // appConfig and its messages are set before startViewer; button, click and the tests read
      // viewer.appConfig.messages.
      viewer.appConfig = new ViewerState(viewer);
      viewer.appConfig.messages = stringTable;
      viewer.startViewer(stringTable);
      // Lets the tasks startViewer posted run before the caller looks at the viewer.
      idle();
      return viewer;
   }

   /** Starts the viewer with a scan folder holding the given test resource, and the given keys. */
   public static ImageViewer startScanning(String resource, String... keys) throws Exception
   {
      // The scan folder goes first and the keys follow shifted by one: keys {"a=1"} give
      // {"scanFolderPath=<dir>", "a=1"}.
      String[] args = new String[keys.length + 1];
      System.arraycopy(keys, 0, args, 1, keys.length);
      args[0] = "scanFolderPath=" + folderWith(resource).getPath();
      return start(args);
   }

   /** Lets queued events run, twice, so that tasks posted by tasks run too. */
   public static void idle() throws Exception
   {
      // A task run by the first pass may post another; the second invokeAndWait queues behind it.
      // Chains deeper than two are not covered.
      for (int i = 0; i < 2; i++)
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
   }

   /** Waits (at most 20 s) until the condition holds, letting the event queue run. */
   public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
   {
      // The condition is checked again after each sleep, so the last check can fall just past the
      // 20 s; failing throws AssertionError.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
         Thread.sleep(50);
         idle();
      }
      // One more idle so events posted by whatever made the condition true run too.
      idle();
   }

   /** Copies test resources (paths under src/test/resources) into a new temporary folder. */
   public static File folderWith(String... resources) throws IOException
   {
      // A new folder on every call; nothing here deletes it.
      File dir = Files.createTempDirectory("viewer").toFile();
      for (String r : resources) {
         // Relative to the working directory, so tests must run from the project root.
         File src = new File("src/test/resources/" + r);
         // Only the file name is kept: resources with the same name from different folders
         // overwrite each other.
         Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return dir;
   }

   /** Closes the viewer's windows without exiting the test JVM. */
   public static void close(final ImageViewer viewer) throws Exception
   {
      // Disposes every window in the JVM, not only this viewer's.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            for (java.awt.Window w : java.awt.Window.getWindows())
               w.dispose();
         }
      });
   }

   /**
    * Writes a 2x2 16-bit CT image (explicit VR little endian) into dir: patient P, study S and
    * series E of it, instance I at z = 5*I, pixel value 100*I + 10*E; one frame of reference a study.
    */
   public static File ct(File dir, String patient, int study, int series, int instance) throws IOException
   {
      // hashCode % 1000 lies in -999..999, so Math.abs gives 0..999 and never meets
      // Integer.MIN_VALUE. uid() uses the same formula and must stay in step.
      String studyUid = "1.2.9." + Math.abs(patient.hashCode() % 1000) + "." + study;
      String seriesUid = studyUid + "." + series;
      String sopUid = seriesUid + "." + instance;
      java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
      element(data, 0x00080016, "UI", "1.2.840.10008.5.1.4.1.1.2");
      element(data, 0x00080018, "UI", sopUid);
      element(data, 0x00080020, "DA", "20240102");
      element(data, 0x00080060, "CS", "CT");
      element(data, 0x00081030, "LO", "Study " + study);
      element(data, 0x0008103E, "LO", "Series " + series);
      element(data, 0x00100010, "PN", patient + "^Test");
      element(data, 0x00100020, "LO", patient);
      element(data, 0x0020000D, "UI", studyUid);
      element(data, 0x0020000E, "UI", seriesUid);
      element(data, 0x00200011, "IS", "" + series);
      element(data, 0x00200013, "IS", "" + instance);
      // Instance 3 gives the position "0\0\15".
      element(data, 0x00200032, "DS", "0\\0\\" + (5 * instance));
      element(data, 0x00200037, "DS", "1\\0\\0\\0\\1\\0");
      element(data, 0x00200052, "UI", studyUid + ".0");
      // US values are two bytes little endian: 2 rows, 2 columns, 16 bits allocated, 12 stored,
      // high bit 11, unsigned.
      element(data, 0x00280002, "US", new byte[] {1, 0});
      element(data, 0x00280004, "CS", "MONOCHROME2");
      element(data, 0x00280010, "US", new byte[] {2, 0});
      element(data, 0x00280011, "US", new byte[] {2, 0});
      element(data, 0x00280100, "US", new byte[] {16, 0});
      element(data, 0x00280101, "US", new byte[] {12, 0});
      element(data, 0x00280102, "US", new byte[] {11, 0});
      element(data, 0x00280103, "US", new byte[] {0, 0});
      element(data, 0x00281050, "DS", "1000");
      element(data, 0x00281051, "DS", "2000");
      // Instance 2 of series 3 gives 230, bytes {0xE6, 0x00}, written for all four pixels (8
      // bytes). Only the low 16 bits are written, while the header declares 12 stored bits.
      int v = 100 * instance + 10 * series;
      element(data, 0x7FE00010, "OW", new byte[] {(byte)v, (byte)(v >> 8), (byte)v, (byte)(v >> 8),
         (byte)v, (byte)(v >> 8), (byte)v, (byte)(v >> 8)});
      // The meta group is built apart so its byte count can go into (0002,0000), which has to
      // precede it.
      java.io.ByteArrayOutputStream meta = new java.io.ByteArrayOutputStream();
      element(meta, 0x00020001, "OB", new byte[] {0, 1});
      element(meta, 0x00020002, "UI", "1.2.840.10008.5.1.4.1.1.2");
      element(meta, 0x00020003, "UI", sopUid);
      // Explicit VR little endian, the encoding element writes.
      element(meta, 0x00020010, "UI", "1.2.840.10008.1.2.1");
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      // The 128-byte zero preamble and "DICM" that a DICOM file starts with.
      out.write(new byte[128]);
      out.write("DICM".getBytes("US-ASCII"));
      // The group length counts the meta elements after it, not the length element itself.
      int n = meta.size();
      element(out, 0x00020000, "UL", new byte[] {(byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24)});
      meta.writeTo(out);
      data.writeTo(out);
      File f = new File(dir, patient + "_" + study + "_" + series + "_" + instance + ".dcm");
      Files.write(f.toPath(), out.toByteArray());
      return f;
   }

   private static void element(java.io.ByteArrayOutputStream out, int tag, String vr, String value) throws IOException
   {
      // DICOM values have even length: an odd one gets a trailing NUL for UI and a space
      // otherwise, so "Study 1" becomes "Study 1 ".
      byte[] b = value.getBytes("US-ASCII");
      if (b.length % 2 == 1)
         b = (value + (vr.equals("UI") ? "\0" : " ")).getBytes("US-ASCII");
      element(out, tag, vr, b);
   }

   private static void element(java.io.ByteArrayOutputStream out, int tag, String vr, byte[] value) throws IOException
   {
      // Group then element, each little endian: 0x00100020 is written 10 00 20 00.
      out.write(new byte[] {(byte)(tag >> 16), (byte)(tag >> 24), (byte)tag, (byte)(tag >> 8)});
      out.write(vr.getBytes("US-ASCII"));
      // OB and OW take two reserved bytes and a 4-byte length; every other VR here takes a 2-byte
      // length, so its value must stay under 65536 bytes.
      if (vr.equals("OB") || vr.equals("OW"))
         out.write(new byte[] {0, 0, (byte)value.length, (byte)(value.length >> 8), (byte)(value.length >> 16), (byte)(value.length >> 24)});
      else
         out.write(new byte[] {(byte)value.length, (byte)(value.length >> 8)});
      out.write(value);
   }

   /** The button of a toolbar (or any container) whose tooltip is the string table's text for key. */
   public static javax.swing.AbstractButton button(ImageViewer viewer, java.awt.Container c, String key)
   {
      // Depth first, the first match wins; null when no button carries the tip.
      String tip = viewer.appConfig.messages.getString(key);
      for (java.awt.Component k : c.getComponents()) {
         // tip.equals also copes with buttons that have no tooltip.
         if (k instanceof javax.swing.AbstractButton && tip.equals(((javax.swing.AbstractButton)k).getToolTipText()))
            return (javax.swing.AbstractButton)k;
         if (k instanceof java.awt.Container) {
            javax.swing.AbstractButton b = button(viewer, (java.awt.Container)k, key);
            if (b != null)
               return b;
         }
      }
      return null;
   }

   /** Runs opener on the event thread (it may block in a modal dialog) and returns the window of the type it shows. */
   public static <W extends java.awt.Window> W modal(Runnable opener, final Class<W> type) throws Exception
   {
      // Windows already showing are excluded, so an earlier window of the same type is never
      // returned.
      final List<java.awt.Window> before = new ArrayList<java.awt.Window>();
      for (java.awt.Window w : java.awt.Window.getWindows())
         if (w.isShowing())
            before.add(w);
      // invokeLater because the opener may block in a modal dialog; this thread must stay free to
      // poll.
      SwingUtilities.invokeLater(opener);
      final java.awt.Window[] found = new java.awt.Window[1];
      long end = System.currentTimeMillis() + 20000;
      while (found[0] == null) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("no " + type.getSimpleName() + " shown");
         Thread.sleep(50);
         // If several new windows match, the last in getWindows order wins.
         for (java.awt.Window w : java.awt.Window.getWindows())
            if (type.isInstance(w) && w.isShowing() && !before.contains(w))
               found[0] = w;
      }
      return type.cast(found[0]);
   }

   /** The first component of the type inside c (depth first). */
   public static <T> T find(java.awt.Container c, Class<T> type)
   {
      // Children only, not c itself; each child is searched into before its next sibling.
      for (java.awt.Component k : c.getComponents()) {
         if (type.isInstance(k))
            return type.cast(k);
         if (k instanceof java.awt.Container) {
            T t = find((java.awt.Container)k, type);
            if (t != null)
               return t;
         }
      }
      return null;
   }

   /** Runs the call on the event thread and returns its result. */
   public static <T> T onEdt(final java.util.concurrent.Callable<T> call) throws Exception
   {
      // A FutureTask brings the call's exception back through get, wrapped in an
      // ExecutionException.
      final java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(call);
      SwingUtilities.invokeAndWait(task);
      return task.get();
   }

   /** The showing components of the given type in all windows, newest window first. */
   public static <T> List<T> showing(Class<T> type) throws Exception
   {
      return onEdt(() -> {
         List<T> found = new ArrayList<T>();
         java.awt.Window[] windows = java.awt.Window.getWindows();
         // Walked from the end of getWindows, so get(0) of the result comes from the last-listed
         // window.
         for (int i = windows.length - 1; i >= 0; i--)
            collect(windows[i], type, found);
         return found;
      });
   }

   private static <T> void collect(java.awt.Component c, Class<T> type, List<T> found)
   {
      // A component that is not showing hides its whole subtree.
      if (!c.isShowing())
         return;
      if (type.isInstance(c))
         found.add(type.cast(c));
      if (c instanceof java.awt.Container)
         for (java.awt.Component child : ((java.awt.Container) c).getComponents())
            collect(child, type, found);
   }

   /** Waits for a showing component of the type and returns the newest. */
   public static <T> T waitForShowing(final Class<T> type) throws Exception
   {
      waitFor(() -> !showing(type).isEmpty());
      // showing is queried again, so the newest may differ from what satisfied the wait.
      return showing(type).get(0);
   }

   /**
    * Clicks, as a later event (a modal dialog it opens must not block the test), the showing and
    * enabled button of the newest window whose text is the string table's text for the key.
    */
   public static void click(ImageViewer viewer, String key) throws Exception
   {
      clickText(viewer.appConfig.messages.getString(key));
   }

   /** As click, for a button showing the text (or, for an icon button, its tool tip). */
   public static void clickText(final String text) throws Exception
   {
      // A one-element array because the lambda can only capture effectively final locals.
      final javax.swing.AbstractButton[] button = new javax.swing.AbstractButton[1];
      java.util.concurrent.Callable<Boolean> found = () -> {
         for (javax.swing.AbstractButton b : showing(javax.swing.AbstractButton.class))
            if (b.isEnabled() && (text.equals(b.getText()) || text.equals(b.getToolTipText())))
               return (button[0] = b) != null;
         return false;
      };
      // About one second of tries (20 x 50 ms) before looking in overflow menus.
      for (int i = 0; i < 20 && !found.call(); i++)
         Thread.sleep(50);
      // A toolbar too narrow for its buttons shows the rest in the menu of its overflow arrow.
      if (button[0] == null)
         for (javax.swing.AbstractButton b : showing(javax.swing.AbstractButton.class))
            if (b.getClass().getName().equals("com.minerix.widget.BackgroundButton"))
               SwingUtilities.invokeLater(() -> b.doClick());
      waitFor(found);
      // Clicked later so a modal dialog the click opens does not block the test thread.
      SwingUtilities.invokeLater(() -> button[0].doClick());
   }

   /** Answers the file chooser that opens next with the file, as if typed and approved. */
   public static void choose(final File file) throws Exception
   {
      final javax.swing.JFileChooser chooser = waitForShowing(javax.swing.JFileChooser.class);
      // Set and approved on the event thread, as Swing components require.
      SwingUtilities.invokeLater(() -> {
         chooser.setSelectedFile(file);
         chooser.approveSelection();
      });
   }

   /** Waits for a message box and returns its text. */
   public static String message() throws Exception
   {
      return String.valueOf(waitForShowing(javax.swing.JOptionPane.class).getMessage());
   }

   /** Answers the message box showing now with the option (e.g. JOptionPane.YES_OPTION) and waits for it to close. */
   public static void answer(final int option) throws Exception
   {
      final javax.swing.JOptionPane pane = waitForShowing(javax.swing.JOptionPane.class);
      // Setting the value closes a dialog made by JOptionPane.createDialog; the wait below ends
      // once this pane no longer shows.
      SwingUtilities.invokeLater(() -> pane.setValue(option));
      waitFor(() -> !showing(javax.swing.JOptionPane.class).contains(pane));
   }

   /** The component an owner (toolbar, dialog) keeps in the named field, e.g. an item of a popup not shown. */
   @SuppressWarnings("unchecked")
   public static <T> T item(Object owner, String field) throws Exception
   {
      // getDeclaredField sees only fields of the owner's exact class, not inherited ones, and
      // throws NoSuchFieldException otherwise; setAccessible lets it read private fields.
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return (T)f.get(owner);
   }

   /** Clicks the button on the event thread and lets what it posts run. */
   public static void press(final javax.swing.AbstractButton button) throws Exception
   {
      // doClick(0) skips the pressed-look delay. invokeAndWait means a modal dialog opened by the
      // click would block here; use click for those.
      SwingUtilities.invokeAndWait(() -> button.doClick(0));
      idle();
   }

   /** Sends the tile a mouse event (MOUSE_PRESSED, _DRAGGED, _RELEASED; button 1 left, 3 right) at (x, y). */
   public static void mouse(final java.awt.Component tile, final int id, final int button, final int x, final int y) throws Exception
   {
      // Any button but 1 is given the button 3 mask. The release carries no modifiers since no
      // button is down after it.
      final int mask = button == 1 ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
      SwingUtilities.invokeAndWait(() -> tile.dispatchEvent(new java.awt.event.MouseEvent(tile, id, System.currentTimeMillis(),
         id == java.awt.event.MouseEvent.MOUSE_RELEASED ? 0 : mask, x, y, 1, false, button)));
      idle();
   }

   /** Waits until the selected tile shows its frame, fitted once the window's layout has settled, and returns the tile. */
   public static imageviewer.display.ImagePanel shownTile(final ImageViewer viewer) throws Exception
   {
      waitFor(() -> viewer.imagePanel.getActivePanel() != null && viewer.imagePanel.getActivePanel().getRenderedImage() != null);
      final imageviewer.display.ImagePanel tile = viewer.imagePanel.getActivePanel();
      // The first fit may come before the layout settles; the grid fits again on resize.
      Thread.sleep(500);
      // The zoom must equal the fit zoom exactly, as a double, before the tile is returned.
      waitFor(() -> tile.getZoom() == tile.getFitZoom());
      return tile;
   }

   /** The value (one per band) the tile shows for pixel (x, y) of its frame: its zoomed image read at the pixel's centre. */
   public static int[] shown(imageviewer.display.ImagePanel tile, int x, int y)
   {
      java.awt.image.RenderedImage image = tile.getRenderedImage();
      // The ratio of the zoomed image to the frame: a 48-pixel frame shown 480 wide gives sx = 10,
      // and pixel 30 is read at (30.5 * 10) = 305.
      double sx = (double)image.getWidth() / tile.getImageData().getRenderedImage().getWidth();
      double sy = (double)image.getHeight() / tile.getImageData().getRenderedImage().getHeight();
      return image.getData().getPixel((int)((x + 0.5) * sx), (int)((y + 0.5) * sy), (int[])null);
   }

   /** Runs the code on the event thread, as the program's listeners run, and waits for it. */
   public static void edt(Runnable code) throws Exception
   {
      SwingUtilities.invokeAndWait(code);
      idle();
   }

   /** Asserts that the screen shows what the tile paints now, where no other window covers it. */
   public static void assertScreenShows(imageviewer.display.ImagePanel tile) throws Exception
   {
      // The pause lets a pending repaint reach the screen before it is captured.
      Thread.sleep(300);
      idle();
      java.awt.image.BufferedImage painted = onEdt(() -> tile.captureImage());
      java.awt.Point at = onEdt(() -> tile.getScrollPane().getViewport().getLocationOnScreen());
      List<java.awt.Rectangle> others = onEdt(() -> {
         List<java.awt.Rectangle> found = new ArrayList<java.awt.Rectangle>();
         for (java.awt.Window w : java.awt.Window.getWindows())
            if (w.isShowing() && w != SwingUtilities.getWindowAncestor(tile))
               found.add(w.getBounds());
         return found;
      });
      // Robot captures the real screen, so this needs a display; it fails headless.
      java.awt.image.BufferedImage screen = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(at.x, at.y, painted.getWidth(), painted.getHeight()));
      int compared = 0;
      for (int y = 0; y < painted.getHeight(); y++)
         pixels: for (int x = 0; x < painted.getWidth(); x++) {
            // Pixels under any other showing window are skipped.
            for (java.awt.Rectangle r : others)
               if (r.contains(at.x + x, at.y + y))
                  continue pixels;
            org.junit.Assert.assertEquals(x + "," + y, painted.getRGB(x, y), screen.getRGB(x, y));
            compared++;
         }
      // At least a quarter of the pixels must be compared, or a covered tile would pass without
      // checking anything.
      org.junit.Assert.assertTrue(compared > painted.getWidth() * painted.getHeight() / 4);
   }

   /** What the tile shows for 6x6 block (x, y) of the image. */
   public static int[] block(imageviewer.display.ImagePanel tile, int x, int y)
   {
      // The block's centre pixel: block (5, 2) is read at (33, 15).
      return shown(tile, 6 * x + 3, 6 * y + 3);
   }

   /** Presses the key (with the modifiers) as the focus manager hands it to the viewer's dispatcher; true if consumed. */
   public static boolean pressKey(final ImageViewer viewer, final int key, final int modifiers) throws Exception
   {
      final boolean[] consumed = new boolean[1];
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // A new dispatcher per call, so no key state carries over between presses.
            consumed[0] = new imageviewer.input.KeyDispatcher(viewer).dispatchKeyEvent(new java.awt.event.KeyEvent(viewer.frame,
               java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, java.awt.event.KeyEvent.CHAR_UNDEFINED));
         }
      });
      idle();
      return consumed[0];
   }

   /** The SOP instance UID ct gives instance I of series E of study S of patient P. */
   public static String uid(String patient, int study, int series, int instance)
   {
      return "1.2.9." + Math.abs(patient.hashCode() % 1000) + "." + study + "." + series + "." + instance;
   }

   /** The SOP instance UID of the frame the tile shows, or null. */
   public static String shownUid(imageviewer.display.ImagePanel tile)
   {
      // Null when there is no tile or it holds no frame.
      return tile == null || tile.getImageData() == null ? null : tile.getImageData().getDicomObject().getSopInstanceUid();
   }

   /** Waits until the selected tile shows the instance. */
   public static void waitForImage(final ImageViewer viewer, final String sopInstanceUid) throws Exception
   {
      waitFor(() -> sopInstanceUid.equals(shownUid(viewer.imagePanel.getActivePanel())));
   }

   /** Double-clicks the first row of the open-studies tree that holds a study. */
   public static void openFirstStudy(final ImageViewer viewer) throws Exception
   {
      waitFor(() -> viewer.openStudiesFrame.isVisible() && viewer.openStudiesFrame.patientTree.getRowCount() > 0);
      openStudy(viewer.openStudiesFrame.patientTree, null);
   }

   /** Double-clicks the tree's first study row (with that description, if not null). */
   public static void openStudy(final javax.swing.JTree tree, final String description) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            // Each row that is not a study is expanded; getRowCount grows as rows open, so their
            // children are reached later in the same loop.
            for (int r = 0; r < tree.getRowCount(); r++) {
               Object node = tree.getPathForRow(r).getLastPathComponent();
               if (node instanceof renlador.model.StudyNode
                  && (description == null || description.equals(((renlador.model.StudyNode)node).getStudyDescription()))) {
                  java.awt.Rectangle b = tree.getRowBounds(r);
                  // A single MOUSE_PRESSED with a click count of 2 stands for the double click; no
                  // release follows.
                  tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                     b.x + 5, b.y + b.height / 2, 2, false, java.awt.event.MouseEvent.BUTTON1));
                  return;
               }
               tree.expandRow(r);
            }
            // The AssertionError is thrown on the event thread, so invokeAndWait hands it on
            // wrapped in an InvocationTargetException.
            org.junit.Assert.fail("no study row");
         }
      });
   }

   /** Copies the renlador DICOMDIR and the two files it names (two patients) into dir, and returns dir. */
   public static File dicomdirFolder(File dir) throws IOException
   {
      new File(dir, "IMG").mkdirs();
      // No REPLACE_EXISTING: dir must not already hold these files, or the copy throws.
      Files.copy(new File("src/test/resources/renlador/DICOMDIR").toPath(), new File(dir, "DICOMDIR").toPath());
      Files.copy(new File("src/test/resources/renlador/ct-explicit-le.dcm").toPath(), new File(dir, "IMG/CT1").toPath());
      Files.copy(new File("src/test/resources/renlador/multiframe-seq.dcm").toPath(), new File(dir, "IMG/MF1").toPath());
      return dir;
   }

   /** Writes into file a key object note ("Of Interest", series 99) naming the frame. */
   public static void keyObjectNote(renlador.images.DicomFrame frame, File file) throws Exception
   {
      renlador.report.KeyObjectDocument note = new renlador.report.KeyObjectDocument();
      note.loadIdentifiers(frame.getDicomObject());
      // Fresh UIDs on every call, so two notes never share an instance or series.
      note.setSopInstanceUid(renlador.value.UidValue.generateUid());
      note.setSeriesInstanceUid(renlador.value.UidValue.generateUid());
      note.setSeriesNumber(99);
      note.setConceptCode(113000);
      note.addImage(frame);
      note.buildDataset(1).saveToFile(file.getPath());
   }
}
