package app.vault.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SecureNote extends Record {

    public int type = -1;

    public String key = "";

    public String note = "";

    public String describe() {
        return note;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public String getKey() {
        return key;
    }

    public boolean equals(Object obj) {
        return obj instanceof SecureNote && ((SecureNote) obj).key.equals(this.key);
    }

    public byte[] toBytes() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(type);
        dout.writeUTF(key);
        dout.writeUTF(note);
        dout.close();
        return bout.toByteArray();
    }

    public void fromBytes(byte[] input) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(input);
        DataInputStream din = new DataInputStream(bin);
        readFields(din);
        din.close();
    }

    public void readFields(DataInputStream din) throws Exception {
        type = din.readInt();
        key = din.readUTF();
        note = din.readUTF();
    }

}
