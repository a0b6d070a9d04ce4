/**
 * Computes the CRC-32 used by PNG chunks over the low byte of each char in an array. A 256-entry
 * table is built the first time update runs and is dropped by reset, which makes the next compute
 * build it again.
 */
public final class Crc32 {
    private static long[] crcTable;
    private static boolean tableReady;

    private Crc32() {}

    private static void buildTable() {
        crcTable = new long[256];

        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[i] = c;
        }

        tableReady = true;
    }

    private static long update(long crc, char[] buf, int len) {
        long c = crc;
        int n;

        if (!tableReady) {
            buildTable();
        }

        for (n = 0; n < len; n++) {
            c = crcTable[(int)((c ^ buf[n]) & 255)] ^ (c >> 8);
        }
        
        return c;
    }
    public static long compute(char[] buffer, int length) {
        // The value starts as all ones and is inverted again at the end; for length 0, update
        // returns 0xffffffff unchanged, so compute returns 0.
        return (update(0xffffffffL, buffer, length) ^ 0xffffffffL);
    }

    public static void reset() {
        crcTable = null;
        tableReady = false;
        System.gc();
    }
}
