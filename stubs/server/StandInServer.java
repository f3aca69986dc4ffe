// Stand-in for the servers the app calls, which can't be had here: the account server
// (https://api.launcher.example:9011), the launcher API (http://api.launcher.example:9011, the same
// port: a first byte of 0x16 is a TLS hello) and Qiniu's zone query (https://uc.qbox.me:443) and
// upload (its up host is this server). Accounts, codes, profiles and files are kept in memory. An SMS
// that the account server "sends" is printed, and kept in the phone's inbox: GET /sms?phone=...
// Run: java stubs/server/StandInServer.java  (the app's JVM reaches it through stubs/server/hosts and
// the trust store stubs/server/truststore.p12; see README.md)
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class StandInServer {
    static final String HOST = "api.launcher.example:9011";
    static final String APP_NAME = "VR浏览器";
    static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    static final String QINIU_AK = "standin-ak";
    static final String QINIU_SK = "standin-sk-" + UUID.randomUUID();
    static final String BUCKET = "avatars";

    static class Account {
        long id;
        String phone = "", password = "", nick = "", sex = "", avatarAccess = "";
    }

    static final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, Account> byLogin = new ConcurrentHashMap<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, String> inbox = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final Random random = new Random();
    static long nextId = 1000;
    static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "stubs/server";
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        files.put("/files/app.apk", apk());
        listen(9011);
        listen(443);
        System.out.println("stand-in server listening on 9011 (account server, launcher API, Qiniu upload) and 443 (Qiniu zone)");
    }

    static byte[] apk() {
        byte[] data = new byte[256 * 1024];
        new Random(7).nextBytes(data);
        data[0] = 'P';
        data[1] = 'K';
        return data;
    }

    static void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    static class Request {
        String method, path, host = "";
        boolean secure;
        Map<String, String> query = new LinkedHashMap<>(), rawQuery = new LinkedHashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
    }

    static void serve(Socket plain) {
        try (Socket s = plain) {
            PushbackInputStream peek = new PushbackInputStream(s.getInputStream());
            int first = peek.read();
            if (first < 0) {
                return;
            }
            peek.unread(first);
            Socket socket = s;
            InputStream in = peek;
            boolean secure = first == 0x16;
            if (secure) {
                socket = tls.createSocket(s, peek, true);
                in = socket.getInputStream();
            }
            Request request = read(in);
            request.secure = secure;
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            try {
                route(request, out);
            } catch (Exception e) {
                e.printStackTrace();
                reply(out, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8), null);
            }
            out.flush();
        } catch (Exception e) {
            System.out.println("connection failed: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                bytes.write(c);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static Request read(InputStream in) throws IOException {
        Request request = new Request();
        String[] start = line(in).split(" ");
        request.method = start[0];
        String target = start[1];
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.rawQuery.put(pair.substring(0, eq), pair.substring(eq + 1));
                    request.query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        String header;
        while (!(header = line(in)).isEmpty()) {
            int colon = header.indexOf(':');
            request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        request.host = request.headers.getOrDefault("host", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                line(in);
            }
            line(in);
        } else if (request.headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(request.headers.get("content-length"))));
        }
        request.body = body.toByteArray();
        return request;
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static void reply(OutputStream out, int status, String type, byte[] body, Map<String, String> headers) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        if (headers != null) {
            headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
    }

    static void json(OutputStream out, String json) throws IOException {
        reply(out, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null);
    }

    static void html(OutputStream out, String html) throws IOException {
        reply(out, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String error(int err, String msg) {
        return "{\"err\":" + err + ",\"errmsg\":" + quote(msg) + "}";
    }

    static String accountInfo(Account a) {
        return "{\"err\":0,\"body\":{\"accountInfo\":{\"id\":" + a.id + ",\"nick\":" + quote(a.nick) + ",\"phone\":" + quote(a.phone)
                + ",\"sex\":" + quote(a.sex) + ",\"avatarAccess\":" + quote(a.avatarAccess) + "}}}";
    }

    static void route(Request r, OutputStream out) throws Exception {
        System.out.println((r.secure ? "https " : "http ") + r.method + " " + r.host + r.path);
        // Every /v2/query over TLS gets this same answer: the ak and bucket query parameters are
        // ignored and each up host list names only this server, while Qiniu's zone service answers
        // with the upload hosts of the region the bucket is in.
        if (r.secure && r.path.equals("/v2/query")) {
            String hosts = "{\"main\":[\"" + HOST + "\"]}";
            json(out, "{\"ttl\":86400,\"up\":{\"acc\":" + hosts + ",\"src\":" + hosts + ",\"old_acc\":" + hosts + ",\"old_src\":" + hosts + "}}");
        } else if (r.secure) {
            account(r, out);
        } else if (r.path.equals("/") && r.method.equals("POST")) {
            qiniuUpload(r, out);
        } else {
            launcher(r, out);
        }
    }

    // ---- account server ----

    static Map<String, String> form(Request r) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    static String sendCode(String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + phone, code);
        String sms = "【" + APP_NAME + "】您的验证码:" + code + "，5分钟内有效。";
        inbox.put(phone, sms);
        System.out.println("SMS to " + phone + " -> " + sms);
        return "{\"err\":0}";
    }

    static boolean codeMatches(String purpose, String phone, String code) {
        return code != null && code.equals(codes.get(purpose + phone)) && codes.remove(purpose + phone) != null;
    }

    static synchronized Account create(String login) {
        Account a = new Account();
        a.id = nextId++;
        accounts.put(a.id, a);
        byLogin.put(login, a);
        return a;
    }

    static synchronized void account(Request r, OutputStream out) throws IOException {
        String answer;
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data") && r.path.equals("/changeAccountInfo")) {
            Map<String, byte[]> parts = multipart(r);
            byte[] image = parts.get("image");
            if (image == null) {
                answer = error(1001, "没有上传图片");
            } else {
                String path = "/avatar/upload-" + UUID.randomUUID() + ".jpg";
                files.put(path, image);
                Account uploaded = new Account();
                uploaded.avatarAccess = "http://" + HOST + path;
                answer = accountInfo(uploaded);
            }
            json(out, answer);
            return;
        }
        Map<String, String> f = form(r);
        String phone = f.getOrDefault("phone", "");
        Account byPhone = byLogin.get("phone:" + phone);
        if (!r.query.containsKey("dt") || !r.query.containsKey("appid")) {
            answer = error(1001, "缺少设备参数");
        } else switch (r.path) {
            case "/sendRegisterCode":
                answer = byPhone != null ? error(1003, "该手机号已注册") : sendCode(phone, "register:");
                break;
            case "/register":
                if (byPhone != null) {
                    answer = error(1003, "该手机号已注册");
                } else if (!codeMatches("register:", phone, f.get("code"))) {
                    answer = error(1002, "验证码错误");
                } else {
                    Account a = create("phone:" + phone);
                    a.phone = phone;
                    a.password = f.getOrDefault("password", "");
                    answer = accountInfo(a);
                }
                break;
            case "/login":
                if (byPhone == null) {
                    answer = error(1004, "账号不存在");
                } else if (!byPhone.password.equals(f.get("password"))) {
                    answer = error(1005, "密码错误");
                } else {
                    answer = accountInfo(byPhone);
                }
                break;
            case "/userLogin": {
                String login = f.get("object") + ":" + f.get("id");
                if (f.get("object") == null || f.get("id") == null || f.get("id").isEmpty()) {
                    answer = error(1001, "参数错误");
                    break;
                }
                Account a = byLogin.get(login);
                if (a == null) {
                    a = create(login);
                    a.nick = f.getOrDefault("nick", "");
                    a.sex = f.getOrDefault("sex", "");
                    a.avatarAccess = f.getOrDefault("avatarAccess", "");
                }
                answer = accountInfo(a);
                break;
            }
            case "/logout":
                answer = accounts.containsKey(id(f)) ? "{\"err\":0}" : error(1004, "账号不存在");
                break;
            case "/sendResetCode":
                answer = byPhone == null ? error(1004, "账号不存在") : sendCode(phone, "reset:");
                break;
            case "/resetPassword":
                if (byPhone == null) {
                    answer = error(1004, "账号不存在");
                } else if (!codeMatches("reset:", phone, f.get("code"))) {
                    answer = error(1002, "验证码错误");
                } else {
                    byPhone.password = f.getOrDefault("password", "");
                    answer = accountInfo(byPhone);
                }
                break;
            case "/changeAccountInfo": {
                Account a = accounts.get(id(f));
                if (a == null) {
                    answer = error(1004, "账号不存在");
                } else {
                    if (f.containsKey("nick")) {
                        if (f.get("nick").trim().isEmpty()) {
                            answer = error(1001, "昵称不能为空");
                            break;
                        }
                        a.nick = f.get("nick");
                    }
                    if (f.containsKey("sex")) {
                        a.sex = f.get("sex");
                    }
                    answer = accountInfo(a);
                }
                break;
            }
            default:
                reply(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                return;
        }
        json(out, answer);
    }

    static long id(Map<String, String> f) {
        try {
            return Long.parseLong(f.getOrDefault("accountId", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- launcher API ----

    static String hmacSha1Hex(String content, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static boolean signed(Request r) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(r.rawQuery).entrySet()) {
            if (!e.getKey().equals("sig") && !e.getKey().equals("file")) {
                values.append(e.getValue());
            }
        }
        return r.rawQuery.containsKey("t") && hmacSha1Hex(values.toString(), SIGN_KEY).equals(r.rawQuery.get("sig"));
    }

    static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    static String uploadToken(String key) throws Exception {
        String policy = "{\"scope\":" + quote(BUCKET + ":" + key) + ",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String encoded = base64Url(policy.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(QINIU_SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return QINIU_AK + ":" + base64Url(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8))) + ":" + encoded;
    }

    static void launcher(Request r, OutputStream out) throws Exception {
        switch (r.path) {
            case "/uploadAvatar":
                if (!signed(r)) {
                    json(out, error(1006, "签名错误"));
                } else {
                    String key = "http://" + HOST + "/avatar/" + r.query.get("id") + "-" + UUID.randomUUID() + "." + r.query.getOrDefault("suffix", "jpg");
                    json(out, "{\"err\":0,\"renew_token\":" + quote(UUID.randomUUID().toString()) + ",\"body\":{\"key\":"
                            + quote(key) + ",\"token\":" + quote(uploadToken(key)) + "}}");
                }
                return;
            case "/feedbacks/form":
                if (r.method.equals("POST")) {
                    System.out.println("feedback: " + form(r).get("content"));
                    html(out, "<html><body><script>alert('感谢您的反馈#')</script></body></html>");
                } else {
                    html(out, "<html><body><form method='post' action='/feedbacks/form'><textarea name='content'></textarea>"
                            + "<input type='submit' value='提交'></form></body></html>");
                }
                return;
            case "/protocol":
                html(out, "<html><body><h1>用户协议</h1><p>使用本应用即表示您同意本协议。</p></body></html>");
                return;
            case "/help":
                html(out, "<html><body><h1>帮助</h1><p>用耳机按键单击、双击或长按来操作浏览器。</p></body></html>");
                return;
            case "/sms":
                reply(out, 200, "text/plain; charset=utf-8", inbox.getOrDefault(r.query.getOrDefault("phone", ""), "").getBytes(StandardCharsets.UTF_8), null);
                return;
            default:
                byte[] file = files.get(r.path);
                if (file == null) {
                    reply(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
                } else {
                    reply(out, 200, r.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", file, null);
                }
        }
    }

    // ---- Qiniu upload ----

    static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.headers.getOrDefault("content-type", ""));
        if (!m.find()) {
            return parts;
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    static void qiniuUpload(Request r, OutputStream out) throws Exception {
        Map<String, byte[]> parts = multipart(r);
        String key = text(parts.get("key"));
        String[] token = text(parts.get("token")).split(":");
        String problem = null;
        if (token.length != 3 || !token[0].equals(QINIU_AK)) {
            problem = "bad token";
        } else {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(QINIU_SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String policy = new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8);
            Matcher scope = Pattern.compile("\"scope\":\"([^\"]*)\"").matcher(policy);
            Matcher deadline = Pattern.compile("\"deadline\":(\\d+)").matcher(policy);
            if (!base64Url(mac.doFinal(token[2].getBytes(StandardCharsets.UTF_8))).equals(token[1])) {
                problem = "bad token";
            } else if (!scope.find() || !scope.group(1).equals(BUCKET + ":" + key)) {
                problem = "key doesn't match scope";
            } else if (!deadline.find() || Long.parseLong(deadline.group(1)) < System.currentTimeMillis() / 1000) {
                problem = "expired token";
            }
        }
        byte[] file = parts.get("file");
        if (problem == null && file == null) {
            problem = "file is empty";
        }
        if (problem == null && parts.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file);
            if (!text(parts.get("crc32")).equals(Long.toString(crc.getValue()))) {
                problem = "crc32 not match";
            }
        }
        Map<String, String> headers = Map.of("X-Reqid", UUID.randomUUID().toString());
        if (problem != null) {
            reply(out, problem.equals("file is empty") ? 400 : 401, "application/json",
                    ("{\"error\":" + quote(problem) + "}").getBytes(StandardCharsets.UTF_8), headers);
            return;
        }
        String path = key.startsWith("http://" + HOST) ? key.substring(("http://" + HOST).length()) : "/" + key;
        files.put(path, file);
        // The hash here is the lowercase hex SHA-1 of the whole file, unlike Qiniu, whose hash is
        // its etag, a URL-safe base64 string built from SHA-1 digests of the file's data.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
            hash.append(String.format("%02x", b & 0xff));
        }
        reply(out, 200, "application/json", ("{\"hash\":" + quote(hash.toString()) + ",\"key\":" + quote(key) + "}").getBytes(StandardCharsets.UTF_8), headers);
    }
}
