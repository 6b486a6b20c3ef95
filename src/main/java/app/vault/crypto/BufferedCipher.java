package app.vault.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A PKCS#7 padded buffered block cipher keyed straight from bytes.
 */
public final class BufferedCipher extends PaddedBufferedBlockCipher {

    public BufferedCipher(BlockCipher engine) {
        super(engine);
    }

    /**
     * Keys the cipher with the first 24 bytes of key: Triple DES's 168-bit key.
     */
    public void init(boolean forEncryption, byte[] key) {
        init(forEncryption, new KeyParameter(key, 0, 24));
    }
}
