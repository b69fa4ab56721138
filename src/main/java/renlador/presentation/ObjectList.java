/*
 * Keeps presentation states in insertion order and picks one for a given image UID and frame.
 * Among states whose referencesFrame matches, findBest keeps the one ranked highest by
 * compareByCreation.
 */
package renlador.presentation;

import java.util.Vector;

public class ObjectList {

    Vector items = new Vector();

    public ObjectList() { /* Default */ }
    public void add(PresentationState ps) {
	items.addElement(ps);
    }
    public void clear() { items.removeAllElements(); }
    
    public PresentationState findBest(String uid, int frame) {
	PresentationState temp = null;
	PresentationState best = null;

	for (int i = 0; i < items.size(); i++) {
	    temp = (PresentationState) items.elementAt(i);
	    if (temp.referencesFrame(uid, frame)) {
		/* This is a match */
		if (best == null) {
		    best = temp;
		} else if (temp.compareByCreation(best) > 0) {
		    best = temp;
		}
	    }
	}

	return best;
    }

    public int size() { return items.size(); }
}
