/*
 * Builds the path from a find tree model's root down to a changed node and sends a
 * structure-changed event along it to each of the model's listeners. When the model's level is 1,
 * PatientNode records are left out of the path.
 */
package imageviewer.ui;

import renlador.model.DicomRecord;
import renlador.model.PatientNode;

import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

class TreeStructureNotifier implements Runnable
{
	final FindTreeModel	treeModel;
	final Object		node;

	TreeStructureNotifier(FindTreeModel treeModel, Object node)
	{
		this.treeModel = treeModel;
		this.node = node;
	}

	public void run()
	{
		Object[] path = null;
		// A null or String node gives a path holding only the root.
		if (node == null || (node instanceof String))
		{
			path = new Object[1];
			path[0] = treeModel.getRoot();
		}
		else if (node instanceof DicomRecord)
		{
			DicomRecord parent = (DicomRecord) node;
			if (treeModel.level == 1 && parent instanceof PatientNode)
			{
				path = new Object[1];
				path[0] = treeModel.getRoot();
			}
			else
			{
				// Collects the node and its ancestors bottom-up, then the root, and reverses them.
				// For example, a record R whose parent P is a PatientNode with no parent gives
				// [root, R] at level 1 and [root, P, R] otherwise.
				Vector v = new Vector();
				v.addElement(parent);
				while (parent.getParent() != null)
				{
					parent = parent.getParent();
					if (!(treeModel.level == 1 && parent instanceof PatientNode))
					{
						v.addElement(parent);
					}
				}
				v.addElement(treeModel.getRoot());
				path = new Object[v.size()];
				for (int ii = 0; ii < path.length; ii++)
				{
					path[path.length - ii - 1] = v.elementAt(ii);
				}
			}
		}
		TreeModelEvent e = new TreeModelEvent(this, path);
		for (int ii = 0; ii < treeModel.treeListeners.size(); ii++)
		{
			((TreeModelListener) treeModel.treeListeners.elementAt(ii)).treeStructureChanged(e);
		}
	}
}
