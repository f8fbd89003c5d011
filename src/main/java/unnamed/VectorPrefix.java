/*
 * Holds three integers and a copy of the first activeCount elements from a source vector; later
 * changes to the source do not affect the copy.
 */
package unnamed;

import java.util.Vector;

final class VectorPrefix {
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    Vector items;

    VectorPrefix(int posX, int posY, int totalCount, Vector args, int activeCount) {
        anchorX = posX;
        anchorY = posY;
        anchorZ = totalCount;
        items = new Vector();
        // -1 copies the whole source vector
        if (activeCount == -1) {
            activeCount = args.size();
        }
        for (int i = 0; i < activeCount; i++) {
            items.addElement(args.elementAt(i));
        }
    }
}
