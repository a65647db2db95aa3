// Stand-in for vpnr.Vpnr, the app's gomobile-bound Go core ("vpnr" native library: Xray proxy core
// plus VK TURN/SFU client). Only the members the app calls. startXray runs a plain SOCKS5 server
// (RFC 1928 CONNECT, RFC 1929 user/password) on the config's socks inbound and connects each
// request straight to its target; the outbounds of the config are not used. The TURN and SFU calls
// first join the call at the VK call link (GET <link>?via=turn|sfu[&access_token=...], the VK
// stand-in answers 200 when the call takes that way in); TURN then binds the given local UDP address
// (the peer is not contacted), SFU serves a SOCKS5 port without auth on the given address.
package vpnr;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Vpnr {
    private static volatile ProtectSocket protectFunc;
    private static ServerSocket socksServer;
    private static final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private static DatagramSocket turnSocket;
    private static ServerSocket sfuServer;
    /** The threads accepting on socksServer and sfuServer: a closed server's port is free only once its thread has left accept(). */
    private static Thread socksAcceptor, sfuAcceptor;

    private Vpnr() {}

    public static String version() {
        return "stand-in";
    }

    public static void setProtectFunc(ProtectSocket p) {
        protectFunc = p;
    }

    /** Reads the Xray JSON config at [configPath] and serves its socks inbound. */
    public static synchronized void startXray(String configPath) throws Exception {
        stopXray();
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
        JSONArray inbounds = config.getJSONArray("inbounds");
        JSONObject socks = null;
        for (int i = 0; i < inbounds.length() && socks == null; i++) {
            if ("socks".equals(inbounds.getJSONObject(i).optString("protocol"))) socks = inbounds.getJSONObject(i);
        }
        if (socks == null) throw new Exception("no socks inbound in " + configPath);
        JSONObject settings = socks.optJSONObject("settings");
        JSONArray accounts = settings == null ? null : settings.optJSONArray("accounts");
        // "auth": "password" takes the first account; without one the server asks for no auth.
        String user = null, pass = null;
        if (settings != null && "password".equals(settings.optString("auth")) && accounts != null && accounts.length() > 0) {
            user = accounts.getJSONObject(0).getString("user");
            pass = accounts.getJSONObject(0).getString("pass");
        }
        ServerSocket server = new ServerSocket(socks.getInt("port"), 50, InetAddress.getByName(socks.optString("listen", "127.0.0.1")));
        socksServer = server;
        final String u = user, p = pass;
        socksAcceptor = startDaemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    sockets.add(client);
                    startDaemon(() -> serve(client, u, p));
                } catch (IOException e) {
                    // closed by stopXray
                }
            }
        });
    }

    /** Closes the SOCKS server and every connection it relays. */
    public static synchronized void stopXray() throws Exception {
        if (socksServer != null) socksServer.close();
        socksServer = null;
        awaitEnd(socksAcceptor);
        for (Socket s : sockets) closeQuietly(s);
        sockets.clear();
    }

    public static String startTurn(String vkCallLink, String peerAddr, String localListen, int streams) {
        return startTurnWithToken(vkCallLink, peerAddr, localListen, streams, "");
    }

    /** Binds [localListen] (host:port, UDP); "" on success, otherwise the error text. */
    public static synchronized String startTurnWithToken(String vkCallLink, String peerAddr, String localListen, int streams, String vkToken) {
        stopTurn();
        if (vkCallLink == null || vkCallLink.isEmpty()) return "empty call link";
        if (peerAddr == null || peerAddr.lastIndexOf(':') <= 0) return "bad peer address: " + peerAddr;
        String joined = join(vkCallLink, "turn", vkToken);
        if (!joined.isEmpty()) return joined;
        int colon = localListen.lastIndexOf(':');
        try {
            turnSocket = new DatagramSocket(new InetSocketAddress(localListen.substring(0, colon), Integer.parseInt(localListen.substring(colon + 1))));
            return "";
        } catch (Exception e) {
            return "listen " + localListen + ": " + e.getMessage();
        }
    }

    public static synchronized boolean isTurnRunning() {
        return turnSocket != null && !turnSocket.isClosed();
    }

    public static synchronized void stopTurn() {
        if (turnSocket != null) turnSocket.close();
        turnSocket = null;
    }

    /** Joins the call at [vkCallLink] through its SFU and serves SOCKS5 on [localListen] (host:port); "" or the error text. */
    public static synchronized String startSfu(String vkCallLink, String localListen) {
        stopSfu();
        String joined = join(vkCallLink, "sfu", "");
        if (!joined.isEmpty()) return joined;
        int colon = localListen.lastIndexOf(':');
        try {
            ServerSocket server = new ServerSocket(Integer.parseInt(localListen.substring(colon + 1)), 50, InetAddress.getByName(localListen.substring(0, colon)));
            sfuServer = server;
            sfuAcceptor = startDaemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        sockets.add(client);
                        startDaemon(() -> serve(client, null, null));
                    } catch (IOException e) {
                        // closed by stopSfu
                    }
                }
            });
            return "";
        } catch (Exception e) {
            return "listen " + localListen + ": " + e.getMessage();
        }
    }

    public static synchronized boolean isSfuRunning() {
        return sfuServer != null && !sfuServer.isClosed();
    }

    public static synchronized void stopSfu() {
        try {
            if (sfuServer != null) sfuServer.close();
        } catch (IOException e) {
            // already closed
        }
        sfuServer = null;
        awaitEnd(sfuAcceptor);
    }

    /** GET <link>?via=[via][&access_token=[token]]: "" on 200, otherwise the error text. */
    private static String join(String link, String via, String token) {
        try {
            String url = link + (link.contains("?") ? "&" : "?") + "via=" + via
                    + (token == null || token.isEmpty() ? "" : "&access_token=" + java.net.URLEncoder.encode(token, "UTF-8"));
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                int code = conn.getResponseCode();
                return code == 200 ? "" : "join " + via + ": HTTP " + code;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return "join " + via + ": " + e.getMessage();
        }
    }

    private static void serve(Socket client, String user, String pass) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: VER NMETHODS METHODS; 0x02 = username/password, 0x00 = none.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int method = user != null ? 2 : 0;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            out.write(new byte[] {5, (byte) (offered ? method : 0xFF)});
            if (!offered) return;
            if (user != null) {
                // RFC 1929: VER ULEN UNAME PLEN PASSWD
                in.readUnsignedByte();
                String u = readString(in, in.readUnsignedByte());
                String p = readString(in, in.readUnsignedByte());
                boolean ok = user.equals(u) && pass.equals(p);
                out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
            }
            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1 || atyp == 4) {
                byte[] a = new byte[atyp == 1 ? 4 : 16];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else if (atyp == 3) {
                host = readString(in, in.readUnsignedByte());
            } else {
                reply(out, 8, null);
                return;
            }
            int port = in.readUnsignedShort();
            if (cmd != 1) {
                reply(out, 7, null);
                return;
            }
            target = new Socket(Proxy.NO_PROXY);
            sockets.add(target);
            try {
                // bind() creates the descriptor, so it is protected before any packet is sent.
                target.bind(null);
                ProtectSocket protect = protectFunc;
                long fd = fdOf(target);
                if (protect != null && fd >= 0) protect.protect(fd);
                target.connect(new InetSocketAddress(host, port), 10000);
            } catch (UnknownHostException e) {
                reply(out, 4, null);
                return;
            } catch (ConnectException e) {
                reply(out, 5, null);
                return;
            } catch (IOException e) {
                reply(out, 1, null);
                return;
            }
            reply(out, 0, target);
            Socket t = target;
            Thread up = startDaemon(() -> pipe(in, t));
            pipe(t.getInputStream(), client);
            up.join();
        } catch (Exception e) {
            // connection dropped or closed by stopXray
        } finally {
            closeQuietly(client);
            sockets.remove(client);
            if (target != null) {
                closeQuietly(target);
                sockets.remove(target);
            }
        }
    }

    /** Copies until end of stream, then half-closes [to] so the other direction can finish. */
    private static void pipe(InputStream from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buf)) >= 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(to);
        }
    }

    /** Reply: VER REP RSV ATYP BND.ADDR BND.PORT; BND is the outbound socket's local address. */
    private static void reply(OutputStream out, int rep, Socket bound) throws IOException {
        InetAddress addr = bound != null ? bound.getLocalAddress() : InetAddress.getByAddress(new byte[4]);
        int port = bound != null ? bound.getLocalPort() : 0;
        byte[] a = addr.getAddress();
        byte[] r = Arrays.copyOf(new byte[] {5, (byte) rep, 0, (byte) (addr instanceof Inet4Address ? 1 : 4)}, 6 + a.length);
        System.arraycopy(a, 0, r, 4, a.length);
        r[4 + a.length] = (byte) (port >> 8);
        r[5 + a.length] = (byte) port;
        out.write(r);
    }

    /**
     * The OS descriptor of [s], as the Go core would pass its own. The JDK keeps it in non-public
     * fields (Socket.impl -> SocketImpl.fd -> FileDescriptor.fd) of a module not opened to this code,
     * so they are read through sun.misc.Unsafe; -1 if that fails, and then protect is not called.
     */
    private static long fdOf(Socket s) {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
            Object impl = u.getObject(s, u.objectFieldOffset(Socket.class.getDeclaredField("impl")));
            Object fd = u.getObject(impl, u.objectFieldOffset(SocketImpl.class.getDeclaredField("fd")));
            return u.getInt(fd, u.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
        } catch (Exception e) {
            return -1;
        }
    }

    private static String readString(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void awaitEnd(Thread t) {
        try {
            if (t != null) t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread startDaemon(Runnable r) {
        Thread t = new Thread(r, "vpnr-standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
