package uk.co.galnorio.thermalib;

/**
 * Scrambles the 16-byte ids that go into the cloud's authentication hashes. The service applies
 * the same transform to the ids it holds, so both sides compute the same hash.
 */
class ByteScrambler {

    /**
     * In place: the bytes are reversed, then each is XORed with a value that depends on its
     * position.
     */
    static void scramble(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) (0xA5 + 29 * i);
        }
    }

    private ByteScrambler() {}
}
