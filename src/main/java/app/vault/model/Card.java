/*
 * Holds one payment card entry, with the expiry kept as epoch milliseconds, and converts it to and
 * from bytes with Data streams. toBytes and readFields share one field order, in which the expiry
 * sits as an 8-byte long between the card number and the PIN. describe shows the expiry through
 * formatExpiry as a two-digit month and year.
 */
package app.vault.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public final class Card extends Record {

    public int recordId = -1;

    public String key = "";

    public String cardNumber = "";

    /**
     * Epoch milliseconds; the -1 default is formatted by formatExpiry like any other instant.
     */
    public long expiry = -1;

    public String pin = "";

    public String name = "";

    public String note = "";

    public String describe() {
        StringBuffer buf = new StringBuffer("CardNo: ");
        buf.append(cardNumber);
        buf.append("\nExpires: ");
        buf.append(formatExpiry(expiry));
        buf.append("\nName: ");
        buf.append(name);
        buf.append("\nPIN: ");
        buf.append(pin);
        buf.append("\nNote: ");
        buf.append(note);
        return buf.toString();
    }

    /**
     * Reads month and year in the default time zone and zero-pads each to two digits. A zero-based
     * MONTH of 2 becomes 3 and prints as 03, and a year whose value mod 100 is 5 prints as 05,
     * giving 03/05.
     */
    public static String formatExpiry(long date) {
        StringBuffer buf = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        int month = cal.get(Calendar.MONTH) + 1;
        if (month < 10)
            buf.append("0");
        buf.append(month);
        buf.append("/");
        int year = cal.get(Calendar.YEAR) % 100;
        if (year < 10)
            buf.append("0");
        buf.append(year);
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
     * Compares keys only; expiry, number and PIN play no part.
     */
    public boolean equals(Object obj) {
        return obj instanceof Card && ((Card) obj).key.equals(this.key);
    }

    public byte[] toBytes() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(recordId);
        dout.writeUTF(key);
        dout.writeUTF(cardNumber);
        dout.writeLong(expiry);
        dout.writeUTF(pin);
        dout.writeUTF(name);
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
     * Input shorter than the seven fields throws EOFException partway, after the earlier fields
     * have already been overwritten.
     */
    public void readFields(DataInputStream din) throws Exception {
        recordId = din.readInt();
        key = din.readUTF();
        cardNumber = din.readUTF();
        expiry = din.readLong();
        pin = din.readUTF();
        name = din.readUTF();
        note = din.readUTF();
    }

}
