/*
 * Computes SHA-1 over bytes fed in with update or updateByte and returns the 20-byte digest from
 * finish. Bytes gather four at a time into big-endian words; sixteen words make a 64-byte block,
 * which processBlock folds into the chaining values h1 to h5. finish pads, appends the bit length,
 * writes the values out and resets, so one instance hashes one message at a time.
 */
package app.vault.sha1;

public final class Sha1Digest {

    private byte[] buffer;

    private int bufferOffset;

    private long byteCount;

    public static final int DIGEST_LENGTH = 20;

    private int h1, h2, h3, h4, h5;

    /**
     * Slots 0 to 15 hold the current block; processBlock fills 16 to 79 with the expanded
     * schedule.
     */
    private int[] words = new int[80];

    private int wordOffset;

    private static final int ROUND1_CONSTANT = 0x5A827999;
    private static final int ROUND2_CONSTANT = 0x6ED9EBA1;
    private static final int ROUND3_CONSTANT = 0x8F1BBCDC;
    private static final int ROUND4_CONSTANT = 0xCA62C1D6;

    public Sha1Digest() {
        buffer = new byte[4];
        bufferOffset = 0;
        reset();
    }

    protected void processWord(byte[] in, int inOff) {
        words[wordOffset++] = (in[inOff] & 0xff) << 24
                | (in[inOff + 1] & 0xff) << 16 | (in[inOff + 2] & 0xff) << 8
                | (in[inOff + 3] & 0xff);

        if (wordOffset == 16) {
            processBlock();
        }
    }

    private void putInt(int word, byte[] output, int outputOffset) {
        output[outputOffset] = (byte) (word >>> 24);
        output[outputOffset + 1] = (byte) (word >>> 16);
        output[outputOffset + 2] = (byte) (word >>> 8);
        output[outputOffset + 3] = (byte) word;
    }

    /**
     * When wordOffset is 15, word 14 already holds data, so that block is processed and the 64-bit
     * length goes into a fresh zeroed block, high word then low word.
     */
    protected void processLength(long bitLength) {
        if (wordOffset > 14) {
            processBlock();
        }

        words[14] = (int) (bitLength >>> 32);
        words[15] = (int) (bitLength & 0xffffffff);
    }

    /**
     * Writes h1 to h5 big-endian into 20 bytes from outputOffset, then resets for a new message.
     */
    public int finish(byte[] output, int outputOffset) {
        padMessage();
        putInt(h1, output, outputOffset);
        putInt(h2, output, outputOffset + 4);
        putInt(h3, output, outputOffset + 8);
        putInt(h4, output, outputOffset + 12);
        putInt(h5, output, outputOffset + 16);

        reset();

        return DIGEST_LENGTH;
    }

    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        h1 = 0x67452301;
        h2 = 0xefcdab89;
        h3 = 0x98badcfe;
        h4 = 0x10325476;
        h5 = 0xc3d2e1f0;
        wordOffset = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    protected void processBlock() {

        // Each new schedule word is the XOR of four earlier ones, rotated left by one bit.
        for (int i = 16; i <= 79; ++i) {
            int tmp = words[i - 3] ^ words[i - 8] ^ words[i - 14]
                    ^ words[i - 16];
            words[i] = tmp << 1 | (tmp >>> (32 - 1));
        }

        int a = h1;
        int b = h2;
        int c = h3;
        int d = h4;
        int e = h5;

        int idx = 0;

        // Each step rotates a left by 5 and adds the round function, e, the next word and the
        // round constant, then shifts the registers, rotating b left by 30 into c.
        for (int j = 0; j <= 19; j++) {
            int t = (a << 5 | a >>> (32 - 5)) + ((b & c) | ((~b) & d)) + e
                    + words[idx++] + ROUND1_CONSTANT;

            e = d;
            d = c;
            c = b << 30 | b >>> (32 - 30);
            b = a;
            a = t;
        }

        for (int j = 20; j <= 39; j++) {
            int t = (a << 5 | a >>> (32 - 5)) + (b ^ c ^ d) + e + words[idx++]
                    + ROUND2_CONSTANT;

            e = d;
            d = c;
            c = b << 30 | b >>> (32 - 30);
            b = a;
            a = t;
        }

        for (int j = 40; j <= 59; j++) {
            int t = (a << 5 | a >>> (32 - 5)) + ((b & c) | (b & d) | (c & d))
                    + e + words[idx++] + ROUND3_CONSTANT;

            e = d;
            d = c;
            c = b << 30 | b >>> (32 - 30);
            b = a;
            a = t;
        }

        for (int j = 60; j <= 79; j++) {
            int t = (a << 5 | a >>> (32 - 5)) + (b ^ c ^ d) + e + words[idx++]
                    + ROUND4_CONSTANT;

            e = d;
            d = c;
            c = b << 30 | b >>> (32 - 30);
            b = a;
            a = t;
        }

        h1 += a;
        h2 += b;
        h3 += c;
        h4 += d;
        h5 += e;

        // Zeroed words let processLength rely on unused slots being zero.
        wordOffset = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    public void updateByte(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }

    public void update(byte[] in, int inOff, int len) {
        while (bufferOffset != 0 && len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }

        // Once any partial word is completed, whole words go straight to processWord; the > test
        // leaves the last 1 to 4 bytes for updateByte, so 10 bytes from an empty buffer give 2
        // direct words and 2 buffered bytes.
        while (len > buffer.length) {
            processWord(in, inOff);

            inOff += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        while (len > 0) {
            updateByte(in[inOff]);
            inOff++;
            len--;
        }
    }

    public void padMessage() {

        // The length is taken before the padding bytes are counted. For an empty message, 0x80 and
        // three zero bytes form word 0, words 14 and 15 hold 0, and one block is processed.
        long bitLength = (byteCount << 3);

        updateByte((byte) 0x80);
        while (bufferOffset != 0) {
            updateByte((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }
}
