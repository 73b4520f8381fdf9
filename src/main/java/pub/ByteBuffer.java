/*
 * Wraps a byte array and reads or writes values at absolute offsets the caller chooses, with no
 * cursor: little-endian ints and shorts, single bytes, raw ranges, zero-terminated strings and
 * four-byte dotted addresses. getSize reads an eight-byte header at offset 0 to work out a total
 * length.
 */
package pub;

final public class ByteBuffer {
	private byte[] data;

	public ByteBuffer(int capacity) {
		data = new byte[capacity];
		clear();
	}

	final public void clear() {
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}

	}

	/**
	 * Stores the low byte first: 0x01020304 at index 0 becomes bytes 04 03 02 01.
	 */
	final public void writeInt(int index, int value) {
		data[index + 3] = (byte) (0xFF & (value >> 24));
		data[index + 2] = (byte) (0xFF & (value >> 16));
		data[index + 1] = (byte) (0xFF & (value >> 8));
		data[index] = (byte) (0xFF & value);
	}

	final public void writeShort(int index, short val) {
		data[index + 1] = (byte) (0xFF & (val >> 8));
		data[index] = (byte) (0xFF & val);
	}

	final public void writeByte(int index, byte val) {
		data[index] = val;
	}

	final public int readInt(int index) {
		final int b1 = ((data)[index]);
		final int b2 = ((data)[index + 1]);
		final int b3 = ((data)[index + 2]);
		final int b4 = ((data)[index + 3]);
		// Masking with 0xff stops negative bytes from sign-extending into higher bits: bytes FF 00
		// 00 00 read as 255, not -1.
		return b1 & 0xff | (b2 & 0xff) << 8 | (b3 & 0xff) << 16 | (b4 & 0xff) << 24;
	}

	final public short readShort(int index) {
		final short b1 = data[index];
		final short b2 = data[index + 1];
		return (short) (b1 & 0xff | (b2 & 0xff) << 8);
	}

	final public byte readByte(int index) {
		return ((data)[index]);
	}

	/**
	 * Stops at the first zero byte, after len bytes, or at the array end, and decodes with the
	 * platform default charset; the terminator is not included.
	 */
	final public String readStringMax(int offset, int len) {
		int length = 0;
		for (int n = offset; n < data.length && n < offset + len && ((data)[n]) != 0; n++) {
			length++;
		}

		return new String(data, offset, length);
	}

	final public void writeBytes(int offset, byte[] d, int len) {
		System.arraycopy(d, 0, data, offset, len);
	}

	final public void readBytes(int offset, byte[] d, int len) {
		System.arraycopy(data, offset, d, 0, len);
	}

	/**
	 * Copies bytes up to the terminator and then adds a zero; if either array ends first, the
	 * catch writes the zero over the last byte copied.
	 */
	final public void copyCString(int offset, byte[] dest) {
		int n = 0;
		try {
			for (n = 0; data[offset + n] != 0; n++) {
				dest[n] = data[offset + n];
			}

			dest[n] = 0;
		} catch (ArrayIndexOutOfBoundsException e) {
			dest[n - 1] = 0;
		}
	}

	final public byte[] getData() {
		return this.data;
	}

	final public void setData(byte[] buffer) {
		this.data = buffer;
	}

	final public int getSize() {
		int size = 0;
		final int packetType = readInt(0);
		final int len = readInt(4);

		// A set top bit in the first int adds four bytes to the header: length 20 gives 32 with
		// the bit, 28 without.
		if ((packetType & 0x80000000) == 0x80000000) {
			size = len + 12;
		} else {
			size = len + 8;
		}
		return size;
	}

	final public int measureString(int index) {
		if (index >= data.length) {
			return -1;
		}
		int pos = index;

		do {
			if (((data)[pos++]) == 0) {
				break;
			}

			// a byte with the high bit set starts a two-byte character
			if ((((data)[pos - 1]) & 0x80) == 0x80) {
				pos++;
			}

			if (pos >= data.length) {
				pos = data.length;
				break;
			}
		} while (true);
		// Counts bytes including the terminator, or up to the array end if there is none; for 41
		// C4 E3 00 the high-bit C4 consumes E3, the zero is read at index 3 and the result is 4.
		return pos - index;
	}

	final public String readIpAddress(int offset) {
		final StringBuffer sb = new StringBuffer();
		// Each byte is masked to print as 0 to 255, so byte 0xFF prints as 255 rather than -1.
		sb.append((0xff & ((data)[offset + 0])));
		sb.append('.');
		sb.append((0xff & ((data)[offset + 1])));
		sb.append('.');
		sb.append((0xff & ((data)[offset + 2])));
		sb.append('.');
		sb.append((0xff & ((data)[offset + 3])));
		return new String(sb.toString());
	}

	final public String readString(int offset) {
		return Util.decodeStringAt(data, offset);
	}
}
