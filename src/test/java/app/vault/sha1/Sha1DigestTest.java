package app.vault.sha1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The key and the PIN check rest on this digest: a wrong but steady one would pass every job.
 */
public class Sha1DigestTest {

    private static String hex(Sha1Digest digest) {
        byte[] out = new byte[Sha1Digest.DIGEST_LENGTH];
        assertEquals(Sha1Digest.DIGEST_LENGTH, digest.finish(out, 0));
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < out.length; i++) {
            // OR-ing 0x100 yields three hex digits and substring(1) keeps the last two, so 0x0a
            // prints as "0a", not "a".
            buf.append(Integer.toHexString((out[i] & 0xff) | 0x100).substring(1));
        }
        return buf.toString();
    }

    @Test
    public void matchesPublishedVectorsAndResetsAfterFinish() throws Exception {
        Sha1Digest digest = new Sha1Digest();
        digest.update("abc".getBytes("US-ASCII"), 0, 3);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(digest));

        // 112 bytes, over one 64-byte block, fed in two pieces that split a word.
        byte[] longer = ("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmn"
                + "hijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu").getBytes("US-ASCII");
        // Reuses the digest after the first finish, so leftover state from "abc" would change this
        // hash.
        digest.update(longer, 0, 5);
        digest.update(longer, 5, longer.length - 5);
        assertEquals("a49b2446a02c645bf419f995b67091253a04a259", hex(digest));
    }
}
