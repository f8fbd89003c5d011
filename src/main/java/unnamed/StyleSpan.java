package unnamed;

/**
 * One entry of the page's open-tag stack: kind 0 is a font tag, 1 to 3 the heading levels and 4
 * a link. size and color are the font size and colour the tag sets, -1 where it sets none.
 */
final class StyleSpan {
    int kind;
    int size;
    int color;

    StyleSpan(int kind, int size, int color) {
        this.kind = kind;
        this.size = size;
        this.color = color;
    }
}
