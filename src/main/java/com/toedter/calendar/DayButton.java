/*
 * Day cell button for JDayChooser that takes its colours and decoration flags from the chooser,
 * never takes focus and ignores mouse listeners. Under the Windows look and feel it fills its own
 * background before the normal painting runs.
 */
package com.toedter.calendar;

import java.awt.Graphics;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.UIManager;

class DayButton extends JButton
{

    public DayButton(JDayChooser jdaychooser)
    {
        super();
        chooser = jdaychooser;
        setBackground(jdaychooser.decorationBackgroundColor);
        setContentAreaFilled(chooser.decorationBackgroundVisible);
        setBorderPainted(chooser.decorationBordersVisible);
    }

    /**
     * The listener passed in is dropped, so nothing registered through this method hears mouse
     * events.
     */
    @Override
	public void addMouseListener(MouseListener listener)
    {
    }

    @Override
	public boolean isFocusable()
    {
        return false;
    }

    @Override
	public void paint(Graphics g)
    {
        if("Windows".equals(UIManager.getLookAndFeel().getID()))
        {
            if(chooser.decorationBackgroundVisible)
                g.setColor(chooser.decorationBackgroundColor);
            else
                g.setColor(chooser.days[7].getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if(isBorderPainted())
                setContentAreaFilled(true);
            else
                setContentAreaFilled(false);
        }
        super.paint(g);
    }

    private final JDayChooser chooser;
}
