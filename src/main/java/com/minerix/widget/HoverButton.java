/*
 * Flat JButton whose border shows only on hover and whose label stays hidden until
 * setTextVisible(true); the overflow menu reads the real label through getRawText.
 */
package com.minerix.widget;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

public class HoverButton extends JButton {

    private boolean textVisible = false;

    public HoverButton() {
        super();
        initButton();
    }

    public HoverButton(Icon icon) {
        super(icon);
        initButton();
    }

    private void initButton() {
        addMouseListener(new HoverBorderListener(this));
        setFocusPainted(false);
        setBorderPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
    }

    public void setTextVisible(boolean value){
        textVisible = value;
        // updateUI reinstalls the UI, so the button is restyled and resized with or without its
        // label.
        updateUI();
    }


    @Override
    public String getText() {
        // Returning null while the label is hidden makes the UI size and paint the button from its
        // icon alone.
        if(!textVisible)
            return null;
        return super.getText();
    }
    @Override
    public void setDisplayedMnemonicIndex(int index) {
        if(!textVisible)
            return;
        super.setDisplayedMnemonicIndex(index);
    }

    String getRawText(){
        return super.getText();
    }
}
