/*
 * Keeps the app's data in MIDP record stores: four stores of encrypted entries, one for each kind
 * of entry, and a Usage store of settings records at fixed ids. initStores must run first so that
 * every store exists and holds its header. loadAll then decrypts each store through readRecords
 * and loadObjects into the matching slot of records. addObject, updateObject and deleteObject each
 * open, change and close a store per call, and find entries by the record id kept on each Record.
 * The Usage methods work on records 1 to 5 by id: the marker goes through SealedRecord with the
 * caller's key, while the PIN digest and counters are plain bytes.
 */
package app.store;

import app.vault.seal.SealedRecord;
import app.vault.model.BankAccount;
import app.vault.model.Card;
import app.vault.model.Login;
import app.vault.model.Record;
import app.vault.model.SecureNote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
   /**
    * Indexed like storeNames and recordTypes: slot i holds the loaded entries of store
    * storeNames[i], built as instances of recordTypes[i]'s class. All four Vectors stay empty
    * until loadAll replaces them.
    */
   public Vector[] records = new Vector[4];
   public String[] storeNames;
   /**
    * Used only for their classes; loadObjects makes a fresh instance of the same class for each
    * stored entry.
    */
   public Record[] recordTypes;
   public static byte[] digits = new byte[]{48, 49, 50};

   public RecordStorage() {
      this.records[0] = new Vector();
      this.records[1] = new Vector();
      this.records[2] = new Vector();
      this.records[3] = new Vector();
      this.storeNames = new String[4];
      this.storeNames[0] = "CreditCards";
      this.storeNames[1] = "BankAccounts";
      this.storeNames[2] = "LoginDetails";
      this.storeNames[3] = "General";
      this.recordTypes = new Record[4];
      this.recordTypes[0] = new Card();
      this.recordTypes[1] = new BankAccount();
      this.recordTypes[2] = new Login();
      this.recordTypes[3] = new SecureNote();
   }

   /**
    * Each slot gets a new Vector. An exception from one store stops the loop, so earlier slots are
    * already replaced and later ones keep their old contents.
    */
   public void loadAll(byte[] key) throws Exception {
      for(int i = 0; i < 4; ++i) {
         this.records[i] = this.loadObjects(key, this.storeNames[i], this.recordTypes[i]);
      }

   }

   public void reset() {
   }

   /**
    * DataOutputStream writes the long as 8 big-endian bytes, so 0L gives eight zero bytes.
    */
   public byte[] encodeLong(long value) throws Exception {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeLong(value);
      dos.close();
      return baos.toByteArray();
   }

   /**
    * Reads only the first 8 bytes; a shorter array makes readLong throw.
    */
   public long decodeLong(byte[] data) throws Exception {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      long value = dis.readLong();
      dis.close();
      return value;
   }

   /**
    * In a newly created "Usage" store the five adds get ids 1 to 5: a '2' flag, two zero counters,
    * a 20-byte PIN digest slot and a 20-byte marker slot that other methods address by id.
    */
   public void initStores() throws Exception {
      byte[] buffer = new byte[1];
      RecordStore store = RecordStore.openRecordStore("Usage", true);
      // Seeding happens only on an empty store, so settings written later survive a restart.
      if (store.getNumRecords() == 0) {
         buffer[0] = digits[2];
         store.addRecord(buffer, 0, 1);
         buffer[0] = 0;
         store.addRecord(buffer, 0, 1);
         store.addRecord(buffer, 0, 1);
         byte[] pinDigest = new byte[20];
         store.addRecord(pinDigest, 0, pinDigest.length);
         byte[] marker = new byte[20];
         store.addRecord(marker, 0, marker.length);
      }

      store.closeRecordStore();
      this.ensureStore(this.storeNames[0]);
      this.ensureStore(this.storeNames[1]);
      this.ensureStore(this.storeNames[2]);
      this.ensureStore(this.storeNames[3]);
   }

   public void deleteStore(String name) throws Exception {
      RecordStore.deleteRecordStore(name);
   }

   public void ensureStore(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // In a new store this header gets id 1, which readRecords skips, so data entries start at id
      // 2.
      if (store.getNumRecords() == 0) {
         byte[] header = this.encodeLong(0L);
         store.addRecord(header, 0, header.length);
      }

      store.closeRecordStore();
   }

   public Vector readRecords(byte[] key, String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      Vector result = new Vector();
      // With no filter or comparator the order depends on the implementation. The do-while reads
      // an id before testing hasNextElement, so the store must not be empty; ensureStore's header
      // makes sure of that.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int recordId = -1;
      int index = 0;
      boolean prepend = true;

      // Record 1 is the store header; if it is enumerated first the rest is kept in order, otherwise reversed
      try {
         do {
            recordId = enumeration.nextRecordId();
            if (recordId == 1 && index == 0) {
               prepend = false;
            }

            if (recordId != 1) {
               byte[] sealed = store.getRecord(recordId);
               byte[] plain = SealedRecord.decrypt(key, sealed);
               // Example: ids 1,2,3 give [2,3]; ids 3,2,1 leave prepend true and insert 3, then 2,
               // at the front, which also gives [2,3].
               if (prepend) {
                  result.insertElementAt(plain, 0);
               } else {
                  result.addElement(plain);
               }
            }

            ++index;
         } while(enumeration.hasNextElement());
      } finally {
         // Closing in finally also covers a failed decrypt or getRecord.
         store.closeRecordStore();
      }
      return result;
   }

   public Vector loadObjects(byte[] key, String name, Record prototype) throws Exception {
      Vector raw = this.readRecords(key, name);
      Vector objects = new Vector();
      int size = raw.size();

      for(int i = 0; i < size; ++i) {
         // Each Record class needs a public no-argument constructor; the output keeps the order
         // that readRecords returned.
         Record record = (Record)prototype.getClass().newInstance();
         record.fromBytes((byte[])raw.elementAt(i));
         objects.addElement(record);
      }

      return objects;
   }

   public void addObject(byte[] key, String name, Record record) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // The id is read before addRecord, so it equals the id the record is stored under;
      // updateObject and deleteObject rely on getRecordId returning it.
      record.setRecordId(store.getNextRecordID());
      byte[] data = record.toBytes();
      data = SealedRecord.encrypt(key, data);
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
   }

   /**
    * setRecord overwrites the entry at the id that addObject stored, so the Record must come from
    * loadObjects or addObject.
    */
   public void updateObject(byte[] key, String name, Record record) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      int recordId = record.getRecordId();
      byte[] data = record.toBytes();
      data = SealedRecord.encrypt(key, data);
      store.setRecord(recordId, data, 0, data.length);
      store.closeRecordStore();
   }

   public void deleteObject(byte[] key, String name, Record record) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // Only the stored entry is removed; the Vector in records still holds the Record.
      store.deleteRecord(record.getRecordId());
      store.closeRecordStore();
   }

   /**
    * Any failure to open, read or decrypt record 5 returns false, so a wrong key or the zero slot
    * from initStores gives false, either through an exception or a mismatch.
    */
   public boolean isActivated(byte[] key) throws Exception {
      String marker = "NO";

      try {
         marker = this.readMarker(key);
      } catch (Exception e) {
         return false;
      }

      return "Widefield".equals(marker);
   }

   public void markActivated(byte[] key) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      String marker = "Widefield";
      byte[] data = SealedRecord.encrypt(key, marker.getBytes());
      // setRecord replaces the 20-byte slot from initStores whole, so record 5 can change length
      // here.
      store.setRecord(5, data, 0, data.length);
      store.closeRecordStore();
   }

   public String readMarker(byte[] key) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      byte[] data = store.getRecord(5);
      // The store is closed before decrypting, so a decrypt failure does not leave it open.
      store.closeRecordStore();
      data = SealedRecord.decrypt(key, data);
      // trim removes surrounding whitespace before comparing.
      return (new String(data)).trim();
   }

   public byte[] readPinDigest() throws Exception {
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      // Read and saved as given, without SealedRecord.
      byte[] data = store.getRecord(4);
      store.closeRecordStore();
      return data;
   }

   public byte readByteAt(int recordId) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      byte[] data = store.getRecord(recordId);
      store.closeRecordStore();
      // Only the first byte of the record is returned.
      return data[0];
   }

   public void writeByteAt(int recordId, byte value) throws Exception {
      byte[] data = new byte[]{value};
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      store.setRecord(recordId, data, 0, 1);
      store.closeRecordStore();
   }

   public void savePinDigest(byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Usage", false);
      store.setRecord(4, data, 0, data.length);
      store.closeRecordStore();
   }

   public void bumpCounterTwo() throws Exception {
      // Counter in record 2. byteValue keeps the low 8 bits, so 127 plus one wraps to -128.
      byte current = this.readByteAt(2);
      Integer next = new Integer(current + 1);
      this.writeByteAt(2, next.byteValue());
      // Only the bump that reaches exactly 3 writes digits[1] into record 1; later bumps leave
      // record 1 alone.
      if (next.intValue() == 3) {
         this.writeByteAt(1, digits[1]);
      }

   }

   public void bumpCounterThree() throws Exception {
      byte current = this.readByteAt(3);
      Integer next = new Integer(current + 1);
      this.writeByteAt(3, next.byteValue());
      // Same rule as bumpCounterTwo, but for record 3 and a threshold of 10.
      if (next.intValue() == 10) {
         this.writeByteAt(1, digits[1]);
      }

   }

   /**
    * Only counter two has a reset, and record 1 is left unchanged.
    */
   public void resetCounterTwo() throws Exception {
      this.writeByteAt(2, (byte) 0);
   }
}
