/*
 * Parses a small HTML subset into wrapped rows of styled text and image segments, draws the
 * visible rows in a scrolling view with a scrollbar, and moves a link selection forward and
 * backward. setText runs layout, which fills lines (VectorSlice rows of TextSegment items) and
 * contentHeight2, and then refreshFirstFocus and initDefaults, which pick a link and adjust
 * scrollY2. paint reads scrollY2 and the selection to choose firstLine, draws only the rows that
 * fit, and stores in lineCount the first row it left undrawn; that value bounds the next forward
 * search. activateSelected hands the selected link's tag to the BrowserScreen listener. images
 * maps image sources to IconSpec entries: image segments are built with it, paint looks entries up
 * by segment text, and updateFirstFocus prunes it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A non-selectable container holding the parsed page; scroll position, selection and row data live
 * in public fields that paint and the navigation methods update in place.
 */
public final class PageView extends Container {
    /**
     * Holds a face constant, not a size; it is passed as the face argument of every Font.getFont
     * call here.
     */
    private int fontSize = Font.FACE_PROPORTIONAL;
    /**
     * Size restored when a closing tag leaves no heading or font size on the style stack.
     */
    private int defaultSize = Font.SIZE_SMALL;
    //Dims
    public int width, height, contentHeight2, scrollY2;
    /**
     * firstLine is the first row paint draws and firstLineOffset its top in content coordinates;
     * lineCount is set to lines.size() by layout and then to the first undrawn row by paint.
     */
    public int firstLine, firstLineOffset, lineCount;
    private Font font = Font.getFont(fontSize, Font.STYLE_PLAIN, defaultSize);
    /**
     * Row and segment index of the selected link; selectedLine is -1 when nothing is selected.
     */
    public int selectedLine, selectedSegment;
    /**
     * Rows in top-to-bottom order; kindId is used as a row's height, priority as its baseline
     * offset, and depth is compared with scrollY2 as the row's top.
     */
    public Vector lines; // Data
    public Hashtable images;
    private BrowserScreen listener = null;

    // Constructors ###############################################################################
    public PageView(final int x, final int y, final int width, final int height, String text, final BrowserScreen listener) throws Exception  {
        super(x, y, width, height);
        this.selectable = false;
        this.pressed = 0;
        // Kept here because paint, wrapping and scrolling all measure against these dimensions.
        this.width = width;
        this.height = height;
        lines = new Vector();
        images = new Hashtable();
        this.listener = listener;
        // Must come after lines, images and listener are set, since layout fills them and image
        // segments are built with listener and images.
        setText(text);
    }
    
    /**
     * Order matters: layout clears the selection to -1 and scrolls to the top, so the forward
     * search starts at row 0; the backward pass then runs from whatever it chose. With no link at
     * all, the forward pass scrolls down one font height and the backward pass scrolls back up,
     * and the clamps return scrollY2 to 0.
     */
    public final void setText(String text) throws Exception {
        layout(text);
        refreshFirstFocus();
        initDefaults();
    }

    /**
     * Draws the rows from firstLine until one starts below the view, using each segment's font and
     * colour, highlights the selected link group, and finishes with the scrollbar strip.
     */
    public final synchronized void paint(Painter g) { // Paint routine ######################################
        super.paint(g);
        // White background ########################################################################
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height+1);
        // Scroll text view ########################################################################
        while(firstLine < lines.size() && ((VectorSlice)lines.elementAt(firstLine)).kindId < scrollY2-firstLineOffset && selectedLine != firstLine) {
            firstLineOffset += ((VectorSlice)lines.elementAt(firstLine)).kindId;
            firstLine++;
        }
        // Steps back while the first row starts below scrollY2 or the selection lies above it, so
        // scrolling up, or a selection moved upward, is drawn.
        while((firstLineOffset-scrollY2 > 0 || selectedLine < firstLine) && firstLine > 0) {
            firstLine--;
            firstLineOffset -= ((VectorSlice)lines.elementAt(firstLine)).kindId;
        }
        // Screen y of firstLine; -10 in the example above, so a partly hidden row is cut at the
        // top.
        int lineY = -scrollY2 + firstLineOffset;
        // Draw view ###############################################################################
        lineCount = lines.size();
        // selectionFound stays set across segments and rows, so a link split into several segments
        // with the same tag is highlighted as one group; the first segment with another tag ends
        // the group.
        boolean selectionFound = false;
        String selectedSegment3 = "";
        for (int lineIndex = firstLine; lineIndex < lines.size(); lineIndex++) {
            if (lineY >= y + this.height) {
                lineCount = lineIndex; // Hide rest
                break ;
            }
            // Segments are placed left to right from x 1, each advancing x by its width.
            int x = 1;
            VectorSlice line;
            for (int segmentIndex = 0; segmentIndex < (line = (VectorSlice)lines.elementAt(lineIndex)).items.size(); segmentIndex++) {
                TextSegment textSpan;
                g.setFont((textSpan = (TextSegment)line.items.elementAt(segmentIndex)).font);
                // A segment's index is used as its drawing colour.
                g.setColor(textSpan.index);
                //Selected ###############
                boolean selected  = false;
                if (selectedLine == lineIndex && selectedSegment == segmentIndex) {
                    selected = true;
                    selectionFound = true;
                    selectedSegment3 = textSpan.tag;
                } else if (selectionFound) {
                    if (textSpan.tag.compareTo(selectedSegment3) == 0)
                        selected = true;
                    else
                        selectionFound = false;
                }
                // Image item #######
                if (textSpan.fromCache) {
                    // fromCache marks an image segment; its IconSpec is looked up by the segment's
                    // text, and nothing is drawn when the entry holds no image.
                    IconSpec obj;
                    // Draw image
                    if ((obj = (IconSpec)images.get(textSpan.text)).image != null) {
                        // Image clipping ####
                        g.setClip(          x,
                                         lineY + line.priority - textSpan.height,
                                           obj.marginTop,
                                           obj.marginRight);
                        // The clip set just above limits drawing to a marginTop by marginRight
                        // window at the segment's place; the image is shifted left by index and up
                        // by marginLeft, so only that part of it shows. The clip is then reset to
                        // the whole view.
                        g.drawImage(obj.image,
                                                   x - obj.index,
                                                           lineY + line.priority - textSpan.height - obj.marginLeft,
                                                           Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0,
                                           this.width,
                                           this.height);
                        // Focused!!
                        if (selected) {
                            // Selected images get a red outline instead of a background.
                            g.setColor(0xff0000);
                            g.drawRect(
                            x,
                                 lineY + line.priority - textSpan.height, // Cursor box
                                    textSpan.width - 1,
                                    textSpan.height - 1);
                        }
                    } 
                } else { // Line of text ########
                    // Background ########
                    if (selected) {
                        // Selected text gets a light grey box one font height tall; the segment
                        // colour is then restored for the string.
                        g.setColor(212, 212, 212);
                        g.fillRect(         x,
                                         lineY + line.priority - textSpan.height,
                                        textSpan.width,
                                        textSpan.font.getHeight());
                        g.setColor(textSpan.index);
                    }
                    // The top is the row's baseline offset minus the segment height; 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    g.drawString(textSpan.text,
                                    x,
                                            lineY + line.priority - textSpan.height,
                                            20);
                }
                x += textSpan.width;
            }
            // Rows stack by their kindId heights.
            lineY += line.kindId;
        }
        // Draw scrollbar ##########################################################################
        g.setColor(0xB0B0B0);
        g.fillRect(width-4, 0, 4, height);
        // The thumb appears only when content is taller than the view; its top and length scale by
        // height / contentHeight2. Example: height 200, content 800 and scroll 300 give a thumb at
        // y 75, 51 pixels long.
        if (height < contentHeight2) {
            g.setColor(0x404040);
            g.fillRect(          width-4,
                            ( scrollY2 * height ) / contentHeight2,
                                        4,
                                        height * height / contentHeight2 + 1);
        }
    }

    /* Moves the selection back to the previous link,
     * or scrolls up when no previous link is found
     */
    public final void initDefaults() {
        int startLine, startSegment;
        String eManager;
        // With no selection the search starts at the last segment of the row before lineCount,
        // with an empty previous tag.
        if (selectedLine == -1) {
            // No rows to search.
            if (lineCount == 0) return;
            startLine = lineCount-1;
            startSegment = ((VectorSlice)lines.elementAt(startLine)).items.size() - 1;
            eManager = "";
        } else {
            startLine = selectedLine;
            startSegment = selectedSegment;
            // With a selection its own tag seeds the comparison, so segments of the current link
            // are passed over.
            eManager = ((TextSegment)((VectorSlice)lines.elementAt(startLine)).items.elementAt(startSegment)).tag;
        }
        // Scan backwards ##########################################################################
        String selectedSegment1 = eManager;
        boolean selectionFound1 = false;
        int lineIndex = startLine;
        // Until a link is found the scan goes no higher than one row above firstLine; after that
        // it keeps walking up to the start of the found link's group. lineIndex >= 0 bounds both
        // cases.
        while ((selectionFound1 || (lineIndex >= firstLine - (!selectionFound1?1:0))) && lineIndex >= 0) {
            VectorSlice line1 = (VectorSlice)lines.elementAt(lineIndex);
            int segmentIndex = lineIndex == startLine ? startSegment : line1.items.size()-1;
            while (segmentIndex >= 0) {
                TextSegment textSpan1 = (TextSegment)line1.items.elementAt(segmentIndex);
                // Link found
                if (textSpan1.centered && !selectionFound1 && selectedSegment1.compareTo(textSpan1.tag) != 0) {
                    selectedLine = lineIndex;
                    selectedSegment = segmentIndex;
                    selectionFound1 = true;
                    // Scrolls up so the row's top is visible.
                    if (line1.depth < scrollY2) scrollY2 = line1.depth;
                }
                // Selection group found
                else if ( textSpan1.centered &&  selectionFound1 && selectedSegment1.compareTo(textSpan1.tag) == 0) {
                    // Further segments with the found link's tag, met going left, move the
                    // selection to the group's first segment.
                    selectedLine = lineIndex;
                    selectedSegment = segmentIndex;
                }
                else if ( selectionFound1 && (selectedSegment1.compareTo(textSpan1.tag) != 0)) {
                    // The group has ended; -1 makes both loops finish after their decrements.
                    lineIndex = -1;  //Stop loops
                    segmentIndex = -1;
                }
                // Remembers the tag of the segment just visited for the next comparison.
                selectedSegment1 = textSpan1.tag;
                segmentIndex--;
            }
            lineIndex--;
        }
        // No link in range: scroll up one line of the default font instead, clamped at 0 below.
        if (!selectionFound1 && contentHeight2 > height)
            scrollY2 -= font.getHeight();
        if (scrollY2 < 0) scrollY2 = 0;
    }

    /* Moves the selection forward to the next link,
     * or scrolls down when no next link is found
     */
    public final void refreshFirstFocus() {
        int startLine, selectedSegment5;
        String eManager;
        if (selectedLine == -1) {
            // With no selection the search begins at the first drawn row, with an empty previous
            // tag.
            startLine = firstLine;
            selectedSegment5 = 0;
            eManager = "";
        } else {
            startLine = selectedLine;
            selectedSegment5 = selectedSegment;
            eManager = ((TextSegment)((VectorSlice)lines.elementAt(startLine)).items.elementAt(selectedSegment5)).tag;
        }
        // Scan forwards ###########################################################################
        String selectedSegment4 = eManager;
        boolean selectionFound2 = false;
        int lineIndex = startLine;
        // Bounded by lineCount, so after a paint the search covers the drawn rows and one more;
        // right after layout it covers every row.
        while ((lineIndex <= lineCount) && lineIndex < lines.size()) {
            VectorSlice line1 = (VectorSlice)lines.elementAt(lineIndex);
            int segmentIndex = (lineIndex == startLine ? selectedSegment5 : 0);
            while (segmentIndex < line1.items.size()) {
                TextSegment textSpan1 = (TextSegment)line1.items.elementAt(segmentIndex);
                // Link found
                if (textSpan1.centered) {
                    // The same tag as the current link means still inside it; selectedSegment4 is
                    // cleared on any non-link segment, so after a gap even a link with the same
                    // tag is taken.
                    if (selectedSegment4.compareTo(textSpan1.tag) != 0) {
                        selectedLine = lineIndex;
                        selectedSegment = segmentIndex;
                        selectionFound2 = true;
                        // Scrolls down just enough to show the row's bottom. Example: depth 300,
                        // kindId 20, scrollY2 100 and height 200 give scrollY2 120.
                        if (line1.depth + line1.kindId > scrollY2 + height)
                            scrollY2 = line1.depth + line1.kindId - height;
                        // Setting both indices to their limits makes both loops exit after their
                        // increments.
                        lineIndex = lineCount;  //Stop search
                        segmentIndex = line1.items.size();
                    }
                }
                else selectedSegment4 = "";
                segmentIndex++;
            }
            lineIndex++;
        }
        // No link: scroll down one default-font line, then clamp so the view never scrolls past
        // the end of the content.
        if (!selectionFound2 && contentHeight2 > height)
            scrollY2 += font.getHeight();
        // Clamp scroll to content
        if (scrollY2 > contentHeight2 - height  && contentHeight2 > height)
            scrollY2 = contentHeight2 - height;
    }

    public final void activateSelected() {
        // Without a selection nothing happens; the selected segment's tag is passed on only when
        // it is a link segment.
        if (selectedLine == -1) return;
        TextSegment textSpan;
        if ((textSpan = (TextSegment)((VectorSlice)lines.elementAt(selectedLine)).items.elementAt(selectedSegment)).centered)
            listener.navigate(textSpan.tag);
    }

    // Clean up images data, keeping the flagged ones when requested
    public final void updateFirstFocus(boolean isFocused) {
        // Every entry is dropped unless isFocused is true and the entry's focused flag is set;
        // dropped entries also lose their image reference.
        Enumeration next = images.keys();
        while (next.hasMoreElements()) {
            String key = (String) next.nextElement();
            IconSpec obj;
            if ((obj = (IconSpec) images.get(key)).focused && isFocused)
                continue;
            obj.image = null; // Kill it
            images.remove(key);
        }
    }
    //Main layout ##################################################################

    private void layout(final String text) throws Exception  {
        // Keeps flagged images from the previous page and drops the rest before parsing.
        this.updateFirstFocus(true);
        this.lines.removeAllElements(); // Kill old contents
        this.contentHeight2 = this.scrollY2 = 0;        // reset scroll to top
        // Entities are decoded up front except &lt; and &gt;, which are decoded below while
        // reading text, so they never open a tag.
        String space = decodeEntities(text);  // parsing variables
        Font font4;
        // 1 while reading between '<' and '>'.
        int inTag = 0;
        String textBuffer = new String("");
        String tagBuffer = new String("");
        boolean isLink = false;
        Vector currentLine = new Vector();
        int wordBufPos2 = -1; //Recent space char position
        int spacePos = 0;     //Space position inside the text buffer
        this.selectedLine = -1;
        // Pixel width of the row so far, including the unflushed textBuffer.
        int containerWidth2 = 0;
        font4 = this.font;
        // Colour given to new segments; 0 is black.
        int currentFontIndex = 0;                //Default index
        int size, style, containerLeft;
        // Stack of StyleSpan entries: kind 0 font, 1 to 3 headings, 4 link. Closing tags pop the
        // newest entry of their kind and rebuild size and colour from what remains.
        Vector fontProperties = new Vector();          //Font history
        int lineHeight;
        // lineHeight and lineBaseline are the growing metrics of the current row; tempLineHeight
        // and tempBaselineY snapshot them at the last space, and a wrapped row is stored with the
        // snapshot.
        int tempLineHeight = lineHeight = font4.getHeight();
        // wordHeight and wordBaseline gather metrics since the last space and become the next
        // row's metrics after a wrap.
        int wordHeight = lineHeight;
        int lineBaseline;
        int tempBaselineY = lineBaseline = font4.getBaselinePosition();
        int wordBaseline = lineBaseline;
        // Current link target, empty outside links.
        String tag = new String();
        this.firstLine = 0;
        this.firstLineOffset = 0;// Scroll to top on new layout
        for (int pos = 0; pos < space.length(); pos++) {
            char ch;
            // Source line breaks are dropped in both text and tags; rows break only at br, p or
            // wrapping.
            if ((ch = space.charAt(pos)) != '\n' && ch != '\r')
                if (inTag == 0) {
                    if (ch == '<') {
                        //Flush buffer
                        currentLine.addElement(new TextSegment(font4, currentFontIndex, isLink, tag, textBuffer));
                        textBuffer = "";
                        inTag = 1;
                        continue   ;
                    }
                    // &
                    else if (ch == '&') {
                        // Only &lt; and &gt; are handled here; any other & stays a literal
                        // character.
                        if (space.startsWith("lt;", pos + 1)) {
                            ch = 60;
                            pos += 3;
                        } else if (space.startsWith("gt;", pos + 1)) {
                            ch = 62;
                            pos += 3;
                        }
                    }
                    // Add char to text buffer ####################################################
                    textBuffer = new StringBuffer().append(textBuffer).append(ch).toString();
                    containerWidth2 += font4.charWidth(ch);
                    // Comp line data ####################################################
                    if (containerWidth2 >= width - 4 && wordBufPos2 != -1) {
                        // wordBufPos2 equal to the segment count means nothing was flushed since
                        // the space, so it still sits in textBuffer at spacePos.
                        if (wordBufPos2 == currentLine.size()) {  // Space is inside the current text buffer
                            // The finished row takes the text through the space and the metrics
                            // from when the space was seen; the rest stays pending and is
                            // re-measured.
                            currentLine.addElement(new TextSegment(font4, currentFontIndex, isLink, tag, textBuffer.substring(0, spacePos + 1)));
                            this.lines.addElement(new VectorSlice(tempLineHeight, tempBaselineY, contentHeight2, currentLine, -1));
                            currentLine.removeAllElements();
                            textBuffer = textBuffer.substring(spacePos + 1);      // Remove cut string from main string buffer
                            containerWidth2 = font4.stringWidth(textBuffer);
                        } else {
                            //Break segment at the space, store on 2 segments ############################
                            TextSegment spaceSegment = (TextSegment)currentLine.elementAt(wordBufPos2);
                            TextSegment propertyManager1 = new TextSegment(spaceSegment.font,
                                                                      spaceSegment.index,
                                                           spaceSegment.centered,
                                                                         spaceSegment.tag,
                                                                    spaceSegment.text.substring(spacePos + 1));
                            // The first half keeps the space; the second half starts the next row
                            // with the same font, colour, link flag and tag.
                            spaceSegment.text = spaceSegment.text.substring(0, spacePos + 1);
                            currentLine.removeElementAt(wordBufPos2);
                            currentLine.insertElementAt(spaceSegment, wordBufPos2);
                            // The first wordBufPos2 + 1 segments, up to and including the split
                            // one, end the row; the loop below removes exactly those from
                            // currentLine.
                            this.lines.addElement(new VectorSlice(tempLineHeight, tempBaselineY, contentHeight2, currentLine, wordBufPos2+1));
                            for (int removed = 0; removed < wordBufPos2+1; removed++) // Old one
                                currentLine.removeElementAt(0);
                            currentLine.insertElementAt(propertyManager1, 0);// Insert the rest at the line start
                            // Recalculate segment sequence width
                            int segmentsWidth = 0;
                            for (int whitespacePos = 0; whitespacePos < currentLine.size(); whitespacePos++){
                                TextSegment propertyManager2;
                                propertyManager2 = (TextSegment)currentLine.elementAt(whitespacePos);
                                segmentsWidth += propertyManager2.width;
                            }
                            containerWidth2 = segmentsWidth + font4.stringWidth(textBuffer);
                        }
                        // Add Leading
                        this.contentHeight2 += tempLineHeight;
                        // Next line continues with the metrics since the last space
                        lineHeight = wordHeight;
                        lineBaseline = wordBaseline;
                        // Reset
                        wordBufPos2 = -1;
                    }
                    if (ch == ' ') {     // Mark current space for composition
                        // Index the pending buffer will take when flushed, and the space's place
                        // inside it.
                        wordBufPos2 = currentLine.size();// Set space position
                        spacePos = textBuffer.length() - 1;
                        // Row metrics up to this space are what a wrap here would store; word
                        // metrics restart from the current font.
                        tempLineHeight = lineHeight;
                        tempBaselineY = lineBaseline;
                        wordHeight = font4.getHeight();
                        wordBaseline = font4.getBaselinePosition();
                    }
                }
                else {
                    if (ch != '>') {
                        tagBuffer = new StringBuffer().append(tagBuffer).append(ch).toString();
                        continue;
                    }
                    // Tag parsing ###############################################################
                    String tagName = tagBuffer.toLowerCase();
                    // Starting from the current font lets unrelated tags leave it unchanged. X ^ 7
                    // clears only that bit of the three style bits: bold 1 ^ 7 = 6, so style 5
                    // (bold and underlined) becomes 4.
                    style = font4.getStyle();
                    size = font4.getSize();
                    boolean loops = false;
                    // loops requests a pop of the newest StyleSpan whose kind is resetTarget.
                    int resetTarget = 0;
                    // Font style ################################################################
                    if (tagName.equals("b"))
                        style |= Font.STYLE_BOLD;
                    else if (tagName.equals("/b"))
                        style &= (Font.STYLE_BOLD ^ 7);
                    else if (tagName.equals("i"))
                        style |= Font.STYLE_ITALIC;
                    else if (tagName.equals("/i"))
                        style &= (Font.STYLE_ITALIC ^ 7);
                    else if (tagName.equals("u"))
                        style |= Font.STYLE_UNDERLINED;
                    else if (tagName.equals("/u"))
                        style &= (Font.STYLE_UNDERLINED ^ 7);
                    // Link ######################################################
                    else if (tagName.length() >= 1 && tagName.startsWith("a")) {
                        // Any tag whose lowercase name begins with 'a' opens a link.
                        isLink = true;
                        int quoteStart = -1;
                        int quoteEnd = -1;
                        // The target is the text between the first two double quotes, cut from
                        // tagBuffer to keep its case; without a pair it becomes about:blank.
                        for (int p = 0; p < tagName.length(); p++)
                            if (tagName.charAt(p) == '"') {
                                if (quoteStart == -1)
                                    quoteStart = p;
                                else if (quoteEnd == -1)
                                    quoteEnd = p;
                            }
                        tag = (quoteStart == -1 || quoteEnd == -1 )
                              ? "about:blank" : (tagBuffer.substring(quoteStart+1,quoteEnd));
                        style |= Font.STYLE_UNDERLINED;
                        // Links default to colour 0xff; a tag of six or more characters not ending
                        // in a quote has its last six parsed as a hex colour, so a trailing 00ff00
                        // gives 0x00ff00, and a bad value falls back to 0xff.
                        currentFontIndex = 0xff;
                        if (!tagName.endsWith("\"") && tagName.length() >= 6) {
                            try {
                                currentFontIndex = Integer.parseInt(tagName.substring(tagName.length()-6), 16);
                            } catch (NumberFormatException e) {
                                currentFontIndex = 0xff;
                            }
                        }
                        fontProperties.addElement(new StyleSpan(4, 0, 0)); // Link style
                    }
                    // BR
                    else if (tagName.equals("br")) {
                        // br closes the row with its running metrics rather than the space
                        // snapshot, advances contentHeight2, and restarts metrics, width and the
                        // space marker from the current font.
                        currentLine.addElement(new TextSegment(font4, currentFontIndex, isLink, tag, textBuffer));
                        this.lines.addElement(new VectorSlice(lineHeight, lineBaseline, contentHeight2, currentLine, -1));
                        currentLine.removeAllElements();
                        containerWidth2 = 0;
                        textBuffer = "";
                        this.contentHeight2 += lineHeight;
                        lineHeight = font4.getHeight();
                        lineBaseline = font4.getBaselinePosition();
                        wordBufPos2 = -1;
                    }
                    // P
                    else if (tagName.equals("p")) {
                        // p closes the row like br, then adds a second row from the now empty
                        // segment list, one font height tall, as paragraph spacing.
                        currentLine.addElement(new TextSegment(font4, currentFontIndex, isLink, tag, textBuffer));
                        this.lines.addElement(new VectorSlice(lineHeight, lineBaseline, contentHeight2, currentLine, -1));
                        currentLine.removeAllElements();
                        this.contentHeight2 += lineHeight;
                        lineHeight = font4.getHeight();
                        this.lines.addElement(new VectorSlice(lineHeight, lineBaseline, contentHeight2, currentLine, -1));
                        containerWidth2 = 0;
                        textBuffer = "";
                        this.contentHeight2 += lineHeight;
                        lineBaseline = font4.getBaselinePosition();
                        wordBufPos2 = -1;
                    }
                    // H1 #################################
                    else if (tagName.equals("h1")) {
                        // Headings set the size now and push a span so it can be restored on the
                        // closing tag.
                        size = Font.SIZE_LARGE;
                        fontProperties.addElement(new StyleSpan(1, Font.SIZE_LARGE, 0)); // Heading style
                    }
                    // H2
                    else if (tagName.equals("h2")) {
                        size = Font.SIZE_MEDIUM;
                        fontProperties.addElement(new StyleSpan(2, Font.SIZE_MEDIUM, 0)); // Heading style
                    }
                    // H3
                    else if (tagName.equals("h3")) {
                        size = Font.SIZE_SMALL;
                        fontProperties.addElement(new StyleSpan(3, Font.SIZE_SMALL, 0)); // Heading style
                    }
                    // FONT ########################
                    else if (tagName.length() >= 4 && tagName.startsWith("font")) {
                        // Decimal digits after "size" are read until the first non-digit following
                        // them; 0 to 2 give small, 3 to 5 medium, 6 and up large, so size=4 is
                        // medium. With "size" but no digits, 0 gives small.
                        int i = tagName.indexOf("size");
                        int size2;
                        size2 = -1;
                        int color;
                        color = -1;
                        if (i != -1) {
                            int fontNumber = 0;
                            boolean digitsFound = false;
                            int charPos = i + 4;
                            while (charPos < tagName.length()) {
                                if (tagName.charAt(charPos) >= '0' && tagName.charAt(charPos) <= '9') {
                                    fontNumber = (fontNumber * 10) + tagName.charAt(charPos) - '0';
                                    digitsFound = true;
                                } else if (digitsFound) {
                                    break;
                                }
                                charPos++;
                            }
                            size2 = size = fontNumber < 3 ? Font.SIZE_SMALL : (fontNumber < 6 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
                        }
                        // Get color
                        if ((i = tagName.indexOf("color")) != -1) {
                            String hexColor = new String();
                            boolean hexFound = false;
                            int charPos = i + 5;
                            while (charPos < tagName.length()) {
                                if ((tagName.charAt(charPos) >= '0' && tagName.charAt(charPos) <= '9')
                                        || (tagName.charAt(charPos) >= 'a' && tagName.charAt(charPos) <= 'f')) {
                                    hexColor = new StringBuffer().append(hexColor).append(tagName.charAt(charPos)).toString();
                                    hexFound = true;
                                }
                                else if (hexFound)
                                    break;
                                charPos++;
                            }
                            if (hexFound)
                                color = currentFontIndex = Integer.parseInt(hexColor, 16);
                        }
                        // An unset size or colour stays -1, so the rebuild below skips it.
                        fontProperties.addElement(new StyleSpan(0, size2, color)); // Font style
                    }
                    // IMG
                    else if (tagName.length() >= 3 && tagName.startsWith("img")) {
                        int quoteStart = -1;
                        int quoteEnd = -1;
                        for (int p2 = 0; p2 < tagName.length(); p2++)
                            if (tagName.charAt(p2) == '"') {
                                if (quoteStart == -1)
                                    quoteStart = p2;
                                else if (quoteEnd == -1)
                                    quoteEnd = p2;
                            }
                        // An image segment is made only when the tag has a quoted source; a tag
                        // ending in "cache" sets the last flag.
                        if (quoteStart != -1 && quoteEnd != -1) {
                            TextSegment span1 = new TextSegment(listener, images,
                                                                tagBuffer.substring(quoteStart+1, quoteEnd),//img src
                                                                     isLink,
                                                                             tag,
                                                                   tagName.endsWith("cache"));
                            currentLine.addElement(span1);
                            // An image taller than the baseline raises the baseline to its height
                            // and keeps the descent below it: height 16, baseline 13 and a 30
                            // pixel image give baseline 30 and height 33. Word metrics grow the
                            // same way.
                            if (span1.height > lineBaseline) {
                                containerLeft = lineHeight-lineBaseline;
                                lineBaseline = span1.height;
                                lineHeight = containerLeft+lineBaseline;
                            }
                            if (span1.height > wordBaseline) {
                                containerLeft = wordHeight-wordBaseline;
                                wordBaseline = span1.height;
                                wordHeight = containerLeft+wordBaseline;
                            }
                            containerWidth2 += span1.width;
                        }
                        // When the tag ends the input, a space is appended so the loop runs once
                        // more and a trailing text segment follows the image.
                        if (pos == space.length() - 1)          //Fix for last char
                            space = new StringBuffer().append(space).append(" ").toString();
                    }
                    // /a #######################################
                    else if (tagName.equals("/a")) {
                        // /a drops underline, link flag and target, and pops the link span.
                        style &= (Font.STYLE_UNDERLINED ^ 7);
                        isLink = false;
                        tag = "";
                        loops = true;
                        resetTarget = 4;
                    }
                    // Font closing ###############################################
                    else if (tagName.equals("/h1")) {
                        loops = true;
                        resetTarget = 1;
                    }
                    else if (tagName.equals("/h2")) {
                        loops = true;
                        resetTarget = 2;
                    }
                    else if (tagName.equals("/h3")) {
                        loops = true;
                        resetTarget = 3;
                    }
                    else if (tagName.equals("/font")) {
                        loops = true;
                        resetTarget = 0;
                    }
                    // Reset style ! ###########
                    // Style kinds: 0 font, 1-3 headings, 4 link
                    if (loops) {
                        // Removes only the newest span of the matching kind; a closing tag with no
                        // match removes nothing but still triggers the rebuild.
                        for (int p2 = fontProperties.size() - 1; p2 >= 0; p2--) {
                            StyleSpan property;
                            if ((property= (StyleSpan)fontProperties.elementAt(p2)).kind == resetTarget) {
                                fontProperties.removeElementAt(p2);
                                break;
                            }
                        }
                        // Rebuild font from the remaining styles ###################
                        size = defaultSize;
                        currentFontIndex = 0;    // Set default index
                        for (int p2 = 0; p2 < fontProperties.size(); p2++) {
                            StyleSpan property;
                            if ((property= (StyleSpan)fontProperties.elementAt(p2)).kind == 0) {
                                if (property.size >= 0) size = property.size;
                                if (property.color >= 0) currentFontIndex = property.color;
                            } else if (property.kind == 4)
                                currentFontIndex = 255;
                            else
                                size = property.size;
                        }
                    }
                    // Every tag, even one not matched above, rebuilds font4 from style and size.
                    font4 = Font.getFont(fontSize, style, size);
                    // Must always correct line height for newer style
                    if (lineBaseline < font4.getBaselinePosition())
                        lineBaseline = font4.getBaselinePosition();
                    // Ascent and descent grow independently and never shrink within a row:
                    // baseline 13 and height 16, then a font with baseline 17 and height 21, give
                    // baseline 17 and height 21.
                    if ((lineHeight-lineBaseline) < font4.getHeight()-font4.getBaselinePosition()) // + dif between baselines
                        lineHeight = lineBaseline + font4.getHeight() - font4.getBaselinePosition();
                    // Metrics since the last space
                    if ((wordBufPos2 != -1)) {
                        // Word metrics grow only once a space is marked; before that the row
                        // metrics cover the same text.
                        if (wordBaseline < font4.getBaselinePosition())
                            wordBaseline = font4.getBaselinePosition();
                        if ((wordHeight-wordBaseline) < font4.getHeight() - font4.getBaselinePosition())
                            wordHeight = wordBaseline + font4.getHeight() - font4.getBaselinePosition();
                    }
                    // New loop #
                    tagBuffer = "";
                    // Back to reading text.
                    inTag = 0;
                }
        }
        // Add last segment if possible
        if (textBuffer.length() != 0)
            currentLine.addElement(new TextSegment(font4, currentFontIndex, isLink, tag, textBuffer));
        // Final touches ####################################################
        if (currentLine.size() != 0) {
            // A non-empty final row is stored with its running metrics and added to
            // contentHeight2.
            this.lines.addElement(new VectorSlice(lineHeight, lineBaseline, contentHeight2, currentLine, -1));
            contentHeight2 += lineHeight;
        }
        // Update parameters ####################
        this.lineCount = this.lines.size();
    }

    //#################  statics ###########################################
    // Inline HTML entities
    private static String decodeEntities(String s) {
        // A single non-overlapping pass, so runs of spaces shrink but are not fully collapsed:
        // three spaces become two, and four also become two.
        s = replaceAll(s, "  ", " "); // this is not entity, it is just multiple spaces
        s = replaceAll(s, "&nbsp;", " ");
        s = replaceAll(s, "&quot;", "\"");
        s = replaceAll(s, "&copy;", "\u00A9");
        s = replaceAll(s, "&reg;", "\u00AE");
        // &amp; is decoded last, so an escaped entity such as &amp;quot; ends up as the literal
        // text &quot;.
        s = replaceAll(s, "&amp;", "&");
        return s;
    }

    /**
     * Scans left to right, copying the text between matches and the replacement for each match;
     * matches never overlap. The pattern must be non-empty, since an empty match would not advance
     * s2.
     */
    private static String replaceAll(String s, String pattern,
                                     String replace) {
        int s2 = 0;
        int e2 = 0;
        StringBuffer result = new StringBuffer();
        while ((e2 = s.indexOf(pattern, s2)) >= 0) {
            result.append(s.substring(s2, e2));
            result.append(replace);
            s2 = e2 + pattern.length();
        }
        result.append(s.substring(s2));
        return result.toString();
    }
}
