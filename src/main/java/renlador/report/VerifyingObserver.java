/*
 * Reads one verifying observer entry from a sequence item into strings plus a ConceptCode, looking
 * up each attribute with findChild on the item. Only loading is provided, with no write method,
 * and getters expose the name, organization and verification date-time.
 */
package renlador.report;

import renlador.DicomElement;
import renlador.value.SequenceItem;
import renlador.value.SequenceValue;

import java.util.Vector;

public class VerifyingObserver
{
	/*
	(0040,A075) Verifying Observer Name
	(0040,A088) Verifying Observer Identification Code Sequence
	(0040,A027) Verifying Organization
	(0040,A030) Verification DateTime
	 */
	protected String verifyingObserverName = "";
	protected ConceptCode verifyingObserverSequence = null;
	protected String verifyingOrganization = "";
	protected String verificationDateTime = "";

	/**
	 * Every attribute is optional: a missing child leaves its field as it was, the empty string or
	 * null for a new object.
	 */
	public void loadFromItem(SequenceItem item)
	{
		SequenceValue sv;
		DicomElement element;
		SequenceItem item2 = null;

		element = item.findChild("0040,A075");
		if (element != null)
		{
			verifyingObserverName = element.getValue();
		}

		// The child is cast to SequenceValue. Only its first item is loaded, and an empty sequence
		// leaves the field null.
		sv = (SequenceValue) item.findChild("0040,A088");
		if (sv != null)
		{
			Vector v = sv.getItems();
			if (v.size() > 0)
			{
				item2 = (SequenceItem) v.elementAt(0);
				verifyingObserverSequence = new ConceptCode();
				verifyingObserverSequence.load(item2);
			}
		}

		element = item.findChild("0040,A027");
		if (element != null)
		{
			verifyingOrganization = element.getValue();
		}
		element = item.findChild("0040,A030");
		if (element != null)
		{
			verificationDateTime = element.getValue();
		}
	}

	public String getVerifyingObserverName()
	{
		return verifyingObserverName;
	}

	public String getVerifyingOrganization()
	{
		return verifyingOrganization;
	}

	public String getVerificationDateTime()
	{
		return verificationDateTime;
	}
}
