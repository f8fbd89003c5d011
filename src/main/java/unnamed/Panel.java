/*
 * Stacks child controls in the order they are added, keeps focus on one of them, paints them with
 * optional vertical scrolling and clipping, and routes arrow keys and touches. moveFocus and
 * moveDown step focus over children that can take it, wrapping between firstFocusable and
 * lastSelectable, or returning control to the parent Panel when a nested panel runs out. A child
 * Panel that gains focus locks its parent through onEnter, so the parent passes later arrow keys
 * into it until resume is called. Repaints, layout and focus changes are reported to the
 * BaseScreen listener. markPending raises a flag on every panel up the chain so the next non-arrow
 * key causes one repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A container that lays out child components vertically and moves the focus
 * between them. Panels can be nested; {@link #goBack()} is passed up the parent
 * chain to the first panel that has a listener.
 */
public class Panel extends Control
{
    /**
     * Vertical scroll in pixels, subtracted from each child's y when scrollable is set.
     */
    public int scrollY;
    public Vector children; // Vector<Control>
    public Control focused;
    /**
     * Set by setFocus to whatever was focused before the call.
     */
    public Control lastFocused;
    /**
     * One scratch rectangle shared by all panels and overwritten for every child painted in
     * scrollable mode.
     */
    private static Rect clipRect;
    /**
     * Tiled over the background when drawBackground is set and bgColor is not positive.
     */
    public static Image tileImage;
    /**
     * Painted after all other children so it appears on top.
     */
    public Control highlighted;
    public BaseScreen listener;
    /**
     * While true, UP and DOWN go to the focused child instead of moving focus here, so focused
     * must be non-null.
     */
    public boolean locked;
    public int bgColor;
    public int borderColor;
    public boolean scrollable;
    /**
     * Set by markPending and cleared by onKey after one refresh.
     */
    public boolean pendingRefresh;
    public boolean hasBorder;
    public boolean drawBackground;
    /**
     * Bottom edge of the most recently added child; add places an unpositioned child 5 pixels
     * below it.
     */
    public int nextY;
    public Control lastSelectable;
    public int alignment;
    /**
     * Closed and cleared whenever focus moves to a different child.
     */
    private Control overlay;
    public int viewOffset;
    public boolean wrapSelection;
    public int selectedIndex;

    // Layout fields
    public int itemSpacing;

    public void setScrollY(final int scrollY) {
	this.scrollY = scrollY;
    }

    public int getScrollY() {
	return this.scrollY;
    }

    static
    {
	clipRect = new Rect(0, 0);
	tileImage = null;
    }

    /**
     * A panel with a listener handles back itself. Without one, the call goes to a Panel parent,
     * and it stops silently when there is no parent or the parent is not a Panel.
     */
    public final void goBack()
    {
	if (this.listener != null && this.listener instanceof BaseScreen)
	{
	    this.listener.onBack();
	}
	else {
	    if (this.listener != null || this.parent == null || !(this.parent instanceof Panel))
	    {
		return;
	    }
	    ((Panel)this.parent).goBack();
	}
    }

    public Panel(final int n, final int n2, final int n3, final int n4) {
	super(n, n2, n3, n4);
	this.scrollY = 0;
	this.highlighted = null;
	this.listener = null;
	this.locked = false;
	// paint fills only when bgColor > 0, so -1 leaves the background to tileImage or to nothing.
	this.bgColor = -1;
	this.borderColor = 8553076;
	this.scrollable = false;
	this.pendingRefresh = false;
	this.hasBorder = false;
	this.drawBackground = true;
	this.nextY = 0;
	this.firstFocusable = null;
	this.lastSelectable = null;
	this.alignment = 0;
	this.overlay = null;
	this.viewOffset = 0;
	this.contentHeight = 0;
	this.marginLeft = 0;
	this.marginTop = 0;
	this.itemSpacing = 0;
	this.marginRight = 0;
	// Makes the panel focusable and gives it an empty child list; add relies on children being
	// non-null.
	this.init();
    }

    private void init() {
	this.selectable = true;
	this.layoutMode = 0;
	this.children = new Vector();
    }

    /**
     * A child with y == -1 is placed 5 pixels below nextY. With nextY 40 it gets y 45, and with
     * height 20 nextY becomes 65. contentHeight grows by the child's height, and firstFocusable
     * and lastSelectable are recomputed on every add.
     */
    public void add(final Control child) {
	child.parent = this;
	if (child.y == -1) child.setY(this.nextY + 5);
	if (child instanceof LayoutItem) {
	    ((LayoutItem)child).applyLayout();
	    // LayoutItem children are measured first, so their height is current. They get no itemSpacing;
	    // other children do.
	    this.contentHeight += child.height;
	}
	else {
	    this.contentHeight += child.height + this.itemSpacing;
	}
	this.nextY = child.height + child.y;
	this.children.addElement(child);
	this.updateSelectables();
    }

    public final void addText(final String s) {
	this.add(new TextArea(s));
    }

    public void notifyParent() {
	if (this.listener != null) this.listener.refreshScreen();
    }

    /**
     * UP moves the focus up and DOWN moves it down. Any other key goes to the focused child,
     * followed by one repaint if a child called markPending.
     */
    public void onKey(final int n, final int n2) {
	switch (n2) {
	    case Canvas.UP: {
		this.moveUp();
		break;
	    }
	    case Canvas.DOWN: {
		this.moveDown();
		break;
	    }
	    default: {
		if (this.focused != null) {
		    this.focused.onKey(n, n2);
		}
		if (this.pendingRefresh) {
		    this.refresh();
		    this.pendingRefresh = false;
		    break;
		}
		break;
	    }
	}
    }

    /**
     * Passes the blur to every child, not only the focused one.
     */
    public void onBlur() {
	Control chatPanel = null;
	for (int i = 0; i < this.children.size(); ++i) {
	    chatPanel = (Control)this.children.elementAt(i);
	    chatPanel.onBlur();
	}
    }

    /**
     * Routes like onKey but does not check pendingRefresh.
     */
    public final void onTouch(final int n, final int n2) {
	switch (n2) {
	    case Canvas.UP: {
		this.moveUp();
		break;
	    }
	    case Canvas.DOWN: {
		this.moveDown();
		break;
	    }
	    default: {
		if (this.focused != null) {
		    this.focused.onTouch(n, n2);
		    break;
		}
		break;
	    }
	}
    }

    /**
     * Empties each slot before truncating the list. scrollY, firstFocusable and lastSelectable are
     * not reset, so they keep their old values until the next add.
     */
    public void clear() {
	this.focused = null;
	for (int i = 0; i < this.children.size(); ++i) {
	    this.children.setElementAt(null, i);
	}
	this.children.setSize(0);
	this.viewOffset = 0;
	this.contentHeight = 0;
	this.nextY = 0;
	this.highlighted = null;
    }

    public final void refreshLayout() {
	if (this.listener != null) {
	    this.listener.onRefresh();
	}
    }

    /**
     * In scrollable mode a child is skipped when it is disabled or lies fully outside
     * scrollY..scrollY+height. With scrollY 30 and height 100, a child at y 150 with height 20 is
     * drawn, but one at y 140 is also drawn since 140 > 130 fails only above 130. Non-scrollable
     * panels skip children outside 0..height, translate into the child, clip to its size plus one,
     * then restore the translation and the panel clip.
     */
    private void paintChild(final Painter offsetPainter, final Control chatPanel)
    {
	if (this.scrollable) {
	    if (!chatPanel.isEnabled() || chatPanel.y + chatPanel.height < this.scrollY || chatPanel.y > this.scrollY + this.height) {
		return;
	    }
	    offsetPainter.resetOrigin();
	    offsetPainter.translate(this.x, this.y);
	    offsetPainter.translate(chatPanel.x, chatPanel.y - this.scrollY);
	    Panel.clipRect.x = this.x;
	    Panel.clipRect.y = this.y + this.scrollY;
	    Panel.clipRect.width = this.width;
	    Panel.clipRect.height = this.height;
	    Panel.clipRect.clipTo(chatPanel.x + this.x, chatPanel.y + this.y, chatPanel.width, chatPanel.height);
	    Panel.clipRect.grow();
	    Panel.clipRect.moveY(-this.scrollY);
	    // A child that reaches the bottom edge of the view (for example y 120, height 40, scrollY
	    // 30, height 100: 160 >= 130 and 120 < 130) loses one pixel of clip height.
	    if (chatPanel.y + chatPanel.height >= this.scrollY + this.height && chatPanel.y < this.scrollY + this.height) {
		--Panel.clipRect.height;
	    }
	    // For a child cut off at the top, the clip is applied at the panel origin and the child
	    // translation is added afterwards. Otherwise the clip is applied at the child's own
	    // origin.
	    if (chatPanel.y < this.scrollY) {
		offsetPainter.resetOrigin();
		offsetPainter.translate(this.x, this.y);
		Panel.clipRect.x = 0;
		Panel.clipRect.y = 0;
		offsetPainter.setClip(Panel.clipRect);
		offsetPainter.translate(chatPanel.x, chatPanel.y - this.scrollY);
	    }
	    else {
		Panel.clipRect.x = (Panel.clipRect.y = 0);
		offsetPainter.setClip(Panel.clipRect);
	    }
	    chatPanel.paint(offsetPainter);
	}
	else {
	    if (chatPanel.y + chatPanel.height < 0 || chatPanel.y > this.height) {
		return;
	    }
	    offsetPainter.translate(chatPanel.x, chatPanel.y);
	    offsetPainter.setClipRect(0, 0, chatPanel.width + 1, chatPanel.height + 1);
	    chatPanel.paint(offsetPainter);
	    offsetPainter.translate(-chatPanel.x, -chatPanel.y);
	    offsetPainter.setClipRect(this.x, this.y, this.width, this.height);
	}
    }

    /**
     * Saves the current color, fills or tiles the background at an origin one pixel up and left,
     * and restores the color before painting children. The highlighted child is painted last, and
     * the border is drawn on top of everything.
     */
    public void paint(final Painter offsetPainter) {
	if (!this.isEnabled()) {
	    return;
	}
	int bgColor = 0;
	Control cp = null;
	bgColor = offsetPainter.getColor();
	offsetPainter.resetOrigin();
	offsetPainter.translate(this.x - 1, this.y - 1);
	if (this.drawBackground) {
	    if (this.bgColor > 0) {
		offsetPainter.setColor(this.bgColor);
		offsetPainter.fillRect(0, 0, this.width, this.height);
	    }
	    else if (Panel.tileImage != null) {
		for (int i = 0; i < this.width; i += Panel.tileImage.getWidth()) {
		    for (int j = 0; j < this.height; j += Panel.tileImage.getHeight()) {
			offsetPainter.drawImage(Panel.tileImage, i, j, 20);
		    }
		}
	    }
	}
	offsetPainter.setColor(bgColor);
	for (int i = 0; i < this.children.size(); ++i) {
	    cp = (Control)this.children.elementAt(i);
	    if (cp != this.highlighted) this.paintChild(offsetPainter, cp);
	}
	if (this.highlighted != null) {
	    this.paintChild(offsetPainter, this.highlighted);
	}
	if (this.hasBorder) {
	    offsetPainter.resetOrigin();
	    offsetPainter.translate(this.x, this.y);
	    offsetPainter.setClipRect(0, 0, this.width + 2, this.height + 2);
	    offsetPainter.setColor(this.borderColor);
	    offsetPainter.drawRect(0, 0, this.width, this.height);
	}
    }

    public final void clearHighlight() {
	this.highlighted = null;
    }

    public final void focusItem(final Control chatPanel) {
	this.setFocus(chatPanel, true);
    }

    /**
     * Deselects the old child and calls onFocus(b) on the new one, even when it is the same child.
     * The overlay is closed and the listener notified only when focus actually changes. A null
     * argument clears focus and always notifies.
     */
    public final void setFocus(final Control chatPanel, final boolean b) {
	this.lastFocused = this.focused;
	if (chatPanel == null) {
	    if (this.focused != null) {
		this.focused.deselect();
	    }
	    this.focused = null;
	    this.notifyParent();
	    return;
	}
	if (this.focused != null) {
	    this.focused.deselect();
	}
	this.focused = chatPanel;
	this.focused.onFocus(b);
	if (this.lastFocused != this.focused) {
	    if (this.overlay != null) {
		this.overlay.close();
		this.overlay = null;
	    }
	    this.notifyParent();
	}
    }

    /**
     * Also recomputes lastSelectable. With b true it picks the first child that canFocus; with b
     * false it picks index 0. A single child is picked without the canFocus check.
     */
    private void updateFirstSelectable(final boolean b) {
	Control firstSelectable = null;
	this.firstFocusable = null;
	this.updateLastSelectable(b);
	if (this.children.isEmpty()) {
	    this.firstFocusable = null;
	    return;
	}
	if (this.children.size() == 1) {
	    this.firstFocusable = (Control)this.children.elementAt(0);
	    return;
	}
	for (int n = 0; n < this.children.size(); ++n) {
	    firstSelectable = (Control)this.children.elementAt(n);
	    if (b) {
		if (firstSelectable.canFocus()) {
		    this.firstFocusable = firstSelectable;
		    return;
		}
	    }
	    else {
		this.firstFocusable = firstSelectable;
		return;
	    }
	}
    }

    private void updateSelectables() {
	this.updateFirstSelectable(true);
    }

    private void updateLastSelectable(final boolean b) {
	Control lastSelectable = null;
	this.lastSelectable = null;
	if (this.children.isEmpty()) {
	    this.lastSelectable = null;
	    return;
	}
	if (this.children.size() == 1) {
	    this.lastSelectable = (Control)this.children.elementAt(0);
	    return;
	}
	for (int n = this.children.size() - 1; n >= 0; --n) {
	    lastSelectable = (Control)this.children.elementAt(n);
	    if (b) {
		if (lastSelectable.canFocus()) {
		    this.lastSelectable = lastSelectable;
		    return;
		}
	    }
	    else {
		this.lastSelectable = lastSelectable;
		return;
	    }
	}
    }

    public final void selectFirst() {
	this.updateFirstSelectable(true);
    }

    /**
     * Uses the unfiltered path, so both ends become simply the first and last child.
     */
    public final void selectLast() {
	this.updateFirstSelectable(false);
    }

    public final void moveUp() {
	this.moveFocus(true);
    }

    /**
     * Children are matched by serial, not by reference. Example on a root panel with children A
     * (can focus), B (cannot) and C (can focus) and focus on C: the index goes 2→1, B is skipped,
     * 0 gives A, and setFocus(A, b) is called. With focus on A, which equals firstFocusable, focus
     * wraps to lastSelectable, which is C.
     */
    public final void moveFocus(final boolean b) {
	Control chatPanel = null;
	int n = 0;
	if (this.locked) {
	    this.focused.moveUp();
	    this.refresh();
	    return;
	}
	if (this.children.size() == 0) {
	    return;
	}
	int selectable = 0;
	boolean b2 = false;
	if (this.focused != null) {
	    if (this.firstFocusable != null && this.focused.serial == this.firstFocusable.serial) {
		this.focusItem(this.lastSelectable);
		this.refresh();
		return;
	    }
	    for (selectable = 0; selectable < this.children.size(); ++selectable) {
		chatPanel = (Control)this.children.elementAt(selectable);
		if (chatPanel.serial == this.focused.serial) {
		    break;
		}
	    }
	    // When the focused child is at index 0, a nested panel clears its focus, unlocks its
	    // parent and gives control back to it. A root panel instead searches from the last child.
	    if (selectable == 0) {
		selectable = this.children.size() - 1;
		if (this.parent != null) {
		    if (this.focused != null) {
			this.focused.deselect();
			this.focused = null;
		    }
		    ((Panel)this.parent).resume();
		    ((Panel)this.parent).moveDown();
		    this.refresh();
		    return;
		}
	    }
	    else {
		--selectable;
	    }
	    while (selectable >= 0) {
		chatPanel = (Control)this.children.elementAt(selectable);
		if (chatPanel.canFocus()) {
		    b2 = true;
		    break;
		}
		--selectable;
	    }
	    // No focusable child was found above the current one, so a nested panel gives control to
	    // its parent and a root panel wraps to the last focusable child.
	    if (selectable == -1) {
		if (this.parent != null) {
		    this.focused.deselect();
		    this.focused = null;
		    ((Panel)this.parent).resume();
		    ((Panel)this.parent).moveDown();
		    this.refresh();
		    return;
		}
		for (selectable = this.children.size() - 1; selectable >= 0; --selectable) {
		    chatPanel = (Control)this.children.elementAt(selectable);
		    if (chatPanel.canFocus()) {
			b2 = true;
			break;
		    }
		}
		if (b2) {
		    this.focusItem(chatPanel);
		    this.refresh();
		}
	    }
	    else {
		this.setFocus(chatPanel, b);
		this.refresh();
	    }
	    return;
	}
	// With no focus, a nested panel hands movement to its parent. A root panel tries its children
	// from the last one upward.
	if (this.parent != null) {
	    ((Panel)this.parent).resume();
	    ((Panel)this.parent).moveDown();
	    this.refresh();
	    return;
	}
	n = this.children.size() - 1;
	while (n >= 0) {
	    chatPanel = (Control)this.children.elementAt(n);
	    if (chatPanel.canFocus()) {
		b2 = true;
		break;
	    }
	    --n;
	}
	if (b2) {
	    this.focusItem(chatPanel);
	    this.refresh();
	}
    }

    public final int countSelectable() {
	final int size = this.children.size();
	int n = 0;
	for (int i = 0; i < size; ++i) {
	    if (((Control)this.children.elementAt(i)).canFocus()) {
		++n;
	    }
	}
	return n;
    }

    /**
     * Works like moveFocus in the other direction. Focus on lastSelectable wraps to
     * firstFocusable, and from the last index a nested panel gives control to its parent.
     */
    public final void moveDown() {
	Control chatPanel = null;
	boolean b = false;
	if (this.locked) {
	    this.focused.moveDown();
	    this.refresh();
	    return;
	}
	if (this.children.size() == 0) {
	    return;
	}
	int selectable = 0;
	if (this.focused != null) {
	    for (selectable = 0; selectable < this.children.size(); ++selectable) {
		chatPanel = (Control)this.children.elementAt(selectable);
		if (chatPanel.serial == this.focused.serial) {
		    break;
		}
	    }
	    if (this.lastSelectable != null && this.focused.serial == this.lastSelectable.serial) {
		this.focusItem(this.firstFocusable);
		this.refresh();
		return;
	    }
	    if (selectable == this.children.size() - 1) {
		selectable = 0;
		if (this.parent != null) {
		    this.focused.deselect();
		    this.focused = null;
		    ((Panel)this.parent).resume();
		    ((Panel)this.parent).moveDown();
		    this.refresh();
		    return;
		}
	    }
	    else {
		++selectable;
	    }
	    while (selectable < this.children.size()) {
		chatPanel = (Control)this.children.elementAt(selectable);
		if (chatPanel.canFocus()) {
		    b = true;
		    break;
		}
		++selectable;
	    }
	    // The forward search reached the end, so it restarts from index 0.
	    if (!b && selectable == this.children.size()) {
		for (selectable = 0; selectable < this.children.size(); ++selectable) {
		    chatPanel = (Control)this.children.elementAt(selectable);
		    if (chatPanel.canFocus()) {
			b = true;
			break;
		    }
		}
	    }
	    if (b) {
		this.focusItem(chatPanel);
		this.refresh();
		return;
	    }
	}
	else {
	    // With nothing focused, the first child that can take focus gets it.
	    selectable = 0;
	    while (selectable < this.children.size()) {
		chatPanel = (Control)this.children.elementAt(selectable);
		if (chatPanel.canFocus()) {
		    b = true;
		    break;
		}
		++selectable;
	    }
	    if (b) {
		this.focusItem(chatPanel);
		this.refresh();
	    }
	}
    }

    public final void refresh() {
	if (this.listener != null) {
	    this.listener.requestRepaint();
	}
    }

    /**
     * Passes up to the root panel, which reports the value to its listener as a key event.
     */
    public final void notifyScroll(final int n) {
	if (this.parent != null) {
	    this.parent.notifyScroll(n);
	    return;
	}
	if (this.listener != null) {
	    this.listener.onKey(n, true);
	}
    }

    public final void setAlignment(final int alignment) {
	this.alignment = alignment;
	if (this.listener != null) {
	    this.notifyParent();
	}
    }

    /**
     * Focuses the child with the smallest y that can take focus, with 65535 as the starting bound.
     * If none can, cp still holds the last child examined and that child is focused; with no
     * children, focus is cleared.
     */
    public final void selectTopmost() {
	Control cp = null;
	this.updateSelectables();
	int idx = -1;
	int top = 65535;
	for (int i = 0; i < this.children.size(); ++i) {
	    cp = (Control)this.children.elementAt(i);
	    if (cp.y < top && cp.canFocus()) {
		top = cp.y;
		idx = i;
	    }
	}
	if (idx >= 0) {
	    cp = (Control)this.children.elementAt(idx);
	}
	this.focusItem(cp);
    }

    /**
     * Focuses the focusable child whose bottom edge (y + height) is largest, with the same
     * fallback as selectTopmost.
     */
    public final void selectBottommost() {
	Control cp = null;
	this.updateSelectables();
	int idx = -1;
	int bot = 0;
	for (int i = 0; i < this.children.size(); ++i) {
	    cp = (Control)this.children.elementAt(i);
	    if (cp.y + cp.height > bot && cp.canFocus()) {
		bot = cp.y + cp.height;
		idx = i;
	    }
	}
	if (idx >= 0) {
	    cp = (Control)this.children.elementAt(idx);
	}
	this.focusItem(cp);
    }

    public final void onEnter() {
	this.locked = true;
    }

    public final void resume() {
	this.locked = false;
    }

    /**
     * Locks the parent before taking focus, so the parent's arrow keys are sent into this panel.
     */
    public final void onFocus(final boolean b) {
	if (this.parent != null) {
	    ((Panel)this.parent).onEnter();
	}
	super.onFocus(b);
    }

    /**
     * Sets the flag on this panel and on every Panel above it, so whichever panel handles the next
     * key can refresh once.
     */
    public void markPending() {
	if (this.parent != null) {
	    ((Panel)this.parent).markPending();
	}
	this.pendingRefresh = true;
    }
}
