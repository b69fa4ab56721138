/*
 * Swing tree model that DicomTree and DicomRecord ask to refresh below a node.
 */
package renlador.model;

import javax.swing.tree.TreeModel;

public interface ReloadableTreeModel extends TreeModel
{
  public void reload(Object node);
}
