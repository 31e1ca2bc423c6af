/*
 * Keeps one SaveData as record 1 of an RMS record store named from the game type, character, stage
 * and version. saveRecord and loadRecord write and read the same field order, and the fields after
 * the version are present only when the stored version is below the version argument. Every
 * failure is printed and turns into a null result or a skipped write, and the store is closed in
 * finally after each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
	private static RecordStore openStore(String gameType, String characterName, String stageName, String gameMode, int version) {
		String recordName = recordName(gameType, characterName, stageName, gameMode, version);
		RecordStore result = null;

		try {
			// Creates the store if it is missing and, with AUTHMODE_ANY and writable set to true,
			// lets other MIDlet suites write to it; any exception, such as one for a name over the
			// 32-character RMS limit, yields null.
			result = RecordStore.openRecordStore(recordName, true, RecordStore.AUTHMODE_ANY, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public static final String recordName(String gameType, String characterName, String stageName, String gameMode, int version) {
		String stageCode = stageName;

		// A null or empty stage becomes 00, so type a, character b, an empty stage and version 3
		// give dcnab003.
		if (stageCode == null || stageCode.length() == 0) {
			stageCode = "00";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("dcn").append(gameType).append(characterName).append(stageCode).append(version);
		return buffer.toString();
	}

	public static final SaveData loadRecord(String gameType, String characterName, String stageName, String gameMode, int version) {
		RecordStore recordStore = openStore(gameType, characterName, stageName, gameMode, version);

		if (recordStore == null) {
			return null;
		}

		try {
			// An empty store means nothing has been saved yet.
			if (recordStore.getNumRecords() == 0) {
				return null;
			}

			// Record IDs start at 1, and saveRecord adds a record only when the store is empty, so
			// the data sits in record 1.
			int recordSize = recordStore.getRecordSize(1);
			byte[] recordBytes = new byte[recordSize];
			int len = recordStore.getRecord(1, recordBytes, 0);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(recordBytes, 0, len);
			DataInputStream dataInput = new DataInputStream(byteInput);
			SaveData data = new SaveData();

			data.version = dataInput.readInt();

			// The fields after the version are read only when the stored version is below the given
			// one, matching the order saveRecord writes them.
			if (data.version < version && recordBytes.length > 4) {
				data.number = dataInput.readInt();
				data.text = dataInput.readUTF();
				data.detail = dataInput.readUTF();
				data.note = dataInput.readUTF();
				data.count = dataInput.readInt();
				data.key = dataInput.readUTF();
				data.value = dataInput.readUTF();
				data.enabled = dataInput.readBoolean();
				data.total = dataInput.readInt();
				data.time = dataInput.readLong();
			}

			byteInput.close();
			dataInput.close();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static final void saveRecord(SaveData data, String gameType, String characterName, String stageName, String gameMode, int version) {
		RecordStore recordStore = openStore(gameType, characterName, stageName, gameMode, version);

		if (recordStore == null) {
			return;
		}

		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);

			// The version is always written first; loadRecord reads it before deciding whether
			// more fields follow.
			dataOutput.writeInt(data.version);

			if (data.version < version) {
				dataOutput.writeInt(data.number);
				dataOutput.writeUTF(data.text);
				dataOutput.writeUTF(data.detail);
				dataOutput.writeUTF(data.note);
				dataOutput.writeInt(data.count);
				dataOutput.writeUTF(data.key);
				dataOutput.writeUTF(data.value);
				dataOutput.writeBoolean(data.enabled);
				dataOutput.writeInt(data.total);
				dataOutput.writeLong(data.time);
			}

			byte[] outputBytes = byteOutput.toByteArray();

			// The first save adds record 1, and later saves overwrite it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(outputBytes, 0, outputBytes.length);
			} else {
				recordStore.setRecord(1, outputBytes, 0, outputBytes.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}
}
