package renlador.rtstruct;

import java.util.Vector;

/**Holds a list of structure sets.*/

public class StructureSetList
{
   /**
    * Structure sets are kept in the order they were added, and duplicates are allowed.
    */
   private Vector items = new Vector();

   public void add(RtStructureSet ps)
   {
      items.addElement(ps);
   }

   public Vector getItems()
   {
      return items;
   }
}
