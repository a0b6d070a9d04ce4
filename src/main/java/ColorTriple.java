/**
 * Holds three char color components in a public array; copyFrom overwrites them from another
 * triple and matches compares all three without stopping early, both reading other.values at
 * indices 2 down to 0.
 */
public final class ColorTriple {
    public char[] values;

    public ColorTriple(char r, char g, char b) {
        values = new char[3];
        values[0] = r;
        values[1] = g;
        values[2] = b;
    }

    public ColorTriple() {
        values = new char[3];
    }

    public final void copyFrom(ColorTriple other) {
        for (int i = values.length - 1; i >= 0; i--) {
            values[i] = other.values[i];
        }
    }

    public final boolean matches(ColorTriple other) {
        boolean comparison = true;

        for (int i = values.length - 1; i >= 0; i--) {
            comparison &= (values[i] == other.values[i]);
        }

        return comparison;
    }
}
