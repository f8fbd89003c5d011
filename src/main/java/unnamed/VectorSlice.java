/*
 * Snapshots a prefix of a source Vector into a new Vector tagged with three ints. Elements are
 * shared, not copied, and coun must not exceed src.size().
 */
package unnamed;

import java.util.Vector;

public final class VectorSlice {
    public int kindId;
    public int priority;
    public int depth;
    public Vector items;
    public VectorSlice(int gid, int pr, int lev, Vector src, int coun) {
        kindId = gid;
        priority = pr;
        depth = lev;
        items = new Vector();
        int len = coun;
        // -1 copies the whole source vector
        if (len == -1) {
            len = src.size();
        }
        for (int p = 0; p < len; ++p) {
            items.addElement(src.elementAt(p));
        }
    }

}
