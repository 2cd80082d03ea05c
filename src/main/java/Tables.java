/**
 * Lookup tables for sprite drawing.
 */
public final class Tables {

    // Sprite's encoding of an orientation is 4 for a mirror (done first), plus the quarter turns
    // that follow it. orientMap[(extra << 3) + t] is the orientation t followed by extra.
    public static final int[] orientMap = {
        0, 1, 2, 3, 4, 5, 6, 7,
        1, 2, 3, 0, 5, 6, 7, 4,
        2, 3, 0, 1, 6, 7, 4, 5,
        3, 0, 1, 2, 7, 4, 5, 6,
        4, 7, 6, 5, 0, 3, 2, 1,
        5, 4, 7, 6, 1, 0, 3, 2,
        6, 5, 4, 7, 2, 1, 0, 3,
        7, 6, 5, 4, 3, 2, 1, 0,
    };
}
