package app.vault.model;

import java.io.DataInputStream;

public abstract class Record {

    public abstract void setType(int type);

    public abstract int getType();

    public abstract void fromBytes(byte[] input) throws Exception;

    public abstract byte[] toBytes() throws Exception;

    public abstract void readFields(DataInputStream din) throws Exception;

    public abstract String getKey();

    public abstract String describe();

}
