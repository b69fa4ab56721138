/*
 * A text field that hands out the wrapped labeled list's accessibility context instead of its own,
 * so accessibility queries describe the list.
 */
package imageviewer.ui;

import javax.accessibility.AccessibleContext;
import javax.swing.JTextField;

class ProxyTextField extends JTextField {
    final LabeledList delegate;

    public ProxyTextField(LabeledList delegate) {
        this.delegate = delegate;
    }

    public AccessibleContext getAccessibleContext() {
        return delegate.getAccessibleContext();
    }
}
