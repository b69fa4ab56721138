/*
 * Holds one node of a structured-report content tree and moves it between three forms: a DICOM
 * sequence item (load), a DICOM sequence item being built for output (store), and an HTML fragment
 * (appendHtml). load, store and appendHtml each branch on valueType, compared without regard to
 * case, and then recurse into the children vector, so one call on the root handles the whole tree.
 * Only the fields that belong to the current value type are read or written; the rest keep their
 * defaults. For IMAGE items, appendHtml calls exportImageUrl, which searches the given image
 * series for the referenced frame and writes a small preview file to the temp directory.
 */
package renlador.report;

import renlador.AppPaths;
import renlador.DicomElement;
import renlador.DicomObject;
import renlador.images.DicomFrame;
import renlador.images.ImageSeries;
import renlador.labels.LabelRegistry;
import renlador.util.HtmlEscaper;
import renlador.util.TextUtils;
import renlador.value.CodeStringElement;
import renlador.value.SequenceItem;
import renlador.value.DateTimeElement;
import renlador.value.DateValue;
import renlador.value.IntegerStringValue;
import renlador.value.PersonNameValue;
import renlador.value.SequenceValue;
import renlador.value.TimeValue;
import renlador.value.UidValue;
import renlador.value.UnlimitedTextElement;
import renlador.value.UnsignedShortElement;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
* A content item of a structured report.
*/
public class ContentItem
{
	/**
	 * Copied verbatim from (0040,A010) on load and written back unchanged on store; the HTML
	 * output shows it in parentheses above each node.
	 */
	protected String relationshipType = "";
	/**
	 * Selects which of the optional fields below load fills and which elements store writes; an
	 * unrecognised value keeps only the relationship type, value type, concept name and children.
	 */
	protected String valueType = "";
	/**
	 * Stays null when the item has no (0040,A043) sequence or that sequence is empty; store then
	 * writes an empty sequence, and appendHtml writes no heading.
	 */
	protected ConceptCode conceptName = null;
	/**
	 * Holds ContentItem objects only, cast back on every read, in the same order as the items of
	 * the (0040,A730) content sequence.
	 */
	protected Vector children = new Vector();
	
	// Optional valueType-specific elements
	
	// CONTAINER
	protected String continuity = "SEPARATE";
	
	// TEXT
	protected String textValue = "";
	
	// DATETIME
	protected String dateTimeValue = "";
	
	// DATE
	protected String dateValue = "";

	//TIME
	protected String timeValue = "";

	// PNAME
	protected String personName = "";

	// UIDREF
	protected String uidValue = "";

	// CODE
	protected ConceptCode conceptCode = null;

	// COMPOSITE and IMAGE
	protected String referencedSopClassUid = "";
	/**
	 * Shared by the COMPOSITE, IMAGE and WAVEFORM branches, and matched against each frame's SOP
	 * instance UID in exportImageUrl.
	 */
	protected String referencedSopInstanceUid = "";

	// IMAGE
	protected String frameNumbers = "1";

	// WAVEFORM
	protected int[] waveformChannels = null;		

	/**
	 * Fills this object from a parsed content item and recursively builds a child ContentItem for
	 * each entry of the content sequence. No field is reset first, so loading twice into one
	 * object appends the children a second time.
	 */
	public void load(SequenceItem item)
	{
		DicomElement element;

		// A missing element leaves the default empty string rather than null, so later
		// equalsIgnoreCase calls and HTML escaping never see null.
		element = item.findChild("0040,A010");
		// Relationship type present in all content items
		if (element != null)
			relationshipType = element.getValue();
		
		// Value type present in all content items		
		element = item.findChild("0040,A040");
		if (element != null)
			valueType = element.getValue();
		
		// Only one branch runs, so each item fills at most one of the value-specific fields.
		if (valueType.equalsIgnoreCase("TEXT"))
		{			
			element = item.findChild("0040,A160");
			if (element != null)
				textValue = element.getValue();
		}
		else if (valueType.equalsIgnoreCase("DATETIME"))
		{
			element = item.findChild("0040,A120");
			if (element != null)
				dateTimeValue = element.getValue();
		}
		else if (valueType.equalsIgnoreCase("DATE"))
		{
			element = item.findChild("0040,A121");
			if (element != null)
				dateValue = element.getValue();
		}
		else if (valueType.equalsIgnoreCase("TIME"))
		{
			element = item.findChild("0040,A122");
			if (element != null)
				timeValue = element.getValue();
		}
		else if (valueType.equalsIgnoreCase("PNAME"))
		{
			element = item.findChild("0040,A123");
			if (element != null)
				personName = element.getValue();
		}
		else if (valueType.equalsIgnoreCase("UIDREF"))
		{		
			element = item.findChild("0040,A124");
			if (element != null)
				uidValue = element.getValue();
		}		
		else if (valueType.equalsIgnoreCase("CODE"))
		{
			// Only the first item of the code sequence is read; any further items are ignored.
			SequenceValue sequence =
				(SequenceValue) item.findChild("0040,A168");
			if (sequence != null)
			{
				Vector items = sequence.getItems();
				if (items.size() > 0)
				{
					SequenceItem dataItem = (SequenceItem) items.elementAt(0);
					conceptCode = new ConceptCode();
					conceptCode.load(dataItem);
				}
			}
		}
		
		// Load COMPOSITE content
		else if (valueType.equalsIgnoreCase("COMPOSITE"))
		{
			// COMPOSITE, IMAGE and WAVEFORM all read their reference from the first item of
			// (0008,1199), but only IMAGE reads frame numbers and only WAVEFORM reads channels.
			SequenceValue sequence =
				(SequenceValue) item.findChild("0008,1199");
			if (sequence != null)
			{
				Vector items = sequence.getItems();
				if (items.size() > 0)
				{
					SequenceItem dataItem = (SequenceItem) items.elementAt(0);
					
					element = dataItem.findChild("0008,1150");
					if (element != null)
						referencedSopClassUid = element.getValue();
					
					element = dataItem.findChild("0008,1155");
					if (element != null)
						referencedSopInstanceUid = element.getValue();
				}
			}
		}
		
		// Load IMAGE content
		else if (valueType.equalsIgnoreCase("IMAGE"))
		{
			SequenceValue sequence =
				(SequenceValue) item.findChild("0008,1199");
			if (sequence != null)
			{
				Vector items = sequence.getItems();
				if (items.size() > 0)
				{
					SequenceItem dataItem = (SequenceItem) items.elementAt(0);
					
					element = dataItem.findChild("0008,1150");
					if (element != null)
						referencedSopClassUid = element.getValue();
					
					element = dataItem.findChild("0008,1155");
						if (element != null)
							referencedSopInstanceUid = element.getValue();
					
					// When this element is absent, frameNumbers keeps its default of "1" rather
					// than becoming empty.
					element = dataItem.findChild("0008,1160");
					if (element != null)
						frameNumbers = element.getValue();
				}
			}
		}
		
		// Load WAVEFORM content
		else if (valueType.equalsIgnoreCase("WAVEFORM"))
		{
			SequenceValue sequence =
				(SequenceValue) item.findChild("0008,1199");
			if (sequence != null)
			{
				Vector items = sequence.getItems();
				if (items.size() > 0)
				{
					SequenceItem dataItem = (SequenceItem) items.elementAt(0);
					
					element = dataItem.findChild("0008,1150");
					if (element != null)
						referencedSopClassUid = element.getValue();
					
					element = dataItem.findChild("0008,1155");
						if (element != null)
							referencedSopInstanceUid = element.getValue();
					
					// This cast assumes the parser produced an UnsignedShortElement for
					// (0040,A0B0); the whole array is kept, not just the first value.
					element = dataItem.findChild("0040,A0B0");
					if (element != null)
						waveformChannels = 
							((UnsignedShortElement) element).getValues();
				}
			}
		}

		// Load CONTAINER content
		else if (valueType.equalsIgnoreCase("CONTAINER"))
		{
			element = item.findChild("0040,A050");
				if (element != null)
					continuity = element.getValue();
		}

		// Load Concept Name, if present
		SequenceValue sequence =
			(SequenceValue) item.findChild("0040,A043");
		// Runs for every value type, after the value-specific branch.
		if (sequence != null)
		{
			Vector items = sequence.getItems();
			if (items.size() > 0)
			{
				SequenceItem dataItem = (SequenceItem) items.elementAt(0);
				conceptName = new ConceptCode();
				conceptName.load(dataItem);
			}
		}
		
		// Load child items, if any
		SequenceValue sequence2 =
			(SequenceValue) item.findChild("0040,A730");
		if (sequence2 != null)
		{
			Vector items = sequence2.getItems();
			for (int i = 0; i < items.size(); i++)
			{
				SequenceItem dataItem = (SequenceItem) items.elementAt(i);

				// Recursion depth follows the nesting of the content sequences in the data.
				ContentItem child = new ContentItem();
				child.load(dataItem);
				children.addElement(child);
			}
		}
	}
	
	/**
	 * Appends this item's elements to item, then recurses into the children with the same depth
	 * and dicomObject. The depth argument is passed unchanged to every setByteOrder call, both
	 * here and in the recursion.
	 */
	public void store(SequenceItem item, int depth, DicomObject dicomObject)
	{
		// Read from the enclosing object, not from this item; it stays empty when (0008,0005) is
		// absent or has zero length, and is applied only to the PN and UT values below.
		String characterSet = "";
		DicomElement element = dicomObject.getElement("0008,0005");
		if (element != null)
			if (element.getLength() != 0)
				characterSet = element.getValue();
		
		// Optional sequence
		//   00081199 SQ   ReferencedSOPSequence
		if (valueType.equalsIgnoreCase("IMAGE") || valueType.equalsIgnoreCase("COMPOSITE") || valueType.equalsIgnoreCase("WAVEFORM"))
		{
			// The reference sequence is appended before the relationship type and value type
			// elements, and always has exactly one item.
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0008,1199");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			
			// Item tag '(fffe,e000)'
			SequenceItem dataItem = new SequenceItem(item.getOwner());
			dataItem.setByteOrder(depth);
			sequence.addItem(dataItem);
			
			// Item
			//   00081150 '1C' UI REF   ReferencedSOPClassUID
			UidValue uidElement = new UidValue();
			uidElement.setTag("0008,1150");
			uidElement.setByteOrder(depth);
			uidElement.setValue(referencedSopClassUid);
			dataItem.addChild(uidElement);
			
			// Item
			//   00081155 '1C' UI REF   ReferencedSOPInstanceUID
			UidValue uidElement2 = new UidValue();
			uidElement2.setTag("0008,1155");
			uidElement2.setByteOrder(depth);
			uidElement2.setValue(referencedSopInstanceUid);
			dataItem.addChild(uidElement2);
			
			// Item
			//   00081160 '1C' IS REF   ReferencedFrameNumber
			if (valueType.equalsIgnoreCase("IMAGE"))
			{
				// parseValue receives the raw backslash-separated list, for example "1\3".
				IntegerStringValue frameElement = new IntegerStringValue();
				frameElement.setTag("0008,1160");
				frameElement.setByteOrder(depth);
				frameElement.parseValue(frameNumbers);
				dataItem.addChild(frameElement);
			}

			// Item
			//   0040A0B0 '1C' US REF   ReferencedWaveformChannels
			if (valueType.equalsIgnoreCase("WAVEFORM") && waveformChannels != null)
			{
				// Skipped when waveformChannels is null, so a WAVEFORM item that never loaded
				// channels stores only its two UIDs.
				UnsignedShortElement channelsElement = new UnsignedShortElement();
				channelsElement.setTag("0040,A0B0");
				channelsElement.setByteOrder(depth);
				channelsElement.setValues(waveformChannels);
				dataItem.addChild(channelsElement);
			}
		}
		
		// Mandatory elements
		
		// 0040A010 '1' CS REF   RelationshipType
		CodeStringElement relationshipTypeElement = new CodeStringElement();
		// Both code strings are written for every value type, including unrecognised ones.
		relationshipTypeElement.setTag("0040,A010");
		relationshipTypeElement.setByteOrder(depth);
		relationshipTypeElement.setValue(relationshipType);
		item.addChild(relationshipTypeElement);
		
		// 0040A040 '1' CS REF   ValueType
		CodeStringElement valueTypeElement = new CodeStringElement();
		valueTypeElement.setTag("0040,A040");
		valueTypeElement.setByteOrder(depth);
		valueTypeElement.setValue(valueType);
		item.addChild(valueTypeElement);
		
		// Optional elements / sequences based on valueType
		
		// CODE
		if (valueType.equalsIgnoreCase("CODE"))
		{			
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			// A concept-name sequence is written only for CODE, PNAME, TEXT, UIDREF, DATE, TIME,
			// DATETIME and CONTAINER. It is written even when conceptName is null, and is then
			// left empty.
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory sequence
			//    0040A168 SQ (mandatory)  ConceptCodeSequence
			SequenceValue sequence3 = new SequenceValue();
			// Written with no item when conceptCode is null.
			sequence3.setTag("0040,A168");
			sequence3.setByteOrder(depth);
			item.addChild(sequence3);
			// Save entry if available
			if (conceptCode != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptCode.save(dataItem, depth);
				sequence3.addItem(dataItem);
			}

		// PNAME
		}
		else if (valueType.equalsIgnoreCase("PNAME"))
		{			
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory element
			//    0040A123 '1' PN (mandatory)  PersonName
			PersonNameValue personNameElement = new PersonNameValue();
			personNameElement.setTag("0040,A123");
			personNameElement.setByteOrder(depth);
			personNameElement.setCharacterSet(characterSet);
			personNameElement.parseValue(personName);
			item.addChild(personNameElement);

		// TEXT
		}
		else if (valueType.equalsIgnoreCase("TEXT"))
		{			
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory element
			//    0040A160 '1' UT (mandatory)  TextValue
			UnlimitedTextElement textElement = new UnlimitedTextElement();
			textElement.setTag("0040,A160");
			textElement.setByteOrder(depth);
			textElement.setCharacterSet(characterSet);
			textElement.setValue(textValue);
			item.addChild(textElement);

		// UIDREF
		}
		else if (valueType.equalsIgnoreCase("UIDREF"))
		{			
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory element
			//    0040A124 '1' UI (mandatory)  UID
			UidValue uidElement = new UidValue();
			uidElement.setTag("0040,A124");
			uidElement.setByteOrder(depth);
			uidElement.setValue(uidValue);
			item.addChild(uidElement);

		// DATE, TIME, DATETIME
		}
		else if (valueType.equalsIgnoreCase("DATE") || valueType.equalsIgnoreCase("TIME") || valueType.equalsIgnoreCase("DATETIME"))
		{
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory element
			//    0040A121 DA, 0040A122 TM or 0040A120 DT '1' (mandatory)  Date, Time or DateTime
			DicomElement dateTimeElement;
			if (valueType.equalsIgnoreCase("DATE"))
			{
				DateValue dateElement = new DateValue();
				dateElement.setTag("0040,A121");
				dateElement.setAndValidate(dateValue);
				dateTimeElement = dateElement;
			}
			else if (valueType.equalsIgnoreCase("TIME"))
			{
				TimeValue timeElement = new TimeValue();
				timeElement.setTag("0040,A122");
				timeElement.setValue(timeValue);
				dateTimeElement = timeElement;
			}
			else
			{
				// DICOM values must have an even byte length, so an odd-length value gets a
				// trailing space; a 13-character value is stored as 14 bytes. getBytes() uses the
				// platform default charset.
				dateTimeElement = new DateTimeElement();
				dateTimeElement.setTag("0040,A120");
				dateTimeElement.setBytes((dateTimeValue.length() % 2 == 0 ? dateTimeValue : dateTimeValue + " ").getBytes(), false);
			}
			// Applied after the branch, so it covers whichever of the three element types was
			// built.
			dateTimeElement.setByteOrder(depth);
			item.addChild(dateTimeElement);

		// CONTAINER
		}
		else if (valueType.equalsIgnoreCase("CONTAINER"))
		{			
			// Optional sequence
			//   0040A043 SQ   ConceptNameCodeSequence
			SequenceValue sequence = new SequenceValue();
			sequence.setTag("0040,A043");
			sequence.setByteOrder(depth);
			item.addChild(sequence);
			// Save entry if available
			if (conceptName != null)
			{
				// Sequence Item
				SequenceItem dataItem = new SequenceItem(item.getOwner());
				conceptName.save(dataItem, depth);
				sequence.addItem(dataItem);
			}

			// Mandatory element
			//    0040A050 1 CS (mandatory)  ContinuityOfContent
			CodeStringElement continuityElement = new CodeStringElement();
			continuityElement.setTag("0040,A050");
			continuityElement.setByteOrder(depth);
			continuityElement.setValue(continuity);
			item.addChild(continuityElement);
		}

		// Optional sequence, always written for a container
		//    0040A730 SQ  ContentSequence
		if (valueType.equalsIgnoreCase("CONTAINER") || children.size() > 0)
		{
			// A CONTAINER always gets this sequence, even with no children; other types get it
			// only when they have at least one child.
			SequenceValue itemsSequence = new SequenceValue();
			itemsSequence.setTag("0040,A730");
			itemsSequence.setByteOrder(depth);
			item.addChild(itemsSequence);
			for (int i = 0; i < children.size(); i++)
			{
				ContentItem child = (ContentItem) children.elementAt(i);
				// Each child item is created with dicomObject, the same object that was passed in
				// to this call.
				SequenceItem dataItem = new SequenceItem(dicomObject);
				child.store(dataItem, depth, dicomObject);
				itemsSequence.addItem(dataItem);
			}
		}
	}

	/**
	 * Writes this node and its descendants as HTML into s; depth starts at 0 for the root and
	 * rises by one per level. images is passed down unchanged and is used only by IMAGE nodes.
	 * Every value taken from the data is HTML-escaped before it is appended.
	 */
	public void appendHtml(StringBuffer s, int depth, Vector images)
	{
		// The root is wrapped in a paragraph and each deeper level in a blockquote, so nesting
		// shows as indentation. The closing tag at the end is chosen by the same test, so the tags
		// stay balanced.
		if (depth > 0)
			s.append("<blockquote>");
		else
			s.append("<p>");
		
		s.append("<font size=\"2\" face=\"Helvetica\">(" +
					HtmlEscaper.escape(relationshipType) + 
					")</font><br>\n");
		
		if (conceptName != null)
		{
			// The root heading is one font size larger than the headings of nested items.
			if (depth == 0)
			{
				s.append("<font size=\"5\" face=\"Helvetica\"><em>" +
						HtmlEscaper.escape(conceptName.getCodeMeaning()) +
						"</em></font><br>\n");
			}
			else
			{
				s.append("<font size=\"4\" face=\"Helvetica\"><em>" +
						HtmlEscaper.escape(conceptName.getCodeMeaning()) +
						"</em></font><br>\n");
			}
		}
		
		s.append("<font size=\"3\" face=\"Helvetica\">");
		
		if (valueType.equalsIgnoreCase("TEXT"))
		{
			String html = HtmlEscaper.escape(textValue);
			// Newlines are replaced only after escaping, so the inserted <br> tags are not escaped
			// themselves.
			html = TextUtils.replaceAll(html, "\n", "<br>");
			s.append(html + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("DATETIME"))
		{
			s.append(HtmlEscaper.escape(dateTimeValue) + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("DATE"))
		{
			s.append(HtmlEscaper.escape(DateValue.formatDate(dateValue)) + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("TIME"))
		{
			s.append(HtmlEscaper.escape(TimeValue.normalizeTime(timeValue)) + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("PNAME"))
		{
			s.append(HtmlEscaper.escape(PersonNameValue.formatName(personName)) + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("UIDREF"))
		{
			s.append(HtmlEscaper.escape(uidValue) + "<br>\n");
		}
		else if (valueType.equalsIgnoreCase("CODE"))
		{
			if (conceptCode != null)
			{
				s.append("Code Value: " +
					HtmlEscaper.escape(conceptCode.getCodeValue()) +
					"<br>\n");
				s.append("Coding Scheme: " +
					HtmlEscaper.escape(conceptCode.getCodingSchemeDesignator()) +
					"<br>\n");
				s.append("Code Meaning: " +
					HtmlEscaper.escape(conceptCode.getCodeMeaning()) +
					"<br>\n");
			}
		}
		else if (valueType.equalsIgnoreCase("COMPOSITE"))
		{
			s.append("SOP Class UID: " +
					HtmlEscaper.escape(referencedSopClassUid) +
					"<br>\n");
			
			s.append("SOP Instance UID: " +
					HtmlEscaper.escape(referencedSopInstanceUid) +
					"<br>\n");
		}
		else if (valueType.equalsIgnoreCase("IMAGE"))
		{
			// A null URL, from a missing frame or a failed write, simply omits the picture; the
			// link and UID lines below are still written.
			URL url = exportImageUrl(images);
			if (url != null)
				s.append("<img vspace='10' src='" + HtmlEscaper.escape(url.toString()) + "'><br>\n");
		
			// The link target puts the SOP instance UID and the whole frame list into a pseudo
			// file URL, for example ImgSOPInstUID-<uid>-1\3.
			s.append("<a href='file://ImgSOPInstUID-" + HtmlEscaper.escape(referencedSopInstanceUid) + "-" + HtmlEscaper.escape(frameNumbers) + "'>\n");
			s.append(HtmlEscaper.escape(LabelRegistry.getLabels().getString("sr.imageLinkLabel")));
			s.append("</a><br>\n");
			
			s.append("SOP Class UID: " +
					HtmlEscaper.escape(referencedSopClassUid) +
					"<br>\n");
			
			s.append("SOP Instance UID: " +
					HtmlEscaper.escape(referencedSopInstanceUid) +
					"<br>\n");
			
			if (frameNumbers.length() > 0)
				s.append("Referenced Frame Numbers: " +
						HtmlEscaper.escape(frameNumbers) +
						"<br>\n");
		}
		else if (valueType.equalsIgnoreCase("WAVEFORM"))
		{
			s.append("SOP Class UID: " +
					HtmlEscaper.escape(referencedSopClassUid) +
					"<br>\n");
			
			s.append("SOP Instance UID: " +
					HtmlEscaper.escape(referencedSopInstanceUid) +
					"<br>\n");
		}
		
		s.append("</font>");
		
		// Append children 
		for (int i = 0; i < children.size(); i++)
		{
			// Children are written before this node's closing tag, so they sit inside it.
			ContentItem child = (ContentItem) children.elementAt(i);
			child.appendHtml(s, depth+1, images);
		}

		if (depth > 0)
			s.append("</blockquote>");
		else
			s.append("</p>");
	}
	
	public String getValueType()
	{
		return valueType;
	}
	
	public ConceptCode getConceptName()
	{
		return conceptName;
	}
	
	/**
	 * Returns the live vector, not a copy, so changes made by a caller alter the tree that store
	 * and appendHtml will walk.
	 */
	public Vector getChildren()
	{
		return children;
	}
	
	public String getTextValue()
	{
		return textValue;
	}
	
	public ConceptCode getConceptCode()
	{
		return conceptCode;
	}
	
	public String getReferencedSopInstanceUid()
	{
		return referencedSopInstanceUid;
	}
	
	public String getFrameNumbers()
	{
		return frameNumbers;
	}

	/**
	 * Tests whether frameNumber, which is one-based, appears in the backslash-separated list. With
	 * "1\3", frame 3 gives true and frame 2 gives false.
	 */
	public boolean appliesToFrame(int frameNumber)
	{
		// An empty list is treated as referring to every frame. A newly constructed item holds
		// "1", so it applies only to frame 1.
		if (frameNumbers.length() == 0)
			return true;	// applies to all frames
		
		StringTokenizer st = new StringTokenizer(frameNumbers, "\\");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			// Tokens are compared as exact strings, so "03" does not match frame 3.
			if (token.equals(frameNumber + ""))
				return true;
		}
		
		return false;
	}
	
	// Setters
	
	public void setRelationshipType(String value)
	{
		relationshipType = value;
	}
	
	public void setValueType(String value)
	{
		valueType = value;
	}
	
	public void setConceptName(ConceptCode value)
	{
		conceptName = value;
	}
	
	public void setConceptCode(ConceptCode value)
	{
		conceptCode = value;
	}
	
	// Constructs an image content item from a frame
	public static ContentItem fromImageFrame(DicomFrame frame)
	{
		// The frame's own number is zero-based, so frame 0 is recorded as "1". The concept name
		// stays null and there are no children.
		ContentItem item = new ContentItem();
		item.valueType = "IMAGE";
		item.relationshipType = "CONTAINS";
		item.referencedSopClassUid =
			frame.getDicomObject().getSopClassUid();
		item.referencedSopInstanceUid =
			frame.getDicomObject().getSopInstanceUid();
		// Referenced frame numbers are one-based
		item.frameNumbers = "" + (frame.getFrameNumber() + 1);
		return item;
	}
	
	/** Save a 256 pixel wide image to a temp file, returning the file URL*/
	public URL exportImageUrl(Vector series)
	{
		// Stays 1 when the list is empty or does not parse. Only the first listed frame is used,
		// so "4\7" gives 4.
		int frameNumber = 1;
		// This local variable shadows the field; trimming it below leaves the stored list
		// unchanged.
		String frameNumbers = getFrameNumbers();
		if (frameNumbers.length() > 0)
		{
			try
			{
				int index = frameNumbers.indexOf('\\');
				if (index >= 0)
					frameNumbers = frameNumbers.substring(0, index);
				// A non-numeric value throws here; the exception is printed and frame 1 is used
				// instead.
				frameNumber = Integer.parseInt(frameNumbers);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		URL url = null;
		boolean isFound = false;

		// isFound ends both loops at the first matching frame, so at most one file is written per
		// call.
		for (int i = 0; i < series.size() && !isFound; i++)
		{
			ImageSeries imageSeries = (ImageSeries) series.elementAt(i);
			// Look for the referenced frame
			int instanceCount = imageSeries.size();
			for (int j = 0; j < instanceCount && !isFound; j++)
			{
				DicomFrame frame = imageSeries.getInstance(j);
				DicomObject dicomObject = frame.getDicomObject();
				if (dicomObject != null)
				{
					// Frames are numbered from zero here but frameNumber is one-based, hence the
					// subtraction: list value 4 matches frame 3.
					if (dicomObject.getSopInstanceUid().equals(getReferencedSopInstanceUid()) &&
					frame.getFrameNumber() == (frameNumber-1))
					{
						// The scale gives a width of 256 pixels: a 512-pixel-wide rendering is
						// scaled by 0.5.
						isFound = true;
						
						// Generate small image via scale = 256/width
						BufferedImage buf = frame.getBufferedImage(256.0f / frame.getRenderedImage().getWidth(), 2);

						// Write the image to a temporary file
						File file = new File(AppPaths.getTempDirectory() + "/" + "SRBestIllustr_" +
										  getReferencedSopInstanceUid() +
										  "_" +
										  frameNumber +
										  ".png");
						try
						{
							// The file name depends only on the UID and the frame number, so
							// repeated calls for the same frame overwrite the same file.
							ImageIO.write(buf, "jpeg", file);
							url = file.toURI().toURL();
						}
						catch (Exception e)
						{
							e.printStackTrace();
							url = null;
						}				
					}
				}
			}
		}
		
		// Returns null when no series holds the referenced UID and frame, or when writing the file
		// failed.
		return url;
	}
}
