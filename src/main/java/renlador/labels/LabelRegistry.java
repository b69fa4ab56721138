/*
 * Holds one shared DisplayLabels instance in a static field that any caller can read or replace.
 */
package renlador.labels;

public class LabelRegistry {

    protected static DisplayLabels labels = new DisplayLabels();

    public LabelRegistry() { /* Default */ }

    public static DisplayLabels getLabels() { return labels; }

    public static void setLabels(DisplayLabels labels) { 
	LabelRegistry.labels = labels; 
    }

}
