/*
 * Keeps the content of one presentation state as plain fields and five Vectors of child objects
 * (VOI LUT items, referenced series, text layers, annotation groups and display areas), each of
 * which loads and saves its own sequence item. A source DicomObject given to the constructor is
 * read only when parse() is called; parse() first runs loadFrom() for the patient, study,
 * character set and rescale values and then reads each module in turn. toDataset() builds a fresh
 * DicomObject holding file meta information, the current date and time and every module, and it
 * picks the LUT or palette elements by the SOP class UID. The find methods return the display
 * areas, annotation groups and VOI LUT item that apply to one image instance and frame. When a
 * child names no images of its own, they fall back to the referenced series list. Each object gets
 * a newly generated SOP instance UID, so writing a parsed state yields a new instance rather than
 * a copy of the source one.
 */
package renlador.presentation;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.DicomObject;
import renlador.syntax.TransferSyntax;
import renlador.util.NumberFormatter;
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
import renlador.value.SignedShortElement;
import renlador.value.TimeValue;
import renlador.value.UidValue;
import renlador.value.UnsignedLongElement;
import renlador.value.UnsignedShortElement;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one presentation state: values read from a source dataset by parse(), changed through
 * setters, and written back as a new dataset by toDataset(). Child items in the Vectors are given
 * this object as their parent when they are created.
 */
public class PresentationState
{
//============================== Private Data =======================================================================

	private DicomObject dataset = null;					// The input dataset
	/**
	 * Taken from the dataset in loadFrom(). toDataset() writes it as Specific Character Set
	 * (0008,0005) and passes it to every text element it builds, so all strings are encoded with
	 * the source's character set.
	 */
	private String characterSet = "";					// Character set of dataset
	
	/**
	 * Starts at 1. parse() overwrites it from (0020,0013), and toDataset() writes it back as an
	 * integer string.
	 */
	private int instanceNumber = 1;						// Instance number
	private String contentLabel = "";					// Short name of the presentation
	private String contentDescription = "";			// Long name of the presentation
	/**
	 * parse() reads creationDate and creationTime, but toDataset() writes the current date and
	 * time instead, so these two are used only by compareByCreation().
	 */
	private String creationDate = "";					// Creation date
	private String creationTime = "";					// Creation time
	private String creatorName = "";					// Creator's name		

	/**
	 * parse() only appends to these child lists and never clears them, so a second call on the
	 * same object adds every entry again.
	 */
	private Vector voiLutItems = new Vector();			// VOI LUTs
	private Vector referencedSeriesItems = new Vector();// Referenced series
	/**
	 * Holds TextLayer objects; getNextLayerOrder() scans their layer orders to pick the next free
	 * one.
	 */
	private Vector graphicLayers = new Vector();		// Graphic layers
	private Vector graphicAnnotations = new Vector();	// Graphic annotations
	/**
	 * Holds DisplayArea objects in the order loaded or added; findDisplayedAreas() keeps that
	 * order in its result.
	 */
	private Vector displayedAreas = new Vector();		// Displayed areas
	
	/**
	 * Rotation in degrees from (0070,0042), written back unchanged as a single unsigned short.
	 * parse() accepts the element only when it holds exactly one value.
	 */
	private int rotation = 0;							// Rotation
	private boolean horizontalFlip = false;				// Flip flag
	
	// Modality LUTs

	private String rescaleType = "";					// Rescale type
	/**
	 * A default slope of 1 and intercept of 0 leave stored values unchanged when the source has no
	 * rescale elements. toDataset() writes both every time.
	 */
	private double rescaleSlope = 1.0;					// Rescale slope
	private double rescaleIntercept = 0.0;				// Rescale intercept
	
	/**
	 * Written only for the grayscale SOP class and only when non-empty.
	 */
	private String presentationLutShape = "";			// Presentation LUT shape	
	/**
	 * Holds the real entry count. A descriptor value of 0 is stored here as 65536, so this field
	 * can hold one more than a 16-bit value allows.
	 */
	private int lutEntries = 0;							// Number of presentation LUT entries	
	private int lutFirstValue = 0;						// First input value	
	/**
	 * Defaults to 8 bits per entry when no valid descriptor is read.
	 */
	private int lutBits = 8;							// Bits per entry	
	/**
	 * Set from a US element's values or from an OW element's words. It stays null for any other
	 * VR, and toDataset() writes the LUT sequence only when it is non-null.
	 */
	private int[] lutData = null;	// Presentation LUT data
	private String lutExplanation = "";					// Presentation LUT explanation	
	
	/**
	 * Palette descriptors widened to int. Signed SS values keep their sign when copied.
	 */
	private int[] redPalette = null;						// Red palette
	private int[] greenPalette = null;						// Green palette
	private int[] bluePalette = null;						// Blue palette	
	
	/**
	 * Raw palette bytes. getPaletteLuts() hands out these same arrays, and only when all three are
	 * set.
	 */
	private byte[] redPaletteData = null;							// Red palette data
	private byte[] greenPaletteData = null;						// Green palette data
	private byte[] bluePaletteData = null;							// Blue palette data
	
	/**
	 * ICC profile bytes, written back only in the palette branch of toDataset().
	 */
	private byte[] iccProfile = null;						// ICC Profile data
	
	// Shutter data

	private String shutterShape = "";		// Shutter shape
	/**
	 * The rectangle edges are kept as floats but written as integer strings, so any fraction is
	 * lost when saved.
	 */
	private float shutterLeft = 0;			// Left vertical edge				
	private float shutterUpper = 0;			// Upper horizontal edge
	private float shutterRight = 0;			// Right vertical edge
	private float shutterLower = 0;			// Lower horizontal edge
	/**
	 * The circle center is read from and written to the dataset row first, column second.
	 */
	private float circularCenterColumn = 0;	// Center of circle, column (x)
	private float circularCenterRow = 0;	// Center of circle, row (y)
	private float circularRadius = 0;		// Circle's radius
	/**
	 * Flat list of vertex values, one per backslash-separated token, in the order read.
	 */
	private float[] polygonalVertices = null;	// Vertex data
	private int shutterPresentationValue = 0;		// Presentation value for shutter
	
    // Attributes for the new state
    
	private String studyDate = "";				// Study date
	/**
	 * The study, patient and descriptive fields below are filled by loadFrom() through the
	 * DicomObject accessors, and toDataset() writes them back unchanged.
	 */
	private String studyTime = "";				// Study time
	private String studyDescription = "";		// Study description
	private String accessionNumber = "";		// Accession number
	/**
	 * No setter changes this, so every dataset written carries modality PR.
	 */
	private String modality = "PR";				// Modality (always PR)
	private String manufacturer = "";			// Manufacturer's name
	private String referringPhysicianName = "";	// Referring physician name

	private String patientName = "";			// Patient's Name
	private String patientId = "";				// Patient's ID
	private String patientBirthDate = "";		// Patient's Birth Date
	private String patientSex = "";				// Patient's Sex				

	private String studyInstanceUid = "";		// Study instance UID
	/**
	 * Filled only through setSeriesInstanceUid(). Neither parse() nor loadFrom() reads it, so it
	 * is written empty unless set.
	 */
	private String seriesInstanceUid = "";		// Series Instance UID
	private String studyId = "";				// Study ID
	/**
	 * Kept as text, read from (0020,0011) by parse(), and written back through an integer string
	 * element.
	 */
	private String seriesNumber = "";			// Series Number
	private String seriesDescription = "";		// Series Description
	
	/**
	 * Generated anew by each constructor and never read from the source dataset, so each saved
	 * state gets its own instance UID.
	 */
	private String sopInstanceUid = "";			// SOP instance UID
	/**
	 * Starts as the grayscale class UID. toDataset() compares it to choose which LUT or palette
	 * elements to write.
	 */
	private String sopClassUid = "";			// SOP class UID
	
//============================== Constructors =======================================================================

	public PresentationState()
	{
		// Without a dataset, parse() returns at once, and the state is built only through setters
		// and add methods.
		dataset = null;
		
		sopInstanceUid = UidValue.generateUid();
		sopClassUid = "1.2.840.10008.5.1.4.1.1.11.1"; 		// Grayscale presentation state
	}
	
	public PresentationState(DicomObject dataset)
	{
		// The dataset is only stored here; nothing is read from it until parse() is called.
		this.dataset = dataset;
		sopInstanceUid = UidValue.generateUid();
		sopClassUid = "1.2.840.10008.5.1.4.1.1.11.1"; 		// Grayscale presentation state
	}
	
//============================== Loading Methods ====================================================================

	public void parse()
	{
			// Nothing is read for a state built without a source dataset, and every field keeps
			// its default.
			if ( dataset == null)
				return;

		// loadFrom() runs first so the patient, study and default rescale fields are in place. The
		// reads of the same rescale tags further down then overwrite them only when those elements
		// are present.
		loadFrom(dataset);		// First load from the input dataset
		
		// Content module
		
		IntegerStringValue e = (IntegerStringValue) dataset.getElement("0020,0013");
		if ( e != null)
		{
			// An empty or non-numeric Instance Number throws NumberFormatException here, and the
			// rest of parse() does not run.
			instanceNumber = Integer.parseInt(e.getValue());			
		}
		
		// Each plain string attribute is copied only when present, so an absent element keeps the
		// field's current value.
		DicomElement seriesNumberElement = dataset.getElement("0020,0011");
		if ( seriesNumberElement != null)
			seriesNumber = seriesNumberElement.getValue();
		
		DicomElement seriesDescriptionElement = dataset.getElement("0008,103E");
		if ( seriesDescriptionElement != null)
			seriesDescription = seriesDescriptionElement.getValue();
		
		DicomElement contentLabelElement = dataset.getElement("0070,0080");
		if ( contentLabelElement != null)
			contentLabel = contentLabelElement.getValue();
		
		DicomElement contentDescriptionElement = dataset.getElement("0070,0081");
		if ( contentDescriptionElement != null)
			contentDescription = contentDescriptionElement.getValue();
		
		// Creation date and time are kept for compareByCreation() only; toDataset() does not write
		// them back.
		DicomElement cdElement = dataset.getElement("0070,0082");
		if ( cdElement != null)
			creationDate = cdElement.getValue();
		
		DicomElement ctElement = dataset.getElement("0070,0083");
		if ( ctElement != null)
			creationTime = ctElement.getValue();
		
		DicomElement cnElement = dataset.getElement("0070,0084");
		if ( cnElement != null)
			creatorName = cnElement.getValue();

		// Referenced series sequence
		// Each item is a series
		
		SequenceValue referencedSeriesValue = (SequenceValue) dataset.getElement("0008,1115");
		// Each non-null item becomes one ReferencedSeries owned by this state. Null items are
		// skipped, so the Vector can be shorter than the sequence.
		if ( referencedSeriesValue != null)
		{
			Vector items = referencedSeriesValue.getItems();
			
			for ( int i=0; i<items.size(); ++i)
			{
				SequenceItem item = (SequenceItem) items.elementAt(i);
				if ( item == null)
					continue;
				
				ReferencedSeries r = new ReferencedSeries(this);
				r.load(item);
				referencedSeriesItems.addElement(r);
			}
		}
		
		// Graphic annotation sequence
		// Each item is an annotation group
		
		SequenceValue graphicAnnotationValue = (SequenceValue) dataset.getElement("0070,0001");
		// Annotation groups are loaded in sequence order, and findGraphicAnnotations() keeps that
		// order in its result.
		if ( graphicAnnotationValue != null)
		{
			Vector items = graphicAnnotationValue.getItems();
			
			for ( int i=0; i<items.size(); ++i)
			{
				SequenceItem item = (SequenceItem) items.elementAt(i);
				if ( item == null)
					continue;
				
				AnnotationGroup a = new AnnotationGroup(this);
				a.load(item);
				graphicAnnotations.addElement(a);
			}
		}
		
		// Displayed area selection sequence
		// Each item is a display area
		
		SequenceValue displayedAreaSequence = (SequenceValue) dataset.getElement("0070,005A");
		if ( displayedAreaSequence != null)
		{
			Vector items = displayedAreaSequence.getItems();
			
			for ( int i=0; i<items.size(); ++i)
			{
				SequenceItem item = (SequenceItem) items.elementAt(i);
				if ( item == null)
					continue;
				
				DisplayArea da = new DisplayArea(this);
				da.load(item);
				displayedAreas.addElement(da);
			}
		}
		
		// Graphic layer sequence
		// Each item is a graphic layer
		
		SequenceValue graphicLayerSequence = (SequenceValue) dataset.getElement("0070,0060");
		// Graphic layer items are loaded as TextLayer objects; their layer orders feed
		// getNextLayerOrder().
		if ( graphicLayerSequence != null)
		{
			Vector items = graphicLayerSequence.getItems();
			
			for ( int i=0; i<items.size(); ++i)
			{
				SequenceItem item = (SequenceItem) items.elementAt(i);
				if ( item == null)
					continue;
				
				TextLayer tl = new TextLayer(this);
				tl.load(item);
				graphicLayers.addElement(tl);
			}
		}
		
		// Rotation and flip
		
		UnsignedShortElement rotationElement = (UnsignedShortElement) dataset.getElement("0070,0042");
		// The cast requires an unsigned short element at this tag. A value count other than one
		// leaves rotation at its current value.
		if ( rotationElement != null)
		{
			int[] values = rotationElement.getValues();
			if ( values != null && values.length == 1)
				rotation = values[0];
		}
		
		CodeStringElement horizontalFlipElement = (CodeStringElement) dataset.getElement("0070,0041");
		if ( horizontalFlipElement != null)
		{			
			// Only Y turns the flip on, after trimming and ignoring case. Any other value, such as
			// N or blank, turns it off, and an absent element leaves it unchanged.
			if ( horizontalFlipElement.getValue().trim().equalsIgnoreCase("Y"))
				horizontalFlip = true;
			else
				horizontalFlip = false;
		}
		
		// VOI LUT sequence
		// Each item describes a VOI LUT

		SequenceValue voiLutSequence = (SequenceValue) dataset.getElement("0028,3110");
		// VOI LUT items are loaded in order, and findVoiLutItem() returns the first one that
		// matches an image.
		if ( voiLutSequence != null)
		{
			Vector items = voiLutSequence.getItems();			
			
			for ( int i=0; i<items.size(); ++i)
			{
				SequenceItem item = (SequenceItem) items.elementAt(i);
				if ( item == null)
					continue;
				
				VoiLutItem v = new VoiLutItem(this);
				v.load(item);
				voiLutItems.addElement(v);
			}
		}
		
		// Modality LUTs
		
		DicomElement riElement = dataset.getElement("0028,1052");
		// These three repeat the reads in loadFrom(). An empty intercept or slope is skipped
		// rather than parsed. With no Rescale Type element, the US default set by loadFrom()
		// stays.
		if ( riElement != null && riElement.getLength() != 0)
			rescaleIntercept = Double.parseDouble(riElement.getValue());	
		
		DicomElement rsElement = dataset.getElement("0028,1053");
		if ( rsElement != null && rsElement.getLength() != 0)
			rescaleSlope = Double.parseDouble(rsElement.getValue());
		
		DicomElement rtElement = dataset.getElement("0028,1054");
		if ( rtElement != null)
			rescaleType = rtElement.getValue();	
		
		// Presentation LUT
		
		SequenceValue lutSequence = (SequenceValue) dataset.getElement("2050,0010");
		// Only the first item of the Presentation LUT sequence is read; an empty sequence is
		// skipped entirely.
		if ( lutSequence != null && lutSequence.getItems().size() > 0)
		{
			SequenceItem item = lutSequence.getItem(0);
			DicomElement e2 = item.findChild("0028,3002");		// Descriptor
			// A descriptor of exactly 6 bytes holds three 16-bit values: entry count, first input
			// value and bits per entry. Any other length leaves all three at their defaults.
			if ( e2 != null && e2.getLength() == 6)
			{
				// SS and non-SS descriptors are read the same way, but any VR other than SS must
				// be an unsigned short element for the cast to succeed.
				if ( e2.getVr().equalsIgnoreCase("SS"))
				{
					lutEntries = ((SignedShortElement) e2).getValues()[0];
					lutFirstValue = ((SignedShortElement) e2).getValues()[1];
					lutBits = ((SignedShortElement) e2).getValues()[2];
				}
				else
				{
					lutEntries = ((UnsignedShortElement) e2).getValues()[0];
					lutFirstValue = ((UnsignedShortElement) e2).getValues()[1];
					lutBits = ((UnsignedShortElement) e2).getValues()[2];
				}
				
				// A stored count of 0 stands for 65536 entries, which does not fit in 16 bits. For
				// example, a descriptor of 0, 0, 16 gives lutEntries 65536, first value 0 and 16
				// bits.
				if ( lutEntries == 0)
					lutEntries = 65536;
			}
			DicomElement e3 = item.findChild("0028,3003");		// Explanation
			if ( e3 != null && e3.getLength() != 0)
			{
				lutExplanation = e3.getValue();
			}
			
			// LUT data comes from a US element's values or an OW element's words. A zero-length
			// element or any other VR leaves lutData as it was.
			DicomElement e4 = item.findChild("0028,3006");		// LUT data
			if ( e4 != null && e4.getLength() != 0)
			{
				if ( e4.getVr().equalsIgnoreCase("US"))
				{
					lutData = ((UnsignedShortElement) e4).getValues();
				}
				else if ( e4.getVr().equalsIgnoreCase("OW"))
				{
					lutData = ((OtherWordElement) e4).getWords();
				}
			}
		}
		
		// Presentation LUT Shape lies outside the sequence and is kept only when non-empty.
		DicomElement pressLutShpElement = dataset.getElement("2050,0020");
		if ( pressLutShpElement != null && pressLutShpElement.getLength() != 0)
			presentationLutShape = pressLutShpElement.getValue();	
		
		// Palettes
		
		DicomElement redElement2 = dataset.getElement("0028,1101");
		// US palette values are used as they are. SS values are copied into a new int array with
		// their sign kept, so a short -1 stays -1. Any other VR leaves the palette null.
		if ( redElement2 != null && redElement2.getLength() != 0)
		{
			if ( redElement2.getVr().equalsIgnoreCase("US"))
				redPalette = ((UnsignedShortElement) redElement2).getValues();
			else if ( redElement2.getVr().equalsIgnoreCase("SS"))
			{
				short[] values = ((SignedShortElement) redElement2).getValues();
				redPalette = new int[values.length];
				
				for ( int i=0; i<values.length; ++i)
					redPalette[i] = values[i];
			}
		}	
		
		DicomElement greenElement2 = dataset.getElement("0028,1102");
		if ( greenElement2 != null && greenElement2.getLength() != 0)
		{
			if ( greenElement2.getVr().equalsIgnoreCase("US"))
				greenPalette = ((UnsignedShortElement) greenElement2).getValues();
			else if ( greenElement2.getVr().equalsIgnoreCase("SS"))
			{
				short[] values = ((SignedShortElement) greenElement2).getValues();
				greenPalette = new int[values.length];
				
				for ( int i=0; i<values.length; ++i)
					greenPalette[i] = values[i];
			}
		}	
		
		DicomElement blueElement2 = dataset.getElement("0028,1103");
		if ( blueElement2 != null && blueElement2.getLength() != 0)
		{
			if ( blueElement2.getVr().equalsIgnoreCase("US"))
				bluePalette = ((UnsignedShortElement) blueElement2).getValues();
			else if ( blueElement2.getVr().equalsIgnoreCase("SS"))
			{
				short[] values = ((SignedShortElement) blueElement2).getValues();
				bluePalette = new int[values.length];
				
				for ( int i=0; i<values.length; ++i)
					bluePalette[i] = values[i];
			}
		}	
		
		// Palette data elements are cast to OtherWordElement and kept as raw bytes. A zero-length
		// element leaves the array null.
		DicomElement redElement3 = dataset.getElement("0028,1201");
		if ( redElement3 != null && redElement3.getLength() != 0)
			redPaletteData = ((OtherWordElement) redElement3).getBytes(false);	
		
		DicomElement greenElement3 = dataset.getElement("0028,1202");
		if ( greenElement3 != null && greenElement3.getLength() != 0)
			greenPaletteData = ((OtherWordElement) greenElement3).getBytes(false);	
		
		DicomElement blueElement3 = dataset.getElement("0028,1203");
		if ( blueElement3 != null && blueElement3.getLength() != 0)
			bluePaletteData = ((OtherWordElement) blueElement3).getBytes(false);	
		
		// ICC Profile
		
		DicomElement profileElement = dataset.getElement("0028,2000");
		// The ICC profile is read through the base DicomElement, so any element type at this tag
		// is accepted as raw bytes.
		if ( profileElement != null && profileElement.getLength() != 0)
			iccProfile = profileElement.getBytes(false);	
		
		// Shutter data

		DicomElement dicomElement3 = null;
	
		dicomElement3 = dataset.getElement("0018,1600");
		// Each shutter value is read only when present and non-empty. A non-numeric edge value
		// makes Float.parseFloat throw, and the rest of parse() does not run.
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			shutterShape = dicomElement3.getValue();
		
		dicomElement3 = dataset.getElement("0018,1602");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			shutterLeft = Float.parseFloat(dicomElement3.getValue());
		
		dicomElement3 = dataset.getElement("0018,1604");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			shutterRight = Float.parseFloat(dicomElement3.getValue());
		
		dicomElement3 = dataset.getElement("0018,1606");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			shutterUpper = Float.parseFloat(dicomElement3.getValue());
		
		dicomElement3 = dataset.getElement("0018,1608");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			shutterLower = Float.parseFloat(dicomElement3.getValue());
		
		dicomElement3 = dataset.getElement("0018,1610");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
		{
			// Circular shutter center is a two-valued string separated by backslashes. The first
			// token is the row and the second the column, and toDataset() writes them
			// back in the same order. Any other token count leaves both at 0.
			StringTokenizer st = new StringTokenizer(dicomElement3.getValue(), "\\");
			if ( st.countTokens() == 2)
			{
				this.circularCenterRow = Float.parseFloat(st.nextToken());
				this.circularCenterColumn = Float.parseFloat(st.nextToken());
			}
		}
		
		dicomElement3 = dataset.getElement("0018,1612");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
			circularRadius = Float.parseFloat(dicomElement3.getValue());
		
		dicomElement3 = dataset.getElement("0018,1620");
		if ( dicomElement3 != null && dicomElement3.getLength() != 0)
		{
			// Every backslash-separated token becomes one vertex value in order. For example,
			// 10\20\30\40 gives the array {10, 20, 30, 40}, and a non-numeric token throws.
			StringTokenizer st = new StringTokenizer(dicomElement3.getValue(), "\\");
			polygonalVertices = new float[st.countTokens()];
			int count = 0;
			
			while ( st.hasMoreTokens())
				polygonalVertices[count++] = Float.parseFloat(st.nextToken());
		}
		
		// The cast requires an unsigned short element, and only its first value is kept.
		UnsignedShortElement pDicomElement3 =(UnsignedShortElement) dataset.getElement("0018,1622");
		if ( pDicomElement3 != null && pDicomElement3.getLength() != 0)
			shutterPresentationValue = pDicomElement3.getValues()[0];
	}
	
	// This method transfers data from the input dataset to internal variables
	
	public void loadFrom(DicomObject dataset)
	{
		// Unlike parse(), this reads the dataset passed in and does not touch the stored source
		// dataset. It fills the character set, patient, study and rescale fields that toDataset()
		// later writes.
		characterSet = dataset.getCharacterSet();
		studyDate = dataset.getStudyDate();
		studyTime = dataset.getStudyTime();
		accessionNumber = dataset.getAccessionNumber();
		referringPhysicianName = dataset.getReferringPhysician();
		studyInstanceUid = dataset.getStudyUid();
		studyId = dataset.getStudyId();
		studyDescription = dataset.getStudyDescription();
		manufacturer = dataset.getManufacturer();

		patientName = dataset.getPatientName();
		patientId = dataset.getPatientId();
		patientBirthDate = dataset.getPatientBirthDate();
		patientSex = dataset.getPatientSex();
		
		// Intercept and slope are parsed only when non-empty; otherwise they keep their previous
		// values, which start at 0 and 1.
		DicomElement riElement = dataset.getElement("0028,1052");
		if ( riElement != null && riElement.getLength() != 0)
			rescaleIntercept = Double.parseDouble(riElement.getValue());	
		
		DicomElement rsElement = dataset.getElement("0028,1053");
		if ( rsElement != null && rsElement.getLength() != 0)
			rescaleSlope = Double.parseDouble(rsElement.getValue());
		
		// Without a Rescale Type element the type is set to US, so toDataset() always has a value
		// to write.
		DicomElement rtElement = dataset.getElement("0028,1054");
		if ( rtElement != null)
			rescaleType = rtElement.getValue();	
		else
			rescaleType = "US";
	}

//============================== Saving Methods =====================================================================

	// This method creates a new dataset encoding this presentation state information
	
	public DicomObject toDataset(int byteOrder)
	{
		// Builds a new dataset on each call and changes nothing in this object, so it can be
		// called repeatedly; each call stamps the current date and time.
		DicomObject newDataset = new DicomObject();
		newDataset.setByteOrder(byteOrder);
		
		// File meta elements use this fixed byte order regardless of the byteOrder argument. The
		// argument applies only to the elements after the meta group.
		int metaByteOrder = 1;		// Byte order of the file meta information
		// Running sum of the encoded lengths of the meta elements that follow the group length
		// element.
		long length2 = 0;
		
		// The group length element goes in first with no value. It is filled after the other meta
		// elements are added, because its value depends on their encoded sizes.
		UnsignedLongElement groupLengthElement = new UnsignedLongElement();
		groupLengthElement.setTag("0002,0000");
		groupLengthElement.setByteOrder(metaByteOrder);
		newDataset.addElement(groupLengthElement);
		
		// File meta version 1
		
		OtherByteValue fileMetaElement = new OtherByteValue();
		fileMetaElement.setTag("0002,0001");
		// The file meta information version is written as the two bytes 0 and 1.
		fileMetaElement.setBytes(new byte[] { 0, 1 }, false);
		fileMetaElement.setByteOrder(metaByteOrder);
		newDataset.addElement(fileMetaElement);
		length2 = length2 + fileMetaElement.getEncodedLength();
		
		// Media storage SOP class UID
		
		UidValue uidValue = new UidValue();
		uidValue.setTag("0002,0002");
		uidValue.setValue(sopClassUid);
		uidValue.setByteOrder(metaByteOrder);
		newDataset.addElement(uidValue);
		length2 += uidValue.getEncodedLength();
		
		// Media storage SOP instance UID
		
		uidValue = new UidValue();
		uidValue.setTag("0002,0003");
		uidValue.setValue(sopInstanceUid);
		uidValue.setByteOrder(metaByteOrder);
		newDataset.addElement(uidValue);
		length2 += uidValue.getEncodedLength();
		
		// Transfer syntax UID
		
		uidValue = new UidValue();
		uidValue.setTag("0002,0010");
		// The transfer syntax UID is derived from the same byteOrder code used for the data
		// elements, so the declared syntax and the encoding agree.
		uidValue.setValue(TransferSyntax.codeToUid(byteOrder));
		uidValue.setByteOrder(metaByteOrder);
		newDataset.addElement(uidValue);
		length2 += uidValue.getEncodedLength();
		
		// Implementation class UID
		
		uidValue = new UidValue();
		uidValue.setTag("0002,0012");
		uidValue.setValue(AppPaths.getImplementationClassUid());
		uidValue.setByteOrder(metaByteOrder);
		newDataset.addElement(uidValue);
		length2 += uidValue.getEncodedLength();
		
		// Implementation version name
		
		ShortStringValue ssValue = new ShortStringValue();
		ssValue.setTag("0002,0013");
		ssValue.setValue(AppPaths.getImplementationVersionName());
		ssValue.setByteOrder(metaByteOrder);
		newDataset.addElement(ssValue);
		length2 += ssValue.getEncodedLength();
		
		// Finish file meta information by setting length
		// It only counts the elements starting with 0002,0001
		
		groupLengthElement.setValues(new long[] { length2 });

		// Add Specific Character Set (0008,0005)
		
		CodeStringElement csValue = new CodeStringElement();
		csValue.setTag("0008,0005");
		// Written even when empty, copying whatever character set loadFrom() found.
		csValue.setValue(characterSet);
		csValue.setByteOrder(byteOrder);
		newDataset.addElement(csValue);
		
		// Current date and time
		
		Calendar c = GregorianCalendar.getInstance();
		String date = "";
		date = date + NumberFormatter.toPaddedDecimal(c.get(Calendar.YEAR), 4);
		// Calendar.MONTH counts from 0, hence the +1: January becomes 01.
		date = date + NumberFormatter.toPaddedDecimal(c.get(Calendar.MONTH) + 1, 2);
		date = date + NumberFormatter.toPaddedDecimal(c.get(Calendar.DAY_OF_MONTH), 2);
		
		String time = "";
		// HOUR_OF_DAY gives a 24-hour clock, so 9:05:07 in the evening becomes 210507.
		time = time + NumberFormatter.toPaddedDecimal(c.get(Calendar.HOUR_OF_DAY), 2);
		time = time + NumberFormatter.toPaddedDecimal(c.get(Calendar.MINUTE), 2);
		time = time + NumberFormatter.toPaddedDecimal(c.get(Calendar.SECOND), 2);			
		
		// Add instance creation date
		
		DateValue dateValue = new DateValue();
		dateValue.setTag("0008,0012");
		dateValue.setAndValidate(date);
		dateValue.setByteOrder(byteOrder);
		newDataset.addElement(dateValue);
	
		// Add instance creation time
		
		TimeValue timeValue = new TimeValue();
		timeValue.setTag("0008,0013");
		timeValue.setValue(time);
		timeValue.setByteOrder(byteOrder);
		newDataset.addElement(timeValue);
		
		// SOP class UID
		
		UidValue uidValue2 = new UidValue();
		uidValue2.setTag("0008,0016");
		// The SOP class and instance UIDs repeat the media storage UIDs written in the meta group.
		uidValue2.setValue(sopClassUid);
		uidValue2.setByteOrder(byteOrder);
		newDataset.addElement(uidValue2);
		
		// SOP instance UID
		
		UidValue uidValue3 = new UidValue();
		uidValue3.setTag("0008,0018");
		uidValue3.setValue(sopInstanceUid);
		uidValue3.setByteOrder(byteOrder);
		newDataset.addElement(uidValue3);
		
		// Study date
		
		DateValue dateValue2 = new DateValue();
		dateValue2.setTag("0008,0020");
		// Study date goes through setAndValidate, like the birth date; an empty study date is
		// passed in as it stands.
		dateValue2.setAndValidate(studyDate);
		dateValue2.setByteOrder(byteOrder);
		newDataset.addElement(dateValue2);
	
		// Study time
		
		TimeValue timeValue2 = new TimeValue();
		timeValue2.setTag("0008,0030");
		timeValue2.setValue(studyTime);
		timeValue2.setByteOrder(byteOrder);
		newDataset.addElement(timeValue2);
		
		// Accession number
		
		ShortStringValue accessionElement = new ShortStringValue();
		accessionElement.setTag("0008,0050");
		accessionElement.setCharacterSet(characterSet);
		accessionElement.setByteOrder(byteOrder);
		accessionElement.setValue(accessionNumber);
		newDataset.addElement(accessionElement);
		
		// Modality (will always be "PR")
		
		CodeStringElement modalityElement = new CodeStringElement();
		modalityElement.setTag("0008,0060");
		modalityElement.setByteOrder(byteOrder);
		modalityElement.setValue(modality);
		newDataset.addElement(modalityElement);
		
		// Manufacturer
		
		LongStringValue manufacturerElement = new LongStringValue();
		manufacturerElement.setTag("0008,0070");
		manufacturerElement.setCharacterSet(characterSet);
		manufacturerElement.setAndValidate(manufacturer);
		manufacturerElement.setByteOrder(byteOrder);
		newDataset.addElement(manufacturerElement);
		
		// Referring physician's name
		
		PersonNameValue nameValue = new PersonNameValue();
		nameValue.setTag("0008,0090");
		nameValue.setCharacterSet(characterSet);
		nameValue.parseValue(referringPhysicianName);
		nameValue.setByteOrder(byteOrder);
		newDataset.addElement(nameValue);
		
		// Study description

		LongStringValue lsValue = new LongStringValue();
		lsValue.setTag("0008,1030");
		lsValue.setCharacterSet(characterSet);
		lsValue.setAndValidate(studyDescription);
		lsValue.setByteOrder(byteOrder);
		newDataset.addElement(lsValue);
		
		// Series description

		LongStringValue lsValue2 = new LongStringValue();
		lsValue2.setTag("0008,103E");
		lsValue2.setCharacterSet(characterSet);
		lsValue2.setAndValidate(seriesDescription);
		lsValue2.setByteOrder(byteOrder);
		newDataset.addElement(lsValue2);
		
		// Referenced series sequence

		SequenceValue seriesSequence = new SequenceValue();
		seriesSequence.setTag("0008,1115");
		seriesSequence.setByteOrder(byteOrder);
		newDataset.addElement(seriesSequence);

		// Each referenced series saves itself into its own new item of (0008,1115). Null entries
		// are skipped, and an empty list still writes an empty sequence.
		for ( int i=0; i<referencedSeriesItems.size(); ++i)
		{
			ReferencedSeries s = (ReferencedSeries) referencedSeriesItems.elementAt(i);
			if ( s == null)
				continue;
			
			SequenceItem item = new SequenceItem(newDataset);
			s.save(item, byteOrder, newDataset);		// Save one series sequence into the item
			seriesSequence.addItem(item);			// Add it to the sequence
		}
		
		// Patient's name
		
		PersonNameValue nameValue2 = new PersonNameValue();
		nameValue2.setTag("0010,0010");
		nameValue2.setCharacterSet(characterSet);
		nameValue2.parseValue(patientName);
		nameValue2.setByteOrder(byteOrder);
		newDataset.addElement(nameValue2);
		
		// Patient's ID
		
		LongStringValue lsValue3 = new LongStringValue();
		lsValue3.setTag("0010,0020");
		lsValue3.setCharacterSet(characterSet);
		lsValue3.setAndValidate(patientId);
		lsValue3.setByteOrder(byteOrder);
		newDataset.addElement(lsValue3);
		
		// Patient's birth date
		
		DateValue dateValue4 = new DateValue();
		dateValue4.setTag("0010,0030");
		dateValue4.setAndValidate(patientBirthDate);
		dateValue4.setByteOrder(byteOrder);
		newDataset.addElement(dateValue4);
		
		// Patient's sex
		
		CodeStringElement patientSexElement = new CodeStringElement();
		patientSexElement.setTag("0010,0040");
		patientSexElement.setValue(patientSex);
		patientSexElement.setByteOrder(byteOrder);
		newDataset.addElement(patientSexElement);
		
		// Set values for shutter attributes if not empty
		
		if ( shutterShape != null && shutterShape.length() > 0)
		{			
			// Shutter shape

			CodeStringElement csElement = new CodeStringElement();
			// Every shutter element, including the presentation value, is written only when a
			// shape is set.
			csElement.setTag("0018,1600");
			csElement.setValue(shutterShape);
			csElement.setByteOrder(byteOrder);
			newDataset.addElement(csElement);
			
			// Shutter data
			
			if ( shutterShape.indexOf("RECTANGULAR") != -1)
			{
				// The shape is matched by substring, so a multi-valued shape such as
				// RECTANGULAR\CIRCULAR writes both the rectangle edges and the circle.
				IntegerStringValue sElement = new IntegerStringValue();
				sElement.setTag("0018,1602");
				// Each edge is cast to int, dropping any fraction: a left edge of 12.7 is written
				// as 12.
				sElement.parseValue("" + (int) this.shutterLeft);
				sElement.setByteOrder(byteOrder);
				newDataset.addElement(sElement);

				sElement = new IntegerStringValue();
				sElement.setTag("0018,1604");
				sElement.parseValue("" + (int) this.shutterRight);
				sElement.setByteOrder(byteOrder);
				newDataset.addElement(sElement);
				
				sElement = new IntegerStringValue();
				sElement.setTag("0018,1606");
				sElement.parseValue("" + (int) this.shutterUpper);
				sElement.setByteOrder(byteOrder);
				newDataset.addElement(sElement);
				
				sElement = new IntegerStringValue();
				sElement.setTag("0018,1608");
				sElement.parseValue("" + (int) this.shutterLower);
				sElement.setByteOrder(byteOrder);
				newDataset.addElement(sElement);
			}
			
			if ( shutterShape.indexOf("CIRCULAR") != -1)
			{
				IntegerStringValue isValue = new IntegerStringValue();
				isValue.setTag("0018,1610");
				// Row is written first and then the column, matching the order parse() reads them.
				isValue.parseValue((int) this.circularCenterRow + "\\" + (int) circularCenterColumn);
				isValue.setByteOrder(byteOrder);
				newDataset.addElement(isValue);
				
				isValue = new IntegerStringValue();
				isValue.setTag("0018,1612");
				isValue.parseValue("" + (int) this.circularRadius);
				isValue.setByteOrder(byteOrder);
				newDataset.addElement(isValue);
			}
			
			if ( shutterShape.indexOf("POLYGONAL") != -1)
			{
				// Vertices are truncated and joined with backslashes, so {10.5, 20, 30.9} becomes
				// 10\20\30. A null array writes an empty value.
				IntegerStringValue polygonalElement = new IntegerStringValue();
				polygonalElement.setTag("0018,1620");		// Polygonal vertex data
				String value = "";
				if ( polygonalVertices != null)
				{
					for ( int i=0; i<polygonalVertices.length; ++i)
					{
						value += (int) polygonalVertices[i];
						
						if ( i != polygonalVertices.length - 1)
							value += "\\";
					}
				}
				polygonalElement.parseValue(value);
				polygonalElement.setByteOrder(byteOrder);
				newDataset.addElement(polygonalElement);
			}			
			
			// Shutter presentation value
			
			UnsignedShortElement shortElement = new UnsignedShortElement();
			shortElement.setTag("0018,1622");
			// A single presentation value is written, taken from the field read from (0018,1622)
			// or set by its setter.
			int[] values = new int[1];
			values[0] = shutterPresentationValue;
			shortElement.setValues(values);
			shortElement.setByteOrder(byteOrder);
			newDataset.addElement(shortElement);
		}
		
		// Study instance UID
		
		UidValue uidValue7 = new UidValue();
		uidValue7.setTag("0020,000D");
		uidValue7.setValue(studyInstanceUid);
		uidValue7.setByteOrder(byteOrder);
		newDataset.addElement(uidValue7);
		
		// Series instance UID
		
		UidValue uidValue8 = new UidValue();
		uidValue8.setTag("0020,000E");
		// Written from the field set by setSeriesInstanceUid(); it is empty when that was never
		// called.
		uidValue8.setValue(seriesInstanceUid);
		uidValue8.setByteOrder(byteOrder);
		newDataset.addElement(uidValue8);
		
		// Study ID
		
		ShortStringValue sValue = new ShortStringValue();
		sValue.setTag("0020,0010");
		sValue.setCharacterSet(characterSet);
		sValue.setValue(studyId);
		sValue.setByteOrder(byteOrder);
		newDataset.addElement(sValue);
		
		// Series number
		
		IntegerStringValue isValue = new IntegerStringValue();
		isValue.setTag("0020,0011");
		// The series number text goes back in as an integer string, as read by parse() or set by
		// setSeriesNumber().
		isValue.parseValue(seriesNumber);
		isValue.setByteOrder(byteOrder);
		newDataset.addElement(isValue);
		
		// Instance number
		
		IntegerStringValue isValue2 = new IntegerStringValue();
		isValue2.setTag("0020,0013");
		isValue2.parseValue("" + instanceNumber);
		isValue2.setByteOrder(byteOrder);
		newDataset.addElement(isValue2);
		
		// Modality LUT data
		
		// Rescale intercept
		
		DecimalStringValue dsValue = new DecimalStringValue();
		dsValue.setTag("0028,1052");
		// Doubles are turned to text by string concatenation, so an intercept of -1024 is written
		// as -1024.0 and a slope of 1 as 1.0.
		dsValue.parseValue("" + rescaleIntercept);
		dsValue.setByteOrder(byteOrder);
		newDataset.addElement(dsValue);
		
		// Rescale slope
		
		DecimalStringValue dsValue2 = new DecimalStringValue();
		dsValue2.setTag("0028,1053");
		dsValue2.parseValue("" + rescaleSlope);
		dsValue2.setByteOrder(byteOrder);
		newDataset.addElement(dsValue2);
		
		// Rescale type
		
		LongStringValue lsValue4 = new LongStringValue();
		lsValue4.setTag("0028,1054");
		lsValue4.setCharacterSet(characterSet);
		lsValue4.setAndValidate(rescaleType);
		lsValue4.setByteOrder(byteOrder);
		newDataset.addElement(lsValue4);
				
		// VOI LUT sequence

		SequenceValue voiLutSequence = new SequenceValue();
		voiLutSequence.setTag("0028,3110");
		voiLutSequence.setByteOrder(byteOrder);
		newDataset.addElement(voiLutSequence);
		
		// Each VOI LUT item saves itself into a new item. As in every sequence loop here, null
		// entries are skipped.
		for ( int i=0; i<voiLutItems.size(); ++i)
		{
			VoiLutItem v = (VoiLutItem) voiLutItems.elementAt(i);
			if ( v == null)
				continue;
			
			SequenceItem item2 = new SequenceItem(newDataset);
			v.save(item2, byteOrder, newDataset);		// Save one VOI LUT into the item
			voiLutSequence.addItem(item2);					// Add it to the sequence
		}
		
		// Graphic annotation sequence
		// Each item is an annotation group

		SequenceValue graphicAnnotationSequence = new SequenceValue();
		graphicAnnotationSequence.setTag("0070,0001");
		graphicAnnotationSequence.setByteOrder(byteOrder);
		newDataset.addElement(graphicAnnotationSequence);
		
		// Annotation groups are written in list order, each into its own item of (0070,0001).
		for ( int i=0; i<graphicAnnotations.size(); ++i)
		{
			AnnotationGroup a = (AnnotationGroup) graphicAnnotations.elementAt(i);
			if ( a == null)
				continue;

			SequenceItem item2 = new SequenceItem(newDataset);
			a.save(item2, byteOrder, newDataset);		// Save one annotation group into the item
			graphicAnnotationSequence.addItem(item2);					// Add it to the sequence
		}
		
		// Presentation flipping and rotation
		
		CodeStringElement sElement = new CodeStringElement();
		sElement.setTag("0070,0041");		// Horizontal flip value
		// The flip is always written, as N when it is off.
		if ( horizontalFlip)
			sElement.setValue("Y");
		else
			sElement.setValue("N");
		sElement.setByteOrder(byteOrder);
		newDataset.addElement(sElement);
		
		UnsignedShortElement usElement = new UnsignedShortElement();
		usElement.setTag("0070,0042");		// Rotation value
		int[] values = new int[1];
		values[0] = rotation;
		usElement.setValues(values);
		usElement.setByteOrder(byteOrder);
		newDataset.addElement(usElement);
		
		// Displayed area selection sequence
		// Each item is a display area

		SequenceValue displayedAreaSequence = new SequenceValue();
		displayedAreaSequence.setTag("0070,005A");
		displayedAreaSequence.setByteOrder(byteOrder);
		newDataset.addElement(displayedAreaSequence);
		
		for ( int i=0; i<displayedAreas.size(); ++i)
		{
			DisplayArea da = (DisplayArea) displayedAreas.elementAt(i);
			if ( da == null)
				continue;
			
			SequenceItem item3 = new SequenceItem(newDataset);
			da.save(item3, byteOrder, newDataset);		// Save one display area into the item
			displayedAreaSequence.addItem(item3);					// Add it to the sequence
		}
		
		// Graphic layer sequence
		// Each item stands for one graphic layer object
		
		SequenceValue graphicLayerSequence = new SequenceValue();
		graphicLayerSequence.setTag("0070,0060");
		graphicLayerSequence.setByteOrder(byteOrder);
		newDataset.addElement(graphicLayerSequence);
		
		for ( int i=0; i<graphicLayers.size(); ++i)
		{
			TextLayer tl = (TextLayer) graphicLayers.elementAt(i);
			if ( tl == null)
				continue;
			
			SequenceItem item3 = new SequenceItem(newDataset);
			tl.save(item3, byteOrder, newDataset);		// Save one graphic layer into the item
			graphicLayerSequence.addItem(item3);					// Add it to the sequence
		}
		
		// Content label
		
		CodeStringElement csElement2 = new CodeStringElement();
		csElement2.setTag("0070,0080");
		csElement2.setValue(contentLabel);
		csElement2.setByteOrder(byteOrder);
		newDataset.addElement(csElement2);
		
		// Content description
		
		LongStringValue lsContentDescription = new LongStringValue();
		lsContentDescription.setTag("0070,0081");
		lsContentDescription.setCharacterSet(characterSet);
		lsContentDescription.setAndValidate(contentDescription);
		lsContentDescription.setByteOrder(byteOrder);
		newDataset.addElement(lsContentDescription);
		
		// Content creation date
		
		DateValue dateContentCreationValue = new DateValue();
		dateContentCreationValue.setTag("0070,0082");
		// The content creation date and time reuse the current values, not the creationDate and
		// creationTime read by parse().
		dateContentCreationValue.setAndValidate(date);
		dateContentCreationValue.setByteOrder(byteOrder);
		newDataset.addElement(dateContentCreationValue);
		
		// Content creation time
		
		TimeValue timeContentCreationValue = new TimeValue();
		timeContentCreationValue.setTag("0070,0083");
		timeContentCreationValue.setValue(time);
		timeContentCreationValue.setByteOrder(byteOrder);
		newDataset.addElement(timeContentCreationValue);
		
		// Content creator's name
		
		PersonNameValue nameValue3 = new PersonNameValue();
		nameValue3.setTag("0070,0084");
		nameValue3.setCharacterSet(characterSet);
		nameValue3.parseValue(creatorName);
		nameValue3.setByteOrder(byteOrder);
		newDataset.addElement(nameValue3);				
		
		// Grayscale or color presentation state
		// Save all elements that are specific to one of the two types
		
		if ( sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.1"))
		{			
			// For the grayscale class, the LUT sequence holds one item and is written only when
			// LUT data exists. Its descriptor takes the entry count, first value and bit count set
			// by parse() or the setters.
			if ( lutData != null)
			{
				SequenceValue lutSequence = new SequenceValue();
				lutSequence.setTag("2050,0010");
				lutSequence.setByteOrder(byteOrder);
				newDataset.addElement(lutSequence);
				
				SequenceItem item4 = new SequenceItem(newDataset);
				lutSequence.addItem(item4);		// Add the item to the sequence
				
				// Lut descriptor
				
				UnsignedShortElement usElement2 = new UnsignedShortElement();
				usElement2.setTag("0028,3002");
				
				// For example, 4096 entries starting at input 0 with 12 bits give the descriptor
				// 4096, 0, 12.
				int[] lutDescriptor = new int[3];
				// 65536 entries is stored as 0 because the descriptor value is only 16 bits wide.
				// This reverses what parse() does.
				if ( lutEntries == 65536)
					lutDescriptor[0] = 0;
				else
					lutDescriptor[0] = lutEntries;
				
				lutDescriptor[1] = lutFirstValue;
				lutDescriptor[2] = lutBits;
				usElement2.setValues(lutDescriptor);
				usElement2.setByteOrder(byteOrder);
				item4.addChild(usElement2);
				
				// Lut explanation
				
				LongStringValue lsValue5 = new LongStringValue();
				lsValue5.setTag("0028,3003");
				lsValue5.setCharacterSet(characterSet);
				lsValue5.setAndValidate(lutExplanation);
				lsValue5.setByteOrder(byteOrder);
				item4.addChild(lsValue5);
				
				// Lut data
				
				UnsignedShortElement usElement3 = new UnsignedShortElement();
				usElement3.setTag("0028,3006");
				// LUT data is always written as US, whichever VR it was read from.
				usElement3.setValues(lutData);
				usElement3.setByteOrder(byteOrder);
				item4.addChild(usElement3);
			}
			
			if ( presentationLutShape != null && presentationLutShape.length() != 0)
			{
				CodeStringElement csElement3 = new CodeStringElement();
				csElement3.setTag("2050,0020");
				csElement3.setValue(presentationLutShape);
				csElement3.setByteOrder(byteOrder);
				newDataset.addElement(csElement3);
			}
		}
		else if ( sopClassUid.equals("1.2.840.10008.5.1.4.1.1.11.3"))
		{
			// Palettes
			
			UnsignedShortElement shortElement2 = new UnsignedShortElement();
			// This class gets palette descriptors, palette data and the ICC profile. A class UID
			// that matches neither branch writes none of these and no presentation LUT either.
			shortElement2.setTag("0028,1101");
			shortElement2.setValues(redPalette);
			shortElement2.setByteOrder(byteOrder);
			newDataset.addElement(shortElement2);
			
			UnsignedShortElement shortElement3 = new UnsignedShortElement();
			shortElement3.setTag("0028,1102");
			shortElement3.setValues(greenPalette);
			shortElement3.setByteOrder(byteOrder);
			newDataset.addElement(shortElement3);
			
			UnsignedShortElement shortElement4 = new UnsignedShortElement();
			shortElement4.setTag("0028,1103");
			shortElement4.setValues(bluePalette);
			shortElement4.setByteOrder(byteOrder);
			newDataset.addElement(shortElement4);
			
			// Palette data
			
			OtherWordElement owValue = new OtherWordElement();
			owValue.setTag("0028,1201");
			owValue.setBytes(redPaletteData, false);
			owValue.setByteOrder(byteOrder);
			newDataset.addElement(owValue);
			
			OtherWordElement owValue2 = new OtherWordElement();
			owValue2.setTag("0028,1202");
			owValue2.setBytes(greenPaletteData, false);
			owValue2.setByteOrder(byteOrder);
			newDataset.addElement(owValue2);
			
			OtherWordElement owValue3 = new OtherWordElement();
			owValue3.setTag("0028,1203");
			owValue3.setBytes(bluePaletteData, false);
			owValue3.setByteOrder(byteOrder);
			newDataset.addElement(owValue3);
			
			// ICC Profile
			
			OtherByteValue obValue = new OtherByteValue();
			obValue.setTag("0028,2000");
			obValue.setBytes(iccProfile, false);
			obValue.setByteOrder(byteOrder);
			newDataset.addElement(obValue);		
		}

		return newDataset;
	}

//============================== Getters ============================================================================
	
	public String getCharacterSet()
	{
		return characterSet;	
	}
	
	public int getInstanceNumber()
	{
		return instanceNumber;	
	}
	
	public String getRescaleType()
	{
		return rescaleType;
	}
	
	public double getRescaleSlope()
	{
		return rescaleSlope;
	}
	
	public double getRescaleIntercept()
	{
		return rescaleIntercept;
	}
	
	/**
	 * Returns the live Vector, so changes made by the caller change what toDataset() writes.
	 */
	public Vector getReferencedSeriesItems()
	{
		return referencedSeriesItems;	
	}
	
	// This method determines if a frame is inside the list of referenced images
	
	public boolean referencesFrame(String instanceUid, int frameNumber)
	{
		// Checks every image of every referenced series for an instance UID match, ignoring case.
		// A matching image with no frame list references the whole instance, so any frame number
		// returns true.
		for ( int i=0; i<referencedSeriesItems.size(); ++i)
		{
			ReferencedSeries r = (ReferencedSeries) referencedSeriesItems.elementAt(i);
			
			Vector referencedImages = r.getReferencedImages();
			
			for ( int j=0; j<referencedImages.size(); ++j)
			{
				ReferencedImage ri = (ReferencedImage) referencedImages.elementAt(j);
				if ( ri.getInstanceUid().equalsIgnoreCase(instanceUid))
				{
					int[] frames = ri.getFrames();
					if ( frames == null || frames.length == 0)
						return true;
					
					// Otherwise the frame number must appear in the list: frames {1, 3} match
					// frame 3 but not frame 2.
					for ( int k=0; k<frames.length; ++k)
						if ( frames[k] == frameNumber)
							return true;
				}
			}
		}
		
		// Also false when there are no referenced series at all.
		return false;
	}
	
	// This method returns a vector composed of all displayed areas that
	// reference the current image instance and frame
	
	public Vector findDisplayedAreas(String instanceUid, int frameNumber)
	{
		boolean found = false;
		
		Vector v = new Vector();		// Prepare result vector
		
		for ( int i=0; i<displayedAreas.size(); ++i)
		{
			DisplayArea da = (DisplayArea) displayedAreas.elementAt(i);
			
			Vector referencedImages = da.getReferencedImages();
			// A display area that names no images applies wherever the state as a whole references
			// the frame, as decided by referencesFrame().
			if ( referencedImages == null || referencedImages.size() == 0)
			{
				if ( this.referencesFrame(instanceUid, frameNumber))
					v.addElement(da);
				
				continue;
			}
			
			// found stops both inner loops after the first match, so an area that lists the same
			// instance twice is added only once.
			found = false;
			
			for ( int j=0; j<referencedImages.size() && ! found; ++j)
			{
				ReferencedImage ri = (ReferencedImage) referencedImages.elementAt(j);
				if ( ri.getInstanceUid().equalsIgnoreCase(instanceUid))
				{
					int[] frames = ri.getFrames();
					if ( frames == null || frames.length == 0)
					{
						v.addElement(da);
						found = true;
						// This continue also ends the image loop, because that loop's condition
						// checks found.
						continue;
					}
					
					for ( int k=0; k<frames.length && ! found; ++k)
					{
						if ( frames[k] == frameNumber)
						{
							v.addElement(da);
							found = true;
						}
					}
				}
			}
		}
		
		// Areas keep their list order. An empty Vector, never null, means none apply.
		return v;
	}
	
	// This method returns a vector composed of all graphic annotations that
	// reference the current image instance and frame
	
	public Vector findGraphicAnnotations(String instanceUid, int frameNumber)
	{
		boolean found = false;
		
		Vector v = new Vector();		// Prepare result vector
		
		for ( int i=0; i<graphicAnnotations.size(); ++i)
		{
			AnnotationGroup a = (AnnotationGroup) graphicAnnotations.elementAt(i);
			
			Vector referencedImages = a.getReferencedImages();
			// Same selection rule as findDisplayedAreas(), applied to annotation groups: no image
			// list defers to referencesFrame(), otherwise the instance and frame must match.
			if ( referencedImages == null || referencedImages.size() == 0)
			{
				if ( this.referencesFrame(instanceUid, frameNumber))
					v.addElement(a);
				
				continue;
			}
			
			found = false;
			
			for ( int j=0; j<referencedImages.size() && ! found; ++j)
			{
				ReferencedImage ri = (ReferencedImage) referencedImages.elementAt(j);
				if ( ri.getInstanceUid().equalsIgnoreCase(instanceUid))
				{
					int[] frames = ri.getFrames();
					if ( frames == null || frames.length == 0)
					{
						v.addElement(a);
						found = true;
						continue;
					}
					
					for ( int k=0; k<frames.length && ! found; ++k)
					{
						if ( frames[k] == frameNumber)
						{
							v.addElement(a);
							found = true;
						}
					}
				}
			}
		}
		
		return v;	
	}
	
	// This method returns the rotation
	
	public int getRotation()
	{
		return rotation;	
	}
	
	// This method returns the horizontal flip flag
	
	public boolean isHorizontalFlip()
	{
		return horizontalFlip;	
	}
	
	// This method selects a VOI LUT item applicable to the current frame
	 
	public VoiLutItem findVoiLutItem(String instanceUid, int frameNumber)
	{
		// Returns the first item that applies. An item applies when it lists the instance with no
		// frames, or lists the instance with the frame, or has no image list while the state
		// references the frame. Returns null if no item applies.
		for ( int i=0; i<voiLutItems.size(); ++i)
		{
			VoiLutItem item = (VoiLutItem) voiLutItems.elementAt(i);
	
			// The item's annotation list must hold ReferencedImage objects, as the cast below
			// requires.
			Vector annotations = item.getAnnotations();
			if ( annotations != null && annotations.size() > 0)
			{
				for ( int j=0; j<annotations.size(); ++j)
				{
					ReferencedImage ri = (ReferencedImage) annotations.elementAt(j);
					if ( ri.getInstanceUid().equalsIgnoreCase(instanceUid))
					{
						int[] frames = ri.getFrames();
						if ( frames == null || frames.length == 0)
							return item;
						
						for ( int k=0; k<frames.length; ++k)
							if ( frames[k] == frameNumber)
								return item;
					}
				}
			}
			else if ( this.referencesFrame(instanceUid, frameNumber))
				return item;
		}
		
		return null;
	}
	
	// This method returns the number of bits per presentation LUT entry
	
	public int getLutBits()
	{
		return lutBits;	
	}
	
	// This method returns the presentation LUT data
	
	public int[] getLutData()
	{
		return lutData;	
	}
	
	// This method returns the presentation LUT shape
	
	public String getPresentationLutShape()
	{
		return presentationLutShape;	
	}
	
	// This methods returns the pseudocolor palette LUT
	
	public byte[][] getPaletteLuts()
	{
		// All three channels must be set, or null is returned. The rows are these same arrays in
		// red, green, blue order, so changes made by the caller show here too.
		if ( redPaletteData == null || greenPaletteData == null || bluePaletteData == null)
			return null;
		
		byte[][] lut = new byte[3][];
		lut[0] = redPaletteData;
		lut[1] = greenPaletteData;
		lut[2] = bluePaletteData;
		
		return lut;
	}
	
	// This method returns the shutter shape
	
	public String getShutterShape()
	{
		return shutterShape;	
	}
	
	public float getShutterLeft()
	{
		return shutterLeft;	
	}
	
	public float getShutterUpper()
	{
		return shutterUpper;	
	}
	
	public float getShutterRight()
	{
		return shutterRight;	
	}
	
	public float getShutterLower()
	{
		return shutterLower;	
	}
	
	public float getCircularCenterColumn()
	{
		return circularCenterColumn;	
	}
	
	public float getCircularCenterRow()
	{
		return circularCenterRow;	
	}
	
	public float getCircularRadius()
	{
		return circularRadius;	
	}
	
	public float[] getPolygonalVertices()
	{
		return polygonalVertices;	
	}
	
	public String getStudyDate()
	{
		return studyDate;	
	}
	
	public String getStudyTime()
	{
		return studyTime;	
	}
	
	public String getStudyDescription()
    {
    	return studyDescription;
    }
    
    public String getAccessionNumber()
    {
    	return accessionNumber;
    }
    
    public String getModality()
    {
    	return modality;
    }

    public String getReferringPhysicianName()
    {
    	return referringPhysicianName;
    }
    
    public String getPatientName()
    {
    	return patientName;
    }
    
    public String getPatientId()
	{
		return patientId;
	}
    
    public String getPatientBirthDate()
    {
    	return patientBirthDate;
    }
    
    public String getPatientSex()
    {
    	return patientSex;
    }

	public String getStudyInstanceUid()
    {
    	return studyInstanceUid;
    }
    
    public String getSeriesInstanceUid()
    {
    	return seriesInstanceUid;
    }
    
    public String getStudyId()
    {
    	return studyId;
    }
    
    public String getSeriesNumber()
    {
    	return seriesNumber;
    }
    
    public String getSeriesDescription()
    {
    	return seriesDescription;
    }

    public String getSopInstanceUid()
    {
    	return sopInstanceUid;
    }
    
	public String getSopClassUid()
	{
		return sopClassUid;	
	}
	
	// This method returns the order number for the next graphic layer to be created
	
	public int getNextLayerOrder()
	{
		// Starting max at 0 makes the result at least 1. With no layers it is 1; with orders 2 and
		// 5 it is 6; negative orders are ignored.
		int max = 0;
		
		for ( int i=0; i<graphicLayers.size(); ++i)
		{	
			TextLayer tl = (TextLayer) graphicLayers.elementAt(i);
			
			if ( tl.getLayerOrder() > max)
				max = tl.getLayerOrder();
		}
		
		return max + 1;
	}
	
//============================== Setters ============================================================================
	
	public void setSeriesInstanceUid(String uid)
	{
		seriesInstanceUid = uid;	
	}

	public void setSeriesNumber(String value)
	{
		seriesNumber = value;	
	}
	
	public void setSeriesDescription(String value)
	{
		seriesDescription = value;	
	}
	
	public void setSopClassUid(String value)
	{
		sopClassUid = value;	
	}

	public void setInstanceNumber(int value)
	{
		instanceNumber = value;	
	}

	public void setContentLabel(String value)
	{
		contentLabel = value;
	}
	
	public void setCreatorName(String value)
	{
		creatorName = value;	
	}
	
	public void setPresentationLutShape(String value)
	{
		presentationLutShape = value;	
	}
	
	public void setLutEntries(int value)
	{
		// Pass the real count; toDataset() turns 65536 into a descriptor value of 0.
		lutEntries = value;	
	}
	
	public void setLutFirstValue(int value)
	{
		lutFirstValue = value;	
	}
	
	public void setLutBits(int value)
	{
		lutBits = value;
	}
	
	public void setLutData(int[] data)
	{
		// The array reference is stored as given.
		lutData = data;	
	}
	
	public void setRedPalette(int[] data)
	{
		redPalette = data;
	}
	
	public void setGreenPalette(int[] data)
	{
		greenPalette = data;	
	}
	
	public void setBluePalette(int[] data)
	{
		bluePalette = data;	
	}
	
	public void setRedPaletteData(byte[] data)
	{
		redPaletteData = data;
	}
	
	public void setGreenPaletteData(byte[] data)
	{
		greenPaletteData = data;
	}
	
	public void setBluePaletteData(byte[] data)
	{
		bluePaletteData = data;
	}
	
	// Shutter data
	
	public void setShutterShape(String value)
	{
		// The shape decides which shutter elements toDataset() writes, by substring match. An
		// empty string writes no shutter elements at all.
		shutterShape = value;	
	}
	
	public void setShutterLeftUpper(float value1, float value2)
	{
		// value1 is the left column edge and value2 the upper row edge.
		shutterLeft = value1;
		shutterUpper = value2;	
	}
	
	public void setShutterRightLower(float value1, float value2)
	{
		// value1 is the right column edge and value2 the lower row edge.
		shutterRight = value1;
		shutterLower = value2;	
	}
	
	/**
	 * The first argument is the column and the second is the row.
	 */
	public void setCircularCenter(float value1, float value2)
	{
		// The fields are set column first here, but toDataset() writes the row before the column.
		circularCenterColumn = value1;
		circularCenterRow = value2;	
	}
	
	public void setCircularRadius(float value)
	{
		circularRadius = value;
	}
	
	public void setPolygonalVertices(float[] value)
	{
		polygonalVertices = value;
	}
	
	public void setShutterPresentationValue(int value)
	{
		shutterPresentationValue = value;
	}
	
	// Rotations and flips
	
	public void setRotation(int r)
	{
		rotation = r;	
	}
	
	public void setHorizontalFlip(boolean value)
	{
		horizontalFlip = value;
	}
	
	// This method adds a series item
	
	public ReferencedSeries addReferencedSeriesItem(ReferencedSeries st)
	{
		// Check the vector to see if there is a reference to the same series there
		
		for ( int i=0; i<referencedSeriesItems.size(); ++i)
		{
			// Series are matched by instance UID, ignoring case. On a match the argument is
			// dropped and the existing object is returned, so callers should add images to the
			// returned object.
			ReferencedSeries temp = (ReferencedSeries) referencedSeriesItems.elementAt(i);
			if ( st.getSeriesInstanceUid().equalsIgnoreCase(temp.getSeriesInstanceUid()))
				return temp;
		}
		
		referencedSeriesItems.addElement(st);
		return st;
	}
	
	public void addGraphicLayer(TextLayer tl)
	{
		// Added as given; an existing layer with the same name or order is not checked.
		graphicLayers.addElement(tl);
	}
	
	// This method adds a displayed area item
	
	public void addDisplayedArea(DisplayArea da)
	{
		displayedAreas.addElement(da);
	}
	
	public void addVoiLutItem(VoiLutItem item)
	{
		voiLutItems.addElement(item);
	}
	
	public void addGraphicAnnotation(AnnotationGroup ag)
	{
		graphicAnnotations.addElement(ag);	
	}
	
	// Comparison methods
		
	public int compareByCreation(Object o)
	{
		int result = 0;
		
		// The argument must be a PresentationState, or the cast throws ClassCastException.
		PresentationState ps = (PresentationState) o;
		
		// Compares the date strings, then the time strings. This follows chronological order when
		// both sides use the same fixed-width digit format, and an empty value sorts first.
		result = this.creationDate.compareTo(ps.creationDate);
		
		if ( result == 0)
			result = this.creationTime.compareTo(ps.creationTime);
		
		return result;
	}
}
