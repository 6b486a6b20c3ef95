/*
 * Holds one bank account entry as public string fields plus a record id, and turns it to and from
 * a flat byte array through a DataOutputStream and DataInputStream pair. toBytes and readFields
 * must keep the same field order, and fromBytes only wraps the array and hands it to readFields.
 */
package app.vault.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BankAccount extends Record {

    /**
     * Stays -1 until setRecordId or readFields assigns a value.
     */
    public int recordId = -1;

    public String key = "";

    public String accountNumber = "";

    public String sortCode = "";

    public String pin = "";

    public String note = "";

    public String describe() {
        StringBuffer buf = new StringBuffer("AccNo: ");
        buf.append(accountNumber);
        buf.append("\nSortCode: ");
        buf.append(sortCode);
        buf.append("\nPIN: ");
        buf.append(pin);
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
     * Equality rests on key alone, so two accounts with different numbers but the same key are
     * equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof BankAccount && ((BankAccount) obj).key.equals(this.key);
    }

    /**
     * Layout is a 4-byte big-endian id followed by five writeUTF strings, each a 2-byte length
     * plus modified UTF-8; a string over 65535 encoded bytes makes writeUTF throw.
     */
    public byte[] toBytes() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(recordId);
        dout.writeUTF(key);
        dout.writeUTF(accountNumber);
        dout.writeUTF(sortCode);
        dout.writeUTF(pin);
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
        recordId = din.readInt();
        key = din.readUTF();
        accountNumber = din.readUTF();
        sortCode = din.readUTF();
        pin = din.readUTF();
        note = din.readUTF();
    }

}
