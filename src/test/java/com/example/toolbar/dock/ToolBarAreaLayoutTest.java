/*
 * Checks where a toolbar ends up after a simulated mouse drag inside a frame laid out by
 * ToolBarAreaLayout: a new row on the north side, docked along the south edge, or floating in a
 * window of its own. All Swing work runs inside one invokeAndWait block on the event thread, and
 * the frame it builds is disposed after each test. The drag helper sends only a dragged and a
 * released event at a point given in content-pane coordinates, and the asserts read the outcome
 * back through the layout's north and south areas.
 */
package com.example.toolbar.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ToolBarAreaLayoutTest {

    private JFrame frame;

    @After
    public void tearDown() throws Exception {
        // Disposal runs on the event thread, like the construction in the test.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void barDraggedToARowOrSideDocksThereAndFloatsElsewhere() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            // The same layout instance is kept so its north and south areas can be queried after
            // each drag.
            ToolBarAreaLayout layout = new ToolBarAreaLayout(frame, 0);
            Container pane = frame.getContentPane();
            pane.setLayout(layout);
            JToolBar first = new JToolBar();
            first.add(new JButton("one"));
            JToolBar bar = new JToolBar();
            bar.add(new JButton("two"));
            pane.add(first, new DockConstraints(1, 0, 0));
            pane.add(bar, new DockConstraints(1, 0, 1));
            // A plain panel fills BorderLayout.CENTER, giving the middle region that the third
            // drag aims at.
            pane.add(new JPanel(), BorderLayout.CENTER);
            frame.setSize(400, 300);
            frame.setVisible(true);
            // validate lays the bars out first, so first.getHeight() is a real height before the
            // first drag aims 3 px below it.
            frame.validate();

            // just below the first row: a new row on the north side
            drag(bar, 200, first.getHeight() + 3);
            assertEquals(1, layout.getNorthArea().rowIndexOf(bar));

            // at the bottom edge: docked on the south side, along the bottom
            drag(bar, 200, pane.getHeight() - 3);
            assertEquals(0, layout.getSouthArea().rowIndexOf(bar));
            // The bar's bottom edge equals the pane height, so it sits flush with the bottom of
            // the content pane.
            assertEquals(pane.getHeight(), bar.getY() + bar.getHeight());

            // over the middle: floats in its own window; closing that docks it back
            drag(bar, 200, 150);
            // Once floating, the bar's window ancestor is a window other than the frame.
            Window floating = SwingUtilities.getWindowAncestor(bar);
            assertNotSame(frame, floating);
            // -1 from rowIndexOf means the bar is in no row of the south area.
            assertEquals(-1, layout.getSouthArea().rowIndexOf(bar));
            // Closing is simulated by dispatching WINDOW_CLOSING straight to the floating window;
            // the bar then returns to row 0 of the south area, the side it was docked on before it
            // floated.
            floating.dispatchEvent(new WindowEvent(floating, WindowEvent.WINDOW_CLOSING));
            assertEquals(0, layout.getSouthArea().rowIndexOf(bar));
        });
    }

    private void drag(JToolBar bar, int x, int y) {
        // convertPoint turns content-pane coordinates into the bar's own, because the events are
        // dispatched to the bar and carry bar-relative positions.
        Point p = SwingUtilities.convertPoint(frame.getContentPane(), x, y, bar);
        // A single dragged event stands for the whole move, and no press is sent before it.
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false));
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, p.x, p.y, 1, false));
    }
}
