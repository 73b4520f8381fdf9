/*
 * Stand-in for the Monternet PDA portal, a sign-in and billing service that can't be had here: a plain
 * HTTPS one that answers each pda_command jaldaRo/AccountRequests sends with the tags the forms read.
 * It keeps registered phone numbers and their Monternet passwords in memory, and prints the messages
 * the real portal would send by SMS. As a billing stand-in it answers unpaid: a subscription is never
 * made, authentication says the game is not subscribed, and only a test's own call (setPaid) says else.
 * Its certificate, for 127.0.0.1, is made once by the JDK's keytool into target/portal.p12 (password
 * changeit); a phone trusts it through javax.net.ssl.trustStore, as run.sh and the tests set it.
 * Run: java -cp target/test-classes portal.Portal [port]   (default 8080)
 */
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Portal {
    private static final String TERMS = "梦网服务条款\n本服务由中国移动梦网提供。注册后您可使用手机号码和梦网密码登录梦网业务。";
    private static final String FEE = "收费条款\n星海中国象棋包月5元,从订购当月起按月收取,退订后次月停止收费。";
    /** The stand-in's key and certificate; a phone's trust store. */
    public static final File KEYS = new File("target/portal.p12");

    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Random random = new Random();
    private int sessionIds;
    private String pictureCode;

    public Portal(int port) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/accountWeb/account", this::exchange);
    }

    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        portal.start();
        System.out.println("portal stand-in on 127.0.0.1:" + portal.port());
    }

    public void start() {
        http.start();
    }

    private static synchronized SSLContext tls() throws IOException {
        char[] password = "changeit".toCharArray();
        try {
            if (!KEYS.exists()) {
                KEYS.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYS.getPath(),
                        "-storepass", new String(password)).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + KEYS);
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYS)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A test's own call: the user has subscribed. */
    public synchronized void setPaid(String msisdn) {
        paid.add(msisdn);
    }

    /** The Monternet password last sent to the phone, as its SMS would show it. */
    public synchronized String sms(String msisdn) {
        return texts.get(msisdn);
    }

    /** The code the last picture shows, as the user reads it. */
    public synchronized String pictureCode() {
        return pictureCode;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String request = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String sid = path.contains(";sid=") ? path.substring(path.indexOf(";sid=") + 5) : null;
        byte[] body = answer(request, sid).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(String request, String sid) throws IOException {
        String command = tag(request, "command_name").trim();
        String msisdn = tag(request, "msisdn");
        String password = tag(request, "m_password");
        StringBuilder reply = new StringBuilder();
        int result;
        switch (command) {
            case "Register1Req":
                result = 0;
                reply.append(session(null)).append(element("agreement_info", utf16(TERMS)));
                break;
            case "Register2Req":
                if (!msisdn.matches("\\d+")) {
                    result = -110;
                } else if (passwords.containsKey(msisdn) || !sessions.containsKey(sid)) {
                    result = sessions.containsKey(sid) ? -241 : -251;
                } else {
                    sessions.put(sid, msisdn + " " + sendPassword(msisdn));
                    result = 0;
                }
                break;
            case "Register3Req": {
                String pending = sessions.get(sid);
                if (pending == null || !pending.contains(" ")) {
                    result = -251;
                } else if (!pending.endsWith(" " + password)) {
                    result = -242;
                } else {
                    passwords.put(pending.substring(0, pending.indexOf(' ')), password);
                    result = 0;
                }
                break;
            }
            case "GetMPasswordReq":
                result = passwords.containsKey(msisdn) ? 0 : -272;
                if (result == 0) {
                    sms(msisdn, passwords.get(msisdn));
                }
                break;
            case "ChangeMPasswordReq":
                result = check(msisdn, password, -273, -271);
                if (result == 0) {
                    passwords.put(msisdn, tag(request, "m_newpassword"));
                }
                break;
            case "SubscribeReq":
            case "UnSubscribeReq": {
                // the network gives no phone number: the form asks for it, the password and the picture code
                result = -7;
                String code = String.valueOf(1000 + random.nextInt(9000));
                pictureCode = code;
                reply.append(session(code)).append(element("picpass_bin", picture(code)));
                if (command.equals("SubscribeReq")) {
                    reply.append(element("fee_comment", utf16(FEE)));
                }
                break;
            }
            case "SubscribeConfirmReq":
            case "UnSubscribeConfirmReq":
                if (sid == null || !tag(request, "pic_password").equals(sessions.get(sid))) {
                    result = -252;
                } else {
                    result = check(msisdn, password, -213, -212);
                    if (result == 0) {
                        // A confirmed subscribe answers -223 and, in this stub, never adds the
                        // number to paid, unlike a billing service that records the subscription;
                        // only setPaid marks a number paid, so AuthenticateReq keeps answering
                        // -203 until a test calls it.
                        result = command.equals("SubscribeConfirmReq") ? -223 : paid.contains(msisdn) ? 0 : -232;
                    }
                }
                break;
            case "AuthenticateReq":
                result = check(msisdn, password, -213, -212);
                if (result == 0 && !paid.contains(msisdn)) {
                    result = -203;
                }
                reply.append(session(null)).append(element("keyid", "0"));
                break;
            default:
                result = -101;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pda_response>" + element("result_id", result)
                + reply + "</pda_response>\n";
    }

    private int check(String msisdn, String password, int unknown, int wrong) {
        String known = passwords.get(msisdn);
        return known == null ? unknown : known.equals(password) ? 0 : wrong;
    }

    private String session(String value) {
        String sid = "S" + (++sessionIds);
        sessions.put(sid, value);
        return element("sessionid", sid);
    }

    private String sendPassword(String msisdn) {
        String password = String.valueOf(100000 + random.nextInt(900000));
        sms(msisdn, password);
        return password;
    }

    private void sms(String msisdn, String password) {
        texts.put(msisdn, password);
        // The password is only stored in texts and printed to standard output, not sent to the
        // phone as a text message; a test reads it back through sms(msisdn).
        System.out.println("SMS to " + msisdn + ": 您的梦网密码是 " + password);
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Base64 of the text in UTF-16LE behind its byte order mark, as the forms decode it. */
    private static String utf16(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] marked = new byte[b.length + 2];
        marked[0] = (byte) 0xff;
        marked[1] = (byte) 0xfe;
        System.arraycopy(b, 0, marked, 2, b.length);
        return Base64.getEncoder().encodeToString(marked);
    }

    /** Base64 of a PNG showing the picture code. */
    private static String picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 48, 16);
        g.setColor(Color.BLACK);
        g.drawString(code, 6, 13);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
