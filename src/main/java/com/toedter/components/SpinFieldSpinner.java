/*
 * Spinner for JSpinField that keeps its own preferred width but takes its preferred height from a
 * JTextField that is never displayed, so it matches a text field's height.
 */
package com.toedter.components;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.JTextField;

class SpinFieldSpinner extends JSpinner {

	private JTextField textField;

	SpinFieldSpinner(JSpinField spinField) {
		textField = new JTextField();
		this.spinField = spinField;
	}

	public Dimension getPreferredSize() {
		Dimension dimension = super.getPreferredSize();

		return new Dimension(dimension.width, textField.getPreferredSize().height);
	}

	private final JSpinField spinField;
}
