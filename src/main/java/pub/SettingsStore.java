package pub;

import javax.microedition.rms.RecordStore;

final public class SettingsStore {
	private RecordStore store = null;
	private static final String storeName = new String("glsave");
	public static boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	private byte[] accountName = null;
	private byte[] password = null;
	public byte[] serverList = null;
	public byte[] recentList = null;
	public byte[] tokenData = null;
	public boolean optionA = true;
	public boolean optionB = false;
	public boolean optionC = true;
	public int optionD = 0;
	public int optionE = 0;
	public byte[] profile = null;
	public boolean optionF = true;
	public int optionG = 0;
	private boolean savedSoundEnabled = true;
	private boolean savedVibrationEnabled = true;
	private byte[] savedAccountName = null;
	private byte[] savedPassword = null;
	private byte[] savedServerList = null;
	private byte[] savedRecentList = null;
	private byte[] savedTokenData = null;
	private boolean savedOptionA = false;
	private boolean savedOptionB = false;
	private boolean savedOptionC = true;
	private int savedOptionD = 0;
	private int savedOptionE = 0;
	private byte[] savedProfile = null;
	private boolean savedOptionF = true;
	public long saveStartTime;
	public long saveEndTime;
	private String accountCache = null;
	private String passwordCache = null;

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

				isNew = store.getNumRecords() == 0;

				if (isNew) {

					// default values for records 1 to 15
					byte[] data;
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
						byte[] k = new byte[1];
						k[0] = 0;
						savedAccountName = (k);
						accountName = (k);
						savedPassword = (k);
						password = (k);
						savedServerList = (k);
						serverList = (k);
						savedRecentList = (k);
						recentList = (k);
						savedTokenData = (k);
						tokenData = (k);
						savedProfile = (k);
						profile = (k);
					}


				} else {
					byte[] data;
					data = new byte[4];

					{
						soundEnabled = savedSoundEnabled = readBoolean(1, data);
						vibrationEnabled = savedVibrationEnabled = readBoolean(2, data);
						accountName = (store.getRecord(3));
						savedAccountName = copyBytes(accountName);
						password = (store.getRecord(4));
						savedPassword = copyBytes(password);
						serverList = (store.getRecord(5));
						savedServerList = copyBytes(serverList);
						recentList = (store.getRecord(6));
						savedRecentList = copyBytes(recentList);
						tokenData = (store.getRecord(7));
						savedTokenData = copyBytes(tokenData);
						optionA = savedOptionA = readBoolean(8, data);
						optionB = savedOptionB = readBoolean(9, data);
						optionC = savedOptionC = readBoolean(10, data);
						optionD = savedOptionD = readIntRecord(11, data);
						optionE = savedOptionE = readIntRecord(12, data);
						profile = (store.getRecord(13));
						savedProfile = copyBytes(profile);
						optionF = savedOptionF = readBoolean(14, data);
						optionG = readIntRecord(15, data);
					}
				}
			} catch (Exception e) {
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

				if (!Util.equalBytes(serverList, savedServerList)) {
					store.setRecord(5, serverList, 0, serverList.length);
				}
				if (!Util.equalBytes(recentList, savedRecentList)) {
					store.setRecord(6, recentList, 0, recentList.length);
				}
				if (!Util.equalBytes(tokenData, savedTokenData)) {
					store.setRecord(7, tokenData, 0, tokenData.length);
				}
				if (optionA != savedOptionA) {
					writeBoolean(8, optionA);
				}
				if (optionB != savedOptionB) {
					writeBoolean(9, optionB);
				}
				if (optionC != savedOptionC) {
					writeBoolean(10, optionC);
				}
				if (optionD != savedOptionD) {
					writeIntRecord(11, optionD);
				}
				if (optionE != savedOptionE) {
					writeIntRecord(12, optionE);
				}
				if (!Util.equalBytes(profile, savedProfile)) {
					store.setRecord(13, profile, 0, profile.length);
				}
				if (optionF != savedOptionF) {
					writeBoolean(14, optionF);
				}

				store.closeRecordStore();
				store = null;
				saveEndTime = System.currentTimeMillis();
			}
		} catch (Exception e1) {
			Util.showInfo(null, "写记录文件失败,程序能正常运行,只是不能保存您的常用信息.");

		}
	}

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

	final public void setOptionG(int o) {
		writeIntRecord(15, o);
	}

	final public void saveRecord(int i) {
		if (null == store) {
			return;
		}
		try {
			switch (i) {
			case 1:
				if (!Util.equalBytes(serverList, savedServerList)) {
					store.setRecord(5, serverList, 0, serverList.length);
				}
				break;
			case 2:
				if (!Util.equalBytes(recentList, savedRecentList)) {
					store.setRecord(6, recentList, 0, recentList.length);
				}
				break;
			case 3:
				if (!Util.equalBytes(tokenData, savedTokenData)) {
					store.setRecord(7, tokenData, 0, tokenData.length);
				}
				break;
			}

		} catch (Exception e) {
		}
	}
	
	final public void flush() {
		try {
			if (Util.ready != true) {
				if (vibrationEnabled != savedVibrationEnabled) {
					writeBoolean(2, vibrationEnabled);
				}
				if (vibrationEnabled) {
					if (!Util.equalBytes(accountName, savedAccountName)) {
						store.setRecord(3, accountName, 0, accountName.length);
					}
					if (!Util.equalBytes(password, savedPassword)) {
						store.setRecord(4, password, 0, password.length);
					}
				} else {
					if (vibrationEnabled != savedVibrationEnabled) {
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
