/*
 * Reads a DICOM stream (a file, a URL or in-memory bytes) into a flat list and a tag-keyed map of
 * top-level data elements. It answers attribute questions from those elements and, for multi-frame
 * objects, falls back to the shared and per-frame functional-group sequences. A caller builds it
 * with a path or URL, calls open() to wrap the source in a CachingInputStream, may call
 * saveLocalPath(), then runs readFile or readFileWithOptions, and finally calls close(). Reading
 * raises loadLevel in steps and wakes threads waiting on the data lock at each step. The SOP class
 * decides which record type createImage builds for the patient, study and series tree, and writeTo
 * or saveToFile write the elements back in list order.
 */
package renlador;

import renlador.errors.CodecException;
import renlador.errors.CodecFormatException;
import renlador.dictionary.DictionaryLookup;
import renlador.images.DicomFrame;
import renlador.images.ImageDecoder;
import renlador.io.CachingInputStream;
import renlador.listener.ObjectListener;
import renlador.model.DicomRecord;
import renlador.model.DicomTree;
import renlador.model.EncapsulatedDocument;
import renlador.model.ImageRecord;
import renlador.model.KeyObjectDocument;
import renlador.model.PatientNode;
import renlador.model.PresentationState;
import renlador.model.RtDose;
import renlador.model.RtPlanRecord;
import renlador.model.RtStructureSet;
import renlador.model.RtTreatmentRecord;
import renlador.model.SeriesNode;
import renlador.model.SrDocument;
import renlador.model.StudyNode;
import renlador.presentation.ObjectList;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;
import renlador.value.AttributeTagValue;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.DateValue;
import renlador.value.DecimalStringValue;
import renlador.value.IntegerStringValue;
import renlador.value.LongStringValue;
import renlador.value.OtherByteValue;
import renlador.value.OtherWordElement;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.ShortStringValue;
import renlador.value.TimeValue;
import renlador.value.UidValue;
import renlador.value.UnsignedShortElement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Natural order comes from compareTo, which builds patient, study, series and record nodes on
 * every call. Equality comes from the instance number plus the SOP instance UID.
 */
public class DicomObject implements Comparable {
   /**
    * Load stage reached so far. readFileWithOptions only ever raises it: to 5 after the SOP
    * instance UID, 6 when a header-only read stops, 7 after a full read and 8 after pixel data.
    * setLoadLevel writes it directly.
    */
   private int loadLevel = 0;
   /**
    * Percentage set through setProgress, which ignores values outside 0 to 100; nothing else here
    * changes it.
    */
   private int progress = 0;

   private final Object syncLock = new Object();

   /**
    * Count of bytes consumed in the current read, used as each element's offset. It is reset to 0
    * at the start of readFileWithOptions and again when the 132-byte preamble lacks its marker.
    */
   private long bytesRead = 0;
   /**
    * Path of the local copy registered by saveLocalPath; getFile falls back to it and
    * deleteLocalFile removes it.
    */
   private String localPath = "";
   /**
    * Source file path; when set it wins over url in both open and getFile.
    */
   private String filePath = "";
   private String storedName = "";
   /**
    * Source URL text. open overwrites it with the file URI when filePath is set, saveToFile fills
    * it when it is empty, and createImage stores it as the record's file id.
    */
   private String url = "";

   private ByteArrayOutputStream buffer = null;
   /**
    * Stream that readFileWithOptions and seekPastTag read bytes from. open, a constructor or
    * setInput supplies it, and close sets it to null.
    */
   private CachingInputStream input = null;
   private ImageDecoder imageData = null;
   /**
    * Monitor that notifyDataLock signals whenever readFileWithOptions raises loadLevel; other
    * threads get it through getDataLock to wait for a stage.
    */
   private final Object dataLock = new Object();

   /**
    * Character set given to each element as it is created. It is reset to "ISO_IR 100" on each
    * read and replaced by the value of 0008,0005 for the elements after that tag.
    */
   private String characterSet = "ISO_IR 100";
   /**
    * Transfer syntax code passed to TransferSyntax for endianness and VR form; it stays 65535
    * until a read or setByteOrder assigns it.
    */
   private int byteOrder = 65535;
   /**
    * Set once the transfer syntax is settled, either at the first dataset element or by
    * setByteOrder. While it is false, each read starts with code 1 and runs the detection step.
    */
   private boolean headerRead = false;
   /**
    * Cached UIDs. An empty string means not yet found, so the getters retry the element lookup
    * until a non-empty value appears.
    */
   private String sopClassUid = "";
   private String sopInstanceUid = "";

   /**
    * Top-level elements in list order: stream order after readFileWithOptions, tag order for
    * entries inserted with addElement. writeTo emits them in this order.
    */
   private Vector elements = new Vector();
   /**
    * Maps a tag string to its element for getElement. A later element with the same tag replaces
    * the earlier one here, while both stay in the list.
    */
   private Hashtable elementMap = new Hashtable(30);
   /**
    * Maps a stream offset, boxed as Long, to a sequence item; putOffsetEntry fills it and
    * getOffsetEntry reads it.
    */
   private Hashtable offsetMap = new Hashtable(30);

   /**
    * Tree record for this object. When the SOP class UID is empty, the classification methods read
    * its parent as a SeriesNode.
    */
   private DicomRecord dataset = null;
   /**
    * Frames added by addFrame; getOverlays returns this same list, and the two has... scans read
    * it.
    */
   private Vector images = new Vector();

   public DicomObject()
   {
   }

   /**
    * isUrl decides whether path fills url or filePath. The other field stays empty, which decides
    * the branch open takes.
    */
   public DicomObject(String path, boolean isUrl)
   {
      if (isUrl)
         url = path;
      else
         filePath = path;
   }

   /**
    * Adopts an already opened stream, so readFile can run without open; filePath stays empty.
    */
   public DicomObject(String url, CachingInputStream input, long offset)
   {
      this.input = input;
      this.url = url;
   }

   /**
    * Resolves a local File in priority order: filePath, then a url whose protocol is file, then
    * the localPath copy, else null. For example, with filePath empty, url "file:/data/a.dcm"
    * yields that file, while an http URL falls through to localPath.
    */
   public File getFile()
   {
      URL urlValue = null;

      // A malformed URL prints its stack trace and leaves urlValue null, so only the filePath and
      // localPath branches can still give a result.
      if ((url != null) && (url.length() > 0))
      {
         try
         {
            urlValue = new URL(url);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            urlValue = null;
         }
      }

      if ((filePath != null) && (filePath.length() > 0))
         return new File(filePath);
      else
         if ((urlValue != null) &&
             (urlValue.getProtocol().equalsIgnoreCase("file")))
         {
            try
            {
               // Converting through toURI decodes escaped characters in the URL path. A failure
               // prints the trace and returns null without trying localPath.
               return new File(urlValue.toURI());
            }
            catch (Exception e)
            {
               e.printStackTrace();
               return null;
            }
         }
         else
            if ((localPath != null) && (localPath.length() > 0))
               return new File(localPath);
            else
               return null;
   }

   /**
    * Compares freshly built patient, study, series and record nodes in turn and returns the first
    * non-zero result. Patient order therefore dominates, and record order only breaks ties. Any
    * object that is not a DicomObject sorts as -1. Each call builds eight nodes, and for non-image
    * records that includes their loadFields work.
    */
   public int compareTo(Object object)
   {
      PatientNode candidatePatient;
      PatientNode newPatient;
      DicomObject otherObject;
      int compare = 0;
      StudyNode candidateStudy;
      StudyNode newStudy;
      SeriesNode candidateSeries;
      SeriesNode newSeries;
      DicomRecord candidateImage;
      DicomRecord newImage;

      if (!(object instanceof DicomObject))
         return -1;

      otherObject = (DicomObject)object;

      // A null tree builds detached nodes used only for this comparison.
      candidatePatient = createPatient(null);
      newPatient = otherObject.createPatient(null);

      compare = candidatePatient.compareTo(newPatient);

      if (compare != 0)
         return compare;

      candidateStudy = createStudy(null);
      newStudy = otherObject.createStudy(null);

      compare = candidateStudy.compareTo(newStudy);

      if (compare != 0)
         return compare;

      candidateSeries = createSeries(null);
      newSeries = otherObject.createSeries(null);

      compare = candidateSeries.compareTo(newSeries);

      if (compare != 0)
         return compare;

      candidateImage = createImage(null);
      newImage = otherObject.createImage(null);

      compare = candidateImage.compareTo(newImage);

      return compare;
   }

   @Override
   public boolean equals(Object object)
   {
      DicomObject candidateObject;
      String candidateKey;
      String newKey;

      if (!(object instanceof DicomObject))
         return false;

      candidateObject = (DicomObject)object;

      newKey = getInstanceNumber() + "." + getSopInstanceUid();
      candidateKey = candidateObject.getInstanceNumber() + "." +
                     candidateObject.getSopInstanceUid();

      return (newKey.equals(candidateKey));
   }

   /**
    * Wraps the source in a CachingInputStream, trying filePath first, then url, then the in-memory
    * buffer. When none is set, input keeps its previous value. Every exception, such as an
    * unreachable URL, surfaces as a CodecFormatException carrying the original class name and
    * message, e.g. "java.io.FileNotFoundException: ...".
    */
   public void open()
      throws CodecFormatException
   {
      URL fileUrl;
      InputStream readInput;
      URLConnection urlConnection;
      String contentEncoding;

      try
      {
         if ((filePath != null) && (filePath.length() > 0))
         {
            File file = new File(filePath);
            // Rewriting url to the file URI gives createImage and getFile one source reference for
            // file-based objects.
            url = file.toURI().toURL().toString();
            input = new CachingInputStream(new FileInputStream(file));
         }
         else
            if ((url != null) && (url.length() > 0))
            {
               fileUrl = new URL(url);
               readInput = null;

               if (!fileUrl.getProtocol().equalsIgnoreCase("FTP"))
               {
                  urlConnection = fileUrl.openConnection();
                  readInput = urlConnection.getInputStream();

                  // Only the deflate and gzip content encodings are unwrapped, compared
                  // case-insensitively; any other encoding passes through as raw bytes.
                  if (urlConnection.getContentEncoding() != null)
                  {
                     contentEncoding = urlConnection.getContentEncoding();

                     if (contentEncoding.equalsIgnoreCase("deflate"))
                        readInput = new InflaterInputStream(readInput);
                     else
                        if (contentEncoding.equalsIgnoreCase("gzip"))
                           readInput = new GZIPInputStream(readInput);
                  }
               }

               input = new CachingInputStream(readInput);
            }
            else
               if ((buffer != null) && (buffer.size() > 0))
               {
                  byte data[];

                  data = buffer.toByteArray();
                  ByteArrayInputStream bufferInput =
                                       new ByteArrayInputStream(data);
                  input = new CachingInputStream(bufferInput);
               }
      }
      catch (Exception e)
      {
         throw new CodecFormatException(e.getClass().getName() + ": " +
                                        e.getMessage());
      }
   }

   /**
    * For a non-file URL, asks the open input stream to record what it reads into path, and keeps
    * path in localPath so getFile and deleteLocalFile can find it. File URLs and an empty url
    * change nothing. open must run first: with input null the call fails and is reported as a
    * CodecFormatException.
    */
   public void saveLocalPath(String path)
      throws CodecFormatException
   {
      URL fileUrl;

      try
      {
         if ((url != null) && (url.length() > 0))
         {
            fileUrl = new URL(url);
            if (!fileUrl.getProtocol().equalsIgnoreCase("file"))
            {
               input.setRecording(true);
               input.setFilePath(path);
               localPath = path;
            }
         }
      }
      catch (Exception e)
      {
         throw new CodecFormatException(e.getClass().getName() + ": " +
                                        e.getMessage());
      }
   }

   /**
    * Removes the recorded local copy when it exists. localPath itself is kept, so getFile still
    * returns a File for the deleted path.
    */
   public void deleteLocalFile()
   {
      File file;

      if ((localPath != null) && (localPath.length() > 0))
      {
         file = new File(localPath);

         if (file.exists())
            file.delete();
      }
   }

   public void setInput(CachingInputStream input)
   {
      this.input = input;
   }

   public CachingInputStream getInput()
   {
      return input;
   }

   /**
    * Inserts element before the first list entry whose tag sorts after it, compared
    * case-insensitively, so list order stays by tag. For example, "0010,0020" added to
    * "0008,0016", "0010,0010", "0020,000D" lands at index 2. An equal tag goes after the existing
    * entries, and the map then points at the newest one.
    */
   public void addElement(DicomElement element)
   {
      DicomElement currentElement;
      boolean added = false;

      for (int i = 0; i < elements.size(); i++)
      {
         currentElement = (DicomElement)elements.elementAt(i);

         if (element.getTag().compareToIgnoreCase(
                                currentElement.getTag()) < 0)
         {
            elements.insertElementAt(element, i);
            added = true;
            break;
         }
      }

      if (!added)
         elements.addElement(element);

      elementMap.put(element.getTag(), element);
   }

   public void addFrame(DicomFrame image)
   {
      images.addElement(image);
   }

   /**
    * Closes and drops the input. Errors from close are swallowed, and a second call does nothing
    * because input is already null.
    */
   public void close()
   {
      try
      {
         if (input != null)
         {
            input.close();
            input = null;
         }
      }
      catch (Exception e)
      {
      }
   }

   public DicomRecord getDataset()
   {
      return dataset;
   }

   public void setDataset(DicomRecord dataset)
   {
      this.dataset = dataset;
   }

   public ImageDecoder getImageData()
   {
      return imageData;
   }

   /**
    * Callers synchronize on this object to wait for a load stage; notifyDataLock and
    * readFileWithOptions signal it.
    */
   public Object getDataLock()
   {
      return dataLock;
   }

   public int getStatus()
   {
      return loadLevel;
   }

   public int getProgress()
   {
      return progress;
   }

   /**
    * Wakes every thread waiting on the data lock; notifyAll needs the lock held, hence the
    * synchronized block.
    */
   public void notifyDataLock()
   {
      synchronized (dataLock)
      {
         dataLock.notifyAll();
      }
   }

   public void setImageData(ImageDecoder imageData)
   {
      this.imageData = imageData;
   }

   /**
    * Writes the stage directly, bypassing the only-rises rule of readFileWithOptions, and notifies
    * no one.
    */
   public void setLoadLevel(int loadLevel)
   {
      this.loadLevel = loadLevel;
   }

   /**
    * Out-of-range values such as -1 or 101 are ignored, leaving the previous percentage.
    */
   public void setProgress(int progress)
   {
      if ((progress >= 0) && (progress <= 100))
         this.progress = progress;
   }

   /**
    * Reads the declared frame count only, giving 1 when it is absent or unparsable, with no
    * estimate from the pixel data length.
    */
   public int getFrameCount()
   {
      return computeFrameCount(false);
   }

   /**
    * Returns the integer in 0028,0008 after trimming. When the element is missing or its text does
    * not parse, the result is 1, unless computeValue is true; then estimateFrameCount derives a
    * count from the pixel data size. For example, " 12 " gives 12, and an empty value with
    * computeValue false gives 1.
    */
   public int computeFrameCount(boolean computeValue)
   {
      DicomElement frameCountElement;
      String countText;
      int frameCount = 1;

      frameCountElement = getElement("0028,0008");

      if (frameCountElement != null)
      {
         countText = frameCountElement.getValue();
         try
         {
            frameCount = Integer.parseInt(countText.trim());
         }
         catch (Exception e)
         {
            frameCount = 1;

            if (computeValue)
               frameCount = estimateFrameCount();
         }
      }
      else
         if (computeValue)
            frameCount = estimateFrameCount();

      return frameCount;
   }

   /**
    * Divides the pixel data length by the bytes in one frame: columns × rows × samples × 1, or × 2
    * when more than 8 bits are stored. For 512 × 512 with 12 bits stored and 1 sample, a length of
    * 2621440 gives 2621440 / 524288 = 5 frames. The cast truncates. A result below 1, missing
    * pixel data, a zero length or a codec family other than 0 each yield 1.
    */
   private int estimateFrameCount()
   {
      DicomElement pixelDataElement;
      int frameCount = 1;
      int columns, rows, bitsPerSample;
      double samplesPerPixel;

      pixelDataElement = getElement("7FE0,0010");

      if ((TransferSyntax.getCodecFamily(getByteOrder()) == 0) &&
          (pixelDataElement != null) &&
          (pixelDataElement.getLength() > 0))
      {
         columns = getColumns();
         rows = getRows();
         samplesPerPixel = getSamplesPerPixel();
         bitsPerSample = 1;

         // These photometric interpretations override samples per pixel with 2.0 or 1.5, whatever
         // the stored value; for 640 × 480 8-bit YBR_FULL_422, one frame counts as 614400 bytes.
         if (getPhotometricInterpretation().equals("YBR_FULL_422") ||
             getPhotometricInterpretation().equals("YBR_PARTIAL_422"))
            samplesPerPixel = 2.0;
         else
            if (getPhotometricInterpretation().equals("YBR_PARTIAL_420"))
               samplesPerPixel = 1.5;

         if (getBitsStored() > 8)
            bitsPerSample = 2;

         // Rows or columns of 0 or 1, which includes missing elements, skip the division and keep
         // the count at 1.
         if ((columns > 1) && (rows > 1))
            frameCount = (int)(pixelDataElement.getLength() /
               (columns * rows * samplesPerPixel * bitsPerSample));
      }

      if (frameCount < 1)
         frameCount = 1;

      return frameCount;
   }

   /**
    * Returns the first unsigned short value, or 0 when the element is absent. Unlike the bit
    * getters, it does not check for an empty length first.
    */
   public int getRows()
   {
      DicomElement element;

      element = getElement("0028,0010");

      if (element != null)
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   public int getColumns()
   {
      DicomElement element;

      element = getElement("0028,0011");

      if (element != null)
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   /**
    * The bit layout getters return 0 both when the element is absent and when it has zero length.
    */
   public int getBitsAllocated()
   {
      DicomElement element;

      element = getElement("0028,0100");

      if ((element != null) && (element.getLength() > 0))
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   public int getBitsStored()
   {
      DicomElement element;

      element = getElement("0028,0101");

      if ((element != null) && (element.getLength() > 0))
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   public int getHighBit()
   {
      DicomElement element;

      element = getElement("0028,0102");

      if ((element != null) && (element.getLength() > 0))
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   /**
    * Defaults to 1 when absent, the value the frame estimate then multiplies by.
    */
   public int getSamplesPerPixel()
   {
      DicomElement element;

      element = getElement("0028,0002");

      if (element != null)
         return ((UnsignedShortElement)element).getValues()[0];

      return 1;
   }

   /**
    * Returns the element text, or "" when the element is absent.
    */
   public String getPhotometricInterpretation()
   {
      DicomElement element;

      element = getElement("0028,0004");

      if (element != null)
         return element.getValue();

      return "";
   }

   public int getPlanarConfiguration()
   {
      DicomElement element;

      element = getElement("0028,0006");

      if (element != null)
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   public int getPixelRepresentation()
   {
      DicomElement element;

      element = getElement("0028,0103");

      if (element != null)
         return ((UnsignedShortElement)element).getValues()[0];

      return 0;
   }

   /**
    * Looks for the window center in three places until one yields an element: the top-level
    * 0028,1050, then the shared functional group (item 0 of 5200,9229) under 0028,9132, then the
    * item numbered frameNumber in 5200,9230 under the same sequence. A missing, empty or
    * unparsable value gives 0. The shared group is checked first, so a shared value is returned
    * for every frame.
    */
   public double getWindowCenter(int frameNumber)
   {
      DicomElement element;
      DecimalStringValue measureAttribute;
      SequenceValue sequence;
      SequenceValue measureGroup;
      SequenceValue frameGroup;
      double windowValue = 0;

      element = getElement("0028,1050");

      if (element == null)
      {
         // The shared group is read from item 0 only, and nested sequences likewise use their
         // first item.
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            measureGroup = (SequenceValue)sequence.getItem(0).findChild(
                           "0028,9132");

            if ((measureGroup != null) && (measureGroup.getItemCount() >= 1))
               element = measureGroup.getItem(0).findChild("0028,1050");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");

            // A frame number at or beyond the item count skips the per-frame lookup and leaves the
            // result at its default.
            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0028,9132");

               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = frameGroup.getItem(0).findChild("0028,1050");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         measureAttribute = (DecimalStringValue)element;

         try
         {
            // Only the first value of a multi-valued decimal string is used; two values 40 and 400
            // yield 40.
            windowValue = Double.parseDouble(measureAttribute.getValueAt(0));
         }
         catch (Exception e)
         {
            windowValue = 0;
         }
      }

      return windowValue;
   }

   /**
    * Uses the same three-step lookup as getWindowCenter, for 0028,1051 inside 0028,9132; missing
    * or bad values give 0.
    */
   public double getWindowWidth(int frameNumber)
   {
      DicomElement element;
      DecimalStringValue measureAttribute;
      SequenceValue sequence;
      SequenceValue measureGroup;
      SequenceValue frameGroup;
      double windowValue = 0;

      element = getElement("0028,1051");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            measureGroup = (SequenceValue)sequence.getItem(0).findChild(
                           "0028,9132");

            if ((measureGroup != null) && (measureGroup.getItemCount() >= 1))
               element = measureGroup.getItem(0).findChild("0028,1051");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");

            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0028,9132");

               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = frameGroup.getItem(0).findChild("0028,1051");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         measureAttribute = (DecimalStringValue)element;

         try
         {
            windowValue = Double.parseDouble(measureAttribute.getValueAt(0));
         }
         catch (Exception e)
         {
            windowValue = 0;
         }
      }

      return windowValue;
   }

   /**
    * Same lookup pattern, except the functional-group sequence is 0028,9145. A missing or
    * unparsable intercept gives 0.
    */
   public double getRescaleIntercept(int frameNumber)
   {
      DicomElement element;
      DecimalStringValue measureAttribute;
      SequenceValue sequence;
      SequenceValue measureGroup;
      SequenceValue frameGroup;
      double factorValue = 0;

      element = getElement("0028,1052");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            measureGroup = (SequenceValue)sequence.getItem(0).findChild(
                           "0028,9145");

            if ((measureGroup != null) && (measureGroup.getItemCount() >= 1))
               element = measureGroup.getItem(0).findChild("0028,1052");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");

            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0028,9145");

               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = frameGroup.getItem(0).findChild("0028,1052");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         measureAttribute = (DecimalStringValue)element;

         try
         {
            factorValue = Double.parseDouble(measureAttribute.getValueAt(0));
         }
         catch (Exception e)
         {
            factorValue = 0;
         }
      }

      return factorValue;
   }

   /**
    * Follows the intercept's lookup path. The default and the parse fallback are 1, not 0, so
    * value × 1 + 0 leaves a stored value unchanged when both are absent.
    */
   public double getRescaleSlope(int frameNumber)
   {
      DicomElement element;
      DecimalStringValue measureAttribute;
      SequenceValue sequence;
      SequenceValue measureGroup;
      SequenceValue frameGroup;
      double factorValue = 1;

      element = getElement("0028,1053");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            measureGroup = (SequenceValue)sequence.getItem(0).findChild(
                           "0028,9145");

            if ((measureGroup != null) && (measureGroup.getItemCount() >= 1))
               element = measureGroup.getItem(0).findChild("0028,1053");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");

            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0028,9145");

               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = frameGroup.getItem(0).findChild("0028,1053");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         measureAttribute = (DecimalStringValue)element;

         try
         {
            factorValue = Double.parseDouble(measureAttribute.getValueAt(0));
         }
         catch (Exception e)
         {
            factorValue = 1;
         }
      }

      return factorValue;
   }

   /**
    * Same lookup as the rescale pair. It returns the element text even when its length is zero,
    * and returns "" only when no element is found.
    */
   public String getRescaleType(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequence;
      SequenceValue measureGroup;
      SequenceValue frameGroup;

      element = getElement("0028,1054");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            measureGroup = (SequenceValue)sequence.getItem(0).findChild(
                           "0028,9145");

            if ((measureGroup != null) && (measureGroup.getItemCount() >= 1))
               element = measureGroup.getItem(0).findChild("0028,1054");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");

            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0028,9145");

               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = frameGroup.getItem(0).findChild("0028,1054");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if (element != null)
         return element.getValue();
      else
         return "";
   }

   /**
    * Returns the whole position string as stored. It checks the top-level 0020,0032, then
    * 0020,9113 in the shared and per-frame groups, and returns "" when none is found.
    */
   public String getImagePosition(int frameNumber)
   {
      DecimalStringValue element;
      SequenceValue sequence;
      SequenceValue planeGroup;
      SequenceValue frameGroup;
      String valueString = "";

      element = (DecimalStringValue)getElement("0020,0032");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            planeGroup = (SequenceValue)sequence.getItem(0).findChild(
                         "0020,9113");
            if ((planeGroup != null) && (planeGroup.getItemCount() >= 1))
               element = (DecimalStringValue)planeGroup.getItem(0).findChild(
                         "0020,0032");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");
            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                   findChild("0020,9113");
               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = (DecimalStringValue)frameGroup.getItem(0).
                                                           findChild(
                                                           "0020,0032");
            }
         }
      }

      if (element != null)
         valueString = element.getValue();

      return valueString;
   }

   /**
    * Follows the same path with 0020,0037 inside 0020,9116, returning the full orientation string
    * or "".
    */
   public String getImageOrientation(int frameNumber)
   {
      DecimalStringValue element;
      SequenceValue sequence;
      SequenceValue planeGroup;
      SequenceValue frameGroup;
      String valueString = "";

      element = (DecimalStringValue)getElement("0020,0037");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            planeGroup = (SequenceValue)sequence.getItem(0).findChild(
                         "0020,9116");
            if ((planeGroup != null) && (planeGroup.getItemCount() >= 1))
               element = (DecimalStringValue)planeGroup.getItem(0).findChild(
                         "0020,0037");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");
            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                    findChild("0020,9116");
               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = (DecimalStringValue)frameGroup.getItem(0).
                                                           findChild(
                                                           "0020,0037");
            }
         }
      }

      if (element != null)
         valueString = element.getValue();

      return valueString;
   }

   /**
    * When 0018,0050 is absent at top level, looks inside 0028,9110 of the shared and per-frame
    * groups. Only the first value is parsed, and failures give 0.
    */
   public double getSliceThickness(int frameNumber)
   {
      DecimalStringValue element;
      SequenceValue sequence;
      SequenceValue planeGroup;
      SequenceValue frameGroup;
      double sliceThickness = 0;

      element = (DecimalStringValue)getElement("0018,0050");

      if (element == null)
      {
         sequence = (SequenceValue)getElement("5200,9229");

         if ((sequence != null) && (sequence.getItemCount() > 0))
         {
            planeGroup = (SequenceValue)sequence.getItem(0).findChild(
                         "0028,9110");
            if ((planeGroup != null) && (planeGroup.getItemCount() >= 1))
               element = (DecimalStringValue)planeGroup.getItem(0).findChild(
                         "0018,0050");
         }

         if (element == null)
         {
            sequence = (SequenceValue)getElement("5200,9230");
            if ((sequence != null) && (frameNumber < sequence.getItemCount()))
            {
               frameGroup = (SequenceValue)sequence.getItem(frameNumber).
                                                    findChild("0028,9110");
               if ((frameGroup != null) && (frameGroup.getItemCount() >= 1))
                  element = (DecimalStringValue)frameGroup.getItem(0).
                                                           findChild(
                                                           "0018,0050");
            }
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            sliceThickness = Double.parseDouble(element.getValueAt(0));
         }
         catch (Exception e)
         {
            sliceThickness = 0;
         }
      }

      return sliceThickness;
   }

   /**
    * Reads only the top-level 0020,1041, whatever frameNumber is. An absent, empty or unparsable
    * value gives Double.MAX_VALUE, not the 0 the other numeric getters use.
    */
   public double getSliceLocation(int frameNumber)
   {
      DecimalStringValue element;
      double sliceLocation = Double.MAX_VALUE;

      element = (DecimalStringValue)getElement("0020,1041");

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            sliceLocation = Double.parseDouble(element.getValueAt(0));
         }
         catch (Exception e)
         {
            sliceLocation = Double.MAX_VALUE;
         }
      }

      return sliceLocation;
   }

   /**
    * Uses the top-level 0018,0081, but inside the functional groups reads a different tag,
    * 0018,9082, within 0018,9114. The whole value text is parsed, and a missing, empty or
    * unparsable value gives 0.
    */
   public double getEchoTime(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue mrImagingSequence;
      SequenceValue frameTypeSequence;
      double echoTime = 0;

      element = getElement("0018,0081");

      if (element == null)
      {
         sequenceElement =
            (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) &&
             (sequenceElement.getItemCount() > 0))
         {
            mrImagingSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild(
                                                      "0018,9114");

            if ((mrImagingSequence != null) &&
                (mrImagingSequence.getItemCount() >= 1))
               element = mrImagingSequence.getItem(0).findChild(
                         "0018,9082");
         }

         if (element == null)
         {
            sequenceElement =
               (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               frameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).
                                                 findChild("0018,9114");

               if ((frameTypeSequence != null) &&
                   (frameTypeSequence.getItemCount() >= 1))
                  element = frameTypeSequence.getItem(0).findChild(
                            "0018,9082");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            echoTime =
               Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            echoTime = 0;
         }
      }

      return echoTime;
   }

   /**
    * Falls back to 0018,0080 inside 0018,9112, keeping the same tag in both places; a missing or
    * unparsable value gives 0.
    */
   public double getRepetitionTime(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue mrImagingSequence;
      SequenceValue frameTypeSequence;
      double repetitionTime = 0;

      element = getElement("0018,0080");

      if (element == null)
      {
         sequenceElement =
            (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) &&
             (sequenceElement.getItemCount() > 0))
         {
            mrImagingSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild(
                                                      "0018,9112");

            if ((mrImagingSequence != null) &&
                (mrImagingSequence.getItemCount() >= 1))
               element = mrImagingSequence.getItem(0).findChild(
                         "0018,0080");
         }

         if (element == null)
         {
            sequenceElement =
               (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               frameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).
                                                 findChild("0018,9112");

               if ((frameTypeSequence != null) &&
                   (frameTypeSequence.getItemCount() >= 1))
                  element = frameTypeSequence.getItem(0).findChild(
                            "0018,0080");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            repetitionTime =
               Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            repetitionTime = 0;
         }
      }

      return repetitionTime;
   }

   /**
    * Reads 0018,0083 directly or within 0018,9119 of the shared or per-frame group, and returns 0
    * when it is missing or bad.
    */
   public double getNumberOfAverages(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue mrImagingSequence;
      SequenceValue frameTypeSequence;
      double averagesValue = 0;

      element = getElement("0018,0083");

      if (element == null)
      {
         sequenceElement = (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) && (sequenceElement.getItemCount() > 0))
         {
            mrImagingSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild("0018,9119");

            if ((mrImagingSequence != null) &&
                (mrImagingSequence.getItemCount() >= 1))
               element = mrImagingSequence.getItem(0).findChild("0018,0083");
         }

         if (element == null)
         {
            sequenceElement = (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               frameTypeSequence = (SequenceValue)sequenceElement.getItem(frameNumber).
                                                                  findChild("0018,9119");

               if ((frameTypeSequence != null) && (frameTypeSequence.getItemCount() >= 1))
                  element = frameTypeSequence.getItem(0).findChild("0018,0083");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            averagesValue = Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            averagesValue = 0;
         }
      }

      return averagesValue;
   }

   /**
    * Returns the element's values array, or null rather than an empty array when 0018,1310 is
    * absent, so callers must check for null.
    */
   public int[] getAcquisitionMatrix()
   {
      UnsignedShortElement element;
      int matrixValue[] = null;

      element = (UnsignedShortElement)getElement("0018,1310");

      if (element != null)
         matrixValue = element.getValues();

      return matrixValue;
   }

   /**
    * Reads 0018,0060, falling back to the same tag inside 0018,9325 of the shared or per-frame
    * group. The first value is parsed, and failures give 0.
    */
   public double getKvp(int frameNumber)
   {
      DecimalStringValue element;
      SequenceValue sequenceElement;
      SequenceValue xRayFrameTypeSequence;
      double kvpValue = 0;

      element = (DecimalStringValue)getElement("0018,0060");

      if (element == null)
      {
         sequenceElement = (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) && (sequenceElement.getItemCount() > 0))
         {
            xRayFrameTypeSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild("0018,9325");

            if ((xRayFrameTypeSequence != null) &&
                (xRayFrameTypeSequence.getItemCount() >= 1))
               element = (DecimalStringValue)xRayFrameTypeSequence.getItem(0).
                  findChild("0018,0060");
         }

         if (element == null)
         {
            sequenceElement = (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               xRayFrameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).findChild(
                                                 "0018,9325");

               if ((xRayFrameTypeSequence != null) &&
                   (xRayFrameTypeSequence.getItemCount() >= 1))
                  element = (DecimalStringValue)xRayFrameTypeSequence.getItem(0).
                     findChild("0018,0060");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            kvpValue = Double.parseDouble(element.getValueAt(0));
         }
         catch (Exception e)
         {
            kvpValue = 0;
         }
      }

      return kvpValue;
   }

   /**
    * Uses 0018,1151 at top level, but tag 0018,9330 inside 0018,9321 of the functional groups. The
    * whole text is parsed, with 0 when it is missing or bad.
    */
   public double getXRayTubeCurrent(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue xRayFrameTypeSequence;
      double currentValue = 0;

      element = getElement("0018,1151");

      if (element == null)
      {
         sequenceElement = (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) && (sequenceElement.getItemCount() > 0))
         {
            xRayFrameTypeSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild("0018,9321");

            if ((xRayFrameTypeSequence != null) &&
                (xRayFrameTypeSequence.getItemCount() >= 1))
               element = xRayFrameTypeSequence.getItem(0).findChild(
                  "0018,9330");
         }

         if (element == null)
         {
            sequenceElement = (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               xRayFrameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).findChild(
                                                 "0018,9321");

               if ((xRayFrameTypeSequence != null) &&
                   (xRayFrameTypeSequence.getItemCount() >= 1))
                  element = xRayFrameTypeSequence.getItem(0).findChild(
                     "0018,9330");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            currentValue =
               Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            currentValue = 0;
         }
      }

      return currentValue;
   }

   /**
    * Shares the 0018,9321 group with the tube current, reading 0018,9332 there and 0018,1152 at
    * top level.
    */
   public double getExposure(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue xRayFrameTypeSequence;
      double exposureValue = 0;

      element = getElement("0018,1152");

      if (element == null)
      {
         sequenceElement = (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) && (sequenceElement.getItemCount() > 0))
         {
            xRayFrameTypeSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild("0018,9321");

            if ((xRayFrameTypeSequence != null) &&
                (xRayFrameTypeSequence.getItemCount() >= 1))
               element = xRayFrameTypeSequence.getItem(0).findChild(
                  "0018,9332");
         }

         if (element == null)
         {
            sequenceElement = (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               xRayFrameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).findChild(
                                                 "0018,9321");

               if ((xRayFrameTypeSequence != null) &&
                   (xRayFrameTypeSequence.getItemCount() >= 1))
                  element = xRayFrameTypeSequence.getItem(0).findChild(
                     "0018,9332");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            exposureValue =
               Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            exposureValue = 0;
         }
      }

      return exposureValue;
   }

   /**
    * Reads 0018,1150 at top level and 0018,9328 inside 0018,9321; missing or bad values give 0.
    */
   public double getExposureTime(int frameNumber)
   {
      DicomElement element;
      SequenceValue sequenceElement;
      SequenceValue xRayFrameTypeSequence;
      double exposureValue = 0;

      element = getElement("0018,1150");

      if (element == null)
      {
         sequenceElement = (SequenceValue)getElement("5200,9229");

         if ((sequenceElement != null) && (sequenceElement.getItemCount() > 0))
         {
            xRayFrameTypeSequence =
               (SequenceValue)sequenceElement.getItem(0).findChild("0018,9321");

            if ((xRayFrameTypeSequence != null) &&
                (xRayFrameTypeSequence.getItemCount() >= 1))
               element = xRayFrameTypeSequence.getItem(0).findChild(
                  "0018,9328");
         }

         if (element == null)
         {
            sequenceElement = (SequenceValue)getElement("5200,9230");

            if ((sequenceElement != null) &&
                (frameNumber < sequenceElement.getItemCount()))
            {
               xRayFrameTypeSequence =
                  (SequenceValue)sequenceElement.getItem(frameNumber).findChild(
                                                 "0018,9321");

               if ((xRayFrameTypeSequence != null) &&
                   (xRayFrameTypeSequence.getItemCount() >= 1))
                  element = xRayFrameTypeSequence.getItem(0).findChild(
                     "0018,9328");
               else
                  element = null;
            }
            else
               element = null;
         }
      }

      if ((element != null) && (element.getLength() > 0))
      {
         try
         {
            exposureValue = Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            exposureValue = 0;
         }
      }

      return exposureValue;
   }

   /**
    * Top-level only. With no length check, an empty value fails to parse and gives 0, like an
    * absent one.
    */
   public double getBodyPartThickness()
   {
      DicomElement element;
      double thicknessValue = 0;

      element = getElement("0018,11A0");

      if (element != null)
      {
         try
         {
            thicknessValue = Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            thicknessValue = 0;
         }
      }

      return thicknessValue;
   }

   /**
    * Same pattern as the thickness getter, for 0018,11A2.
    */
   public double getDistanceSourceToPatient()
   {
      DicomElement element;
      double sourcePatientValue = 0;

      element = getElement("0018,11A2");

      if (element != null)
      {
         try
         {
            sourcePatientValue = Double.parseDouble(
                                 element.getValue());
         }
         catch (Exception e)
         {
            sourcePatientValue = 0;
         }
      }

      return sourcePatientValue;
   }

   /**
    * Reads the top-level 0040,0316 only; missing, empty or unparsable values give 0.
    */
   public double getDoseValue()
   {
      DicomElement element;
      double doseValue = 0;

      element = getElement("0040,0316");

      if (element != null)
      {
         try
         {
            doseValue = Double.parseDouble(
                                 element.getValue());
         }
         catch (Exception e)
         {
            doseValue = 0;
         }
      }

      return doseValue;
   }

   public String getPixelDataLocation()
   {
      DicomElement element;

      element = getElement("0028,7FE0");

      if (element != null)
         return element.getValue();
      else
         return "";
   }

   /**
    * Caches the SOP class UID, preferring the meta header's 0002,0002 over the dataset's 0008,0016
    * when both exist. An empty result is not cached, so later calls look again, which matters
    * while readFileWithOptions is still adding elements. setSopClassUid or a read can replace the
    * cached value.
    */
   public String getSopClassUid()
   {
      DicomElement element;

      if (sopClassUid.length() == 0)
      {
         element = getElement("0002,0002");

         if ((element != null) && (element.getLength() > 0))
            sopClassUid = element.getValue();
         else
         {
            element = getElement("0008,0016");

            if ((element != null) && (element.getLength() > 0))
               sopClassUid = element.getValue();
         }
      }

      return sopClassUid;
   }

   /**
    * Uses the same caching as getSopClassUid, preferring 0002,0003 over 0008,0018.
    */
   public String getSopInstanceUid()
   {
      DicomElement element;

      if (sopInstanceUid.length() == 0)
      {
         element = getElement("0002,0003");
         if ((element != null) && (element.getLength() > 0))
            sopInstanceUid = element.getValue();
         else
         {
            element = getElement("0008,0018");
            if ((element != null) && (element.getLength() > 0))
               sopInstanceUid = element.getValue();
         }
      }

      return sopInstanceUid;
   }

   public String getStudyUid()
   {
      UidValue element;
      String studyUidValue = "";

      element = (UidValue)getElement("0020,000D");

      if (element != null)
         studyUidValue = element.getValue();

      return studyUidValue;
   }

   public String getSeriesUid()
   {
      UidValue element;
      String seriesUidValue = "";

      element = (UidValue)getElement("0020,000E");

      if (element != null)
         seriesUidValue = element.getValue();

      return seriesUidValue;
   }

   /**
    * Character set in force after the last read: the last 0008,0005 value seen, or "ISO_IR 100".
    */
   public String getCharacterSet()
   {
      return characterSet;
   }

   /**
    * Returns the frame time only when 0028,0009 points at 0018,1063, compared as text; any other
    * pointer yields 0. A missing 0018,1063 makes the parse step throw inside the try, so the
    * result is again 0.
    */
   public double getFrameTime()
   {
      AttributeTagValue attributeElement;
      DecimalStringValue element;
      double frameTime = 0;

      attributeElement = (AttributeTagValue)getElement("0028,0009");

      if ((attributeElement != null) &&
          (attributeElement.getValue().equals("0018,1063")))
      {
         element = (DecimalStringValue)getElement("0018,1063");

         try
         {
            frameTime = Double.parseDouble(element.getValue());
         }
         catch (Exception e)
         {
            frameTime = 0;
         }
      }

      return frameTime;
   }

   public String getFrameOfReferenceUid()
   {
      UidValue element;
      String frameReferenceValue = "";

      element = (UidValue)getElement("0020,0052");

      if (element != null)
         frameReferenceValue = element.getValue();

      return frameReferenceValue;
   }

   public String getImageType()
   {
      DicomElement element;
      String imageType = "";

      element = getElement("0008,0008");

      if (element != null)
         imageType = element.getValue();

      return imageType;
   }

   public String getInstanceNumber()
   {
      IntegerStringValue element;
      String valueString = "";

      element = (IntegerStringValue)getElement("0020,0013");

      if (element != null)
         valueString = element.getValue();

      return valueString;
   }

   /**
    * These demographic and study getters return the element text as stored, or "" when the tag is
    * absent. Those that cast to a specific value class assume the element was created as that
    * class.
    */
   public String getPatientName()
   {
      PersonNameValue element;
      String patientName = "";

      element = (PersonNameValue)getElement("0010,0010");

      if (element != null)
         patientName = element.getValue();

      return patientName;
   }

   public String getPatientId()
   {
      LongStringValue element;
      String patientId = "";

      element = (LongStringValue)getElement("0010,0020");

      if (element != null)
         patientId = element.getValue();

      return patientId;
   }

   public String getPatientBirthDate()
   {
      DicomElement element;
      String birthDate = "";

      element = getElement("0010,0030");

      if (element != null)
         birthDate = element.getValue();

      return birthDate;
   }

   public String getPatientSex()
   {
      DicomElement element;
      String patientSex = "";

      element = getElement("0010,0040");

      if (element != null)
         patientSex = element.getValue();

      return patientSex;
   }

   public String getPatientComments()
   {
      DicomElement element;
      String patientComments = "";

      element = getElement("0010,4000");

      if (element != null)
         patientComments = element.getValue();

      return patientComments;
   }

   public String getInstitutionName()
   {
      DicomElement element;
      String instName = "";

      element = getElement("0008,0080");

      if (element != null)
         instName = element.getValue();

      return instName;
   }

   public String getStudyDescription()
   {
      DicomElement element;
      String desc = "";

      element = getElement("0008,1030");

      if (element != null)
         desc = element.getValue();

      return desc;
   }

   public String getStudyComments()
   {
      DicomElement element;
      String studyComments = "";

      element = getElement("0032,4000");

      if (element != null)
         studyComments = element.getValue();

      return studyComments;
   }

   public String getStudyDate()
   {
      DateValue element;
      String dateStr = "";

      element = (DateValue)getElement("0008,0020");

      if (element != null)
         dateStr = element.getValue();

      return dateStr;
   }

   public String getStudyTime()
   {
      TimeValue element;
      String timeStr = "";

      element = (TimeValue)getElement("0008,0030");

      if (element != null)
         timeStr = element.getValue();

      return timeStr;
   }

   public String getStudyId()
   {
      DicomElement element;
      String idStr = "";

      element = getElement("0020,0010");

      if (element != null)
         idStr = element.getValue();

      return idStr;
   }

   public String getAccessionNumber()
   {
      ShortStringValue element;
      String numberStr = "";

      element = (ShortStringValue)getElement("0008,0050");

      if (element != null)
         numberStr = element.getValue();

      return numberStr;
   }

   public String getReferringPhysician()
   {
      DicomElement element;
      String physician = "";

      element = getElement("0008,0090");

      if (element != null)
         physician = element.getValue();

      return physician;
   }

   public String getBodyPartExamined()
   {
      DicomElement element;
      String bodyPart = "";

      element = getElement("0018,0015");

      if (element != null)
         bodyPart = element.getValue();

      return bodyPart;
   }

   public String getLaterality()
   {
      DicomElement element;
      String laterality = "";

      element = getElement("0020,0060");

      if (element != null)
         laterality = element.getValue();

      return laterality;
   }

   public String getViewPosition()
   {
      DicomElement element;
      String viewPosition = "";

      element = getElement("0018,5101");

      if (element != null)
         viewPosition = element.getValue();

      return viewPosition;
   }

   public String getModality()
   {
      CodeStringElement element;
      String modality = "";

      element = (CodeStringElement)getElement("0008,0060");

      if (element != null)
         modality = element.getValue();

      return modality;
   }

   public String getManufacturer()
   {
      DicomElement element;
      String manufacturer = "";

      element = getElement("0008,0070");

      if (element != null)
         manufacturer = element.getValue();

      return manufacturer;
   }

   public String getSeriesDate()
   {
      DateValue element;
      String dateStr = "";

      element = (DateValue)getElement("0008,0021");

      if (element != null)
         dateStr = element.getValue();

      return dateStr;
   }

   public String getSeriesTime()
   {
      TimeValue element;
      String timeStr = "";

      element = (TimeValue)getElement("0008,0031");

      if (element != null)
         timeStr = element.getValue();

      return timeStr;
   }

   public String getContentDate()
   {
      DateValue element;
      String contentDateStr = "";

      element = (DateValue)getElement("0008,0022");

      if (element != null)
         contentDateStr = element.getValue();

      return contentDateStr;
   }

   public String getContentTime()
   {
      TimeValue element;
      String contentTimeStr = "";

      element = (TimeValue)getElement("0008,0032");

      if (element != null)
         contentTimeStr = element.getValue();

      return contentTimeStr;
   }

   public String getAcquisitionDate()
   {
      DateValue element;
      String acquisitionDateStr = "";

      element = (DateValue)getElement("0008,0023");

      if (element != null)
         acquisitionDateStr = element.getValue();

      return acquisitionDateStr;
   }

   public String getAcquisitionTime()
   {
      TimeValue element;
      String acquisitionTimeStr = "";

      element = (TimeValue)getElement("0008,0033");

      if (element != null)
         acquisitionTimeStr = element.getValue();

      return acquisitionTimeStr;
   }

   public String getSeriesNumber()
   {
      IntegerStringValue element;
      String numberStr = "";

      element = (IntegerStringValue)getElement("0020,0011");

      if (element != null)
         numberStr = element.getValue();

      return numberStr;
   }

   public String getSeriesDescription()
   {
      LongStringValue element;
      String desc = "";

      element = (LongStringValue)getElement("0008,103E");

      if (element != null)
         desc = element.getValue();

      return desc;
   }

   /**
    * The getters that delegate to getText follow the same rule of returning "" for an absent tag.
    */
   public String getOperatorName()
   {
      return getText("0008,1070");
   }

   public String getProtocolName()
   {
      return getText("0018,1030");
   }

   public String getContentLabel()
   {
      return getText("0070,0080");
   }

   public String getContentDescription()
   {
      return getText("0070,0081");
   }

   /**
    * No DICOM attribute carries the byte limit or the completion level of a report, so these
    * read as missing ("") and StructuredReport falls back to 0.
    */
   public String getMaxBytes()
   {
      return "";
   }

   public String getCompletionLevel()
   {
      return "";
   }

   /** The value of the top-level element as text, "" when absent. */
   private String getText(String tag)
   {
      DicomElement element = getElement(tag);

      if (element != null)
         return element.getValue();

      return "";
   }

   public String getUrl()
   {
      return url;
   }

   public void setUrl(String url)
   {
      this.url = url;
   }

   /**
    * Matches the SOP class UID against a single fixed UID; an empty UID gives false.
    */
   public boolean isMediaStorageDirectory()
   {
      return isMediaStorageDirectorySop(getSopClassUid());
   }

   /**
    * Uses the SOP class UID when one is known. Only when it is empty does the method fall back to
    * the flag of the parent series of dataset, giving false when there is no dataset or parent.
    * The structured report, RT and key object checks below follow the same two-step rule.
    */
   public boolean isPresentationState()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isPresentationStateSop(getSopClassUid());
      else
         if (dataset != null)
         {
            // The parent is cast to SeriesNode, so dataset must sit directly under a series node.
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isPresentation())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isStructuredReport()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isStructuredReportSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isSrDocument())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   /**
    * Unlike the other checks, the PDF and image checks have no fallback to the parent series, so
    * an empty SOP class UID gives false.
    */
   public boolean isEncapsulatedPdf()
   {
      return isEncapsulatedPdfSop(getSopClassUid());
   }

   public boolean isRtDose()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isRtDoseSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isRtDose())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isRtStructureSet()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isRtStructureSetSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isRtStructureSet())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isRtPlan()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isRtPlanSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isRtPlan())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isRtTreatmentRecord()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isRtTreatmentRecordSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isRtTreatRecord())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isKeyObjectSelection()
   {
      SeriesNode parent;

      if (getSopClassUid().length() > 0)
         return isKeyObjectSelectionSop(getSopClassUid());
      else
         if (dataset != null)
         {
            parent = (SeriesNode)dataset.getParent();
            if ((parent != null) && parent.isKeyObjectDoc())
               return true;
            else
               return false;
         }
         else
            return false;
   }

   public boolean isImageSopClass()
   {
      return isImageSopClassName(getSopClassUid());
   }

   /**
    * These static matchers compare a UID against fixed lists, ignoring case; an empty string
    * matches none, and a null argument throws NullPointerException.
    */
   public static boolean isMediaStorageDirectorySop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.1.3.10"))
         return true;
      else
         return false;
   }

   public static boolean isPresentationStateSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.1") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.2") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.3") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.4"))
         return true;
      else
         return false;
   }

   public static boolean isStructuredReportSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.11") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.22") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.33") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.50") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.65") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.67"))
         return true;
      else
         return false;
   }

   public static boolean isEncapsulatedPdfSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.104.1"))
         return true;
      else
         return false;
   }

   public static boolean isRtDoseSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.2"))
         return true;
      else
         return false;
   }

   public static boolean isRtStructureSetSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.3"))
         return true;
      else
         return false;
   }

   public static boolean isRtPlanSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.5"))
         return true;
      else
         return false;
   }

   public static boolean isRtTreatmentRecordSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.7") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.4") ||
          uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.6"))
         return true;
      else
         return false;
   }

   public static boolean isKeyObjectSelectionSop(String uid)
   {
      if (uid.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.59"))
         return true;
      else
         return false;
   }

   /**
    * Matches image classes with case-sensitive equals against a fixed list; any class not listed,
    * including the RT and report classes above, gives false.
    */
   public static boolean isImageSopClassName(String name)
   {
      if (name.equals("1.2.840.10008.5.1.4.1.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.2.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.3") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.3.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.1.2.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.4") ||
          name.equals("1.2.840.10008.5.1.4.1.1.4.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.4.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.20") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.2.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.3") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.4") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.4.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.5.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.77.1.5.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.128") ||
          name.equals("1.2.840.10008.5.1.4.1.1.481.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.7") ||
          name.equals("1.2.840.10008.5.1.4.1.1.7.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.7.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.7.3") ||
          name.equals("1.2.840.10008.5.1.4.1.1.7.4") ||
          name.equals("1.2.840.10008.5.1.4.1.1.6.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.3.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.12.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.12.1.1") ||
          name.equals("1.2.840.10008.5.1.4.1.1.12.2") ||
          name.equals("1.2.840.10008.5.1.4.1.1.12.2.1"))
      {
         return true;
      }
      else
         return false;
   }

   /**
    * The key is boxed, so lookups by the same numeric offset find the item; a second entry at the
    * same offset replaces the first.
    */
   public void putOffsetEntry(long offset, SequenceItem item)
   {
      Long longKey = new Long(offset);

      offsetMap.put(longKey, item);
   }

   /**
    * Builds a patient node from name, ID, birth date and sex. tree is passed through and may be
    * null, as it is from compareTo.
    */
   public PatientNode createPatient(DicomTree tree)
   {
      PatientNode result = new PatientNode(getPatientName(), getPatientId(),
                                           tree);
      result.setBirthDate(getPatientBirthDate());
      result.setPatientSex(getPatientSex());

      return result;
   }

   /**
    * Passes description and study UID to the constructor, then sets date, time, accession number
    * and referring physician.
    */
   public StudyNode createStudy(DicomTree tree)
   {
      StudyNode result = new StudyNode(getStudyDescription(),
                                       getStudyUid(), tree);
      result.setStudyDate(getStudyDate());
      result.setStudyTime(getStudyTime());
      result.setAccessionNumber(getAccessionNumber());
      result.setReferringPhysician(getReferringPhysician());

      return result;
   }

   /**
    * Series nodes get modality, number, UID and description only.
    */
   public SeriesNode createSeries(DicomTree tree)
   {
      SeriesNode result = new SeriesNode(getModality(),
                                         getSeriesNumber(),
                                         getSeriesUid(),
                                         getSeriesDescription(), tree);
      return result;
   }

   /**
    * Builds the record type by testing the classifications in a fixed order: presentation state,
    * PDF, structured report, RT dose, RT structure set, RT plan, RT treatment record, key object,
    * then plain image. The first true test wins, which matters when the parent-series fallback
    * makes several tests true. Every branch sets the same references: SOP class, SOP instance, the
    * transfer syntax UID for byteOrder, and url as the file id.
    */
   public DicomRecord createImage(DicomTree tree)
   {
      PresentationState presentation = null;
      EncapsulatedDocument document = null;
      SrDocument srDoc = null;
      RtDose rtDose = null;
      RtStructureSet rtStruct = null;
      RtPlanRecord rtPlan = null;
      DicomRecord image = null;
      ImageRecord imageRecord = null;
      RtTreatmentRecord treat = null;
      KeyObjectDocument koDoc = null;

      if (isPresentationState())
      {
         image = new PresentationState(getInstanceNumber(), tree);

         presentation = (PresentationState)image;
         presentation.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         // codeToUid turns the numeric transfer syntax code back into its UID text for the record.
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isEncapsulatedPdf())
      {
         image = new EncapsulatedDocument(getInstanceNumber(), tree);

         document = (EncapsulatedDocument)image;
         document.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isStructuredReport())
      {
         image = new SrDocument(getInstanceNumber(), tree);

         srDoc = (SrDocument)image;
         srDoc.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isRtDose())
      {
         image = new RtDose(getInstanceNumber(), tree);

         rtDose = (RtDose)image;
         rtDose.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isRtStructureSet())
      {
         image = new RtStructureSet(getInstanceNumber(), tree);

         rtStruct = (RtStructureSet)image;
         rtStruct.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isRtPlan())
      {
         image = new RtPlanRecord(getInstanceNumber(), tree);

         rtPlan = (RtPlanRecord)image;
         rtPlan.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isRtTreatmentRecord())
      {
         image = new RtTreatmentRecord(getInstanceNumber(), tree);

         treat = (RtTreatmentRecord)image;
         treat.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      if (isKeyObjectSelection())
      {
         image = new KeyObjectDocument(getInstanceNumber(), tree);

         koDoc = (KeyObjectDocument)image;
         koDoc.loadFields(this);
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }
      else
      {
         // Plain images call no loadFields; they take only the image type and the declared frame
         // count, which is 1 when 0028,0008 is absent because getFrameCount never estimates.
         image = new ImageRecord(getInstanceNumber(), tree);

         imageRecord = (ImageRecord)image;
         imageRecord.setImageType(getImageType());
         imageRecord.setNumberOfFrames(getFrameCount());
         image.setRefPrimary(getSopClassUid());
         image.setRefSecondary(getSopInstanceUid());
         image.setRefTertiary(TransferSyntax.codeToUid(byteOrder));
         image.setFileId(url);
      }

      return image;
   }

   /**
    * Creates the four nodes first, then links them top-down, using the node each add call returns
    * as the parent of the next. A patient, study or series handed back by addRecord or addChild is
    * therefore the one the lower levels join. tree.reload runs only when reload is true, so a
    * caller can insert several objects and reload once.
    */
   public void insertHierarchy(DicomTree tree, boolean reload)
   {
      PatientNode newPatient;
      StudyNode newStudy;
      SeriesNode newSeries;
      DicomRecord newImage;

      newPatient = createPatient(tree);
      newStudy = createStudy(tree);
      newSeries = createSeries(tree);
      newImage = createImage(tree);

      newPatient = (PatientNode)tree.addRecord(newPatient, false);
      newStudy = (StudyNode)newPatient.addChild(newStudy, false);
      newSeries = (SeriesNode)newStudy.addChild(newSeries, false);
      newSeries.addChild(newImage, false);

      if (reload)
         tree.reload();
   }

   /**
    * Runs a full-level read with no image path, object list or listener, and no automatic
    * decompression.
    */
   public void readFile(boolean isMetaFormat, int loadLevel)
      throws CodecFormatException
   {
      readFileWithOptions(isMetaFormat, loadLevel, "", null, null, false);
   }

   /**
    * Parses data elements from input into the list and map; loadLevel sets how far it goes. Level
    * 0 stops after the first SOP instance UID, and level 1 stops at the first group past the
    * header range, a limit level 0 also obeys. Level 2 reads the whole stream with plain element
    * reads. Levels 3 and up hand pixel data to readValue, and level 3 stops right after it. Every
    * failure, including this method's own CodecFormatException, is rethrown prefixed with the
    * original class name.
    */
   public void readFileWithOptions(boolean isMetaFormat, int loadLevel,
                                   String imagePath, ObjectList objectList,
                                   ObjectListener listener,
                                   boolean autoDecompress)
      throws CodecFormatException
   {
      DicomElement element;
      int group, element2;
      long vl;
      long bytesSkipped;
      String vr;
      int byteValue;
      byte b[] = new byte[4 + 128];
      long valueLength;
      long offset = 0;
      String tagString;
      String previousTagString = "";
      String shortVr = "";
      String transferSyntax = null;

      // With no transfer syntax known yet, each read starts with code 1 and lets the detection
      // below settle it. After setByteOrder or an earlier read, the stored code is kept.
      if (!headerRead)
         byteOrder = 1;

      // Clearing the cached UIDs makes the classification checks inside the loop depend only on
      // what this read has seen so far.
      characterSet = "ISO_IR 100";
      sopClassUid = "";
      sopInstanceUid = "";
      bytesRead = 0;

      try
      {
         if (isMetaFormat)
         {
            // With meta format requested, the 128-byte preamble and the 4-byte marker are read
            // together; fewer than 132 bytes throws.
            bytesSkipped = input.read(b, 0, 128 + 4);

            bytesRead += bytesSkipped;

            if (bytesSkipped != (128 + 4))
               throw new CodecFormatException(
                            "Unable to read the whole DICOM file preamble");

            // When bytes 128 to 131 are not 'D','I','C','M', the block is treated as ordinary
            // dataset bytes: setBuffer hands it back to the input, and bytesRead restarts at 0.
            if ((b[128] != 'D') || (b[129] != 'I') || (b[130] != 'C') ||
                (b[131] != 'M'))
            {
               input.setBuffer(b);
               bytesRead = 0;
            }
         }

         // Read data elements until the stream ends or the requested
         // load level is reached
         while ((bytesSkipped = input.read(b, 0, 4)) == 4)
         {
            // offset is the byte position where this element's tag begins, counting the preamble
            // when it was present.
            offset = bytesRead;

            // Tags are two 16-bit numbers built according to byte order; in little-endian, bytes
            // 28 00 10 00 give group 0x0028 and element 0x0010.
            if (TransferSyntax.isLittleEndian(byteOrder))
               group = b[1] << 8 & 0xff00 | b[0] &
                  0xff;
            else
               group = b[0] << 8 & 0xff00 | b[1] &
                  0xff;

            if (TransferSyntax.isLittleEndian(byteOrder))
               element2 = b[3] << 8 & 0xff00 | b[2] &
                  0xff;
            else
               element2 = b[2] << 8 & 0xff00 | b[3] &
                  0xff;

            bytesRead += 4;

            // The tag string is "GGGG,EEEE" in four-digit hex, the key format getElement and the
            // dictionary lookup use.
            tagString = NumberFormatter.toPaddedHex(group, 4) + "," +
                  NumberFormatter.toPaddedHex(element2, 4);

            // The file meta group is always parsed with code 1, whatever syntax the dataset uses.
            if (group == 2)
            {
               byteOrder = 1;
            }
            else
               if (!headerRead)
               {
                  // The first non-meta tag settles the transfer syntax: from 0002,0010 when the
                  // meta header supplied it, otherwise by the two-byte guess.
                  element =
                     getElement("0002,0010");

                  if (element == null)
                  {
                     // No transfer syntax element: guess the syntax
                     // from whether the next two bytes form a valid VR
                     bytesSkipped = input.read(b, 0, 2);
                     shortVr = "" + (char)b[0] + (char)b[1];

                     // Two bytes forming a known VR, such as "CS", select code 1; anything else
                     // selects 0.
                     if (ElementFactory.isValidVr(shortVr))
                        byteOrder = 1;
                     else
                        byteOrder = 0;

                     // The two peeked bytes go back into the input, by stepping back when they are
                     // still buffered or by appending them otherwise, so the VR or length read
                     // below sees them again. bytesRead was not advanced for them.
                     if (input.hasBuffered(2))
                        input.advance(-2);
                     else
                        input.appendBuffer(b, 2);
                  }
                  else
                  {
                     transferSyntax =
                        element.getValue();
                     byteOrder =
                        TransferSyntax.uidToCode(transferSyntax);
                  }

                  // For code 2 the tag was assembled in the meta header's order, so each number
                  // has its bytes swapped; group 0x0800 becomes 0x0008, and element 0x1000 becomes
                  // 0x0010.
                  if (byteOrder == 2)
                  {
                     // Swap the bytes of the group and element numbers
                     group = (byte)(group & 255) << 8 &
                                    65280 |
                                    (byte)(group >> 8 & 255)
                                    & 255;
                     element2 = (byte)(element2 & 255) << 8 &
                                0xff00 |
                     (byte)(element2 >> 8 & 255) &
                     255;
                     tagString =
                        NumberFormatter.toPaddedHex(
                        group, 4) + "," +
                        NumberFormatter.toPaddedHex(
                        element2, 4);
                  }

                  // Set only here and in setByteOrder, so detection runs for the first dataset tag
                  // of the first read only.
                  headerRead = true;
               }

            // Header-only reads stop at the first tag whose group is past 0x70, or past 0x300A for
            // RT objects. For example, a CT object stops on reaching group 0x0088, while an RT
            // plan keeps reading through group 0x300A and stops at the next higher group.
            if (loadLevel <= 1)
            {
               // These RT checks rely on the SOP class UID captured earlier in this read; before
               // that UID is seen, they fall back to the parent series flags.
               if (isRtDose() || isRtStructureSet() ||
                   isRtPlan() || isRtTreatmentRecord())
               {
                  if (group > 0x300A)
                  {
                     // Stopping without a SOP instance UID is treated as a malformed file.
                     if (getSopInstanceUid().length() == 0)
                        throw new CodecFormatException("File does not " +
                                                       "contain a valid " +
                                                       "SOP Instance UID " +
                                                       "data element");

                     // Stage 6 marks the header part as complete; the level only rises, so a
                     // repeat read never lowers it.
                     if (this.loadLevel < 6)
                     {
                        this.loadLevel = 6;
                        notifyDataLock();
                     }
                     break;
                  }
               }
               else
               {
                  if (group > 0x70)
                  {
                     if (getSopInstanceUid().length() == 0)
                        throw new CodecFormatException("File does not " +
                                                       "contain a valid " +
                                                       "SOP Instance UID " +
                                                       "data element");

                     if (this.loadLevel < 6)
                     {
                        this.loadLevel = 6;
                        notifyDataLock();
                     }
                     break;
                  }
               }
            }

            // Explicit VR syntaxes carry a two-letter VR after the tag, while implicit syntaxes
            // take the VR from the dictionary.
            vl = 0;
            if (TransferSyntax.isExplicitVr(byteOrder))
            {
               bytesSkipped = input.read(b, 0, 2);
               bytesRead += 2;

               vr = "" + (char)b[0] + (char)b[1];
               // An unknown VR means the stream lost alignment. seekPastTag tries to resync on a
               // tag after the last good one; if it fails, parsing goes on with the bad VR.
               // OF, OD, OL, OV, UC, UR, SV and UV are valid VRs too, though no element class reads them.
               boolean longFormVr = vr.equals("OF") || vr.equals("OD") || vr.equals("OL") || vr.equals("OV")
                     || vr.equals("UC") || vr.equals("UR") || vr.equals("SV") || vr.equals("UV");
               if ((!ElementFactory.isValidVr(vr)) && !longFormVr &&
                   seekPastTag(previousTagString))
                  continue;

               // These VRs use the long form: two reserved bytes, then a 32-bit length, read here
               // as six bytes with the length in b[2] to b[5]. Little-endian 00 00 then 10 00 00
               // 00 gives 16, and FF FF FF FF gives 0xFFFFFFFF, the undefined length.
               if (vr.equals("OB") || vr.equals("OW") ||
                   vr.equals("SQ") || vr.equals("UN") ||
                   vr.equals("UT") || longFormVr)
               {
                  bytesSkipped = input.read(b, 0, 4 + 2);
                  bytesRead += 4 + 2;
                  if (TransferSyntax.isLittleEndian(byteOrder))
                     vl =
                        b[5] << 24 & 0xff000000L | b[4] << 16 &
                             0xff0000L | b[3] << 8 &
                             0xff00L | b[2] & 0xffL;
                  else
                     vl =
                        b[2] << 24 & 0xff000000L | b[3] << 16 &
                             0xff0000L | b[4] << 8 &
                             0xff00L | b[5] & 0xffL;
               }
               else
               {
                  // Other VRs carry a 16-bit length, so 65535 is the largest value length they can
                  // state.
                  bytesSkipped = input.read(b, 0, 2);
                  bytesRead += 2;
                  if (TransferSyntax.isLittleEndian(byteOrder))
                     vl =
                        b[1] << 8 & 0xff00L | b[0] & 0xffL;
                  else
                     vl =
                        b[0] << 8 & 0xff00L | b[1] & 0xffL;
               }
            }
            else
            {
               // In implicit syntax the length is always four bytes, and the VR is whatever the
               // dictionary returns for the tag.
               vr = DictionaryLookup.vrForTag(tagString);
               bytesSkipped = input.read(b, 0, 4);
               bytesRead += 4;

               if (TransferSyntax.isLittleEndian(byteOrder))
                  vl =
                     b[3] << 24 & 0xff000000L | b[2] << 16 &
                          0xff0000L | b[1] << 8 & 0xff00L |
                     b[0] & 0xffL;
               else
                  vl =
                     b[0] << 24 & 0xff000000L | b[1] << 16 &
                          0xff0000L | b[2] << 8 & 0xff00L |
                     b[3] & 0xffL;
            }

            // Lengths are kept in a long, so 0xFFFFFFFF stays positive instead of wrapping to -1.
            valueLength = (long)vl;

            // When no element class handles the VR, its value bytes are read and discarded one at
            // a time, stopping early at end of stream, and parsing continues with the next tag.
            element = ElementFactory.createElement(vr);
            if (element == null)
            {
               int i;

               for (i = 0; i < valueLength; i++)
               {
                  byteValue = input.read();
                  if (byteValue == -1)
                     break;
               }

               bytesRead += i;
               continue;
            }

            // Elements created here are top-level (depth 0) and take the character set and byte
            // order current at this point, so a 0008,0005 later in the stream does not affect
            // earlier ones.
            element.setDepth(0);
            element.setOwner(this);
            element.setCharacterSet(characterSet);
            element.setByteOrder(byteOrder);
            element.setTag(tagString);
            element.setOffset(offset);
            element.setLength(valueLength);

            // The element is stored before its length is validated and its value read, so an
            // exception thrown below leaves it in the list and map.
            elements.addElement(element);
            elementMap.put(element.getTag(), element);

            // Odd lengths are rejected; for example, VL 7 on 0010,0010 throws. The undefined
            // length 0xFFFFFFFF is exempt.
            if (((valueLength % 2) != 0) && (valueLength != 0xffffffffL))
               throw new CodecFormatException("Invalid value length for " +
                     "data element: " + tagString + ", VL = " +
                     valueLength);

            // Read the value
            if ((loadLevel >= 3) && tagString.equals("7FE0,0010"))
            {
               // Pixel data goes through readValue only at level 3 or above and only for
               // OtherByteValue or OtherWordElement. The third argument is true only at level 3,
               // the level that stops right after pixel data; other classes use the plain read.
               if (element instanceof OtherByteValue)
               {
                  if (loadLevel == 3)
                     ((OtherByteValue)element).readValue(
                        input, true, true, imagePath, objectList,
                        listener, autoDecompress);
                  else
                     ((OtherByteValue)element).readValue(
                        input, true, false, imagePath, objectList,
                        listener, autoDecompress);
               }
               else
                  if (element instanceof OtherWordElement)
                  {
                     if (loadLevel == 3)
                        ((OtherWordElement)element).readValue(
                           input, true, true, imagePath, objectList,
                           listener, autoDecompress);
                     else
                        ((OtherWordElement)element).readValue(
                           input, true, false, imagePath, objectList,
                           listener, autoDecompress);
                  }
                  else
                     element.read(input);
            }
            else
               element.read(input);

            // previousTagString marks the last element read in full, the lower bound seekPastTag
            // uses when resyncing.
            previousTagString = tagString;
            // Adds the value bytes the element consumed; header bytes were counted as they were
            // read.
            bytesRead += element.getBytesRead();

            // 0008,0005 switches the character set for elements read after it.
            if ((group == 0x08) && (element2 == 0x05))
               characterSet = element.getValue();
            else
               if (((group == 0x02) && (element2 == 0x02)) ||
                   ((group == 0x08) && (element2 == 0x16)))
               {
                  // The SOP class comes from whichever of 0002,0002 and 0008,0016 appears last in
                  // the stream.
                  sopClassUid = element.getValue();
               }
               else
                  if (((group == 0x02) && (element2 == 0x03)) ||
                      ((group == 0x08) && (element2 == 0x18)))
                  {
                     sopInstanceUid = element.getValue();

                     // A level-0 read stops at the first instance UID it meets, normally the meta
                     // header's 0002,0003, and marks stage 5.
                     if (loadLevel == 0)
                     {
                        if (this.loadLevel < 5)
                        {
                           this.loadLevel = 5;
                           notifyDataLock();
                        }
                        break;
                     }
                  }
                  else
                     if ((group == 0x7fe0) && (element2 == 0x10))
                     {
                        // Level 3 stops right after pixel data; higher levels keep reading what
                        // follows.
                        if (loadLevel == 3)
                           break;
                     }
         }

         // The loop ends at end of stream or on a break. Reads at level 2 or above then mark stage
         // 7, and those at level 3 or above also mark stage 8, each with a notify.
         if ((loadLevel >= 2) && (this.loadLevel < 7))
         {
            this.loadLevel = 7;
            notifyDataLock();
         }

         if ((loadLevel >= 3) && (this.loadLevel < 8))
         {
            this.loadLevel = 8;
            notifyDataLock();
         }

         // The listener is told only after a successful pass; an exception skips it.
         if (listener != null)
            listener.onDatasetLoaded(this);
      }
      catch (Exception e)
      {
         // The catch prints the trace and then wraps, so a CodecFormatException thrown above
         // reaches the caller with a message such as "renlador.errors.CodecFormatException:
         // Invalid value length ...".
         e.printStackTrace();
         throw new CodecFormatException(e.getClass().getName() + ": " +
                                        e.getMessage());
      }
   }

   /**
    * Writes the object as a file with preamble and marker, replacing any existing file and
    * creating missing parent directories, and returns the byte count from writeTo. An empty url is
    * then set to the new file's URI, which gives a memory-only object a file source. Any Throwable
    * becomes a CodecException with only its message.
    */
   public long saveToFile(String filename)
      throws CodecException
   {
      long fileLength = 0;
      OutputStream output;
      File file;
      File directory;
      String dir;
      long dataLength;

      try
      {
         file = new File(filename);

         if (file.exists())
            file.delete();

         dir = file.getParent();

         if (dir != null)
         {
            directory = new File(dir);

            if (!directory.exists())
               directory.mkdirs();
         }

         output = new BufferedOutputStream(
                            new FileOutputStream(filename));

         dataLength = writeTo(output, true);

         output.close();

         fileLength = dataLength;

         if (url.length() == 0)
            url = file.toURI().toURL().toString();
      }
      catch (Throwable e)
      {
         throw new CodecException(e.getMessage());
      }

      return fileLength;
   }

   /**
    * When isMetaFormat is true, writes the 128-byte zero preamble and the 4-byte marker that
    * readFileWithOptions checks. It then writes each element's writeValue in list order and sums
    * the returned counts. CodecException passes through unchanged, and other failures are wrapped
    * with their message only. The output is not closed here.
    */
   public long writeTo(OutputStream output, boolean isMetaFormat)
         throws CodecException
   {
      long bytesWritten = 0;
      byte b[];
      DicomElement element;

      try
      {
         if (isMetaFormat)
         {
            b = new byte[128];
            for (int i = 0; i < b.length; i++)
               b[i] = 0;

            output.write(b);
            bytesWritten += 128;

            // These four bytes are the marker checked at b[128] to b[131] during reading.
            output.write((byte)68);
            output.write((byte)73);
            output.write((byte)67);
            output.write((byte)77);

            bytesWritten += 4;
         }

         for (int i = 0; i < elements.size(); i++)
         {
            element = (DicomElement)elements.elementAt(i);
            bytesWritten += element.writeValue(output);
         }
      }
      catch (CodecException e)
      {
         throw e;
      }
      catch (Throwable e)
      {
         throw new CodecException(e.getMessage());
      }

      return bytesWritten;
   }

   /**
    * Looks up top-level elements only, since items inside sequences are not in this map; returns
    * null for absent tags.
    */
   public DicomElement getElement(String tag)
   {
      return (DicomElement)elementMap.get(tag);
   }

   /**
    * Returns the live frame list that addFrame fills, not a copy.
    */
   public Vector getOverlays()
   {
      return images;
   }

   /**
    * True when any added frame reports isSelected; an empty list gives false.
    */
   public boolean hasCompressedImage()
   {
      DicomFrame currentImage;

      for (int i = 0; i < images.size(); i++)
      {
         currentImage = (DicomFrame)images.elementAt(i);
         if (currentImage.isSelected())
            return true;
      }

      return false;
   }

   /**
    * True when any added frame reports isKeyImage; an empty list gives false.
    */
   public boolean hasMultiframeImage()
   {
      DicomFrame currentImage;

      for (int i = 0; i < images.size(); i++)
      {
         currentImage = (DicomFrame)images.elementAt(i);
         if (currentImage.isKeyImage())
            return true;
      }

      return false;
   }

   /**
    * Scans forward one byte at a time for a 4-byte tag that has a non-zero element number, a
    * dictionary VR other than "UN", and a tag string that sorts after tag. On success, the four
    * bytes are put back for the main loop to read as the next tag, and the skipped byte count is
    * added to bytesRead. End of stream or an I/O error returns false. Tags are fixed-width
    * four-digit hex, so string order follows numeric order; "0010,0020" sorts after "0010,0010".
    */
   protected boolean seekPastTag(String tag)
   {
      byte buffer[];
      int value;
      long position = 0;
      int group = -1;
      int element = 0;
      int bytes[] = new int[4];
      String nextTag = "";

      if (input == null)
         return false;

      try
      {
         // Each pass reads four bytes, so a failed candidate must hand back three of them before
         // the next offset is tried.
         while ((value = input.read()) != -1)
         {
            bytes[0] = value;
            bytes[1] = input.read();
            if ((bytes[0] == -1) || (bytes[1] == -1))
               return false;

            if (TransferSyntax.isLittleEndian(byteOrder))
               group = bytes[1] << 8 & 0xff00 |
                       bytes[0] & 0xff;
            else
               group = bytes[0] << 8 & 0xff00 |
                       bytes[1] & 0xff;
            bytes[2] = input.read();
            bytes[3] = input.read();
            if ((bytes[2] == -1) || (bytes[3] == -1))
               return false;

            if (TransferSyntax.isLittleEndian(byteOrder))
               element = bytes[3] << 8 & 0xff00 |
                         bytes[2] & 0xff;
            else
               element = bytes[2] << 8 & 0xff00 |
                         bytes[3] & 0xff;

            nextTag = "" +
               NumberFormatter.toPaddedHex(group, 4) + "," +
               NumberFormatter.toPaddedHex(element, 4) + "";

            if ((element != 0) &&
                (DictionaryLookup.vrForTag(nextTag) != "UN") &&
                (nextTag.compareTo(tag) > 0))
            {
               byte temp[] = new byte[4];
               temp[0] = (byte)(bytes[0]);
               temp[1] = (byte)(bytes[1]);
               temp[2] = (byte)(bytes[2]);
               temp[3] = (byte)(bytes[3]);
               input.setBuffer(temp);

               // position counts only discarded bytes; the four candidate bytes are not added,
               // because they will be read again.
               bytesRead += position;

               return true;
            }

            // Push back all but the first byte and retry one byte further
            buffer = new byte[3];
            buffer[0] = (byte)(bytes[1]);
            buffer[1] = (byte)(bytes[2]);
            buffer[2] = (byte)(bytes[3]);
            input.setBuffer(buffer);

            position++;
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
         return false;
      }

      return false;
   }

   /**
    * Removes the first list entry with exactly that tag, and the map entry; an absent tag changes
    * nothing.
    */
   public void removeTag(String tag)
   {
      for (int i = 0; i < elements.size(); i++)
      {
         if (((DicomElement)elements.elementAt(i)).getTag().equals(tag))
         {
            elements.removeElementAt(i);
            break;
         }
      }

      elementMap.remove(tag);
   }

   /**
    * Returns null when no item was recorded at that offset.
    */
   public SequenceItem getOffsetEntry(long offset)
   {
      Long longKey = new Long(offset);

      return (SequenceItem)offsetMap.get(longKey);
   }

   public int getByteOrder()
   {
      return byteOrder;
   }

   /**
    * Also marks the header as read, so the next readFileWithOptions keeps this code and skips its
    * detection step.
    */
   public void setByteOrder(int byteOrder)
   {
      this.byteOrder = byteOrder;
      this.headerRead = true;
   }

   /**
    * A non-empty value set here stops the getter from consulting elements until a read clears it.
    */
   public void setSopClassUid(String sopClassUid)
   {
      this.sopClassUid = sopClassUid;
   }

   public void setSopInstanceUid(String sopInstanceUid)
   {
      this.sopInstanceUid = sopInstanceUid;
   }

   @Override
   protected void finalize()
      throws Throwable
   {
      super.finalize();
   }
}
