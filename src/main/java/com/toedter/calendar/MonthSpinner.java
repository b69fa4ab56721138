/*
 * Spinner that keeps its own preferred width but takes its preferred height from a text field that
 * is never displayed.
 */
package com.toedter.calendar;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.JTextField;

class MonthSpinner extends JSpinner
{

    MonthSpinner(JMonthChooser jmonthchooser1)
    {
        super();
        textField = new JTextField();
        chooser = jmonthchooser1;
    }


    @Override
	public Dimension getPreferredSize()
    {
        // Only the width survives; the height comes from the text field, so the spinner is as tall
        // as a default JTextField.
        Dimension dimension = super.getPreferredSize();
        return new Dimension(dimension.width, textField.getPreferredSize().height);
    }

    private JTextField textField;
    private final JMonthChooser chooser;
}
