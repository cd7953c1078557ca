/*
 * Holds the name prefixes that mark snap-box nodes and their matching integer type codes.
 */
package no.zenriro.hvrc.create.util.viewer.snapobject;

public class SnapBoxIDs {

    public final static String SNAP_BOX_ID = "snapBox";
    public final static String SNAP_BOX_4_ID = "snap4Box";

    public static final int SNAP_BOX_1 = 1001;
    public static final int SNAP_BOX_4 = 1004;

    public static String getIdName(SnapBox snapBox) {
        // Any type other than SNAP_BOX_1, including -1, maps to the snap4Box prefix.
        return snapBox.getSnapBoxType() == SNAP_BOX_1 ? SNAP_BOX_ID : SNAP_BOX_4_ID;
    }

}
