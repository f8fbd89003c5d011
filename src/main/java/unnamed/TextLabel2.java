/*
 * Draws one line of text in a fixed font and color, sized to the text when constructed, with a
 * muted background while highlighted. Highlight and clear calls pass along the linkedLabel chain,
 * and only labels with a link respond to hit tests.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single line of text that may carry a link.
 */

public final class TextLabel2 extends Component {
    private final Font font;

    private final String text;

    private final int color;

    private boolean highlighted;

    public String link;
    public Action action;
    public TextLabel2 linkedLabel;

    public TextLabel2(Theme style, String txt, int color, Font f){
	this.link = null;
	this.action = null;
	this.linkedLabel = null;
	this.highlighted = false;
	text = txt;
	this.color = color;
	font = f;
	this.style = style;
	// The size is fixed here from font metrics; the text, font and color never change after
	// construction.
	this.width = font.stringWidth(text);
	this.height = font.getHeight();
    }

    public final int getType(){
	return 3;
    }

    public final void paint(Graphics g, int absX, int absY, byte visualState){
	g.setFont(font);
	if (highlighted) {
	    g.setColor(style.colorMuted);
	    g.fillRect(absX,absY, width, height);
	}
	g.setColor(color);
	// Anchored BOTTOM|LEFT at absY+height, so the text fills the band absY..absY+height.
	g.drawString(text, absX, absY+height, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final boolean hasLink() {
	return link != null;
    }

    public final int translate(int keyCode) {
	return keyCode;
    }

    /**
     * Highlights this label and every label reached through linkedLabel.
     */
    public final void onKey(byte key) {
	highlighted = true;
	if(linkedLabel != null)
	    linkedLabel.onKey(key);
    }

    /**
     * Clears the highlight on this label and along the linkedLabel chain.
     */
    public final void onShow() {
	highlighted = false;
	if(linkedLabel != null)
	    linkedLabel.onShow();
    }

    /**
     * Tells the parent first, then forwards this label as the event source.
     */
    public final void activate() {
	if(parent != null)
	    parent.onItemActivated();
	forwardEvent(this);
    }

    public final int getHalfHeight(){
	return (0);
    }

    public final int getCenterY(){
	return height;
    }

    public final String toString(){
	return super.toString();
    }

    /**
     * Bounds are inclusive: a label 50 wide accepts x from 0 to 50. A label with no link never
     * matches.
     */
    public final boolean contains(int x, int y){
	return(link != null && x >= 0 && x <= width && y >= 0 && y <= height);
    }
}
