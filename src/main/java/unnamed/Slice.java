/*
 * Holds a position, a limit and its own Vector containing the first count elements of a source
 * Vector, or all of them when count is -1.
 */
package unnamed;

import java.util.Vector;

public final class Slice {
        public int left;
        public int top;
        public int limit;
        public Vector items;

        public Slice(int left, int top, int limit, Vector source, int count) {
                this.left = left;
                this.top = top;
                this.limit = limit;
                this.items = new Vector();
                if (count == -1) count = source.size();
                for (int i = 0; i < count; i++) {
                        this.items.addElement(source.elementAt(i));
                }
        }
}
