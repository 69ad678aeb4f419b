// Stands in for the lighting gateway: the box with relay modules 1..n behind it. It keeps their
// state and answers the app's device items (a5 5a frames, the 0x5a00 upload enable, the fa aa LAN
// scan) through answer(), which serves the LAN and cloud routes (via StandIn) and BLE in process.
package standin;

import java.io.ByteArrayOutputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Gateway {
    private static final int TIMERS = 0x4004;
    private static final int KEYS = 0x4400;
    private static final int KEY_LEN = 1024;
    private static final int MAX_DATA = 255 - 12;

    private final byte[] serial;
    private final byte[] mac;
    // per module (index = id - 1): 50 state bytes, 68 timer bytes, 16 key tables of 1024 bytes
    private final byte[][] state;
    private final byte[][] timers;
    private final byte[][] keys;
    private final byte[] network = new byte[5];
    private final byte[] position = new byte[8];
    private final byte[] coding = new byte[6];
    private final byte[] brightness = new byte[2];
    private final byte[] thresholds = new byte[4];
    private final byte[] clock = new byte[7];
    private long clockSetAt;

    public Gateway(String serialHex, String mac, int modules) {
        serial = hex(serialHex);
        this.mac = hex(mac.replace(":", "").replace("-", ""));
        if (serial.length != 6 || this.mac.length != 6 || modules < 1 || modules > 255) {
            throw new IllegalArgumentException("serial and mac need 6 bytes, modules 1..255");
        }
        state = new byte[modules][50];
        timers = new byte[modules][68];
        keys = new byte[modules][16 * KEY_LEN];
        for (int m = 1; m <= modules; m++) {
            setModuleType(m, 0x5004);
            Arrays.fill(keys[m - 1], (byte) 0xFF);
        }
        LocalDateTime now = LocalDateTime.now();
        byte[] t = {(byte) now.getSecond(), (byte) now.getMinute(), (byte) now.getHour(),
                (byte) now.getDayOfMonth(), (byte) now.getMonthValue(), (byte) (now.getYear() - 2000),
                (byte) (ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds() / 3600)};
        System.arraycopy(t, 0, clock, 0, 7);
        clockSetAt = System.currentTimeMillis();
    }

    /** Answers the bare items the phone sent; an empty array when there is nothing to answer. */
    public synchronized byte[] answer(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] item : items(in)) {
            int cmd = le16(item, 0);
            if (cmd == 0x5AA5) {
                frame(item, out);
            } else if (cmd == 0x5A00 && item.length >= 7) {
                int id = le16(item, 3);
                if (id >= 1 && id <= state.length) {
                    out.writeBytes(reply(0x24, id, 0, state[id - 1]));
                }
            } else if (cmd == 0xAAFA) {
                out.writeBytes(new byte[] {(byte) 0xFA, (byte) 0xAA, 9});
                out.writeBytes(mac);
            }
        }
        return out.toByteArray();
    }

    private void frame(byte[] f, ByteArrayOutputStream out) {
        int len = f.length;
        if (len < 13 || f[3] != (byte) 0xF8 || crc16(f, 3, len - 5) != le16(f, len - 2)) {
            return;
        }
        int cmd = f[4] & 0xFF;
        int pack = (f[5] & 0xFF) << 8 | (f[6] & 0xFF);
        int addr = le16(f, 7);
        int n = f[9] & 0xFF;
        if (cmd == 0x23) {
            byte[] data = read(pack, addr, le16(f, 9));
            if (data != null) {
                out.writeBytes(reply(0x23, pack, addr, data));
            }
        } else if (cmd == 0x30 && pack >= 1 && pack <= state.length && len >= 12 + n) {
            byte[] s = state[pack - 1];
            for (int k = 0; k < n; k++) {
                if (addr + k >= 6 && addr + k < 6 + 32) {
                    s[addr + k] = f[10 + k];
                }
            }
            out.writeBytes(reply(0x24, pack, 0, s));
        } else if (cmd == 0x31 && len >= 14 + n) {
            byte[] data = Arrays.copyOfRange(f, 12, 12 + n);
            if (!write(pack, addr, data)) {
                return;
            }
            out.writeBytes(build(0x31, pack, addr, Arrays.copyOfRange(f, 9, 12)));
            if (pack == 0xFFFF && addr == 0 && codingId() != 0) {
                out.writeBytes(build(0x6E, 0, codingId(), new byte[0]));
            }
        }
    }

    /** The bytes a read of pack/addr/count answers with (a copy), or null when there are none. */
    public synchronized byte[] read(int pack, int addr, int count) {
        int[] base = new int[1];
        byte[] block = block(pack, addr, base);
        if (block == null) {
            return null;
        }
        if (block == clock) {
            block = clockNow();
        }
        int from = addr - base[0];
        int n = Math.min(Math.min(count, block.length - from), MAX_DATA);
        return Arrays.copyOfRange(block, from, from + n);
    }

    private boolean write(int pack, int addr, byte[] data) {
        int[] base = new int[1];
        byte[] block = block(pack, addr, base);
        if (block == null) {
            return false;
        }
        if (block == serial) {
            return true; // read-only
        }
        if (block == clock) {
            System.arraycopy(clockNow(), 0, clock, 0, clock.length);
            clockSetAt = System.currentTimeMillis();
        }
        int from = addr - base[0];
        int n = Math.min(data.length, block.length - from);
        System.arraycopy(data, 0, block, from, n);
        if (pack <= state.length && base[0] == KEYS) {
            // the list ends with an FF FF FF FF entry, unless the key's region is full
            int end = from + n;
            if (end + 4 <= (from / KEY_LEN + 1) * KEY_LEN) {
                Arrays.fill(block, end, end + 4, (byte) 0xFF);
            }
        }
        return true;
    }

    // The stored block that holds pack/addr; its start address goes to base[0].
    private byte[] block(int pack, int addr, int[] base) {
        byte[][] blocks;
        int[] starts;
        if (pack >= 1 && pack <= state.length) {
            blocks = new byte[][] {state[pack - 1], timers[pack - 1], keys[pack - 1]};
            starts = new int[] {0, TIMERS, KEYS};
        } else if (pack == 0xFFFC) {
            blocks = new byte[][] {serial, network};
            starts = new int[] {0xC000, 0x4000};
        } else if (pack == 0xFFFF) {
            blocks = new byte[][] {coding, position, clock};
            starts = new int[] {0x0000, 0x4000, 0xC006};
        } else if (pack == 0xFFF8) {
            blocks = new byte[][] {brightness, thresholds};
            starts = new int[] {0x0006, 0x4002};
        } else {
            return null;
        }
        for (int i = 0; i < blocks.length; i++) {
            if (addr >= starts[i] && addr < starts[i] + blocks[i].length) {
                base[0] = starts[i];
                return blocks[i];
            }
        }
        return null;
    }

    // s m h d mon yy utc as last set, plus the time gone by since
    private byte[] clockNow() {
        byte[] now = clock.clone();
        try {
            LocalDateTime t = LocalDateTime.of(2000 + (clock[5] & 0xFF), clock[4] & 0xFF, clock[3] & 0xFF,
                    clock[2] & 0xFF, clock[1] & 0xFF, clock[0] & 0xFF)
                    .plusSeconds((System.currentTimeMillis() - clockSetAt) / 1000);
            now[0] = (byte) t.getSecond();
            now[1] = (byte) t.getMinute();
            now[2] = (byte) t.getHour();
            now[3] = (byte) t.getDayOfMonth();
            now[4] = (byte) t.getMonthValue();
            now[5] = (byte) (t.getYear() - 2000);
        } catch (DateTimeException e) {
            // not a date: read back as written
        }
        return now;
    }

    public synchronized int light(int module, int light) {
        return le16(state[module - 1], 6 + 2 * light);
    }

    public synchronized void setLight(int module, int light, int value) {
        state[module - 1][6 + 2 * light] = (byte) value;
        state[module - 1][7 + 2 * light] = (byte) (value >> 8);
    }

    public synchronized int moduleType(int module) {
        return le16(state[module - 1], 0);
    }

    public synchronized void setModuleType(int module, int type) {
        state[module - 1][0] = (byte) type;
        state[module - 1][1] = (byte) (type >> 8);
    }

    public synchronized void setBrightness(int value) {
        brightness[0] = (byte) value;
        brightness[1] = (byte) (value >> 8);
    }

    /** The first ID of the range being coded, 0 when not coding. */
    public synchronized int codingId() {
        for (byte b : coding) {
            if (b != 0) {
                return le16(coding, 0);
            }
        }
        return 0;
    }

    /** The serial as upper-case hex, e.g. A1B2C3D4E5F6. */
    public String serial() {
        return hex(serial);
    }

    private static byte[] reply(int cmd, int pack, int addr, byte[] data) {
        byte[] body = new byte[1 + data.length];
        body[0] = (byte) data.length;
        System.arraycopy(data, 0, body, 1, data.length);
        return build(cmd, pack, addr, body);
    }

    // [a5 5a len f8 cmd pack-hi pack-lo addr-lo addr-hi body crc-lo crc-hi]
    private static byte[] build(int cmd, int pack, int addr, byte[] body) {
        byte[] f = new byte[11 + body.length];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) f.length;
        f[3] = (byte) 0xF8;
        f[4] = (byte) cmd;
        f[5] = (byte) (pack >> 8);
        f[6] = (byte) pack;
        f[7] = (byte) addr;
        f[8] = (byte) (addr >> 8);
        System.arraycopy(body, 0, f, 9, body.length);
        int crc = crc16(f, 3, f.length - 5);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    /** Modbus CRC-16: init 0xFFFF, poly 0xA001 (sent low byte first). */
    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Splits a datagram into items [cmd lo][cmd hi][len][payload], len = whole item length. */
    static List<byte[]> items(byte[] in) {
        List<byte[]> items = new ArrayList<>();
        int i = 0;
        while (i + 3 <= in.length) {
            int len = in[i + 2] & 0xFF;
            if (len < 3 || i + len > in.length) {
                break;
            }
            items.add(Arrays.copyOfRange(in, i, i + len));
            i += len;
        }
        return items;
    }

    static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
