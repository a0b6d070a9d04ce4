/**
 * Wraps a two-dimensional int array, keeping the passed reference itself in rows.
 */
public final class IntMatrix {
    public int[][] rows;

    public IntMatrix(int[][] arrays) {
        rows = arrays;
    }
}
