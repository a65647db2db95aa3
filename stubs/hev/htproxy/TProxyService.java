// Stand-in for hev.htproxy.TProxyService, the JNI wrapper of the app's hev-socks5-tunnel native
// library (tun2socks). Only the members the app calls. It reads the socks5 section of the YAML
// config and reads packets from the TUN descriptor, counting them as sent; it parses no packets and
// opens no SOCKS sessions, so nothing is written back and the received counters stay 0.
package hev.htproxy;

import android.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TProxyService {
    private static final String TAG = "TProxyService";
    private static boolean running;
    private static String socksAddress;
    private static int socksPort;
    private static String socksUsername;
    private static String socksPassword;
    private static volatile FileInputStream tun;
    /** [txPackets, txBytes, rxPackets, rxBytes] of the current start. */
    private static final long[] stats = new long[4];

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (running) TProxyStopService();
        String address = null, port = null, username = null, password = null;
        try {
            String section = "";
            for (String line : Files.readAllLines(Paths.get(configPath))) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim().replaceAll("^'(.*)'$|^\"(.*)\"$", "$1$2");
                if (!Character.isWhitespace(line.charAt(0))) {
                    section = key;
                } else if (section.equals("socks5")) {
                    if (key.equals("address")) address = value;
                    else if (key.equals("port")) port = value;
                    else if (key.equals("username")) username = value;
                    else if (key.equals("password")) password = value;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "config " + configPath + ": " + e);
            return;
        }
        if (address == null || port == null) {
            Log.e(TAG, "config " + configPath + ": socks5 address/port missing");
            return;
        }
        socksAddress = address;
        socksPort = Integer.parseInt(port);
        socksUsername = username;
        socksPassword = password;
        running = true;
        synchronized (stats) {
            java.util.Arrays.fill(stats, 0);
        }
        FileInputStream in;
        try {
            in = new FileInputStream("/proc/self/fd/" + fd);
        } catch (IOException e) {
            Log.w(TAG, "TUN fd " + fd + " not readable: " + e);
            return;
        }
        tun = in;
        Thread reader = new Thread(() -> {
            // One read of a TUN device returns one packet.
            byte[] buf = new byte[65536];
            try {
                for (int n; (n = in.read(buf)) >= 0 && tun == in; ) {
                    synchronized (stats) {
                        stats[0]++;
                        stats[1] += n;
                    }
                }
            } catch (IOException e) {
                // closed by TProxyStopService
            }
        }, "hev-standin");
        reader.setDaemon(true);
        reader.start();
    }

    public static synchronized void TProxyStopService() {
        running = false;
        FileInputStream in = tun;
        tun = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static long[] TProxyGetStats() {
        synchronized (stats) {
            return stats.clone();
        }
    }
}
