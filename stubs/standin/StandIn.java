// Stands in for the cloud server (udp.server.example:18888: heartbeats, binding, device users,
// passing frames on to the gateway by serial), for the gateway on the LAN (same UDP port, plus the
// scan broadcast on 127.0.0.255) and for the gateway's Wi-Fi set-up access point (AT+CWJAP on
// port 56063). Everything listens on loopback only.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {
    private static final Pattern CWJAP = Pattern.compile("AT\\+CWJAP=\"(.*?)\",\"(.*)\"\r?\n?", Pattern.DOTALL);

    private final Gateway gateway;
    private final List<User> users = new ArrayList<>();
    // bound phones of the gateway: phone id (hex) -> the user whose password bound it
    private final Map<String, String> phones = new LinkedHashMap<>();
    private final DatagramSocket udp;
    private final DatagramSocket scan;
    private final DatagramSocket wifi;
    private volatile String lastSsid;

    private static class User {
        final String name;
        String password;
        final boolean admin;

        User(String name, String password, boolean admin) {
            this.name = name;
            this.password = password;
            this.admin = admin;
        }
    }

    private StandIn(Gateway gateway, String adminPassword, int serverPort, int wifiPort) throws IOException {
        this.gateway = gateway;
        users.add(new User("admin", adminPassword, true));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(lo, serverPort));
        DatagramSocket s = null;
        try {
            s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.255"), udp.getLocalPort()));
        } catch (SocketException e) {
            System.out.println("standin: no LAN scan socket on 127.0.0.255: " + e.getMessage());
        }
        scan = s;
        try {
            wifi = new DatagramSocket(new InetSocketAddress(lo, wifiPort));
        } catch (IOException e) {
            close();
            throw e;
        }
        listen(udp, false);
        if (scan != null) {
            listen(scan, false);
        }
        listen(wifi, true);
    }

    /** Reads the standin.* system properties, opens the sockets and starts the receive threads. */
    public static StandIn start() {
        Gateway g = new Gateway(System.getProperty("standin.serial", "A1B2C3D4E5F6"),
                System.getProperty("standin.mac", "11:22:33:44:55:66"), Integer.getInteger("standin.modules", 8));
        for (String pair : System.getProperty("standin.moduleTypes", "").split(",")) {
            if (!pair.isBlank()) {
                String[] p = pair.split(":");
                g.setModuleType(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim(), 16));
            }
        }
        g.setBrightness(Integer.getInteger("standin.brightness", 300));
        try {
            return new StandIn(g, System.getProperty("standin.adminPassword", "888888"),
                    Integer.getInteger("standin.serverPort", 18888), Integer.getInteger("standin.wifiPort", 56063));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        udp.close();
        if (scan != null) {
            scan.close();
        }
        if (wifi != null) {
            wifi.close();
        }
    }

    public Gateway gateway() {
        return gateway;
    }

    /** The SSID of the last AT+CWJAP taken, null before any. */
    public String lastSsid() {
        return lastSsid;
    }

    public int serverPort() {
        return udp.getLocalPort();
    }

    public int wifiPort() {
        return wifi.getLocalPort();
    }

    /** Adds a user of the gateway, as the server keeps them (it starts with "admin" only). */
    public synchronized void addUser(String name, String password, boolean admin) {
        users.add(new User(name, password, admin));
    }

    private void listen(DatagramSocket socket, boolean wifiSetup) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    byte[] in = Arrays.copyOf(p.getData(), p.getLength());
                    byte[] out = wifiSetup ? wifiSetup(in)
                            : serve(in, p.getAddress().getHostAddress() + ":" + p.getPort());
                    if (out.length > 0) {
                        send(wifiSetup ? wifi : udp, out, p.getSocketAddress());
                    }
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, "standin " + socket.getLocalSocketAddress());
        t.setDaemon(true);
        t.start();
    }

    private static void send(DatagramSocket socket, byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    // A datagram that starts with item 0x0001 (or the second heartbeat 0x0002) is for the server,
    // anything else is for the gateway on the LAN.
    private synchronized byte[] serve(byte[] in, String from) {
        if (in.length < 2 || in[1] != 0 || (in[0] != 1 && in[0] != 2)) {
            return gateway.answer(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        String phone = "";
        String target = null;
        boolean heartbeat = true;
        for (byte[] item : Gateway.items(in)) {
            int cmd = Gateway.le16(item, 0);
            byte[] payload = Arrays.copyOfRange(item, 3, item.length);
            if (cmd == 0x0001 || cmd == 0x0002) {
                phone = Gateway.hex(payload);
                continue;
            }
            heartbeat = false;
            if (cmd == 0x0003) {
                target = Gateway.hex(payload);
            } else if (cmd >= 0x5443 && cmd <= 0x5446 && item.length >= 5) {
                // [func-lo func-hi len r text 0], len = text length + 5
                String text = new String(item, 4, item.length - 5, StandardCharsets.UTF_8);
                out.writeBytes(function(cmd, item[3] & 0xFF, text, phone));
            } else {
                device.writeBytes(item);
            }
        }
        if (heartbeat) {
            out.writeBytes(item(0x0002, from.getBytes(StandardCharsets.US_ASCII)));
        }
        if (device.size() > 0 && gateway.serial().equals(target)) {
            byte[] answer = gateway.answer(device.toByteArray());
            if (answer.length > 0) {
                out.writeBytes(item(0x0001, Gateway.hex(gateway.serial())));
                out.writeBytes(answer);
            }
        }
        return out.toByteArray();
    }

    private byte[] function(int func, int r, String text, String phone) {
        String[] f = text.split(",", 3);
        switch (func) {
            case 0x5445: // bind: r=1 "SERIAL,password,model", r=2 "SERIAL", r=3 ""
                if (r == 1) {
                    User u = f.length >= 2 && ours(f[0]) ? userWithPassword(f[1]) : null;
                    if (u == null) {
                        return result(func, 0);
                    }
                    if (phones.containsKey(phone)) {
                        return result(func, 2);
                    }
                    phones.put(phone, u.name);
                    return result(func, 1);
                }
                if (r == 2 || r == 3) {
                    if (r == 3 || ours(f[0])) {
                        phones.remove(phone);
                    }
                    return result(func, r + 1);
                }
                return result(func, 0);
            case 0x5446: { // change password: "device,user,newpassword"
                User u = f.length == 3 && ours(f[0]) ? user(f[1]) : null;
                if (u != null) {
                    u.password = f[2];
                }
                return result(func, u != null ? 1 : 0);
            }
            case 0x5444: { // read users: "device,user"
                User asking = f.length >= 2 && ours(f[0]) ? user(f[1]) : null;
                if (asking == null || !asking.admin) {
                    return result(func, 0);
                }
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                for (User u : users) {
                    long count = phones.values().stream().filter(u.name::equals).count();
                    String row = u.name + "," + (u.admin ? "admin" : "user") + "," + count;
                    byte[] b = row.getBytes(StandardCharsets.UTF_8);
                    byte[] payload = new byte[1 + b.length];
                    payload[0] = 1;
                    System.arraycopy(b, 0, payload, 1, b.length);
                    rows.writeBytes(item(func, payload));
                }
                return rows.toByteArray();
            }
            case 0x5443: { // delete user: "user,device,selecteduser"
                User asking = f.length == 3 && ours(f[1]) ? user(f[0]) : null;
                User selected = f.length == 3 ? user(f[2]) : null;
                if (asking == null || !asking.admin || selected == null) {
                    return result(func, 0);
                }
                users.remove(selected);
                phones.values().removeIf(selected.name::equals);
                return result(func, 1);
            }
            default:
                return new byte[0];
        }
    }

    private boolean ours(String serial) {
        return gateway.serial().equalsIgnoreCase(serial.trim());
    }

    private User user(String name) {
        for (User u : users) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private User userWithPassword(String password) {
        for (User u : users) {
            if (u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    private static byte[] result(int func, int r) {
        return item(func, new byte[] {(byte) r});
    }

    // [cmd lo][cmd hi][len][payload], len = whole item length
    private static byte[] item(int cmd, byte[] payload) {
        byte[] b = new byte[3 + payload.length];
        b[0] = (byte) cmd;
        b[1] = (byte) (cmd >> 8);
        b[2] = (byte) b.length;
        System.arraycopy(payload, 0, b, 3, payload.length);
        return b;
    }

    // AT+CWJAP="ssid","password"\r\n; an empty SSID asks for the Wi-Fi data again
    private byte[] wifiSetup(byte[] in) {
        Matcher m = CWJAP.matcher(new String(in, StandardCharsets.UTF_8));
        if (!m.matches()) {
            return new byte[0];
        }
        lastSsid = m.group(1);
        System.out.println("wifi ssid: " + lastSsid);
        return lastSsid.isEmpty() ? "AT+REQWIFI\r\n".getBytes(StandardCharsets.US_ASCII) : new byte[0];
    }

    public static void main(String[] args) throws InterruptedException {
        StandIn s = start();
        System.out.println("standin: server and LAN gateway on udp 127.0.0.1:" + s.serverPort()
                + (s.scan != null ? ", LAN scan on 127.0.0.255:" + s.serverPort() : "")
                + ", Wi-Fi set-up on udp 127.0.0.1:" + s.wifiPort() + ", gateway " + s.gateway.serial());
        Thread.currentThread().join();
    }
}
