/*
 * Drives the viewer's Export menu on DICOM test resources and checks the files and clipboard
 * images it produces. Most tests call open, which starts the viewer and waits for a current frame.
 * They then call export, which clicks the menu, the format item and the dialog's Export button,
 * answers the file chooser and returns the closing message. assertExported compares that message
 * with the completed-OK text and requires a non-empty file. Each output is then read back: JPEG
 * size and JFIF density, JPEG 2000 pixels against a PNG export, AVI header fields, and the series
 * UID of a written DICOM file.
 */
package imageviewer;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import renlador.DicomParseTest;

/** The Export menu: each item's dialog, its Export button and file chooser, and the file written. */
public class ExportTest
{
   /**
    * Set by open or directly by a test; it stays null if a test fails before starting the viewer.
    */
   private ImageViewer viewer;

   @After
   public void close() throws Exception
   {
      // The null check stops close from failing again on a viewer that was never started.
      if (viewer != null)
         ViewerFixture.close(viewer);
   }

   /** Starts the viewer on the resource and waits for the first image. */
   private void open(String resource) throws Exception
   {
      viewer = ViewerFixture.startScanning(resource);
      // Waiting for the first frame means every export below works on a loaded image.
      ViewerFixture.waitFor(() -> viewer.imagePanel.getCurrentFrame() != null);
   }

   /** Export > item > Export > file chooser answered with the file; returns the message shown at the end. */
   private String export(String itemKey, File file) throws Exception
   {
      // The clicks follow the order the UI needs: the menu, the item, the dialog button, then the
      // chooser that button opens.
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, itemKey);
      ViewerFixture.click(viewer, "export.exportCaption");
      ViewerFixture.choose(file);
      // The message is returned rather than checked here, so the error and overwrite tests can
      // compare it with other texts.
      return ViewerFixture.message();
   }

   private void assertExported(String message, File file) throws Exception
   {
      // The expected text is looked up in the viewer's own message bundle, not written as a
      // literal.
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), message);
      // A file that was never created has length 0, so this also catches a missing file; the path
      // is the failure message.
      assertTrue(file.getPath(), file.length() > 0);
   }

   @Test
   public void jpegOfTheCurrentImageIsWrittenEnlargedTo512() throws Exception
   {
      open("renlador/images/mono8.dcm");
      // A fresh temporary folder means no earlier file exists, so no overwrite prompt comes
      // between the chooser and the completion message.
      File file = new File(Files.createTempDirectory("export").toFile(), "image.jpg");
      assertExported(export("mainToolbar.export.jpgCaption", file), file);
      BufferedImage image = ImageIO.read(file);
      assertEquals(512, image.getWidth());
      assertEquals(512, image.getHeight());
      // The density is read from the standard JPEG metadata tree of the first JPEG reader;
      // app0JFIF is the JFIF header and Xdensity its horizontal density.
      javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
      reader.setInput(ImageIO.createImageInputStream(file));
      org.w3c.dom.Element tree = (org.w3c.dom.Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
      assertEquals("300", ((org.w3c.dom.Element) tree.getElementsByTagName("app0JFIF").item(0)).getAttribute("Xdensity"));
   }

   @Test
   public void jpeg2000OfTheCurrentImageReadsBackLossless() throws Exception
   {
      open("renlador/images/mono8.dcm");
      File dir = Files.createTempDirectory("export").toFile();
      File file = new File(dir, "image.jp2");
      assertExported(export("mainToolbar.export.j2kCaption", file), file);
      BufferedImage image = ImageIO.read(file);
      assertEquals(512, image.getWidth());
      // Lossless is the default: the pixels are those of a PNG export of the same image.
      ViewerFixture.answer(javax.swing.JOptionPane.OK_OPTION);
      File png = new File(dir, "image.png");
      assertExported(export("mainToolbar.export.pngCaption", png), png);
      BufferedImage expected = ImageIO.read(png);
      assertEquals(512, expected.getWidth());
      // Every seventh pixel on each axis is compared (0, 7, … 511, so 74 by 74 = 5476 points), as
      // exact RGB values, so any lossy change fails.
      for (int y = 0; y < 512; y += 7)
         for (int x = 0; x < 512; x += 7)
            assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
   }

   @Test
   public void aviOfAMultiFrameSeriesHoldsOneFramePerImageAtItsRate() throws Exception
   {
      open("renlador/multiframe-seq.dcm");
      File file = new File(Files.createTempDirectory("export").toFile(), "movie.avi");
      assertExported(export("mainToolbar.export.aviCaption", file), file);
      // RIFF stores its integers little-endian, so the buffer reads them in that order.
      ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
      // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets in the buffer.
      String text = new String(avi.array(), "ISO-8859-1");
      assertEquals("RIFF", text.substring(0, 4));
      // Bytes 4 to 7 hold the RIFF size, so the form type "AVI " starts at offset 8.
      assertEquals("AVI ", text.substring(8, 12));
      // Adding 8 skips the four-byte "avih" id and its four-byte size, landing on the main AVI
      // header.
      int avih = text.indexOf("avih") + 8;
      // The header's first field is microseconds per frame: 100000 µs is 10 frames per second.
      assertEquals(100000, avi.getInt(avih));
      // Offset 16 is the total frame count, and offset 32 is the frame width.
      assertEquals(3, avi.getInt(avih + 16));
      assertEquals(512, avi.getInt(avih + 32));
   }

   @Test
   public void dicomToALocalFolderWritesFilesThatParseBack() throws Exception
   {
      open("renlador/ct-explicit-le.dcm");
      File dir = Files.createTempDirectory("export").toFile();
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.dcmFilesToLocalCaption");
      // Selecting all series before Export gives the export something to write; the chooser's file
      // name then only points into the folder.
      ViewerFixture.click(viewer, "export.selectAllSeriesCaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      ViewerFixture.choose(new File(dir, "study.dcm"));
      assertEquals(viewer.appConfig.messages.getString("export.exportCompletedOK.msg"), ViewerFixture.message());
      File[] files = dir.listFiles();
      // The folder must hold exactly one file, so the test does not depend on the name the export
      // gives it.
      assertEquals(1, files.length);
      assertEquals("1.2.3.4.100.2", DicomParseTest.read(files[0], 1).getSeriesUid());
   }

   @Test
   public void jpegThatCannotBeWrittenReportsAnError() throws Exception
   {
      open("renlador/images/mono8.dcm");
      // The "missing" subfolder is never created, so writing the file fails.
      File file = new File(Files.createTempDirectory("export").toFile(), "missing/image.jpg");
      assertEquals(viewer.appConfig.messages.getString("export.exportError.msg"), export("mainToolbar.export.jpgCaption", file));
      // No partial file may be left after the error message.
      assertFalse(file.exists());
   }

   @Test
   public void jpegOverAnExistingFileIsWrittenOnlyAfterTheUserAgrees() throws Exception
   {
      open("renlador/images/mono8.dcm");
      File file = new File(Files.createTempDirectory("export").toFile(), "image.jpg");
      // A one-byte file at the target makes the export ask before overwriting it.
      Files.write(file.toPath(), new byte[] { 1 });
      // endsWith allows more text ahead of the warning in the same message.
      assertTrue(export("mainToolbar.export.jpgCaption", file).endsWith(viewer.appConfig.messages.getString("warn.dlg.fileAlreadyExistsWarn.msg")));
      ViewerFixture.answer(javax.swing.JOptionPane.YES_OPTION);
      assertExported(ViewerFixture.message(), file);
      // A 512-wide JPEG shows the one-byte file was replaced after the YES answer.
      assertEquals(512, ImageIO.read(file).getWidth());
   }

   @Test
   public void screenshotOfAllTilesWritesOneNumberedFilePerTileShowingAnImage() throws Exception
   {
      viewer = ViewerFixture.start("scanFolderPath=" + NavigationTest.series("P1", 1, 1, 2, ViewerFixture.folderWith()));
      // Waiting for no active loaders ensures both images are loaded before the tiling changes.
      ViewerFixture.waitFor(() -> ViewerFixture.shownUid(viewer.imagePanel.getActivePanel()) != null
         && viewer.appConfig.activeLoaders == 0);
      // image tiling 2x2: the two images in the first two tiles, the others empty
      ViewerFixture.press(ViewerFixture.<javax.swing.AbstractButton>item(viewer.overlayPanel, "tiling2x2Item"));
      File dir = Files.createTempDirectory("export").toFile();
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, "mainToolbar.export.jpgCaption");
      ViewerFixture.click(viewer, "export.allImgsSSCaption");
      ViewerFixture.click(viewer, "export.exportCaption");
      ViewerFixture.choose(new File(dir, "shot.jpg"));
      // no overwrite prompt: one file per tile
      assertExported(ViewerFixture.message(), new File(dir, "shot_0001.jpg"));
      assertNotNull(ImageIO.read(new File(dir, "shot_0002.jpg")));
      assertEquals(2, dir.listFiles().length);
   }

   /** Export > item, then the image the system clipboard holds. */
   private BufferedImage copy(String itemKey) throws Exception
   {
      java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
      // Emptying the clipboard first means an image flavor can only come from this copy, not from
      // an earlier test.
      clipboard.setContents(new java.awt.datatransfer.StringSelection(""), null);
      ViewerFixture.click(viewer, "mainToolbar.exportCaption");
      ViewerFixture.click(viewer, itemKey);
      // Clipboard items have no dialog or chooser; the item click alone fills the clipboard, which
      // is polled because it may arrive later.
      ViewerFixture.waitFor(() -> clipboard.isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.imageFlavor));
      return (BufferedImage) clipboard.getData(java.awt.datatransfer.DataFlavor.imageFlavor);
   }

   @Test
   public void copyToClipboardHoldsTheImageEnlargedAsExported() throws Exception
   {
      open("renlador/images/mono8.dcm");
      BufferedImage image = copy("mainToolbar.export.expCopyToClipboardCaption");
      assertEquals(512, image.getWidth());
      assertEquals(512, image.getHeight());
   }

   @Test
   public void copyCurrentScreenHoldsTheImageAreaAsShown() throws Exception
   {
      open("renlador/images/mono8.dcm");
      BufferedImage image = copy("mainToolbar.export.expCopyCurScreenSSToClipboardCaption");
      // The screen copy takes the image panel's size, unlike the 512-pixel copy above.
      assertEquals(viewer.imagePanel.getWidth(), image.getWidth());
      assertEquals(viewer.imagePanel.getHeight(), image.getHeight());
   }
}
