/*
 * Holds a vertical list of child controls, places children added without a position one under
 * another, paints them over an optional colour or tiled background, and moves keyboard focus among
 * them. UP and DOWN move focus, wrapping between the first and last focusable children; when a
 * child container takes focus its parent becomes suspended and forwards up and down keys to it,
 * until the child hands focus back by clearing that flag and calling the parent's moveDown. In
 * clipped mode children are drawn through a window scrolled by scrollY. Changes are reported to an
 * optional DialogScreen host, while refresh marks this container and its ancestors so onKey
 * reports once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Container2 extends Control {

    /**
     * Vertical scroll offset in pixels; only paintChild in clipped mode uses it, drawing a child
     * at content y at y - scrollY.
     */
    public int scrollY = 0;
    public Vector children;
    protected Control activeChild;
    private Control previousChild;
    /**
     * Shared by every instance as scratch space for clipping, so each paintChild call overwrites
     * it.
     */
    private static Rect tempRect = new Rect(0, 0);
    /**
     * Static, so one tile image serves as the background of every container without a positive
     * bgColor.
     */
    public static Image tileImage = null;
    /**
     * Skipped in the normal child loop and painted after all other children so it appears on top
     * and is drawn only once.
     */
    private Control overlay = null;
    protected DialogScreen host = null;
    /**
     * True while a child container holds focus; moveUp and moveDown then forward to activeChild
     * instead of moving focus here.
     */
    private boolean suspended = false;
    /**
     * Only values greater than zero are filled; the default -1 falls back to the tile image.
     */
    private int bgColor = -1;
    private int borderColor = 0x828274;
    protected boolean clipped = false;
    /**
     * Set by refresh and reported once by onKey after the active child has handled a key.
     */
    private boolean needsRefresh = false;
    public boolean showBorder = false;
    public boolean showBackground = true;
    /**
     * Bottom edge of the most recently added child, used to place the next auto-positioned child.
     */
    private int nextY = 0;
    public Control lastFocusable = null;
    private int anchor = 0x00;
    private Control pendingChild = null;
    public int contentWidth = 0;
    public int marginBottom = 0;

    public Container2(int x, int y, int width, int height) {
        super(x, y, width, height);

        selectable = true;
        layoutMode = 0;

        children = new Vector();
        new Rect(getX(), getY(), getWidth(), getHeight());
    }

    public final void setHost(DialogScreen host) {
        this.host = host;
    }

    public final void setBgColor(int color) {
        bgColor = color;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public int getScrollY() {
        return scrollY;
    }

    public final void activateHost() {
        // Shows the host's message if this container has one; otherwise asks the nearest
        // Container2 ancestor, so the request climbs until a host is found or the chain ends.
        if (host != null && host instanceof DialogScreen) {
            ((DialogScreen) host).showMessage();
            return;
        }

        if (host == null && parent != null && parent instanceof Container2) {
            ((Container2) parent).activateHost();
            return;
        }
    }

    public void addChild(Control c) {
        c.setParent(this);

        // A y of -1 asks for automatic placement 5 pixels below the previous child: with heights
        // 20 and 10, the first lands at y 5 (nextY 25) and the second at y 30 (nextY 40).
        if (c.getY() == -1) {
            c.setY(nextY + 5);      //Add line break
        }

        nextY = c.getHeight() + c.getY();

        // Layout is applied before the height is added so contentHeight counts the laid-out
        // height; the 5-pixel gaps are not counted.
        if (c instanceof LayoutItem) {
            ((LayoutItem) c).applyLayout();
            contentHeight += c.getHeight();
        } else {
            contentHeight += c.getHeight();
        }

        children.addElement(c);
        // Focus links are recomputed after every addition, so firstFocusable and lastFocusable
        // follow the current list.
        updateFocusLinks(true);
    }

    public final void addText(String string) {
        addChild(new TextArea(string));
    }

    public void notifyContentChanged() {
        if (host != null) {
            host.refreshScreen();
        }
    }

    /**
     * DOWN and UP are consumed here. Other types go to the active child,
     * then a pending refresh() is reported once.
     */
    public void onKey(int keyCode, int type) {
        switch (type) {
            case Canvas.DOWN:
                moveDown();
                return;
            case Canvas.UP:
                moveUp();
                return;
        }
        //Let active child handle key
        if (activeChild != null) {
            activeChild.onKey(keyCode, type);
        }

        // The flag may have been set by refresh during the child's handling above.
        if (needsRefresh) {
            notifyParent();
            needsRefresh = false;
        }

    }

    public void onBlur() {
        Control control = null;
        for (int i = 0; i < children.size(); i++) {
            control = (Control) children.elementAt(i);
            control.onBlur();
        }
    }

    public final void onTouch(int keyCode, int type) {
        switch (type) {
            case Canvas.DOWN:
                moveDown();
                return;
            case Canvas.UP:
                moveUp();
                return;
            default:
                //Let active child handle key
                if (activeChild != null) {
                    // Unlike onKey, a pending refresh is not reported here.
                    activeChild.onTouch(keyCode, type);
                }
        }
    }

    public void clearChildren() {
        activeChild = null;

        for (int i = 0; i < children.size(); i++) {
            // Slots are nulled before truncating; contentWidth, contentHeight and nextY are reset
            // so the next auto-placed child starts at y 5 again, while scrollY and the focus links
            // keep their values.
            children.setElementAt(null, i);
        }
        children.setSize(0);
        contentWidth = 0;
        contentHeight = 0;
        nextY = 0;
    }

    public final void requestRepaint() {
        if (host != null) {
            host.onUpdate();
        }
    }

    private void paintChild(Painter g, Control c) {
        //Optimization
        if (clipped) {
            // In clipped mode children that are disabled or lie wholly above scrollY or below
            // scrollY + height are not drawn.
            if (c.isEnabled() == false) {
                return;
            }

            if (c.y + c.height < scrollY) {
                return;
            }

            if (c.y > scrollY + height) {
                return;
            }
            //Default origin
            g.resetOrigin();
            //Translate to parent
            g.translate(x, y);
            //Translate to child
            g.translate(c.x, c.y - scrollY);

            // The clip starts as the container's visible window in content coordinates, is cut to
            // the child's bounds, then shifted back by scrollY into screen coordinates.
            tempRect.x = x;
            tempRect.y = y + scrollY;
            tempRect.width = width;
            tempRect.height = height;

            tempRect.clipTo(c.x + x, c.y + y, c.width, c.height);
            tempRect.grow();
            tempRect.moveY(-scrollY);

            //Bottom clip
            if (c.y + c.height >= scrollY + height && c.y < scrollY + height) {
                tempRect.height--;
            }
            //Top clip
            if (c.y < scrollY) {
                g.resetOrigin();
                g.translate(x, y);
                tempRect.x = 0;
                tempRect.y = 0;
                g.setClip(tempRect);
                g.translate(c.x, c.y - scrollY);
            } else {
                tempRect.y = tempRect.x = 0;
                g.setClip(tempRect);
            }

            c.paint(g);
        } else {
            // Without clipping, children are culled against 0 to height only, ignoring scrollY.
            if (c.y + c.height < 0) {
                return;
            }

            if (c.y > height) {
                return;
            }

            g.translate(c.x, c.y);
            // The clip is one pixel larger than the child in each direction; translation and clip
            // are undone afterwards so the next child starts from the container's origin.
            g.setClipRect(0, 0, c.width + 1, c.height + 1);

            c.paint(g);

            g.translate(-c.x, -c.y);
            g.setClipRect(x, y, width, height);
        }

    }

    public void paint(Painter g) {
        if (isEnabled() == false) {
            return;
        }

        int tileW = 0;
        int tileH = 0;

        Control c = null;
        //Save color
        int savedColor = g.getColor();

        g.resetOrigin();
        g.translate(x - 1, y - 1);

        if (showBackground) {
            if (bgColor > 0) {
                g.setColor(bgColor);
                g.fillRect(0, 0, width, height);
            } else if (tileImage != null) {
                tileW = tileImage.getWidth();
                tileH = tileImage.getHeight();

                // Tiles repeat from the top-left until they cover width and height; with width 100
                // and a 32-pixel tile, columns start at 0, 32, 64 and 96, the last one extending
                // past the edge.
                for (int ix = 0; ix < width; ix += tileW) {
                    for (int iy = 0; iy < height; iy += tileH) {
                        g.drawImage(tileImage, ix, iy, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        //Restore color
        g.setColor(savedColor);

        // The overlay is left out here and painted last so it stays above the other children.
        for (int i = 0; i < children.size(); i++) {
            c = (Control) children.elementAt(i);
            if (c != overlay) {
                paintChild(g, c);
            }
        }

        if (overlay != null) {
            paintChild(g, overlay);
        }

        //Optional border
        if (showBorder) {
            g.resetOrigin();
            g.translate(getX(), getY());
            // The clip is two pixels wider and taller than the container so the rectangle's right
            // and bottom edges at width and height fall inside it.
            g.setClipRect(0, 0, width + 2, height + 2);
            g.setColor(borderColor);
            g.drawRect(0, 0, width, height);
        }
    }

    public final void setOverlay(Control overlayControl) {
        overlay = overlayControl;
    }

    public final void clearOverlay() {
        overlay = null;
    }

    public final void selectChild(Control c) {
        setActiveChild(c, true);
    }

    public final void setActiveChild(Control c, boolean forward) {
        // Null deselects and clears focus; otherwise the old child is deselected before the new
        // one gets onFocus with the direction flag. Reselecting the same child still deselects and
        // refocuses it, but the host hears of a change only when the child differs.
        previousChild = activeChild;

        if (c == null) {
            if (activeChild != null) {
                activeChild.deselect();
            }
            activeChild = null;

            notifyContentChanged();
            return;
        }

        if (activeChild != null) {
            activeChild.deselect();
        }

        activeChild = c;
        activeChild.onFocus(forward);

        //Compare if content was changed
        if (previousChild != activeChild) {
            notifyContentChanged();
        }

    }

    /**
     * Scans from the end for lastFocusable and from the start for firstFocusable. With onlyfocus
     * false the last and first children are taken regardless of canFocus; a single child is used
     * in both modes. If no child can focus, both stay null.
     */
    private void updateFocusLinks(boolean onlyfocus) {
        Control control = null;
        firstFocusable = null;
        lastFocusable = null;

        if (children.isEmpty()) {
            lastFocusable = null;
        } else {
            if (children.size() == 1) {
                lastFocusable = (Control) children.elementAt(0);
            } else {
                for (int i = children.size() - 1; i >= 0; i--) {
                    control = (Control) children.elementAt(i);

                    if (!onlyfocus) {
                        lastFocusable = control;
                        break;
                    }

                    if (control.canFocus()) {
                        lastFocusable = control;
                        break;
                    }
                }
            }
        }

        if (children.isEmpty()) {
            firstFocusable = null;
        } else {
            if (children.size() == 1) {
                firstFocusable = (Control) children.elementAt(0);
            } else {
                for (int i = 0; i < children.size(); i++) {
                    control = (Control) children.elementAt(i);
                    if (!onlyfocus) {
                        firstFocusable = control;
                        break;
                    }
                    if (control.canFocus()) {
                        firstFocusable = control;
                        break;
                    }
                }
            }
        }
    }

    public final void refreshFocusLinks() {
        updateFocusLinks(true);
    }

    public final void updateFocusLinksAny() {
        updateFocusLinks(false);
    }

    public final void moveUp() {
        moveFocusBack(true);
    }

    public final void moveFocusBack(boolean moveParent) {
        Control control = null;
        int index = 0;

        if (suspended) {

            // activeChild must be set while suspended, because the key is forwarded to it.
            activeChild.moveUp();
            notifyParent();

            return;
        }

        if (children.size() == 0) {
            return;
        }

        if (activeChild != null) {
            //Check if it is the first child
            if (firstFocusable != null && activeChild.serial == firstFocusable.serial) {
                setActiveChild(lastFocusable, true);
                notifyParent();
                return;
            }

            //Find current focus
            for (index = 0; index < children.size(); index++) {
                control = (Control) children.elementAt(index);
                if (control.serial == activeChild.serial) {
                    break;
                }
            }

            // If the active child is not found, index ends at the list size and the backward scan
            // below starts from the last child.
            if (index == 0) {
                //It was first control
                index = children.size() - 1;
                //If have parent just return focus to parent
                if (parent != null) {
                    // The parent is cast to Container2, so a nested container's parent must be
                    // one; clearing its suspended flag and calling its moveDown hands focus back
                    // up.
                    if (activeChild != null) {
                        activeChild.deselect();
                        activeChild = null;
                    }
                    //Return focus to parent from suspended state
                    ((Container2) parent).suspended = false;
                    ((Container2) parent).moveDown();
                    notifyParent();
                    return;
                }
            } else {
                index--;
            }

            // moveParent is passed on as the direction flag only in this scan; moveUp passes true.
            for (; index >= 0; index--) {
                control = (Control) children.elementAt(index);
                if (control.canFocus()) {
                    setActiveChild(control, moveParent);
                    notifyParent();
                    return;
                }
            }

            //Move focus to parent
            if (index == -1) {
                // No earlier focusable child: a nested container hands focus back, a top-level one
                // wraps to its last focusable child.
                if (parent != null) {
                    activeChild.deselect();
                    activeChild = null;
                    ((Container2) parent).suspended = false;
                    ((Container2) parent).moveDown();

                    notifyParent();
                    return;
                }
                //Find last focusable control
                for (int i = children.size() - 1; i >= 0; i--) {
                    control = (Control) children.elementAt(i);
                    if (control.canFocus()) {
                        setActiveChild(control, true);
                        notifyParent();
                        return;
                    }
                }
            }

        } else {
            // With nothing active, a nested container returns focus to its parent; a top-level one
            // selects its last focusable child.
            if (parent != null) {
                ((Container2) parent).suspended = false;
                ((Container2) parent).moveDown();
                notifyParent();
                return;
            }
            index = children.size();


            // Selects the last child that can take focus.
            for (int i = index - 1; i >= 0; i--) {
                control = (Control) children.elementAt(i);
                if (control.canFocus()) {
                    setActiveChild(control, true);
                    notifyParent();
                    return;
                }
            }
        }
    }

    public final int countFocusableChildren() {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            if (((Control) children.elementAt(i)).canFocus()) {
                count++;
            }
        }

        return count;
    }

    public final void moveDown() {
        Control control = null;
        int index = 0;

        if (suspended) {

            // Same forwarding as moveFocusBack; activeChild must be non-null while suspended.
            activeChild.moveDown();
            notifyParent();

            return;
        }

        if (children.size() == 0) {
            return;
        }

        if (activeChild == null) {
            for (int i = 0; i < children.size(); i++) {
                control = (Control) children.elementAt(i);
                if (control.canFocus()) {
                    setActiveChild(control, true);
                    notifyParent();
                    return;
                }
            }
        } else {
            for (index = 0; index < children.size(); index++) {
                control = (Control) children.elementAt(index);
                if (control.serial == activeChild.serial) {
                    break;
                }
            }

            //Check if is it last child
            if (lastFocusable != null && activeChild.serial == lastFocusable.serial) {
                setActiveChild(firstFocusable, true);
                notifyParent();
                return;
            }

            // Reached only when the active child is the last element but not lastFocusable; a
            // nested container then returns focus to its parent.
            if (index == (children.size() - 1)) {
                index = 0;
                if (parent != null) {
                    activeChild.deselect();
                    activeChild = null;
                    ((Container2) parent).suspended = false;
                    ((Container2) parent).moveDown();
                    notifyParent();
                    return;
                }
            } else {
                index++;
            }

            for (; index < children.size(); index++) {
                control = (Control) children.elementAt(index);
                if (control.canFocus()) {
                    setActiveChild(control, true);
                    notifyParent();
                    return;
                }
            }

            //Wrap around to the first child
            if (index == children.size()) {

                for (int i = 0; i < children.size(); i++) {
                    control = (Control) children.elementAt(i);
                    if (control.canFocus()) {
                        setActiveChild(control, true);
                        notifyParent();
                        return;
                    }
                }
            }
        }
    }

    public final void notifyParent() {
        // Containers without a host do nothing, and the call is not passed to ancestors.
        if (host != null) {
            host.requestRepaint();
        }
    }

    public void refresh() {
        // Marks this container and every ancestor, so each one's onKey reports the change once;
        // each parent must be a Container2.
        if (parent != null) {
            ((Container2) parent).refresh();
        }
        needsRefresh = true;
    }

    public final void onFocus(boolean forward) {
        // Marks the parent suspended so it forwards up and down keys to this container until focus
        // is handed back.
        if (parent != null) {
            ((Container2) parent).suspended = true;
        }

        super.onFocus(forward);
    }

    public final void onEnter() {
        // Unlike onFocus, this suspends the container itself, so its own up and down keys go to
        // its active child.
        suspended = true;

    }

    public final void resume() {
        suspended = false;
    }

    public final void focusTopmost() {
        // Picks the focusable child with the smallest y, the earliest on ties; children at y 65535
        // or more are never picked. If none can focus, c still holds the last child visited and
        // that child is made active; with no children focus is cleared.
        updateFocusLinks(true);

        Control c = null;
        int minY = 0xFFFF;
        int row = -1;

        for (int i = 0; i < children.size(); i++) {
            c = (Control) children.elementAt(i);
            if (c.getY() < minY) {
                if (c.canFocus()) {
                    row = i;
                    minY = c.getY();
                }
            }
        }

        if (row >= 0) {
            c = (Control) children.elementAt(row);
        }

        setActiveChild(c, true);
    }

    public final void setAnchor(int anc) {
        anchor = anc;
        if (host != null) {
            notifyContentChanged();
        }
    }

    public final int getAnchor() {
        return anchor;
    }

    public final void focusBottommost() {
        // Same as focusTopmost but by largest bottom edge y + height; children whose bottom is not
        // above 0 are ignored.
        updateFocusLinks(true);

        Control c = null;
        int maxY = 0;
        int lowRow = -1;

        for (int i = 0; i < children.size(); i++) {
            c = (Control) children.elementAt(i);
            if (c.getY() + c.getHeight() > maxY) {
                if (c.canFocus()) {
                    lowRow = i;
                    maxY = c.getY() + c.getHeight();
                }
            }
        }

        if (lowRow >= 0) {
            c = (Control) children.elementAt(lowRow);
        }

        setActiveChild(c, true);
    }

    public final Control getActiveChild() {
        return activeChild;
    }

    public final void notifyScroll(int scrollY) {
        // A container with a parent defers to it, so only one without a parent passes the offset
        // to its host's onKeyAction.
        if (parent != null) {
            parent.notifyScroll(scrollY);
            return;
        }
        if (host != null) {
            host.onKeyAction(scrollY, true);
            return;
        }
    }
}
