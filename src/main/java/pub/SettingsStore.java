/*
 * Keeps user settings in the record store named glsave as 15 fixed records: 1 sound, 2 remember
 * login, 3 account, 4 password, 5 to 7 server and room keys, 8 to 10 and 14 flags, 11, 12 and 15
 * four-byte ints, 13 login server data. open must run first: it seeds the records with defaults or
 * loads them into public fields and into matching saved* snapshots. save and saveRecord then
 * rewrite only records whose field differs from its snapshot.
 */
package pub;

import javax.microedition.rms.RecordStore;

final public class SettingsStore {
	private RecordStore store = null;
	private static final String storeName = new String("glsave");
	public static boolean soundEnabled = true;
	public boolean rememberLogin = true;
	private byte[] accountName = null;
	private byte[] password = null;
	public byte[] loginServerKey = null;
	public byte[] gameServerKey = null;
	public byte[] roomKey = null;
	public boolean optionA = true;
	public boolean autoStart = false;
	public boolean chatEnabled = true;
	public int loginServerCount = 0;
	public int optionE = 0;
	public byte[] loginServerData = null;
	public boolean optionF = true;
	public int optionG = 0;
	/**
	 * Values as last read from or created in the store; save compares the live fields against
	 * these to skip unchanged records.
	 */
	private boolean savedSoundEnabled = true;
	private boolean savedRememberLogin = true;
	private byte[] savedAccountName = null;
	private byte[] savedPassword = null;
	private byte[] savedLoginServerKey = null;
	private byte[] savedGameServerKey = null;
	private byte[] savedRoomKey = null;
	private boolean savedOptionA = false;
	private boolean savedAutoStart = false;
	private boolean savedChatEnabled = true;
	private int savedLoginServerCount = 0;
	private int savedOptionE = 0;
	private byte[] savedLoginServerData = null;
	private boolean savedOptionF = true;
	public long saveStartTime;
	public long saveEndTime;
	private String accountCache = null;
	private String passwordCache = null;

	/**
	 * Opens without creating, so it returns true only when the store already exists; the handle is
	 * closed again at once and any error counts as false.
	 */
	public static final boolean isStoreAvailable() {
		try {
			RecordStore opened = RecordStore.openRecordStore(storeName, false);
			if (null != opened) {
				opened.closeRecordStore();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	final public boolean open() {
		
		boolean isNew = true;
		
		if (null == store) {
			try {
				store = RecordStore.openRecordStore(storeName, true);

				// A store with no records is treated as a first run and seeded; any other count is
				// read as the full 15-record layout.
				isNew = store.getNumRecords() == 0;

				if (isNew) {

					// default values for records 1 to 15
					byte[] data;
					// One 4-byte buffer supplies every default: single-byte records take data[0],
					// int records take all four zero bytes. On a fresh store the ids come out as 1
					// to 15 in add order, matching the ids read in the else branch.
					data = new byte[4]; 

					data[3] = 0;
					data[2] = 0;
					data[1] = 0;
					data[0] = 1;
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);

					data[0] = 0;
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);
					store.addRecord(data, 0, 1);

					data[0] = 1;
					store.addRecord(data, 0, 1);

					data[0] = 0;
					store.addRecord(data, 0, 4);
					store.addRecord(data, 0, 4);
					store.addRecord(data, 0, 1);
					data[0] = 1;
					store.addRecord(data, 0, 1);
					data[0] = 0;
					store.addRecord(data, 0, 4);


					{
						// Every byte-array field and its snapshot point at one shared single-byte
						// zero array; setAccountName and setPassword replace their array rather
						// than write into it.
						byte[] k = new byte[1];
						k[0] = 0;
						savedAccountName = (k);
						accountName = (k);
						savedPassword = (k);
						password = (k);
						savedLoginServerKey = (k);
						loginServerKey = (k);
						savedGameServerKey = (k);
						gameServerKey = (k);
						savedRoomKey = (k);
						roomKey = (k);
						savedLoginServerData = (k);
						loginServerData = (k);
					}


				} else {
					byte[] data;
					data = new byte[4];

					{
						soundEnabled = savedSoundEnabled = readBoolean(1, data);
						rememberLogin = savedRememberLogin = readBoolean(2, data);
						accountName = (store.getRecord(3));
						// Byte records get an independent copy as snapshot, so later changes to
						// the live array still show up as differences in save.
						savedAccountName = copyBytes(accountName);
						password = (store.getRecord(4));
						savedPassword = copyBytes(password);
						loginServerKey = (store.getRecord(5));
						savedLoginServerKey = copyBytes(loginServerKey);
						gameServerKey = (store.getRecord(6));
						savedGameServerKey = copyBytes(gameServerKey);
						roomKey = (store.getRecord(7));
						savedRoomKey = copyBytes(roomKey);
						optionA = savedOptionA = readBoolean(8, data);
						autoStart = savedAutoStart = readBoolean(9, data);
						chatEnabled = savedChatEnabled = readBoolean(10, data);
						loginServerCount = savedLoginServerCount = readIntRecord(11, data);
						optionE = savedOptionE = readIntRecord(12, data);
						loginServerData = (store.getRecord(13));
						savedLoginServerData = copyBytes(loginServerData);
						optionF = savedOptionF = readBoolean(14, data);
						optionG = readIntRecord(15, data);
					}
				}
			} catch (Exception e) {
				// isNew is still true if openRecordStore itself threw, so that case gets the
				// message about the file failing to open; a failure while loading gets the one
				// saying saved details such as username and password are unusable. Either way the
				// program carries on without stored settings.
				if (isNew) {
					Util.showInfo(
							null,
							"打开记录文件失败,没有记录文件我们的程序也能正常运行,只是不能保存信息,为了更好的使用请保证你的手机有至少2k的剩余存储空间.");
				} else {
					Util.showInfo(null,
							"读取记录文件失败,程序能正常运行,只是您保存的信息(如:用户名密码)不能用了.");

				}
				return false;
			}
		}

		return true;

	}

	/**
	 * Any non-zero first byte means true; a read error gives false rather than throwing.
	 */
	private final boolean readBoolean(int recordId, byte[] data) {
		boolean val = false;
		try {
			store.getRecord(recordId, data, 0);
		} catch (Exception e) {
			return false;
		}
		if (data[0] != 0) {
			val = true;
		}
		return val;
	}

	private final int readIntRecord(int recordId, byte[] data) 
	{
		int val = 0;
		try {
			store.getRecord(recordId, data, 0);
		} catch (Exception e) {
			return 0;
		}
		final int b1 = (data[0]);
		final int b2 = (data[1]);
		final int b3 = (data[2]);
		final int b4 = (data[3]);
		// Little-endian like ByteBuffer.readInt: bytes 2C 01 00 00 give 300. A read error gives 0.
		val = (b1) & 0xff | ((b2) & 0xff) << 8 | ((b3) & 0xff) << 16 | ((b4) & 0xff) << 24;
		return val;
	}

	private final byte[] copyBytes(byte[] b) {
		byte[] dest = new byte[b.length];
		System.arraycopy(b, 0, dest, 0, b.length);
		return dest;
	}
	
	private final void writeBoolean(int recordId, boolean value) {
		try {
			byte[] data = new byte[1];
			if (value) {
				data[0] = 1;
			} else {
				data[0] = 0;
			}
			store.setRecord(recordId, data, 0, 1);
		} catch (Exception e) {

		}
	}

	private final void writeIntRecord(int recordId, int value) 
	{
		byte[] data = new byte[4];
		data[3] = (byte) ((0xFF) & (value >> 24));
		data[2] = (byte) ((0xFF) & (value >> 16));
		data[1] = (byte) ((0xFF) & (value >> 8));
		data[0] = (byte) ((0xFF) & (value));
		try {
			store.setRecord(recordId, data, 0, 4);
		} catch (Exception e) {

		}
		return;
	}
	
	/**
	 * Writes the sound flag, then login details through flush, then every other changed record,
	 * and finally closes the store and nulls the handle, so open is needed before any further
	 * writes. optionG is not written here; setOptionG writes it directly.
	 */
	final public void save() {
		if (store == null) {
			return;
		}

		try {
			{
				saveStartTime = System.currentTimeMillis();
				if (soundEnabled != savedSoundEnabled) {
					writeBoolean(1, soundEnabled);
				}
				flush();

				if (!Util.equalBytes(loginServerKey, savedLoginServerKey)) {
					store.setRecord(5, loginServerKey, 0, loginServerKey.length);
				}
				if (!Util.equalBytes(gameServerKey, savedGameServerKey)) {
					store.setRecord(6, gameServerKey, 0, gameServerKey.length);
				}
				if (!Util.equalBytes(roomKey, savedRoomKey)) {
					store.setRecord(7, roomKey, 0, roomKey.length);
				}
				if (optionA != savedOptionA) {
					writeBoolean(8, optionA);
				}
				if (autoStart != savedAutoStart) {
					writeBoolean(9, autoStart);
				}
				if (chatEnabled != savedChatEnabled) {
					writeBoolean(10, chatEnabled);
				}
				if (loginServerCount != savedLoginServerCount) {
					writeIntRecord(11, loginServerCount);
				}
				if (optionE != savedOptionE) {
					writeIntRecord(12, optionE);
				}
				if (!Util.equalBytes(loginServerData, savedLoginServerData)) {
					store.setRecord(13, loginServerData, 0, loginServerData.length);
				}
				if (optionF != savedOptionF) {
					writeBoolean(14, optionF);
				}

				store.closeRecordStore();
				store = null;
				saveEndTime = System.currentTimeMillis();
			}
		} catch (Exception e1) {
			// Any store failure lands here and shows a notice; the handle is not nulled in that
			// case.
			Util.showInfo(null, "写记录文件失败,程序能正常运行,只是不能保存您的常用信息.");

		}
	}

	/**
	 * Decodes once and caches; setAccountName clears the cache when the bytes change. A null array
	 * yields an empty string.
	 */
	final public String getAccountName() {
		if (accountCache == null) {
			if (accountName != null) {
				accountCache = Util.decodeString(accountName);
			} else {
				accountCache = "";
			}
		}
		return accountCache;
	}

	final public String getPassword() {
		if (passwordCache == null) {
			if (password != null) {
				passwordCache = Util.decodeString(password);
			} else {
				passwordCache = "";
			}
		}
		return passwordCache;
	}

	/**
	 * Equal bytes leave everything as is; otherwise the input is copied, so later changes by the
	 * caller do not reach the stored name.
	 */
	final public void setAccountName(byte[] name) {
		if (accountName != null) {
			if (Util.equalBytes(accountName, name)) {
				return;
			}
		}
		accountName = new byte[name.length];
		System.arraycopy(name, 0, accountName, 0, name.length);
		accountCache = null;
	}

	final public void setPassword(byte[] pwd) {
		if (password != null) {
			if (Util.equalBytes(password, pwd)) {
				return;
			}
		}
		password = new byte[pwd.length];
		System.arraycopy(pwd, 0, password, 0, pwd.length);
		passwordCache = null;
	}

	final public byte[] getAccountBytes() {
		return accountName;
	}

	final public byte[] getPasswordBytes() {
		return password;
	}

	/**
	 * Writes record 15 straight away without touching the optionG field.
	 */
	final public void setOptionG(int o) {
		writeIntRecord(15, o);
	}

	/**
	 * 1, 2 and 3 select the login server, game server and room key records; other values do
	 * nothing. The record is written only if it differs from the snapshot taken at open.
	 */
	final public void saveRecord(int i) {
		if (null == store) {
			return;
		}
		try {
			switch (i) {
			case 1:
				if (!Util.equalBytes(loginServerKey, savedLoginServerKey)) {
					store.setRecord(5, loginServerKey, 0, loginServerKey.length);
				}
				break;
			case 2:
				if (!Util.equalBytes(gameServerKey, savedGameServerKey)) {
					store.setRecord(6, gameServerKey, 0, gameServerKey.length);
				}
				break;
			case 3:
				if (!Util.equalBytes(roomKey, savedRoomKey)) {
					store.setRecord(7, roomKey, 0, roomKey.length);
				}
				break;
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing for a guest login. With remember login on, changed account and password records
	 * are written; when it has just been switched off, both records are overwritten with a single
	 * zero byte.
	 */
	final public void flush() {
		try {
			if (Util.guestLogin != true) {
				if (rememberLogin != savedRememberLogin) {
					writeBoolean(2, rememberLogin);
				}
				if (rememberLogin) {
					if (!Util.equalBytes(accountName, savedAccountName)) {
						store.setRecord(3, accountName, 0, accountName.length);
					}
					if (!Util.equalBytes(password, savedPassword)) {
						store.setRecord(4, password, 0, password.length);
					}
				} else {
					if (rememberLogin != savedRememberLogin) {
						byte[] data;
						data = new byte[1];
						data[0] = 0;
						store.setRecord(3, data, 0, 1);
						store.setRecord(4, data, 0, 1);
					}
				}
			}
		} catch (Exception e) {

		}

	}
}
