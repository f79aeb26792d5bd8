package com.solmetor.util;

public class ConvertUtil {
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF"; null input gives
     * null.
     */
    public static String bytesToHex(byte[] bytes) {
        if(bytes == null)
            return null;

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {

            // Masking turns a negative byte such as -1 into 255 so the shift and index stay within
            // 0..15.
            int v = bytes[j] & 0xFF;              //Convert to byte to integer unsigned
            hexChars[j * 2] = hexArray[v >>> 4];  //Shift right Unsigned 4 bits ([10 101011] in example to [00 001010])
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];  //Get the last 4 bites ([10 101011] to [00 00 1011])
        }
        return new String(hexChars);

    }

    // Byte 2 holds the total length; the id follows from byte 3 and is stored in reverse order
    public static String parseTagID(byte[] data) {
        if(data == null)
            return null;

        // Shorter input returns null before byte 2 is read.
        if (Integer.valueOf(data.length) < 6)
            return null;
        // The length byte counts the three header bytes too, e.g. 7 means 4 id bytes.
        Integer numOfBytes = (int)data[2];

        // check number of bytes number, if they are equal give me a right answer
        if (data.length != numOfBytes)
            return null;

        // Header bytes 0 to 2 are skipped; only the id bytes are copied.
        byte[] tagId = new byte[numOfBytes - 3];
        System.arraycopy(data, 3, tagId, 0, numOfBytes - 3);

        tagId = ConvertUtil.reverse (tagId);

        char[] hexChars = new char[(numOfBytes - 3) * 2];
        for (int j = 0; j < numOfBytes - 3; j++) {

            int v = tagId[j] & 0xFF;              //Convert to byte to integer unsigned
            hexChars[j * 2] = hexArray[v >>> 4];  //Shift right Unsigned 4 bits ([10 101011] in example to [00 001010])
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];  //Get the last 4 bites ([10 101011] to [00 00 1011])
        }
        return new String(hexChars);

    }

    /**
     * Swaps in place and returns the same array, so the caller's copy is changed too.
     */
    private static byte[] reverse (byte[] a) {
        if (a == null)
            return null;
        int i = 0;
        int j = a.length - 1;

        while (j > i) {
            final byte tmp = a[j];
            a[j] = a[i];
            a[i] = tmp;
            j--;
            i++;
        }
        return a;
    }
}
