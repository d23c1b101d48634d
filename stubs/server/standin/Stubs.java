/*
 * Starts the stand-ins that the app needs here, each only when its port is not already taken:
 * Debian's ngircd (127.0.0.1:6667, stubs/ngircd.conf), the IRC TLS front (IrcFront, 127.0.0.1:6697),
 * the HTTPS stand-in (Https, 127.0.0.1:443) and the bouncer, Debian's ZNC (127.0.0.1:6698, stubs/znc.conf),
 * with the certificate from -Dstubs.keystore.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        if (!listening(6697) || !listening(443) || !listening(6698)) {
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
        if (!listening(6698)) startZnc(ks, pass);
    }

    /** ZNC in a data dir in the temporary folder, with the stand-ins' key and certificate as its znc.pem; it ends with this JVM, as the front it uses. */
    static void startZnc(KeyStore ks, char[] pass) throws Exception {
        Path data = Paths.get(System.getProperty("java.io.tmpdir"), "stubs-znc");
        Files.createDirectories(data.resolve("configs"));
        Files.copy(DIR.resolve("znc.conf"), data.resolve("configs/znc.conf"), StandardCopyOption.REPLACE_EXISTING);
        Base64.Encoder pem = Base64.getMimeEncoder(64, new byte[] {'\n'});
        Files.writeString(data.resolve("znc.pem"), "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(ks.getKey("stubs", pass).getEncoded())
                + "\n-----END PRIVATE KEY-----\n-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(ks.getCertificate("stubs").getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        List<String> command = new ArrayList<>(List.of("znc", "--datadir", data.toString(), "--foreground"));
        // Run as root, ZNC waits 30 s before it listens: it runs as nobody instead.
        if ("root".equals(System.getProperty("user.name"))) {
            new ProcessBuilder("chown", "-R", "nobody", data.toString()).start().waitFor();
            command.addAll(0, List.of("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups"));
        }
        Process znc = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(znc::destroy));
        for (int i = 0; i < 100 && !listening(6698); i++) Thread.sleep(100);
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
