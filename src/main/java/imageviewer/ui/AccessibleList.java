/*
 * A JList of the given strings that hands out its owner LabeledList's accessible context instead
 * of its own, so assistive tools see the owner.
 */
package imageviewer.ui;

import javax.accessibility.AccessibleContext;
import javax.swing.JList;

@SuppressWarnings({"serial", "unused"})
class AccessibleList extends JList
{
	final LabeledList owner;

    public AccessibleList(LabeledList owner, String [] data)
	{ super(data); this.owner = owner; }

    @Override
    public AccessibleContext getAccessibleContext()
	{ return owner.getAccessibleContext(); }
}
