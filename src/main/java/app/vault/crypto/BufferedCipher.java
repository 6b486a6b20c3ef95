package app.vault.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A PKCS#7 padded buffered block cipher keyed straight from bytes.
 */
public final class BufferedCipher extends PaddedBufferedBlockCipher {

    /** Triple DES takes a 168-bit key in 24 bytes. */
    private static final int KEY_LENGTH = 24;

    public BufferedCipher(BlockCipher engine) {
        super(engine);
    }

    /**
     * Keys the cipher with the first 24 bytes of key.
     */
    public void init(boolean forEncryption, byte[] key) {
        init(forEncryption, new KeyParameter(key, 0, KEY_LENGTH));
    }
}
