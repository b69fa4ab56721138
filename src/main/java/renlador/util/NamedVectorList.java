/*
 * Keeps an ordered list of NamedVector entries under a list name, read, renamed, inserted and
 * removed by index. Each index is handed straight to Vector, so an out-of-range index throws
 * ArrayIndexOutOfBoundsException.
 */
package renlador.util;

import java.net.URL;
import java.util.Vector;

public class NamedVectorList {

    private String name = "";
    private Vector entries = new Vector();

    public NamedVectorList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int size() {
        return entries.size();
    }

    public String getNameAt(int index) {
        return ((NamedVector) entries.elementAt(index)).getName();
    }

    public Vector getValuesAt(int index) {
        return ((NamedVector) entries.elementAt(index)).getValues();
    }

    /**
     * Adds the other list's entry references, not copies of them, so setNameAt on either list
     * renames the shared entry in both.
     */
    public void addAll(NamedVectorList list) {
        entries.addAll(list.entries);
    }

    public void add(String name, Vector values) {
        NamedVector entry = new NamedVector(name, values);
        entries.addElement(entry);
    }

    public void setNameAt(String str, int index) {
        ((NamedVector) entries.elementAt(index)).setName(str);
    }

    public void insert(String name, Vector values, int index) {
        NamedVector entry = new NamedVector(name, values);
        entries.insertElementAt(entry, index);
    }

    public void removeNonFileUrls() {
        for (int k = 0; k < entries.size(); k++) {
            try {
                NamedVector entry = (NamedVector) entries.elementAt(k);
                URL url = new URL(entry.getName());
                String proto = url.getProtocol();
                if (!proto.equalsIgnoreCase("FILE")) {
                    entries.removeElementAt(k);
                    // Steps back so the entry that shifted into slot k after the removal is also
                    // checked.
                    k--;
                }
            } catch (Exception mue) {
            }
        }
    }

    public void removeAt(int index) {
        entries.removeElementAt(index);
    }
}
