/*
 * Contract for a date editor: get and set a Date, apply a format pattern, expose its Swing
 * component, and take locale, enabled state and listeners.
 */
package com.toedter.calendar;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;

public interface DateEditor
{
	public Date getDate();

	public void setDate(Date date);

	public void setDateFormat(String dateFormatString);

	public JComponent getUiComponent();

	public void setLocale(Locale l);

	public void setEnabled(boolean b);

	public void addPropertyChangeListener(String name, PropertyChangeListener listener);
}
