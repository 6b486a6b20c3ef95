/*
 * Abstract base for the vault entry types: each keeps an int record id and a string key,
 * round-trips through bytes, and describes itself as text.
 */
package app.vault.model;

import java.io.DataInputStream;

public abstract class Record {

    public abstract void setRecordId(int recordId);

    public abstract int getRecordId();

    public abstract void fromBytes(byte[] input) throws Exception;

    public abstract byte[] toBytes() throws Exception;

    public abstract void readFields(DataInputStream din) throws Exception;

    public abstract String getKey();

    public abstract String describe();

}
