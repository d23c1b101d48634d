/*
 * Starts the stand-ins that the app needs here, each only when its port is not already taken:
 * Debian's ngircd (127.0.0.1:6667, stubs/ngircd.conf), the IRC TLS front (IrcFront, 127.0.0.1:6697)
 * and the HTTPS stand-in (Https, 127.0.0.1:443), with the certificate from -Dstubs.keystore.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    public interface Body { void run() throws Exception; }

    static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs")).toAbsolutePath();

    public static synchronized void start() throws Exception {
        if (!listening(6667)) {
            new ProcessBuilder("ngircd", "-n", "-f", DIR.resolve("ngircd.conf").toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 100 && !listening(6667); i++) Thread.sleep(100);
        }
        SSLContext ssl = null;
        if (!listening(6697) || !listening(443)) {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/keystore.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        if (!listening(6697)) IrcFront.start(ssl, DIR.resolve("nickserv.txt"), 6697);
        if (!listening(443)) Https.start(ssl, 443);
    }

    static boolean listening(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignored) {
                // a closed connection ends its thread
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
