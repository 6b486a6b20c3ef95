package app.vault.seal;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Every record and the activation marker are read back through decrypt.
 */
public class SealedRecordTest {

    @Test
    public void decryptReturnsExactlyWhatWasEncrypted() throws Exception {
        // Only a round trip is checked, so a change made to both encrypt and decrypt together
        // still passes.
        byte[] key = SealedRecord.interleave(SealedRecord.computeDigest("1234".getBytes()),
                SealedRecord.computeDigest("secret".getBytes()));
        byte[] plain = "Widefield".getBytes();
        assertArrayEquals(plain, SealedRecord.decrypt(key, SealedRecord.encrypt(key, plain)));
    }
}
