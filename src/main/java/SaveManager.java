/*
 * Saves and loads single boolean settings from GameFlags in MIDP record stores, with one store per
 * name. Saving serialises the flag that matches the name into a byte array and overwrites record
 * recordId. An empty store first gets a one-byte record so that the overwrite has a target.
 * Loading fetches that record and reads the flag back by the same name. Exceptions are printed and
 * reported as false, and every opened store is closed in finally.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {


    /**
     * Picks the field to write by exact name match, and recordId plays no part in the choice. Any
     * other name returns null.
     */
    private static byte[] writeRecord(String recordName, int recordId, ByteArrayOutputStream byteArrayOutputStream, DataOutputStream dataOutputStream) throws Exception {
        byte[] record = null;
        if (recordName.equals("GuJianQiXia_DOUBLE_EXP")) {  // 双倍经验
            dataOutputStream.writeBoolean(GameFlags.doubleExp);

            record = byteArrayOutputStream.toByteArray();
        } else if (recordName.equals("GuJianQiXia_ACTIVE_STRORY")) {   // 活动任务
            dataOutputStream.writeBoolean(GameFlags.activeStory);

            record = byteArrayOutputStream.toByteArray();
        }

        return record;
    }

    /**
     * An unknown name reads nothing and still returns true, so loadRecord reports success.
     */
    private static boolean readRecord(String recordName, int recordId, DataInputStream data) throws Exception {
        if (recordName.equals("GuJianQiXia_DOUBLE_EXP")) {  // 双倍经验
            GameFlags.doubleExp = data.readBoolean();
        } else if (recordName.equals("GuJianQiXia_ACTIVE_STRORY")) {    // 活动任务
            GameFlags.activeStory = data.readBoolean();
        }

        return true;
    }

    /**
     * Opening with create set to true makes a missing store. For a new store, the id returned by
     * addRecord replaces recordId. If the store already holds records but has no record with that
     * id, setRecord throws and this returns false. A null byte array, as writeRecord returns for
     * an unknown name, throws here and also gives false.
     */
    private static boolean storeRecordBytes(String recordName, int recordId, byte[] recordBytes) {

        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore(recordName, true)) == null) {
                return false;
            }
            if (recordStore.getNumRecords() <= 0) {
                // Adds a one-byte record, so that setRecord below overwrites an existing record
                // instead of failing on an empty store.
                recordId = recordStore.addRecord(new byte[]{0}, 0, 1);
            }
            recordStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeStore(recordStore);
        }
    }

    private static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the store holds fewer records than recordId.
     */
    private static byte[] fetchRecordBytes(String recordName, int recordId) {

        RecordStore recordStore = null;
        try {
            // Because create is true, loading a name that was never saved creates an empty store.
            // That store has 0 records, and 0 < 1, so loading record 1 returns null.
            if ((recordStore = RecordStore.openRecordStore(recordName, true)) == null
                    || recordStore.getNumRecords() < recordId) {
                return null;
            }
            return recordStore.getRecord(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(recordStore);
        }
        return null;
    }

    /**
     * False when the record could not be written.
     */
    public static final boolean saveRecord(String recordName, int recordId) {

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] data = writeRecord(recordName, recordId, byteArrayOutputStream, new DataOutputStream(byteArrayOutputStream));
            // The buffer is closed only after storeRecordBytes has copied the bytes out.
            boolean stored = storeRecordBytes(recordName, recordId, data);
            byteArrayOutputStream.close();
            return stored;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final boolean loadRecord(final String recordName, int recordId) {

        try {
            byte[] recBytes;
            // Null means nothing stored, or a failure while reading the store, and is reported as
            // false without touching GameFlags.
            if ((recBytes = fetchRecordBytes(recordName, recordId)) == null) {
                return false;
            }
            final DataInputStream data = new DataInputStream(new ByteArrayInputStream(recBytes));
            readRecord(recordName, recordId, data);
            data.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every named slot uses record 1, the first record a store can hold.
     */
    public static final void saveSlot(String name) {
        saveRecord(name, 1);
    }

    public static final void loadSlot(String name) {
        loadRecord(name, 1);
    }
}
