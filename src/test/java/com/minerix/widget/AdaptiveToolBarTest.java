/*
 * Fills an AdaptiveToolBar with five 40 px HoverButtons and one ToggleActionButton, docks it in a
 * 200 px wide frame and checks that the buttons that do not fit move into the overflow popup menu.
 * The check reaches into the layout, unwrapping the AxisLayout to its OverflowToolBarLayout
 * delegate to click the overflow button and read the menu. Clicking a menu item must fire the
 * hidden button's listener, and the toggle's item is a check box item that selects the action.
 */
package com.minerix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.example.toolbar.dock.DockConstraints;
import com.example.toolbar.dock.ToolBarAreaLayout;
import com.minerix.action.ToggleAction;

public class AdaptiveToolBarTest {

    private JFrame frame;

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void buttonsThatDoNotFitGoToTheOverflowMenuAndStillFire() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<String> fired = new ArrayList<>();
            AdaptiveToolBar bar = new AdaptiveToolBar();
            // Each listener records the button's raw text, so the fired list shows which button a
            // menu item triggered.
            for (int i = 0; i < 5; i++) {
                HoverButton button = new HoverButton();
                button.setText("b" + i);
                button.setPreferredSize(new Dimension(40, 30));
                button.addActionListener(e -> fired.add(((HoverButton) e.getSource()).getRawText()));
                bar.add(button);
            }
            ToggleAction toggle = new ToggleAction();
            ToggleActionButton toggleButton = new ToggleActionButton();
            toggleButton.setAction(toggle);
            toggleButton.setPreferredSize(new Dimension(40, 30));
            bar.add(toggleButton);

            frame = new JFrame();
            frame.getContentPane().setLayout(new ToolBarAreaLayout(frame, 0));
            frame.getContentPane().add(bar, new DockConstraints(1, 0, 0));
            frame.getContentPane().add(new JPanel(), BorderLayout.CENTER);
            frame.setSize(200, 200);
            frame.setVisible(true);
            frame.validate();

            OverflowToolBarLayout layout = (OverflowToolBarLayout) ((AxisLayout) bar.getLayout()).delegate;
            // Six buttons were added; fewer than six children means some were taken out of the
            // bar.
            assertTrue(bar.getComponentCount() < 6);
            // The overflow button is itself a child of the bar, which is why the hidden count
            // below subtracts one from the child count.
            assertEquals(bar, layout.overflowButton.getParent());
            layout.overflowButton.doClick();
            JPopupMenu menu = layout.overflowMenu;
            assertTrue(menu.isVisible());
            // Hidden buttons are the six added minus the visible ones, that is the bar's children
            // less the overflow button; with 3 children, for example, 6 - 2 = 4 menu items are
            // expected.
            int hidden = 6 - (bar.getComponentCount() - 1);
            assertEquals(hidden, menu.getComponentCount());

            ((JMenuItem) menu.getComponent(hidden - 2)).doClick();
            assertEquals("[b4]", fired.toString());
            JCheckBoxMenuItem toggleItem = (JCheckBoxMenuItem) menu.getComponent(hidden - 1);
            // Clicking the check box item must select the toggle action itself, not only the item.
            toggleItem.doClick();
            assertTrue(toggle.getSelected());
        });
    }
}
