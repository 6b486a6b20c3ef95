/*
 * Seals a byte payload in two layers of triple-DES with a SHA-1 check value, and opens it again.
 * pack encrypts the payload with secret, hashes secret plus the serialized body, appends the
 * 20-byte digest and encrypts the whole with key. unpack reverses these steps and, when asked,
 * checks the digest before decrypting the payload. One static cipher and digest are shared, and
 * the static synchronized methods hold the class lock while using them; instance streams build a
 * payload (openWriter, then closeStreams) or read one (openReader).
 */
package app.vault.seal;

import app.vault.sha1.Sha1Digest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class SealedRecord {

    /**
     * Shared by every caller; the synchronized static methods hold the class lock while they use
     * it.
     */
    private static Sha1Digest digest = null;

    private static PaddedBufferedBlockCipher cipher = null;

    static {
        try {
            digest = new Sha1Digest();
            cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        } catch (Exception e) {

        }
    }

    /**
     * Resets and hands out the shared instance itself, so the caller's later updates run outside
     * the class lock.
     */
    public synchronized static Sha1Digest getDigest() {
        digest.reset();
        return digest;
    }

    public synchronized static byte[] computeDigest(byte[] bytes) {

        digest.reset();
        digest.update(bytes, 0, bytes.length);
        byte[] digestBytes = new byte[Sha1Digest.DIGEST_LENGTH];
        digest.finish(digestBytes, 0);
        return digestBytes;
    }

    public static final short TYPE_ONE = 1;

    public static final short TYPE_TWO = 2;

    public static final short TYPE_THREE = 3;

    public static final short TYPE_FOUR = 4;

    public static final short TYPE_FIVE = 5;

    public static final short TYPE_SIX = 6;

    public static final short TYPE_SEVEN = 7;

    /**
     * Not part of the packed bytes; unpack sets it from its argument.
     */
    public short type;

    public long createdAt;

    public String clientId;

    public long updatedAt;

    public int dataLength;

    public byte[] data;

    private ByteArrayOutputStream writeBuffer;

    public DataOutputStream writer;

    private ByteArrayInputStream readBuffer;

    public DataInputStream reader;

    /**
     * Bytes written to writer reach data and dataLength only when closeStreams runs.
     */
    public void openWriter() {
        writeBuffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(writeBuffer);
    }

    /**
     * Reads from the current data array, so data must already be set, for example by unpack.
     */
    public void openReader() {
        readBuffer = new ByteArrayInputStream(data);
        reader = new DataInputStream(readBuffer);
    }

    /**
     * Closing the writer before toByteArray flushes it; both stream pairs are then dropped so the
     * next open starts fresh.
     */
    public void closeStreams() throws Exception {
        if (writer != null) {
            writer.close();
            data = writeBuffer.toByteArray();
            dataLength = data.length;
        }
        writeBuffer = null;
        writer = null;
        if (reader != null) {
            reader.close();
        }
        readBuffer = null;
        reader = null;
    }

    public synchronized static byte[] decrypt(byte[] key, byte[] input)
            throws Exception {

        cipher.reset();
        // Only the first DES_EDE_KEY_LENGTH bytes of key are used.
        cipher.init(false, new KeyParameter(key, 0, DESedeParameters.DES_EDE_KEY_LENGTH));

        // getOutputSize is an upper bound; doFinal strips the padding, so dataLen can be shorter
        // and the plaintext is copied into an array of exactly that length.
        byte[] buf = new byte[cipher.getOutputSize(input.length)];
        int dataLen = cipher.processBytes(input, 0, input.length, buf, 0);
        dataLen += cipher.doFinal(buf, dataLen);

        byte[] plain = new byte[dataLen];
        System.arraycopy(buf, 0, plain, 0, dataLen);
        return plain;
    }

    public synchronized static SealedRecord unpack(short type, byte[] key,
            byte[] secret, byte[] input, boolean decipherData) throws Exception {

        SealedRecord rec = new SealedRecord();
        digest.reset();
        // Once key removes the outer layer, the stream yields clientId, createdAt, updatedAt,
        // dataLength, the data and the 20-byte digest, in the order pack wrote them.
        byte[] buf = decrypt(key, input);
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bis);

        rec.clientId = dis.readUTF();
        rec.createdAt = dis.readLong();
        rec.updatedAt = dis.readLong();
        rec.dataLength = dis.readInt();

        rec.data = new byte[rec.dataLength];
        dis.read(rec.data, 0, rec.dataLength);

        byte[] readDigest = new byte[Sha1Digest.DIGEST_LENGTH];
        dis.read(readDigest, 0, Sha1Digest.DIGEST_LENGTH);

        // When decipherData is false the digest is read but not checked, and data stays encrypted
        // under secret.
        if (decipherData) {
            // check the stored digest before decrypting the payload
            digest.update(secret, 0, secret.length);
            byte[] bytes = serializeBody(rec);
            digest.update(bytes, 0, bytes.length);

            byte[] digestBytes = new byte[Sha1Digest.DIGEST_LENGTH];
            digest.finish(digestBytes, 0);

            verifyDigests(readDigest, digestBytes);

            rec.data = decrypt(secret, rec.data);
            rec.dataLength = rec.data.length;
        }
        rec.type = type;
        return rec;
    }

    /**
     * Produces the exact bytes the digest covers; pack and unpack both call it so the check value
     * is computed over identical input.
     */
    private static byte[] serializeBody(SealedRecord record) throws Exception {

        if (record.clientId == null) {
            throw new Exception("Client Id not set");
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeUTF(record.clientId);
        dos.writeLong(record.createdAt);
        dos.writeLong(record.updatedAt);

        dos.writeInt(record.dataLength);
        dos.write(record.data, 0, record.dataLength);

        dos.close();
        return bos.toByteArray();
    }

    public synchronized static byte[] encrypt(byte[] key, byte[] input)
            throws Exception {

        cipher.reset();
        cipher.init(true, new KeyParameter(key, 0, DESedeParameters.DES_EDE_KEY_LENGTH));

        byte[] buf = new byte[cipher.getOutputSize(input.length)];
        int dataLen = cipher.processBytes(input, 0, input.length, buf, 0);
        dataLen += cipher.doFinal(buf, dataLen);

        return buf;
    }

    public synchronized static byte[] pack(byte[] key, byte[] secret,
            SealedRecord record) throws Exception {

        // encrypt the data bytes
        record.data = encrypt(secret, record.data);
        // record is changed in place, and dataLength must hold the encrypted length before
        // serializeBody writes it.
        record.dataLength = record.data.length;

        // compute digest
        digest.reset();
        digest.update(secret, 0, secret.length);
        byte[] bytes = serializeBody(record);
        digest.update(bytes, 0, bytes.length);
        byte[] digestBytes = new byte[Sha1Digest.DIGEST_LENGTH];
        digest.finish(digestBytes, 0);

        // Output is body then digest: a 40-byte body yields 60 bytes before the outer encryption
        // with key.
        byte[] outBytes = new byte[bytes.length + digestBytes.length];
        System.arraycopy(bytes, 0, outBytes, 0, bytes.length);
        System.arraycopy(digestBytes, 0, outBytes, bytes.length,
                digestBytes.length);

        return encrypt(key, outBytes);
    }

    public static void verifyDigests(byte[] read, byte[] computed)
            throws Exception {
        for (int i = 0; i < Sha1Digest.DIGEST_LENGTH; i++) {
            if (read[i] != computed[i]) {
                throw new Exception("Digests differ");
            }
        }
    }

    // utility method which interleaves two byte arrays
    public static byte[] interleave(byte[] buf1, byte[] buf2) {
        // Pairs element i of each array, so [1,2] and [3,4] give [1,3,2,4]; buf2 is read only up
        // to buf1.length.
        byte[] buf = new byte[buf1.length + buf2.length];

        int offset = 0;

        for (int i = 0; i < buf1.length; i++) {
            buf[offset++] = buf1[i];
            buf[offset++] = buf2[i];
        }
        return buf;
    }

}
