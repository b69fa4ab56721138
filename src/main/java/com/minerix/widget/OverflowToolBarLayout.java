/*
 * Lays out a toolbar's children along one axis using SizeRequirements, in the manner of BoxLayout,
 * and moves the trailing children that do not fit into a popup menu opened by an arrow button.
 * Each pass first restores the children hidden last time and removes the button. It then computes
 * positions and removes the children that overflow. Finally it adds the overflow button at the
 * first hidden child's position and rebuilds the menu from the hidden buttons and separators. Size
 * requirements are cached in cols, colStrats, tw and th until invalidateLayout clears them. The
 * container must be the single AdaptiveToolBar the layout was built for.
 */
package com.minerix.widget;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

@SuppressWarnings({"EmptyMethod"})
class OverflowToolBarLayout implements LayoutManager2, Serializable {

    // Holds one of BoxLayout's X_AXIS, Y_AXIS, LINE_AXIS or PAGE_AXIS, as checked by the
    // constructor; LINE and PAGE are resolved against the component orientation on each use.
    private int axis;
    private Container container;
    // Per-child width requirements, indexed like the container's children including hidden ones;
    // null means the cache must be rebuilt.
    private transient SizeRequirements[] cols;
    // Per-child height requirements, with the same indexing and lifetime as cols.
    private transient SizeRequirements[] colStrats;
    // Combined width requirements: tiled sum along X, aligned across it.
    private transient SizeRequirements tw;
    private transient SizeRequirements th;
    private transient PrintStream debugStream;
    // Children removed in the last pass, stored from the highest container index down, so the last
    // element is the first hidden child.
    private Vector hiddenComponents;
    // Created once in the constructor and re-added on each pass that hides something;
    // ShowOverflowListener reads this field and the menu.
    JButton overflowButton;
    // Rebuilt whenever children are hidden; otherwise the previous menu stays, but no button is
    // shown to open it.
    JPopupMenu overflowMenu;

    private ImageIcon arrowIcon = new ImageIcon(getClass().getClassLoader().getResource("com/smardec/asc/img/xmlbars/toolbar/ArrowRight.gif"));

    public OverflowToolBarLayout(Container target, int axis) {
        if (axis != BoxLayout.X_AXIS && axis != BoxLayout.Y_AXIS &&
                axis != BoxLayout.LINE_AXIS && axis != BoxLayout.PAGE_AXIS) {
            throw new AWTError("Invalid axis");
        }
        this.axis = axis;
        this.container = target;
        hiddenComponents = new Vector();

        overflowMenu = new JPopupMenu();

        overflowButton = new BackgroundButton(this,  arrowIcon);
        overflowButton.setVerticalAlignment(SwingConstants.TOP);
        overflowButton.addActionListener(new ShowOverflowListener(this));
    }

    // Drops every cached requirement, so the next size query or layout pass recomputes them from
    // the current children.
    @SuppressWarnings({"DesignForExtension"})
    public synchronized void invalidateLayout(Container target) {
        checkContainer(target);
        cols = null;
        colStrats = null;
        tw = null;
        th = null;
    }

    // Children are read straight from the container at each pass, so per-component registration
    // needs no bookkeeping.
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void addLayoutComponent(Component comp, Object constraints) {
    }

    // Sizes include hidden children because computeRequirements restores them first, so the
    // preferred size is what the toolbar needs to show everything.
    public Dimension preferredLayoutSize(Container target) {
        Dimension dim;
        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            dim = new Dimension(tw.preferred, th.preferred);
        }
        Insets i = target.getInsets();
        // The sum is done in long and capped. A child reporting Integer.MAX_VALUE plus insets of 4
        // therefore stays at Integer.MAX_VALUE instead of wrapping negative; the same clamp
        // appears in the sibling size methods.
        dim.width = (int) Math.min((long) dim.width + (long) i.left + (long) i.right, Integer.MAX_VALUE);
        dim.height = (int) Math.min((long) dim.height + (long) i.top + (long) i.bottom, Integer.MAX_VALUE);
        return dim;
    }

    public Dimension minimumLayoutSize(Container target) {
        Dimension dim;
        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            dim = new Dimension(tw.minimum, th.minimum);
        }
        Insets i = target.getInsets();
        dim.width = (int) Math.min((long) dim.width + (long) i.left + (long) i.right, Integer.MAX_VALUE);
        dim.height = (int) Math.min((long) dim.height + (long) i.top + (long) i.bottom, Integer.MAX_VALUE);
        return dim;
    }

    public Dimension maximumLayoutSize(Container target) {
        Dimension dim;
        synchronized (this) {
            checkContainer(target);
            computeRequirements();
            dim = new Dimension(tw.maximum, th.maximum);
        }
        Insets i = target.getInsets();
        dim.width = (int) Math.min((long) dim.width + (long) i.left + (long) i.right, Integer.MAX_VALUE);
        dim.height = (int) Math.min((long) dim.height + (long) i.top + (long) i.bottom, Integer.MAX_VALUE);
        return dim;
    }

    public synchronized float getLayoutAlignmentX(Container target) {
        checkContainer(target);
        computeRequirements();
        return tw.alignment;
    }

    public synchronized float getLayoutAlignmentY(Container target) {
        checkContainer(target);
        computeRequirements();
        return th.alignment;
    }

    @SuppressWarnings({"NestedAssignment"})
    public void layoutContainer(Container target) {
        checkContainer(target);
        // Restoring first puts every child back in order, so the counts, indices and positions
        // below cover the full child list.
        restoreComponents();

        int nChildren = target.getComponentCount();
        int[] xs = new int[nChildren];
        int[] ws = new int[nChildren];
        int[] ys = new int[nChildren];
        int[] hs = new int[nChildren];

        int maxWidth = 0;
        int maxHeight = 0;
        int lastIndex = -1;

        Dimension alloc = target.getSize();
        Insets in = target.getInsets();
        // This is the space left for children once the container's insets are taken away.
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;

        ComponentOrientation o = target.getComponentOrientation();
        int resolvedAxis = resolveAxis(axis, o);
        // Right-to-left only matters for LINE_AXIS and PAGE_AXIS, whose resolved value differs
        // from the stored axis; X_AXIS and Y_AXIS always lay out left to right.
        boolean ltr = ((resolvedAxis != axis) ? o.isLeftToRight() : true);

        synchronized (this) {
            computeRequirements();
            if (resolvedAxis == BoxLayout.X_AXIS) {
                try {
                    // The overload taking a direction flag is tried first; a runtime without it
                    // raises NoSuchMethodError, and the overload without a direction is used.
                    SizeRequirements.calculateTiledPositions(alloc.width, tw, cols, xs, ws, ltr);
                } catch (NoSuchMethodError e) {
                    SizeRequirements.calculateTiledPositions(alloc.width, tw, cols, xs, ws);
                }
                // Children are tiled along the main axis and aligned across it, filling xs/ws and
                // ys/hs for each child.
                SizeRequirements.calculateAlignedPositions(alloc.height, th, colStrats, ys, hs);
            } else {
                try {
                    SizeRequirements.calculateAlignedPositions(alloc.width, tw, cols, xs, ws, ltr);
                } catch (NoSuchMethodError e) {
                    SizeRequirements.calculateAlignedPositions(alloc.width, tw, cols, xs, ws);
                }
                SizeRequirements.calculateTiledPositions(alloc.height, th, colStrats, ys, hs);
            }
        }

        for (int i = 0; i < nChildren; i++) {
            Component c = target.getComponent(i);
            c.setBounds((int) Math.min((long) in.left + (long) xs[i], Integer.MAX_VALUE),
                    (int) Math.min((long) in.top + (long) ys[i], Integer.MAX_VALUE),
                    ws[i], hs[i]);
            // The largest child extent becomes the cross-axis size of the overflow button.
            if (ws[i] > maxWidth) maxWidth = ws[i];
            if (hs[i] > maxHeight) maxHeight = hs[i];
        }

        // The container must be an AdaptiveToolBar, or this cast fails.
        AdaptiveToolBar adaptiveToolBar = (AdaptiveToolBar) target;
        // If the UI is not a BasicToolBarUI, the toolbar counts as floating, which reserves no
        // room for the overflow button.
        boolean isFloatingToolBar = true;
        try {
            isFloatingToolBar = adaptiveToolBar.isFloatingToolBar();
        } catch (Exception e) {
            // the UI is not a BasicToolBarUI; treat the toolbar as floating
        }

        int bSize = 0;
        Dimension buttonSize;
        if (resolvedAxis == BoxLayout.X_AXIS) {
            // The button is two thirds as wide as the tallest child: a tallest child of 24 gives a
            // 16 by 24 button.
            buttonSize = new Dimension((int) (maxHeight / 1.5), maxHeight);
            overflowButton.setVerticalAlignment(SwingConstants.TOP);
            overflowButton.setHorizontalAlignment(SwingConstants.CENTER);
            int spaceNeeded = tw.preferred;
            if(!isFloatingToolBar)
                bSize = buttonSize.width;
            for (int i = nChildren - 1; i >= 0; i--) {
                Component c = target.getComponent(i);
                // Example: the width is 200, the button is 16 wide, and the preferred widths 60,
                // 70 and 80 total 210. Child 2 does not fit within 184, so it is hidden and 130
                // remains; 130 fits, so children 1 and 0 stay. Once the total fits, spaceNeeded
                // stops changing, so only a trailing run is hidden. A total exactly equal to the
                // width hides nothing, since no button is then needed.
                if (spaceNeeded <= alloc.getWidth() - bSize || spaceNeeded == alloc.getWidth()) {
                    continue;
                }
                hiddenComponents.add(c);
                lastIndex = i;
                spaceNeeded -= cols[i].preferred;
            }
        } else {
            // The vertical case mirrors the horizontal one: the button is as wide as the widest
            // child and two thirds as tall.
            buttonSize = new Dimension(maxWidth, (int) (maxWidth / 1.5));
            overflowButton.setVerticalAlignment(SwingConstants.CENTER);
            overflowButton.setHorizontalAlignment(SwingConstants.RIGHT);
            int spaceNeeded = th.preferred;
            if(!isFloatingToolBar)
                bSize = buttonSize.height;
            for (int i = nChildren - 1; i >= 0; i--) {
                Component c = target.getComponent(i);
                if (spaceNeeded <= alloc.getHeight() - bSize || spaceNeeded == alloc.getHeight()) {
                    continue;
                }
                hiddenComponents.add(c);
                lastIndex = i;
                spaceNeeded -= colStrats[i].preferred;
            }
        }

        // Hidden children are taken out of the container, and each one's UI is refreshed while it
        // is detached.
        synchronized (this) {
            for (int i = 0; i < hiddenComponents.size(); i++) {
                JComponent c = (JComponent) hiddenComponents.get(i);
                target.remove(c);
                SwingUtilities.updateComponentTreeUI(c);
            }
        }

        // The button goes where the first hidden child would have started, using that child's
        // computed offsets and the size worked out above.
        if (lastIndex != -1 && hiddenComponents.size() > 0) {
            target.add(overflowButton);
            overflowButton.setBounds((int) Math.min((long) in.left + (long) xs[lastIndex], Integer.MAX_VALUE),
                    (int) Math.min((long) in.top + (long) ys[lastIndex], Integer.MAX_VALUE),
                    buttonSize.width, buttonSize.height);

            // place button correctly when hidden component is a separator
            if(hiddenComponents.get(hiddenComponents.size() - 1) instanceof JToolBar.Separator){
                // The offset across the axis then comes from the first child that is not a
                // separator, instead of from the separator's own offset.
                int nonSeparatorIndex = -1;
                for(int i = 0; i < target.getComponentCount(); i++){
                    if(target.getComponent(i) instanceof JToolBar.Separator)
                        continue;
                    nonSeparatorIndex = i;
                    break;
                }
                if(nonSeparatorIndex != -1){
                    if (resolvedAxis == BoxLayout.X_AXIS) {
                        overflowButton.setBounds((int) Math.min((long) in.left + (long) xs[lastIndex], Integer.MAX_VALUE),
                                (int) Math.min((long) in.top + (long) ys[nonSeparatorIndex], Integer.MAX_VALUE),
                                buttonSize.width, buttonSize.height);
                    } else {
                        overflowButton.setBounds((int) Math.min((long) in.left + (long) xs[nonSeparatorIndex], Integer.MAX_VALUE),
                                (int) Math.min((long) in.top + (long) ys[lastIndex], Integer.MAX_VALUE),
                                buttonSize.width, buttonSize.height);
                    }
                }

            }

            SwingUtilities.updateComponentTreeUI(overflowButton);

            overflowMenu = new JPopupMenu();
            // Maps each ButtonGroup of the hidden toggles to a fresh group of radio items, so the
            // menu keeps the same one-of-many choice.
            Hashtable buttonGroups = new Hashtable();
            // Walking the list backwards adds the items in container order.
            for (int i = hiddenComponents.size() - 1; i >= 0; i--) {
                Component c = (Component) hiddenComponents.get(i);
                if (c instanceof ToggleActionButton) {
                    ToggleActionButton b = (ToggleActionButton) c;
                    // The model must be a DefaultButtonModel; a toggle with no group becomes a
                    // check box item.
                    ButtonGroup g = ((DefaultButtonModel) b.getModel()).getGroup();
                    JMenuItem menuItem;
                    if (g == null) {
                        menuItem = new JCheckBoxMenuItem();
                    } else {
                        if (buttonGroups.get(g) == null) {
                            buttonGroups.put(g, new ButtonGroup());
                        }
                        menuItem = new JRadioButtonMenuItem();
                        ((ButtonGroup) buttonGroups.get(g)).add(menuItem);
                    }
                    menuItem.setSelected(b.isSelected());
                    menuItem.setEnabled(b.isEnabled());
                    if (b.getIcon() != null) {
                        menuItem.setIcon(b.getIcon());
                    }
                    // Labels come from getRawText, because getText returns null while the button
                    // hides its text.
                    if (b.getRawText() == null || b.getRawText().length() == 0) {
                        menuItem.setText(" ");
                    } else {
                        menuItem.setText(b.getRawText());
                    }
                    if(b.getToolTipText() != null){
                        menuItem.setToolTipText(b.getToolTipText());
                    }

                    // Choosing the item clicks the hidden button itself, so its action and state
                    // sync run as if it were clicked on the toolbar.
                    menuItem.addActionListener(new ToggleClickListener(this, b));
                    overflowMenu.add(menuItem);
                } else
                if (c instanceof HoverButton) {
                    HoverButton b = (HoverButton) c;
                    JMenuItem menuItem = new JMenuItem();
                    menuItem.setEnabled(b.isEnabled());
                    if (b.getIcon() != null) {
                        menuItem.setIcon(b.getIcon());
                    }
                    if (b.getRawText() == null || b.getRawText().length() == 0) {
                        menuItem.setText(" ");
                    } else {
                        menuItem.setText(b.getRawText());
                    }
                    if(b.getToolTipText() != null){
                        menuItem.setToolTipText(b.getToolTipText());
                    }
                    menuItem.addActionListener(new HoverClickListener(this, b));
                    overflowMenu.add(menuItem);
                } else
                if (c instanceof JToolBar.Separator) {
                    // A separator that is the first hidden child would open the menu, so it is
                    // skipped; the others become menu separators.
                    if(i != hiddenComponents.size() - 1)
                        overflowMenu.addSeparator();
                }
            }
        }


        if (debugStream != null) {
            for (int i = 0; i < nChildren; i++) {
                Component c = target.getComponent(i);
                debugStream.println(c.toString());
                debugStream.println("X: " + cols[i]);
                debugStream.println("Y: " + colStrats[i]);
            }
        }
    }

    // A layout instance serves only the container given to its constructor.
    void checkContainer(Container target) {
        if (this.container != target) {
            throw new AWTError("ToolBarLayout can't be shared");
        }
    }

    // Restores hidden children first, then rebuilds the cached arrays only when they were cleared.
    void computeRequirements() {
        restoreComponents();

        if (cols != null && colStrats != null) {
            return;
        }
        int nChildren = container.getComponentCount();
        cols = new SizeRequirements[nChildren];
        colStrats = new SizeRequirements[nChildren];
        for (int i = 0; i < nChildren; i++) {
            Component c = container.getComponent(i);

            // Invisible children get zero requirements and so take no space.
            if (c.isVisible()) {
                Dimension min = c.getMinimumSize();
                Dimension pref = c.getPreferredSize();
                Dimension max = c.getMaximumSize();
                cols[i] = new SizeRequirements(min.width, pref.width, max.width, c.getAlignmentX());
                colStrats[i] = new SizeRequirements(min.height, pref.height,
                        max.height, c.getAlignmentY());
            } else {
                cols[i] = new SizeRequirements(0, 0, 0, c.getAlignmentX());
                colStrats[i] = new SizeRequirements(0, 0, 0, c.getAlignmentY());
            }
        }
        if (resolveAxis(axis, container.getComponentOrientation()) == BoxLayout.X_AXIS) {
            tw = SizeRequirements.getTiledSizeRequirements(cols);
            th = SizeRequirements.getAlignedSizeRequirements(colStrats);
        } else {
            tw = SizeRequirements.getAlignedSizeRequirements(cols);
            th = SizeRequirements.getTiledSizeRequirements(colStrats);
        }
    }

    // LINE_AXIS maps to X_AXIS for a horizontal orientation and to Y_AXIS otherwise; PAGE_AXIS
    // maps the opposite way; X_AXIS and Y_AXIS pass through.
    private int resolveAxis(int axis, ComponentOrientation o) {
        int absoluteAxis;
        if (axis == BoxLayout.LINE_AXIS) {
            absoluteAxis = (o.isHorizontal() ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
        } else if (axis == BoxLayout.PAGE_AXIS) {
            absoluteAxis = (o.isHorizontal() ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
        } else {
            absoluteAxis = axis;
        }
        return absoluteAxis;
    }

    // Removes the overflow button and re-appends the hidden children from the end of the list,
    // which is container order. This restores the original order because the hidden children are
    // always a trailing run.
    void restoreComponents() {
        synchronized (this) {
            checkContainer(container);
            container.remove(overflowButton);
            for (int i = hiddenComponents.size() - 1; i >= 0; i--) {
                JComponent c = (JComponent) hiddenComponents.get(i);
                JComponent tc = (JComponent) container.add(c);
                hiddenComponents.remove(i);
            }
        }
    }

    // Replaces every separator with a new one at the same index, oriented across the resolved
    // axis: vertical for X_AXIS, horizontal for Y_AXIS. The container must be an AdaptiveToolBar.
    void fixSeparators(){
        ComponentOrientation o = container.getComponentOrientation();
        int resolvedAxis = resolveAxis(axis, o);
        for (int i = 0; i < container.getComponentCount(); i++) {
            JComponent c = (JComponent) container.getComponent(i);
            if (c instanceof JToolBar.Separator){
                container.remove(c);
                JToolBar.Separator newSeparator = new JToolBar.Separator();
                newSeparator.setOrientation(resolvedAxis == BoxLayout.X_AXIS ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
                JComponent newComp = (JComponent) ((AdaptiveToolBar)container).add(newSeparator, i);
                SwingUtilities.updateComponentTreeUI(newComp);
            }
        }
    }
}
