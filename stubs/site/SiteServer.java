// Stand-in for the remote passport site that the string resource murl names: a small HTTP server
// on localhost:8089 under /AppOnlineProject/ that answers the app's centre searches and
// appointment checks from a data set of its own, filtered by the query, in the forms the app's
// parsers read, and serves captchas under sessions of its own.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class SiteServer {
    static final String ROOT = "/AppOnlineProject/";

    // One record a line: the paths that serve it, the query values that select it, then its
    // fields as KEY=value.
    static final String DATA = """
            locatePSK/pspLocatePSK|pboNameId=11&pinCode=110001|PFC_NAME=PSK Herald House|PFC_ADDRESS=5A Bahadur Shah Zafar Marg, New Delhi 110001
            locatePSK/pspLocatePSK|pboNameId=11&pinCode=110017|PFC_NAME=PSK Saket|PFC_ADDRESS=District Centre, Saket, New Delhi 110017
            locatePSK/pspLocatePSK|pboNameId=22&pinCode=400051|PFC_NAME=PSK Bandra|PFC_ADDRESS=Bandra Kurla Complex, Mumbai 400051
            locatePSK/pspLocatePSK|pboNameId=22&pinCode=400601|PFC_NAME=PSK Thane|PFC_ADDRESS=Station Road, Thane 400601
            locateDPCSPC/pspLocateDPC online/pspLocatePoliceStation|state=7|DISTRICT_NAME=New Delhi|DISTRICT_ID_PK=71
            locateDPCSPC/pspLocateDPC online/pspLocatePoliceStation|state=7|DISTRICT_NAME=South Delhi|DISTRICT_ID_PK=72
            locateDPCSPC/pspLocateDPC online/pspLocatePoliceStation|state=27|DISTRICT_NAME=Mumbai|DISTRICT_ID_PK=271
            locateDPCSPC/pspLocateDPC online/pspLocatePoliceStation|state=27|DISTRICT_NAME=Thane|DISTRICT_ID_PK=272
            locateDPCSPC/pspLocateDPC|district=71&pinCode=110002|COLLECTION_CENTER_NAME=DPC Connaught Place|COLLECTION_CENTER_ADDRESS=Post Office, Connaught Place, New Delhi 110002
            locateDPCSPC/pspLocateDPC|district=72&pinCode=110019|COLLECTION_CENTER_NAME=DPC Kalkaji|COLLECTION_CENTER_ADDRESS=Post Office, Kalkaji, New Delhi 110019
            locateDPCSPC/pspLocateDPC|district=271&pinCode=400001|COLLECTION_CENTER_NAME=SPC Fort|COLLECTION_CENTER_ADDRESS=General Post Office, Fort, Mumbai 400001
            locateDPCSPC/pspLocateDPC|district=272&pinCode=400602|COLLECTION_CENTER_NAME=DPC Thane West|COLLECTION_CENTER_ADDRESS=Post Office, Thane West 400602
            online/pspLocatePoliceStation|district=71|SPHQ_DPHQ_SHORT_NAME=New Delhi|POLICE_STATION_NAME=Parliament Street|POLICE_STATION_PHONE=011-23361231
            online/pspLocatePoliceStation|district=72|SPHQ_DPHQ_SHORT_NAME=South Delhi|POLICE_STATION_NAME=Hauz Khas|POLICE_STATION_PHONE=011-26854400
            online/pspLocatePoliceStation|district=271|SPHQ_DPHQ_SHORT_NAME=Mumbai|POLICE_STATION_NAME=Colaba|POLICE_STATION_PHONE=022-22856817
            online/pspLocatePoliceStation|district=272|SPHQ_DPHQ_SHORT_NAME=Thane|POLICE_STATION_NAME=Naupada|POLICE_STATION_PHONE=022-25422250
            mission/pspLocateMission|country=1|PBO_NAME=Embassy of India, Washington|PBO_ADDRESS=2107 Massachusetts Avenue NW, Washington DC
            mission/pspLocateMission|country=1|PBO_NAME=Consulate General of India, New York|PBO_ADDRESS=3 East 64th Street, New York
            mission/pspLocateMission|country=2|PBO_NAME=Embassy of India, Abu Dhabi|PBO_ADDRESS=Plot No. 10, Diplomatic Area, Abu Dhabi
            po/pspPassportOffice|centre=DEL|passportAddress=Regional Passport Office Delhi####Bhikaji Cama Place, New Delhi 110066|contactDetails=Phone::::011-26195516@@@@Email::::rpo.delhi@passport.example|Jurisdiction=Delhi and its districts|JurisdictionTable=District::::New Delhi####District::::South Delhi
            online/mobApptAvailStatusGrid|pboId=11|PSK_NAME=PSK Herald House|SLOT_TYPE=Online|APPT_DATE=18/12/2026|CAPACITY=40
            online/mobApptAvailStatusGrid|pboId=11|PSK_NAME=PSK Saket|SLOT_TYPE=Tatkaal|APPT_DATE=21/12/2026|CAPACITY=12
            online/mobApptAvailStatusGrid|pboId=22|PSK_NAME=PSK Bandra|SLOT_TYPE=Online|APPT_DATE=17/12/2026|CAPACITY=55
            online/mobApptAvailStatusGrid|pboId=22|PSK_NAME=PSK Bandra|SLOT_TYPE=Tatkaal|APPT_DATE=19/12/2026|CAPACITY=20
            online/mobApptAvailStatusGrid|pboId=22|PSK_NAME=PSK Thane|SLOT_TYPE=PCC|APPT_DATE=22/12/2026|CAPACITY=8
            po/pspPassportOffice|centre=MUM|passportAddress=Regional Passport Office Mumbai####Worli, Mumbai 400018|contactDetails=Phone::::022-24931731@@@@Email::::rpo.mumbai@passport.example|Jurisdiction=Mumbai and Thane|JurisdictionTable=District::::Mumbai####District::::Thane
            """;

    static final String CAPTCHA = "PspTest01Captcha09S.awsti", AVAILABILITY = "online/mobApptAvailStatusGrid";

    /** The captcha code of each session, by session id, until a check uses it up. */
    public static final Map<String, String> captchas = Collections.synchronizedMap(new HashMap<>());

    static boolean started;

    /** Starts the server once; a server that another copy of this class started is kept. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
            server.createContext(ROOT, SiteServer::handle);
            server.start();
        } catch (BindException alreadyServed) {
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (path.equals(CAPTCHA)) {
            captcha(exchange);
            return;
        }
        String body = format(path, find(path, query));
        if (path.equals(AVAILABILITY)) {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            String code = captchas.remove(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
            body = code == null ? "{\"errorString\":\"Captcha expired, please refresh it\"}"
                    : !code.equalsIgnoreCase(query.get("captcha")) ? "{\"errorString\":\"Invalid captcha\"}"
                    : "{\"errorString\":\"null\",\"listOfEarliestApptDateAndCapacity\":" + body + "}";
        }
        reply(exchange, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A new random code under a new session, drawn as a PNG. */
    static void captcha(HttpExchange exchange) throws IOException {
        Random random = new Random();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        String session = UUID.randomUUID().toString();
        captchas.put(session, code.toString());
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 150, 50);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        graphics.drawString(code.toString(), 20, 36);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        reply(exchange, "image/png", png.toByteArray());
    }

    /** The fields of the records that the path serves and whose selecting values the query names and matches. */
    static List<String[]> find(String path, Map<String, String> query) {
        List<String[]> found = new ArrayList<>();
        for (String line : DATA.split("\n")) {
            String[] record = line.split("\\|");
            if (!Arrays.asList(record[0].split(" ")).contains(path)) {
                continue;
            }
            boolean named = false, matches = true;
            for (String select : record[1].split("&")) {
                String[] kv = select.split("=");
                if (query.containsKey(kv[0])) {
                    named = true;
                    matches &= query.get(kv[0]).equals(kv[1]);
                }
            }
            if (named && matches) {
                found.add(Arrays.copyOfRange(record, 2, record.length));
            }
        }
        return found;
    }

    static String format(String path, List<String[]> records) {
        StringBuilder out = new StringBuilder();
        for (String[] fields : records) {
            if (path.startsWith("po/")) {
                for (String field : fields) {
                    String[] kv = field.split("=", 2);
                    out.append('<').append(kv[0]).append('>').append(kv[1]).append("</").append(kv[0]).append('>');
                }
            } else {
                String pairs = String.join(", ", fields);
                if (path.equals(AVAILABILITY)) {
                    pairs = ("\"" + String.join("\",\"", fields) + "\"").replace("=", "\":\"");
                }
                out.append(out.length() == 0 ? "{" : ", {").append(pairs).append('}');
            }
        }
        return path.startsWith("po/") ? out.toString() : "[" + out + "]";
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
