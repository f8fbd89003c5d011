/*
 * Turns a small subset of HTML into wrapped lines of styled text and image labels, then draws a
 * scrolled window of them with a selected link and a scroll bar. setText runs parseHtml, which
 * fills lines with Slice rows of TextLabel fragments and sums totalHeight, and then runs a forward
 * and a backward selection pass. paint, both selection passes and activateLink share scrollOffset,
 * firstLine, scrolledPixels, lineCount and the selected line and fragment. Because of that,
 * paint's record of the last visible line bounds how far the next selection pass searches. Image
 * fragments are drawn from imageCache, keyed by the image address.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class HtmlTextView extends Panel {

    /**
     * Size of the drawing area in pixels; wrapping keeps text within viewWidth - 4, which leaves
     * the 4-pixel scroll bar column at the right edge free.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Sum of all line heights, set by parseHtml; scrolling and the scroll bar are measured against
     * this document height.
     */
    public int totalHeight;
    /**
     * Document y shown at the top of the view; the selection passes clamp it to 0 .. totalHeight -
     * viewHeight when the content is taller than the view.
     */
    public int scrollOffset;
    public int firstLine;
    public int scrolledPixels;
    /**
     * After parseHtml this is the total line count; after paint it is the index of the first line
     * not drawn, which the selection passes use as the bottom of the visible range.
     */
    public int lineCount;
    /**
     * Line and fragment index of the selected link label; selectedLine is -1 when nothing is
     * selected.
     */
    public int selectedLine;
    public int selectedFragment;
    /**
     * Slice rows in document order, each holding the TextLabel fragments of one wrapped line.
     */
    public Vector lines;
    /**
     * Maps an image address to its CachedImage; it is handed to image TextLabels when they are
     * built, and paint reads it back.
     */
    public Hashtable imageCache;
    private int fontFace;
    private int fontSize;
    private Font font;
    private BrowserScreen linkListener;

    public HtmlTextView(int x, int y, int w, int h, String text, BrowserScreen linkListener) throws Exception {
        super(x, y, w, h);
        // Face 64 and size 8 are MIDP's proportional face and small size, and style 0 is plain;
        // closing tags in parseHtml fall back to this size.
        this.fontFace = 64;
        this.fontSize = 8;
        this.font = Font.getFont(fontFace, 0, fontSize);
        this.linkListener = null;
        this.hasBorder = false;
        this.layoutMode = 0;
        this.viewWidth = w;
        this.viewHeight = h;
        this.lines = new Vector();
        this.imageCache = new Hashtable();
        this.linkListener = linkListener;
        // setText parses and selects using the fields set above, so it has to stay last; its
        // exceptions propagate out of the constructor.
        this.setText(text);
    }

    /**
     * Replaces the content in three steps. parseHtml clears selection and scroll state and leaves
     * lineCount at the full line count, so updateSelectables can then pick the first link in the
     * whole document. init runs the backward pass from that selection.
     */
    public final void setText(String text) throws Exception {
        this.parseHtml(text);
        this.updateSelectables();
        this.init();
    }

    /**
     * Draws the lines that overlap the view, starting from firstLine, with the selected link
     * highlighted, and then the scroll bar. Along the way it updates firstLine, scrolledPixels and
     * lineCount for the selection passes.
     */
    public final synchronized void paint(Painter g) {
        super.paint(g);
        String selectedLink = "";
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight + 1);
        // Moves firstLine down past lines whose bottom is still above the view top, adding each
        // height to scrolledPixels; slice.left serves as the line height here and below. It never
        // moves past the selected line.
        for (; this.firstLine < this.lines.size() && ((Slice) this.lines.elementAt(this.firstLine)).left < this.scrollOffset - this.scrolledPixels && this.selectedLine != this.firstLine; this.firstLine += 1) {
            this.scrolledPixels += ((Slice) this.lines.elementAt(this.firstLine)).left;
        }
        // Moves back while firstLine's top is below the view top or the selection lies above it,
        // subtracting each earlier line's height. Afterwards scrolledPixels is at most
        // scrollOffset unless firstLine has reached 0.
        for (; (this.scrolledPixels - this.scrollOffset > 0 || this.selectedLine < this.firstLine) && this.firstLine > 0; this.scrolledPixels -= ((Slice) this.lines.elementAt(this.firstLine)).left) {
            this.firstLine -= 1;
        }
        // Screen y of firstLine's top, zero or negative: with scrollOffset 130 and scrolledPixels
        // 120, the first line starts 10 pixels above the view.
        int currentY = 0 - (this.scrollOffset) + this.scrolledPixels;
        this.lineCount = this.lines.size();
        boolean selectionStarted = false;
        // Stops at the first line whose top is at or below this.y + viewHeight and records its
        // index in lineCount; if the loop runs out of lines, lineCount stays lines.size().
        for (int line = this.firstLine; line < this.lines.size(); line++) {
            if (currentY >= this.y + this.viewHeight) {
                this.lineCount = line;
                break;
            }
            int currentX = 1;
            Slice slice = (Slice) this.lines.elementAt(line);
            for (int label = 0; label < slice.items.size(); label++) {
                TextLabel e = (TextLabel) slice.items.elementAt(label);
                g.setFont(e.font);
                g.setColor(e.color);
                boolean isSelected = false;
                // The selected fragment starts the highlight, and later fragments stay highlighted
                // while their key matches. selectionStarted lives outside the line loop, so a link
                // wrapped onto the next line is highlighted as a whole.
                if (this.selectedLine != line || this.selectedFragment != label) {
                    if (selectionStarted == true) {
                        if (e.key.compareTo(selectedLink) != 0) {
                            selectionStarted = false;
                        } else {
                            isSelected = true;
                        }
                    }
                } else {
                    isSelected = true;
                    selectedLink = e.key;
                    selectionStarted = true;
                }
                if (e.fromImage) {
                    // Only the region of the stored image that starts at offsetX, offsetY and
                    // spans width by height is shown. The clip is set to the label's box and the
                    // image is drawn shifted up and left by the offsets, then the clip is reset to
                    // the whole view.
                    CachedImage cachedImage = (CachedImage) this.imageCache.get(e.text);
                    if (cachedImage.image != null) {
                        g.setClipRect(currentX, ((currentY + slice.top) - e.baseline), cachedImage.width, cachedImage.height);
                        g.drawImage(cachedImage.image, (currentX - cachedImage.offsetX), ((currentY + slice.top) - e.baseline - cachedImage.offsetY), 20);
                        g.setClipRect(0, 0, this.viewWidth, this.viewHeight);
                        if (isSelected) {
                            g.setColor(0xFF0000);
                            g.drawRect(currentX, ((currentY + slice.top) - e.baseline), (e.width - 1), (e.baseline - 1));
                        }
                    }
                } else {
                    if (isSelected == true) {
                        g.setColor(0xD4, 0xD4, 0xD4);
                        g.fillRect(currentX, ((currentY + slice.top) - e.baseline), e.width, e.font.getHeight());
                        g.setColor(e.color);
                    }
                    // currentY + slice.top - e.baseline puts each label's baseline on the line's
                    // baseline: with a line baseline of 14 and a label baseline of 10, the label
                    // is drawn 4 pixels below the line top.
                    g.drawString(e.text, currentX, ((currentY + slice.top) - e.baseline), 20);
                }
                currentX += e.width;
            }
            currentY += slice.left;
        }
        // scroll bar
        g.setColor(0xB0B0B0);
        g.fillRect(this.viewWidth - 4, 0, 4, this.viewHeight);
        if (this.viewHeight < this.totalHeight) {
            g.setColor(0x404040);
            // Thumb position and length are proportional to scrollOffset and viewHeight over
            // totalHeight: viewHeight 100, totalHeight 400 and scrollOffset 150 give a thumb at y
            // 37 that is 26 pixels long.
            g.fillRect((this.viewWidth - 4), (this.scrollOffset * this.viewHeight) / this.totalHeight, 4, (((this.viewHeight * this.viewHeight) / this.totalHeight) + 1));
        }
    }

    /**
     * Moves the selection backward to the previous link. It starts at the current selection or,
     * when there is none, at the last fragment of line lineCount - 1. If no link is found within
     * one line above firstLine and the content is taller than the view, it scrolls up one font
     * height instead.
     */
    public final void init() {
        int lineIndex = 0;
        int labelIndex = 0;
        String selectedLinkKey = "";
        if (this.selectedLine != -1) {
            lineIndex = this.selectedLine;
            labelIndex = this.selectedFragment;
            // Key of the current selection; fragments with this key belong to the same link and
            // are skipped rather than selected again.
            selectedLinkKey = ((TextLabel) ((Slice) this.lines.elementAt(lineIndex)).items.elementAt(labelIndex)).key;
        } else {
            // With no selection and no lines there is nothing to select.
            if (this.lineCount == 0) {
                return;
            }
            lineIndex = this.lineCount - 1;
            labelIndex = ((Slice) this.lines.elementAt(lineIndex)).items.size() - 1;
            selectedLinkKey = "";
        }
        boolean selectedLineWasFound = false;
        // Before a match the search stops at firstLine - 1. After a match the bound drops to 0, so
        // the walk back over the link's earlier fragments can cross any line.
        for (int line = lineIndex; line >= (selectedLineWasFound ? 0 : this.firstLine - 1) && line >= 0; line -= 1) {
            Slice slice = (Slice) this.lines.elementAt(line);
            for (int label = line == lineIndex ? labelIndex : slice.items.size() - 1; label >= 0; label -= 1) {
                TextLabel e = (TextLabel) slice.items.elementAt(label);
                // A selectable fragment whose key differs from that of the fragment scanned just
                // before it starts a new link. selectedLinkKey is updated after every fragment, so
                // a label with another key between two links to the same address keeps them apart.
                // Once a match is found, the walk continues back over fragments with the same key,
                // so the selection lands on the link's first fragment.
                if (e.selectable && !selectedLineWasFound && selectedLinkKey.compareTo(e.key) != 0) {
                    selectedLineWasFound = true;
                    this.selectedLine = line;
                    this.selectedFragment = label;
                    // slice.limit is compared with scrollOffset as the line's document y, so a
                    // line whose top is above the view scrolls the view up to it.
                    if (slice.limit < this.scrollOffset) {
                        this.scrollOffset = slice.limit;
                    }
                } else if (e.selectable && selectedLineWasFound && selectedLinkKey.compareTo(e.key) == 0) {
                    this.selectedLine = line;
                    this.selectedFragment = label;
                } else if (selectedLineWasFound && selectedLinkKey.compareTo(e.key) != 0) {
                    // Setting both indices to -1 ends the inner and outer loops after their
                    // decrements; this happens at the first fragment before the link that carries
                    // another key.
                    line = -1;
                    label = -1;
                }
                selectedLinkKey = e.key;
            }
        }
        if (!selectedLineWasFound && this.totalHeight > this.viewHeight) {
            this.scrollOffset -= this.font.getHeight();
        }
        // Scrolling up by a font height can pass the document top, so the offset is clamped at 0.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Moves the selection forward to the next link, starting from the current selection or, when
     * there is none, from the start of firstLine. If no link turns up by line lineCount and the
     * content is taller than the view, it scrolls down one font height. That scroll is clamped so
     * the view bottom does not pass totalHeight.
     */
    public final void updateSelectables() {
        int lineIndex = 0;
        int labelIndex = 0;
        String selectedLinkKey = "";
        if (this.selectedLine != -1) {
            lineIndex = this.selectedLine;
            labelIndex = this.selectedFragment;
            selectedLinkKey = ((TextLabel) ((Slice) this.lines.elementAt(lineIndex)).items.elementAt(labelIndex)).key;
        } else {
            lineIndex = this.firstLine;
            labelIndex = 0;
            selectedLinkKey = "";
        }
        boolean selectedLineWasFound = false;
        // The bound 1 + lineCount lets the search reach the line just below the visible ones, so
        // the next link can be brought into view.
        for (int line = lineIndex; line < 1 + this.lineCount && line < this.lines.size(); line++) {
            Slice slice = (Slice) this.lines.elementAt(line);
            for (int label = line == lineIndex ? labelIndex : 0; label < slice.items.size(); label++) {
                TextLabel e = (TextLabel) slice.items.elementAt(label);
                if (e.selectable) {
                    // Fragments of the current link share its key and are skipped. A
                    // non-selectable label resets the key to empty, so a later link to the same
                    // address, coming after plain text, counts as a new one.
                    if (selectedLinkKey.compareTo(e.key) != 0) {
                        selectedLineWasFound = true;
                        this.selectedLine = line;
                        this.selectedFragment = label;
                        // Scrolls only when the line's bottom, slice.limit + slice.left, is below
                        // the view: limit 200, height 14, scrollOffset 100 and viewHeight 100 give
                        // 214 > 200, so scrollOffset becomes 114.
                        if (slice.limit + slice.left > this.scrollOffset + this.viewHeight) {
                            this.scrollOffset = (slice.limit + slice.left) - this.viewHeight;
                        }
                        // Leaves both loops: line becomes lineCount, and after its increment the
                        // outer test line < 1 + lineCount fails.
                        line = this.lineCount;
                        label = slice.items.size();
                    }
                } else {
                    selectedLinkKey = "";
                }
            }
        }
        if (!selectedLineWasFound && this.totalHeight > this.viewHeight) {
            this.scrollOffset += this.font.getHeight();
        }
        // The upper clamp keeps the last line at the view bottom; it is skipped when the whole
        // document fits in the view.
        if (this.scrollOffset > this.totalHeight - this.viewHeight && this.totalHeight > this.viewHeight) {
            this.scrollOffset = this.totalHeight - this.viewHeight;
        }
    }

    /**
     * Hands the selected label's key, its link address, to linkListener.openUrl. Nothing happens
     * when no fragment is selected or the selected one is not a link.
     */
    public final void activateLink() {
        if (this.selectedLine == -1) {
            return;
        }
        Slice line = (Slice) this.lines.elementAt(this.selectedLine);
        TextLabel selectedLabel = (TextLabel) line.items.elementAt(this.selectedFragment);
        if (selectedLabel.selectable) {
            this.linkListener.openUrl(selectedLabel.key);
        }
    }

    /**
     * Removes entries from imageCache and sets their image to null; when alsoPinned is true,
     * pinned entries are skipped and stay. parseHtml passes true, so pinned images outlive a
     * change of page.
     */
    public final void updateFirstSelectable(boolean alsoPinned) {
        for (Enumeration images = this.imageCache.keys(); images.hasMoreElements();) {
            String url = (String) images.nextElement();
            CachedImage image = (CachedImage) this.imageCache.get(url);
            if (image.pinned && alsoPinned) {
                continue;
            }
            image.image = null;
            this.imageCache.remove(url);
        }
    }

    /**
     * Builds lines and totalHeight from the markup in one left-to-right pass. Text collects in
     * sentence, finished fragments of the current line collect in line, and sentenceLength tracks
     * the line's width in pixels. A '<' closes the current fragment, and the tag is gathered until
     * '>', where style, colour and line metrics are updated. Lines wrap at the last space once the
     * width reaches viewWidth - 4.
     */
    private void parseHtml(String text) throws Exception {
        this.updateFirstSelectable(true);
        this.lines.removeAllElements();
        this.scrollOffset = 0;
        this.totalHeight = 0;
        // Entities are decoded first, except &lt; and &gt; and an &amp; before them, which are
        // handled per character so they do not open or close tags.
        text = HtmlTextView.decodeEntities(text);
        // True while the characters between '<' and '>' are being collected into tag.
        boolean newTag = false;
        StringBuffer sentence = new StringBuffer();
        StringBuffer tag = new StringBuffer();
        Vector line = new Vector();
        // Index in line at which the fragment holding the last space will sit, or -1 when the line
        // has no space to wrap at; spaceIndex is that space's position within the fragment's text.
        int foundSpace = -1;
        int spaceIndex = 0;
        this.selectedLine = -1;
        int sentenceLength = 0;
        Font takeFont = this.font;
        int color = 0;
        // Stack of StyleSpan entries for open a, h1-h3 and font tags; a closing tag pops the
        // newest entry of its kind, and size and colour are recomputed from what is left.
        Vector fontSizes = new Vector();
        // metrics of the current line
        int lineHeight = takeFont.getHeight();
        // metrics of the line up to the last space, used when wrapping there
        int spaceHeight = lineHeight;
        // metrics of the text after the last space
        int spaceLastLineHeight = lineHeight;
        int lineBaseline = takeFont.getBaselinePosition();
        int spaceBaseline = lineBaseline;
        int spaceLastBaseline = lineBaseline;
        boolean isLink = false;
        String link = new String();
        this.firstLine = 0;
        this.scrolledPixels = 0;
        for (int character = 0; character < text.length(); character++) {
            char readChar = text.charAt(character);
            // Line breaks in the source are ignored everywhere, inside tags too; only br and p
            // start new lines.
            if (readChar == '\n' || readChar == '\r') {
                continue;
            }
            if (newTag == false) {
                if (readChar != '<') {
                    if (readChar == '&') {
                        // A decoded &lt; or &gt; is added as a plain character, so it cannot open
                        // or close a tag. Source &amp;lt; arrives here as &amp;lt; after
                        // decodeEntities; skipping only amp; makes it display as the text &lt;.
                        if (text.startsWith("lt;", character + 1)) {
                            character += 3;
                            readChar = '<';
                        } else if (text.startsWith("gt;", character + 1)) {
                            character += 3;
                            readChar = '>';
                        } else if (text.startsWith("amp;lt;", character + 1) || text.startsWith("amp;gt;", character + 1)) {
                            character += 4;
                        }
                    }
                    sentence.append(readChar);
                    sentenceLength += takeFont.charWidth(readChar);
                    // Wraps once the line is at least viewWidth - 4 pixels wide and contains a
                    // space; a line with no space keeps growing.
                    if (sentenceLength >= this.viewWidth - 4 && foundSpace != -1) {
                        // The last space is in the text still being collected: that text, up to
                        // and including the space, ends the line, and the rest stays in sentence
                        // with its width measured again.
                        if (foundSpace == line.size()) {
                            line.addElement(new TextLabel(takeFont, color, isLink, link, sentence.toString().substring(0, spaceIndex + 1)));
                            this.lines.addElement(new Slice(spaceHeight, spaceBaseline, this.totalHeight, line, -1));
                            line.removeAllElements();
                            sentence.delete(0, spaceIndex + 1);
                            sentenceLength = takeFont.stringWidth(sentence.toString());
                        } else {
                            // The last space is inside an earlier fragment, which is split just
                            // after the space. The fragments through the first half end the line,
                            // and the second half starts the next line ahead of the remaining
                            // fragments. The width is then summed again from those fragments plus
                            // sentence.
                            TextLabel spaceItem = (TextLabel) line.elementAt(foundSpace);
                            TextLabel textItem = new TextLabel(spaceItem.font, spaceItem.color, spaceItem.selectable, spaceItem.key, spaceItem.text.substring(spaceIndex + 1));
                            spaceItem.text = spaceItem.text.substring(0, spaceIndex + 1);
                            line.removeElementAt(foundSpace);
                            line.insertElementAt(spaceItem, foundSpace);
                            this.lines.addElement(new Slice(spaceHeight, spaceBaseline, this.totalHeight, line, foundSpace + 1));
                            for (int i = 0; i < foundSpace + 1; i++) {
                                line.removeElementAt(0);
                            }
                            line.insertElementAt(textItem, 0);
                            sentenceLength = 0;
                            for (int i = 0; i < line.size(); i++) {
                                sentenceLength += ((TextLabel) line.elementAt(i)).width;
                            }
                            sentenceLength += takeFont.stringWidth(sentence.toString());
                        }
                        // The finished line takes the height recorded at the space, and the new
                        // line starts with the metrics of the text after the space.
                        this.totalHeight += spaceHeight;
                        lineHeight = spaceLastLineHeight;
                        lineBaseline = spaceLastBaseline;
                        foundSpace = -1;
                    }
                    // Records the metrics for a wrap at this space: the line so far keeps
                    // lineHeight and lineBaseline, and the text after the space starts from the
                    // current font alone.
                    if (readChar == ' ') {
                        foundSpace = line.size();
                        spaceIndex = sentence.length() - 1;
                        spaceHeight = lineHeight;
                        spaceBaseline = lineBaseline;
                        spaceLastLineHeight = takeFont.getHeight();
                        spaceLastBaseline = takeFont.getBaselinePosition();
                    }
                } else {
                    // The text before the tag becomes a fragment, even when it is empty, so later
                    // style changes cannot affect it.
                    line.addElement(new TextLabel(takeFont, color, isLink, link, sentence.toString()));
                    sentence.setLength(0);
                    newTag = true;
                }
            } else {
                if (readChar == '>') {
                    String tagText = tag.toString();
                    String lowerTag = tagText.toLowerCase();
                    int currentFontStyle = takeFont.getStyle();
                    int currentFontSize = takeFont.getSize();
                    boolean closesSpan = false;
                    int closedKind = 0;
                    // Style bits follow MIDP Font, with 1 bold, 2 italic and 4 underlined; &= -2,
                    // -3 and -5 clear the matching bit.
                    if (lowerTag.equals("b")) {
                        currentFontStyle |= 1;
                    } else if (lowerTag.equals("/b")) {
                        currentFontStyle &= -2;
                    } else if (lowerTag.equals("i")) {
                        currentFontStyle |= 2;
                    } else if (lowerTag.equals("/i")) {
                        currentFontStyle &= -3;
                    } else if (lowerTag.equals("u")) {
                        currentFontStyle |= 4;
                    } else if (lowerTag.equals("/u")) {
                        currentFontStyle &= -5;
                    } else if (lowerTag.length() >= 1 && lowerTag.startsWith("a")) {
                        isLink = true;
                        int linkStart = -1;
                        int linkEnd = -1;
                        for (int i = 0; i < lowerTag.length(); i++) {
                            if (lowerTag.charAt(i) == '"') {
                                if (linkStart == -1) {
                                    linkStart = i;
                                } else if (linkEnd == -1) {
                                    linkEnd = i;
                                }
                            }
                        }
                        if (linkStart == -1 || linkEnd == -1) {
                            link = "about:blank";
                        } else {
                            link = tagText.substring(linkStart + 1, linkEnd);
                        }
                        currentFontStyle |= 4;
                        // a link colour may follow the quoted address as six hex digits
                        if (lowerTag.endsWith("\"") || lowerTag.length() < 6) {
                            color = 0xFF;
                        } else {
                            // Expects exactly six hex digits at the tag's end; anything else
                            // keeps the link colour 0xFF.
                            try {
                                color = Integer.parseInt(lowerTag.substring(lowerTag.length() - 6), 16);
                            } catch (NumberFormatException e) {
                                color = 0xFF;
                            }
                        }
                        // Kind 4 marks a link span; when spans are recomputed, only its kind is
                        // read.
                        fontSizes.addElement(new StyleSpan(4, 0, 0));
                    } else if (lowerTag.equals("br")) {
                        // br ends the line with the pending text, even if the line is empty, and
                        // the next line starts from the current font's metrics.
                        line.addElement(new TextLabel(takeFont, color, isLink, link, sentence.toString()));
                        this.lines.addElement(new Slice(lineHeight, lineBaseline, this.totalHeight, line, -1));
                        line.removeAllElements();
                        sentenceLength = 0;
                        sentence.setLength(0);
                        this.totalHeight += lineHeight;
                        lineHeight = takeFont.getHeight();
                        lineBaseline = takeFont.getBaselinePosition();
                        foundSpace = -1;
                    } else if (lowerTag.equals("p")) {
                        // p ends the current line and then adds a second row built from the
                        // emptied line vector, giving one blank line at the current font's height.
                        line.addElement(new TextLabel(takeFont, color, isLink, link, sentence.toString()));
                        this.lines.addElement(new Slice(lineHeight, lineBaseline, this.totalHeight, line, -1));
                        line.removeAllElements();
                        this.totalHeight += lineHeight;
                        lineHeight = takeFont.getHeight();
                        this.lines.addElement(new Slice(lineHeight, lineBaseline, this.totalHeight, line, -1));
                        sentenceLength = 0;
                        sentence.setLength(0);
                        this.totalHeight += lineHeight;
                        lineBaseline = takeFont.getBaselinePosition();
                        foundSpace = -1;
                    } else if (lowerTag.equals("h1")) {
                        currentFontSize = 16;
                        fontSizes.addElement(new StyleSpan(1, 16, 0));
                    } else if (lowerTag.equals("h2")) {
                        currentFontSize = 0;
                        fontSizes.addElement(new StyleSpan(2, 0, 0));
                    } else if (lowerTag.equals("h3")) {
                        currentFontSize = 8;
                        fontSizes.addElement(new StyleSpan(3, 8, 0));
                    } else if (lowerTag.length() >= 4 && lowerTag.startsWith("font")) {
                        // Reads the first run of digits after the word size: size="5" gives 5,
                        // which maps to medium size 0. An attribute missing from the tag stays -1
                        // in the span, so the recompute skips it.
                        int sizePosition = lowerTag.indexOf("size");
                        int spanSize = -1;
                        int spanColor = -1;
                        if (sizePosition != -1) {
                            int chromeSize = 0;
                            boolean foundSize = false;
                            for (int j = sizePosition + 5 - 1; j < lowerTag.length(); j++) {
                                if (lowerTag.charAt(j) >= '0' && lowerTag.charAt(j) <= '9') {
                                    chromeSize = (chromeSize) * 10 + ((lowerTag.charAt(j)) - 48);
                                    foundSize = true;
                                } else if (foundSize == true) {
                                    break;
                                }
                            }
                            // HTML sizes 1-2 small, 3-5 medium, 6+ large
                            if (chromeSize < 3) {
                                currentFontSize = 8;
                            } else if (chromeSize < 6) {
                                currentFontSize = 0;
                            } else {
                                currentFontSize = 16;
                            }
                            spanSize = currentFontSize;
                        }
                        sizePosition = lowerTag.indexOf("color");
                        if (sizePosition != -1) {
                            String colorString = new String();
                            boolean foundSize = false;
                            // Reads the first run of lowercase hex digits after "color"; if none,
                            // the colour is left as it was.
                            for (int j = sizePosition + 6 - 1; j < lowerTag.length(); j++) {
                                if (lowerTag.charAt(j) >= '0' && lowerTag.charAt(j) <= '9' || lowerTag.charAt(j) >= 'a' && lowerTag.charAt(j) <= 'f') {
                                    StringBuffer buf = new StringBuffer();
                                    buf.append(colorString);
                                    buf.append(lowerTag.charAt(j));
                                    colorString = buf.toString();
                                    foundSize = true;
                                } else if (foundSize == true) {
                                    break;
                                }
                            }
                            // For color="#ff0000", the quote and # are skipped and ff0000 gives
                            // 0xFF0000, which is applied at once and kept in the span.
                            if (foundSize) {
                                color = Integer.parseInt(colorString, 16);
                                spanColor = color;
                            }
                        }
                        fontSizes.addElement(new StyleSpan(0, spanSize, spanColor));
                    } else if (lowerTag.length() >= 3 && lowerTag.startsWith("img")) {
                        // The image address is taken from between the first two double quotes; a
                        // tag with fewer than two quotes adds no label.
                        int sizePosition = -1;
                        int foundSize = -1;
                        for (int j = 0; j < lowerTag.length(); j++) {
                            if (lowerTag.charAt(j) == '"') {
                                if (sizePosition == -1) {
                                    sizePosition = j;
                                } else if (foundSize == -1) {
                                    foundSize = j;
                                }
                            }
                        }
                        if (sizePosition != -1 && foundSize != -1) {
                            TextLabel item = new TextLabel(this.linkListener, this.imageCache, tagText.substring(sizePosition + 1, foundSize), isLink, link, lowerTag.endsWith("cache"));
                            line.addElement(item);
                            // A taller image raises the line baseline while keeping the existing
                            // descent: height 13 with baseline 10 has descent 3, so an image
                            // baseline of 40 gives baseline 40 and height 43. The metrics after
                            // the last space are raised the same way.
                            if (item.baseline > lineBaseline) {
                                int lastBase = lineHeight - lineBaseline;
                                lineBaseline = item.baseline;
                                lineHeight = lineBaseline + lastBase;
                            }
                            if (item.baseline > spaceLastBaseline) {
                                int lastBase = spaceLastLineHeight - spaceLastBaseline;
                                spaceLastBaseline = item.baseline;
                                spaceLastLineHeight = spaceLastBaseline + lastBase;
                            }
                            sentenceLength += item.width;
                        }
                        // When the img tag ends the input, a space is appended to text so the loop
                        // runs once more. The wrap test only runs when a character is added, so
                        // without it the image's width would never be checked.
                        if (character == text.length() - 1) {
                            StringBuffer buf = new StringBuffer();
                            buf.append(text);
                            buf.append(" ");
                            text = buf.toString();
                        }
                    } else {
                        // These closing tags only choose which span kind to pop; /b, /i and /u
                        // clear style bits above and leave the stack alone.
                        if (lowerTag.equals("/a")) {
                            currentFontStyle &= -5;
                            isLink = false;
                            link = "";
                            closesSpan = true;
                            closedKind = 4;
                        } else if (lowerTag.equals("/h1")) {
                            closesSpan = true;
                            closedKind = 1;
                        } else if (lowerTag.equals("/h2")) {
                            closesSpan = true;
                            closedKind = 2;
                        } else if (lowerTag.equals("/h3")) {
                            closesSpan = true;
                            closedKind = 3;
                        } else if (lowerTag.equals("/font")) {
                            closesSpan = true;
                            closedKind = 0;
                        }
                    }
                    if (closesSpan) {
                        // Removes only the newest span of that kind; a closing tag with no open
                        // span leaves the stack as it is, but size and colour are still reset
                        // below.
                        for (int j = fontSizes.size() - 1; j >= 0; j--) {
                            StyleSpan span = (StyleSpan) fontSizes.elementAt(j);
                            if (span.kind == closedKind) {
                                fontSizes.removeElementAt(j);
                                break;
                            }
                        }
                        // recompute size and colour from the spans still open
                        currentFontSize = this.fontSize;
                        color = 0;
                        // Spans apply oldest first, so the newest one wins. After <font
                        // color=ff0000><a href="u">, closing the link leaves the font span, and
                        // the colour returns to 0xFF0000.
                        for (int j = 0; j < fontSizes.size(); j++) {
                            StyleSpan span = (StyleSpan) fontSizes.elementAt(j);
                            if (span.kind == 0) {
                                if (span.size >= 0) {
                                    currentFontSize = span.size;
                                }
                                if (span.color >= 0) {
                                    color = span.color;
                                }
                            } else if (span.kind == 4) {
                                color = 255;
                            } else {
                                currentFontSize = span.size;
                            }
                        }
                    }
                    // The font is rebuilt from the updated style and size whenever any tag closes;
                    // an unrecognised tag rebuilds the same font.
                    takeFont = Font.getFont(this.fontFace, currentFontStyle, currentFontSize);
                    // The line keeps the largest ascent and the largest descent seen: baseline 10
                    // and height 13, met by a font with baseline 14 and height 18, become baseline
                    // 14 and height 18.
                    if (lineBaseline < takeFont.getBaselinePosition()) {
                        lineBaseline = takeFont.getBaselinePosition();
                    }
                    if (lineHeight - lineBaseline < takeFont.getHeight() - takeFont.getBaselinePosition()) {
                        lineHeight = takeFont.getHeight() - takeFont.getBaselinePosition() + lineBaseline;
                    }
                    // The text after the last space now uses the new font too, so the metrics a
                    // wrap would hand the next line grow the same way.
                    if (foundSpace != -1) {
                        if (spaceLastBaseline < takeFont.getBaselinePosition()) {
                            spaceLastBaseline = takeFont.getBaselinePosition();
                        }
                        if (spaceLastLineHeight - spaceLastBaseline < takeFont.getHeight() - takeFont.getBaselinePosition()) {
                            spaceLastLineHeight = takeFont.getHeight() - takeFont.getBaselinePosition() + spaceLastBaseline;
                        }
                    }
                    tag.setLength(0);
                    newTag = false;
                } else {
                    tag.append(readChar);
                }
            }
        }
        // Flushes text left after the last tag, and ends the last line if it holds any fragment.
        if (sentence.length() != 0) {
            line.addElement(new TextLabel(takeFont, color, isLink, link, sentence.toString()));
        }
        if (!line.isEmpty()) {
            this.lines.addElement(new Slice(lineHeight, lineBaseline, this.totalHeight, line, -1));
            this.totalHeight += lineHeight;
        }
        this.lineCount = this.lines.size();
    }

    /**
     * Replacements run in order, and &amp; goes last so it cannot form a new entity: &amp;quot;
     * becomes the text &quot;, not a quote mark. &amp;lt; and &amp;gt; first gain an extra amp;,
     * so the final step turns them back into &amp;lt; and &amp;gt; for parseHtml's per-character
     * check.
     */
    private static String decodeEntities(String string) {
        // Each non-overlapping pair of spaces becomes one, so four spaces become two and three
        // spaces also become two.
        string = HtmlTextView.replaceAll(string, "  ", " ");
        string = HtmlTextView.replaceAll(string, "&nbsp;", " ");
        string = HtmlTextView.replaceAll(string, "&amp;lt;", "&amp;amp;lt;");
        string = HtmlTextView.replaceAll(string, "&amp;gt;", "&amp;amp;gt;");
        string = HtmlTextView.replaceAll(string, "&quot;", "\"");
        string = HtmlTextView.replaceAll(string, "&copy;", "©");
        string = HtmlTextView.replaceAll(string, "&reg;", "®");
        return HtmlTextView.replaceAll(string, "&amp;", "&");
    }

    /**
     * Replaces non-overlapping matches from left to right while scanning the original string, so
     * text produced by a replacement is never matched again.
     */
    private static String replaceAll(String string, String key, String replacement) {
        int position = 0;
        int foundPosition = 0;
        StringBuffer buf = new StringBuffer();
        while ((foundPosition = string.indexOf(key, position)) >= 0) {
            buf.append(string.substring(position, foundPosition));
            buf.append(replacement);
            position = foundPosition + key.length();
        }
        buf.append(string.substring(position));
        return buf.toString();
    }
}
