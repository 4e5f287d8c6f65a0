// Small working replacement for the two outside servers the app talks to, which can't be had
// here: the GPF SOAP web service (GpfWebService.asmx, namespace http://tempuri.org/) and the HTTP
// SMS gateway. It serves both on 127.0.0.1 and computes every reply from its accounts
// (accounts.txt beside it, plus records added with addRecord) and the request.
package gpfservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GpfServer {
    private static final String SCHEMA_NS = " xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"";
    private static final String DIFFGRAM_NS = " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
            + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"";

    /** One account, with its login state. */
    private static class Account {
        String[] fields; // series, number, PIN, name, DDO, treasury
        int failedCount, lockoutCount;
        long lockedUntil;
        String lockoutDate = "NA", unlockDate = "NA", token = "", lastSignIn = "NA";
    }

    private final List<String[]> records = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, List<String>> inboxes = new HashMap<>();
    private final List<String> verifiedNumbers = new ArrayList<>();
    private final Map<String, String> tempTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    /** Public_Token's reply: the Base64 of the public key as an RSAKeyValue document. */
    private final String publicToken;
    private int lockSeconds = 60;
    private HttpServer server;

    public GpfServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        String xml = "<RSAKeyValue><Modulus>" + base64(unsigned(publicKey.getModulus())) + "</Modulus><Exponent>"
                + base64(unsigned(publicKey.getPublicExponent())) + "</Exponent></RSAKeyValue>";
        publicToken = base64(xml.getBytes(StandardCharsets.UTF_8));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GpfServer.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                addRecord(line);
            }
        }
    }

    /** Adds one line in the form of accounts.txt. */
    public synchronized void addRecord(String line) {
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] record = line.split("\\|", -1);
        if (record[0].equals("lock")) {
            lockSeconds = Integer.parseInt(record[1]);
        } else if (record[0].equals("account")) {
            Account account = new Account();
            account.fields = Arrays.copyOfRange(record, 1, record.length);
            accounts.put(record[1] + "-" + record[2], account);
        } else {
            records.add(record);
        }
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. Returns the base address. */
    public String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/GpfWebService.asmx", this::handleSoap);
        server.createContext("/sms/", this::handleSms);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS the gateway delivered to a number, oldest first. */
    public synchronized List<String> inbox(String mobile) {
        return new ArrayList<>(inboxes.getOrDefault(mobile, new ArrayList<String>()));
    }

    public synchronized boolean isVerified(String mobile) {
        return verifiedNumbers.contains(mobile);
    }

    private synchronized void handleSms(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String mobile = query.getOrDefault("mobile", "");
        int status = 200;
        if (!mobile.matches("\\d{10}")) {
            status = 400;
        } else if (exchange.getRequestURI().getPath().endsWith("/send")) {
            inboxes.computeIfAbsent(mobile, k -> new ArrayList<>()).add(query.getOrDefault("message", ""));
            System.out.println("[SMS gateway] to " + mobile + ": " + query.get("message"));
        } else if (exchange.getRequestURI().getPath().endsWith("/verified")) {
            verifiedNumbers.add(mobile);
            System.out.println("[SMS gateway] verified " + mobile);
        } else {
            status = 404;
        }
        reply(exchange, status, "text/plain", status == 200 ? "OK" : "ERROR");
    }

    private synchronized void handleSoap(HttpExchange exchange) throws java.io.IOException {
        String request = read(exchange.getRequestBody());
        String method = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"))
                .replace("\"", "").replace("http://tempuri.org/", "");
        String result;
        try {
            result = call(method, request);
        } catch (Exception ex) {
            String fault = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(ex.getMessage())
                    + "</faultstring></soap:Fault>";
            reply(exchange, 500, "text/xml; charset=utf-8", envelope(fault));
            return;
        }
        String response = "<" + method + "Response xmlns=\"http://tempuri.org/\">"
                + (result == null ? "" : "<" + method + "Result>" + result + "</" + method + "Result>")
                + "</" + method + "Response>";
        reply(exchange, 200, "text/xml; charset=utf-8", envelope(response));
    }

    private String call(String method, String request) throws Exception {
        switch (method) {
            case "Public_Token":
                return publicToken;
            case "Gpf_Prfx_method":
                StringBuilder series = new StringBuilder();
                for (String name : new TreeSet<>(seriesNames())) {
                    series.append("<string>").append(escape(name)).append("</string>");
                }
                return series.toString();
            case "login_method":
                return login(rsa(request, 1), rsa(request, 2), rsa(request, 3), parameter(request, 4),
                        rsa(request, 5), rsa(request, 6));
            case "temp_token":
                String tempToken = Long.toHexString(random.nextLong());
                tempTokens.put(rsa(request, 1) + "|" + rsa(request, 2), tempToken);
                return tempToken;
            case "temp_token_verify":
                String issued = tempTokens.remove(rsa(request, 1) + "|" + rsa(request, 2));
                return String.valueOf(issued != null && issued.equals(parameter(request, 3)));
            default:
                return dataSet(method, rsa(request, 1), rsa(request, 2), rsa(request, 3), rsa(request, 4));
        }
    }

    private List<String> seriesNames() {
        List<String> names = new ArrayList<>();
        for (Account account : accounts.values()) {
            names.add(account.fields[0]);
        }
        return names;
    }

    /** The 20 values LoginActivity reads, each but the key (12) AES-encrypted with that key. */
    private String login(String series, String number, String pin, String callerToken, String imei, String androidId)
            throws Exception {
        Account account = accounts.get(series + "-" + number);
        if (account == null || !publicToken.equals(callerToken)) {
            return null;
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today = format.format(new Date(now));
        long lockLeft = (account.lockedUntil - now + 999) / 1000;
        if (lockLeft <= 0) {
            if (account.fields[2].equals(pin)) {
                account.failedCount = 0;
                account.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                account.lastSignIn = today;
            } else {
                account.token = "";
                account.failedCount++;
                if (account.failedCount >= 3) {
                    account.failedCount = 0;
                    account.lockoutCount++;
                    account.lockedUntil = now + lockSeconds * 1000L;
                    account.lockoutDate = today;
                    account.unlockDate = format.format(new Date(account.lockedUntil));
                    lockLeft = lockSeconds;
                }
            }
        } else {
            account.token = "";
        }
        String key = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        String[] values = {account.fields[0], account.fields[1], account.fields[2], account.fields[3],
                account.fields[4], account.fields[5], String.valueOf(account.failedCount), account.lockoutDate,
                String.valueOf(account.lockoutCount), account.token, account.token.isEmpty() ? "NA" : today,
                account.lastSignIn, key, today, "i" + imei, "a" + androidId, "N", account.unlockDate,
                String.valueOf(lockLeft > 0 ? lockLeft : -1), sha1Hex(account.fields[2])};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            result.append("<string>").append(i == 12 ? key : aes(values[i], key)).append("</string>");
        }
        return result.toString();
    }

    /** A .NET DataSet reply (schema, then diffgram) for the account's rows of the year. */
    private String dataSet(String method, String number, String series, String year, String token) throws Exception {
        Account account = accounts.get(series + "-" + number);
        if (account == null || account.token.isEmpty() || !account.token.equals(token)) {
            throw new Exception("invalid token");
        }
        String[] columns;
        List<String[]> rows = new ArrayList<>();
        switch (method) {
            case "Account_Detail":
                columns = new String[]{"SERIES", "GPF_NO", "NAME", "DDO", "TREASURY", "ROI"};
                for (String[] record : records(account, "year", year)) {
                    rows.add(new String[]{series, number, account.fields[3], account.fields[4], account.fields[5], record[9]});
                }
                break;
            case "Summary_Detail":
                columns = new String[]{"OPENING_BALANCE", "DEPOSIT", "WITHDRAWAL", "INTEREST", "CLOSING_BALANCE"};
                for (String[] record : records(account, "year", year)) {
                    rows.add(Arrays.copyOfRange(record, 4, 9));
                }
                break;
            case "Credit_Detail":
                columns = new String[]{"DATE1", "SUB", "OTHER", "CATEGORY", "TREASURY"};
                for (String[] record : records(account, "credit", year)) {
                    boolean sub = record[5].equals("SUB");
                    rows.add(new String[]{record[4], sub ? record[6] : null, sub ? null : record[6], record[7], record[8]});
                }
                break;
            case "Debit_Detail":
                columns = new String[]{"VOUCHER_NO", "WITHDRAWAL", "MONTH", "TYPE", "TREASURY"};
                for (String[] record : records(account, "debit", year)) {
                    rows.add(Arrays.copyOfRange(record, 4, 9));
                }
                break;
            case "Missing_Detail":
                columns = new String[]{"MISSING_MONTH"};
                for (String[] record : records(account, "missing", year)) {
                    rows.add(new String[]{record[4]});
                }
                break;
            default:
                throw new Exception("unknown method " + method);
        }
        StringBuilder xml = new StringBuilder("<xs:schema id=\"NewDataSet\"").append(SCHEMA_NS)
                .append("><xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\"><xs:complexType>")
                .append("<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element name=\"Table\">")
                .append("<xs:complexType><xs:sequence>");
        for (String column : columns) {
            xml.append("<xs:element name=\"").append(column).append("\" type=\"xs:string\" minOccurs=\"0\" />");
        }
        xml.append("</xs:sequence></xs:complexType></xs:element></xs:choice></xs:complexType></xs:element>")
                .append("</xs:schema><diffgr:diffgram").append(DIFFGRAM_NS);
        if (rows.isEmpty()) {
            return xml.append(" />").toString();
        }
        xml.append("><NewDataSet xmlns=\"\">");
        for (int r = 0; r < rows.size(); r++) {
            xml.append("<Table diffgr:id=\"Table").append(r + 1).append("\" msdata:rowOrder=\"").append(r).append("\">");
            for (int c = 0; c < columns.length; c++) {
                if (rows.get(r)[c] != null) {
                    xml.append("<").append(columns[c]).append(">").append(escape(rows.get(r)[c]))
                            .append("</").append(columns[c]).append(">");
                }
            }
            xml.append("</Table>");
        }
        return xml.append("</NewDataSet></diffgr:diffgram>").toString();
    }

    private List<String[]> records(Account account, String kind, String year) {
        List<String[]> found = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(kind) && record[1].equals(account.fields[0]) && record[2].equals(account.fields[1])
                    && record[3].equals(year)) {
                found.add(record);
            }
        }
        return found;
    }

    private static String parameter(String request, int index) {
        Matcher matcher = Pattern.compile("<parameters" + index + ">([^<]*)</parameters" + index + ">").matcher(request);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    /** A parameter that GpfServiceClient passed through CryptoUtil.encryptRsa. */
    private String rsa(String request, int index) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(parameter(request, index))), StandardCharsets.UTF_8);
    }

    /** AES as CryptoUtil.encryptText does it: the key's first 16 bytes are key and IV. */
    private static String aes(String text, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return base64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha1Hex(String text) throws Exception {
        return String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))));
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
