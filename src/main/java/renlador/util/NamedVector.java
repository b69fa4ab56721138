/*
 * Pairs a name with a Vector of values. The name can be changed later, but the Vector reference is
 * fixed at construction and returned as it is, so edits through getValues change the stored list.
 */
package renlador.util;

import java.util.Vector;

public class NamedVector {

    private String name = "";
    private Vector values = null;

    public NamedVector() {
    }

    public NamedVector(String name, Vector values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Vector getValues() {
        return values;
    }

    public void setName(String name) {
        this.name = name;
    }

}
