/*
 * Labelled button whose painting follows the selection state of the JDayChooser it belongs to.
 */
package com.toedter.calendar;

import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.UIManager;

class TodayButton extends JButton
{

    TodayButton(JDayChooser jdaychooser, String s)
    {
        super(s);
        chooser = jdaychooser;
    }

    @Override
	public void paint(Graphics g)
    {
        // Under the Windows look and feel, when the chooser's selected day is this button, it is
        // filled with the selected colour before normal painting so the highlight shows.
        if("Windows".equals(UIManager.getLookAndFeel().getID()) && chooser.selectedDay == this)
        {
            g.setColor(chooser.selectedColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paint(g);
    }

    private final JDayChooser chooser;
}
