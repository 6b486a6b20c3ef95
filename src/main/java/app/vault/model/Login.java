/*
 * Holds one login entry (label, user name, password, URL, note) keyed by a string. It serializes
 * the entry with Data streams as an int id followed by six writeUTF strings. fromBytes wraps the
 * array and delegates to readFields, which must read in the order toBytes writes.
 */
package app.vault.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Login extends Record {

    public int recordId = -1;

    public String key = "";

    public String label = "";

    public String userName = "";

    public String password = "";

    public String url = "";

    public String note = "";

    /**
     * Builds a multi-line view of user name, password, URL and note; label, key and id are left
     * out.
     */
    public String describe() {
        StringBuffer buf = new StringBuffer("UserName: ");
        buf.append(userName);
        buf.append("\nPassword: ");
        buf.append(password);
        buf.append("\nURL: ");
        buf.append(url);
        buf.append("\nNote: ");
        buf.append(note);
        return buf.toString();
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Two logins are equal when their keys match, whatever the other fields hold.
     */
    public boolean equals(Object obj) {
        return obj instanceof Login && ((Login) obj).key.equals(this.key);
    }

    public byte[] toBytes() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(recordId);
        dout.writeUTF(key);
        dout.writeUTF(label);
        dout.writeUTF(userName);
        dout.writeUTF(password);
        dout.writeUTF(url);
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

    /**
     * Reads from whatever stream it is given, so a caller can decode from a stream positioned at a
     * record's start; short input throws EOFException partway.
     */
    public void readFields(DataInputStream din) throws Exception {
        recordId = din.readInt();
        key = din.readUTF();
        label = din.readUTF();
        userName = din.readUTF();
        password = din.readUTF();
        url = din.readUTF();
        note = din.readUTF();
    }

}
