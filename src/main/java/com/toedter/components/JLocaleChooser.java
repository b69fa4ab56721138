/*
 * Offers a combo box of the locales Calendar reports, listing only those with a country, and keeps
 * the chosen locale in a field. Picking an item looks its display name up in the full locale
 * array, stores that locale, fires a "locale" property change and passes the locale to the target
 * component, if there is one. setLocale takes the same path and also moves the combo selection to
 * match.
 */
package com.toedter.components;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class JLocaleChooser extends JComboBox implements ItemListener {
	protected JComponent targetComponent;

	private Locale[] locales;

	private int localeCount;

	private Locale locale;

	public JLocaleChooser() {
		this(null);
	}
	
	public String getName()
	{
		return "JLocaleChoose";
	}

	public JLocaleChooser(JComponent targetComponent) {
		this.targetComponent = targetComponent;

		addItemListener(this);
		locales = Calendar.getAvailableLocales();
		localeCount = locales.length;

		for (int i = 0; i < localeCount; i++) {
			// Skipped locales keep their slot in locales, so combo indexes and array indexes
			// differ; updateLocale counts with j to bridge them.
			if (locales[i].getCountry().length() > 0)
				addItem((locales[i].getDisplayName()));
		}

		setLocale(Locale.getDefault());
	}

	public void itemStateChanged(ItemEvent ie) {
		String name = (String) ie.getItem();
		int i;
		for (i = 0; (i < localeCount) && !locales[i].getDisplayName().equals(name); i++)
			;

		updateLocale(locales[i], false);
	}

	private void updateLocale(Locale newLocale, boolean updateChooser) {
		Locale oldLocale = locale;
		locale = newLocale;

		int j = 0;
		if (updateChooser) {

			for (int i = 0; i < localeCount; i++) {
				if (locales[i].getCountry().length() > 0) {
					if (locales[i].equals(locale))
						setSelectedIndex(j);
					j++;
				}

			}
		}

		firePropertyChange("locale", oldLocale, locale);
		if (targetComponent != null)
			targetComponent.setLocale(newLocale);
	}

	public void setLocale(Locale newLocale) {
		updateLocale(newLocale, true);
	}

	public Locale getLocale() {
		return locale;
	}

	public static void main(String[] args) {
		JFrame jFrame = new JFrame("LocaleChooser");
		jFrame.getContentPane().add(new JLocaleChooser());
		jFrame.pack();
		jFrame.setVisible(true);
	}
}
