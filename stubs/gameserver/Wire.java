/*
 * Part of the game server stand-in (see GameServer): the packet layout the client reads and writes.
 * A packet is an int type and an int length, little-endian; a type with the high bit set has a third
 * int (the result) in its header, so its length counts from offset 12, else from offset 8.
 * Text is in the client's own two-byte encoding (pub.Util.encodeString/decodeString).
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Wire {
    private Wire() {
    }

    /** Reads one whole packet from the stream, or null at its end. */
    static ByteBuffer read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[8];
        try {
            in.readFully(header);
        } catch (IOException end) {
            return null;
        }
        ByteBuffer h = le(header);
        int type = h.getInt(0);
        byte[] packet = new byte[h.getInt(4) + (type < 0 ? 12 : 8)];
        System.arraycopy(header, 0, packet, 0, 8);
        in.readFully(packet, 8, packet.length - 8);
        return le(packet);
    }

    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The zero-terminated string at the offset, without its terminator. */
    static byte[] cstr(ByteBuffer packet, int offset) {
        int end = offset;
        while (end < packet.limit() && packet.get(end) != 0) {
            end++;
        }
        byte[] s = new byte[end - offset];
        for (int i = 0; i < s.length; i++) {
            s[i] = packet.get(offset + i);
        }
        return s;
    }

    /** Map key for a name as the client sends it. */
    static String key(byte[] name) {
        return new String(name, StandardCharsets.ISO_8859_1).toLowerCase();
    }

    /** The client's encoding: one byte below 256, else two bytes, high first (pub.Util). */
    static byte[] text(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            if (c <= 255) {
                out.write(c);
                continue;
            }
            int code = c;
            if (code >= 0x00a0 && code <= 0x045f) {
                code += 0x7f70;
            } else if (code >= 0x2010 && code <= 0x23ff) {
                code += 0x63c0;
            } else if (code >= 0x2460 && code <= 0x26ff) {
                code += 0x6360;
            } else if (code >= 0x3000 && code <= 0x33df) {
                code += 0x5a60;
            } else if (code >= 0x4e00 && code <= 0x9faf) {
                code += 0x4040;
            } else if (code >= 0xf8f0 && code <= 0xfaff) {
                code -= 0x0fe0;
            } else if (code >= 0xfe30) {
                code -= 0x1300;
            }
            out.write(code >> 8);
            out.write(code);
        }
        return out.toByteArray();
    }

    /** Builds a packet body field by field, little-endian. */
    static final class Out {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Out i32(int v) {
            i16(v);
            return i16(v >> 16);
        }

        Out i16(int v) {
            body.write(v);
            body.write(v >> 8);
            return this;
        }

        Out u8(int v) {
            body.write(v);
            return this;
        }

        /** The bytes padded with zeros, or cut, to the width. */
        Out fixed(byte[] b, int width) {
            for (int i = 0; i < width; i++) {
                body.write(i < b.length ? b[i] : 0);
            }
            return this;
        }

        /** A zero-terminated string. */
        Out str(byte[] b) {
            return raw(b).u8(0);
        }

        Out str(String s) {
            return str(text(s));
        }

        Out raw(byte[] b) {
            body.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return body.toByteArray();
        }

        /**
         * The packet of this type with this body after its first 8 bytes; the body of a type with
         * the high bit starts with the result int.
         */
        byte[] packet(int type) {
            byte[] b = bytes();
            ByteBuffer p = le(new byte[8 + b.length]);
            p.putInt(0, type).putInt(4, b.length - (type < 0 ? 4 : 0));
            System.arraycopy(b, 0, p.array(), 8, b.length);
            return p.array();
        }
    }
}
