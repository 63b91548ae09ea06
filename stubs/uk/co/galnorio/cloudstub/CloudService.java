// STAND-IN for the cloud SOAP service that the Wi-Fi units upload to and the app's
// CloudServiceStub calls (the real service can't be had here). A JDK HttpServer on 127.0.0.1:
// it keeps client connections, knows the units it is started with, pairs and unpairs them,
// checks every authentication hash, stores the settings it is sent and serves each unit's state.
// Run: java -cp target/classes uk.co.galnorio.cloudstub.CloudService <port> <serial:key>...
// then point the app at it with -Dthermalib.cloud.endpoint=http://127.0.0.1:<port>/CloudService.asmx
package uk.co.galnorio.cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class CloudService {

    private static final String NAMESPACE = "urn:thermacloud";
    private static final String[] SETTINGS_FLAGS = {"Sensor2Disabled", "DisplayUnitsIsF",
            "Sensor1HighAlarmEnabled", "Sensor1LowAlarmEnabled", "Sensor2HighAlarmEnabled",
            "Sensor2LowAlarmEnabled", "AuditEnable"};

    private final HttpServer server;
    private final Map<String, WiFiUnit> units = new LinkedHashMap<>();
    /** connection id -> client id, and the serial numbers each connection has paired. */
    private final Map<UUID, UUID> connections = new HashMap<>();
    private final Map<UUID, Set<String>> paired = new HashMap<>();

    /** port 0 picks a free port; each unit is "serial:pairingKey". */
    public CloudService(int port, String... unitSpecs) throws IOException {
        for (String spec : unitSpecs) {
            String[] part = spec.split(":");
            units.put(part[0], new WiFiUnit(part[0], part[1], now()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CloudService <port> <serial:pairingKey>...");
            System.exit(2);
        }
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        CloudService service = new CloudService(Integer.parseInt(args[0]), specs);
        System.out.println("Cloud service stand-in at " + service.getEndpoint() + " with units " + service.units.keySet());
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/CloudService.asmx";
    }

    public WiFiUnit getUnit(String serialNumber) {
        return units.get(serialNumber);
    }

    public synchronized boolean isPaired(String serialNumber) {
        for (Set<String> serials : paired.values()) {
            if (serials.contains(serialNumber)) return true;
        }
        return false;
    }

    public void stop() {
        server.stop(0);
    }

    /** The clock the app reads too (a test that instruments both shares Robolectric's clock). */
    static long now() {
        return System.currentTimeMillis();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element method = firstChild(find(envelope, "Body"));
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p = firstChild(method); p != null; p = nextSibling(p)) {
                params.put(p.getLocalName(), p.getTextContent());
            }
            UUID clientId = uuid(text(envelope, "ClientId"));
            UUID connectionId = uuid(text(envelope, "ConnectionId"));
            synchronized (this) {
                body = "<" + method.getLocalName() + "Response xmlns=\"" + NAMESPACE + "\">"
                        + operate(method.getLocalName(), params, clientId, connectionId)
                        + "</" + method.getLocalName() + "Response>";
            }
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Returns the response's inner XML; a refused hash on a data call is a fault (exception). */
    private String operate(String method, Map<String, String> p, UUID clientId, UUID connectionId) throws Exception {
        switch (method) {
            case "CreateNewConnection": {
                if (clientId == null) throw new IllegalArgumentException("No client id");
                UUID connection = UUID.randomUUID();
                connections.put(connection, clientId);
                paired.put(connection, new HashSet<String>());
                return element("CreateNewConnectionResult", connection.toString());
            }
            case "CheckClientAuthentication":
                return element("CheckClientAuthenticationResult",
                        authentic(clientId, connectionId, new byte[0], p.get("authentication")));
            case "RequestWriteAccessToLogger": {
                String serial = p.get("serialNumber");
                WiFiUnit unit = units.get(serial);
                boolean ok = authentic(clientId, connectionId, ascii(serial + p.get("writeKey")), p.get("authenticate"))
                        && unit != null && unit.pairingKey.equalsIgnoreCase(p.get("writeKey"));
                if (ok) paired.get(connectionId).add(serial);
                return element("RequestWriteAccessToLoggerResult", ok);
            }
            case "RemoveAccessToLogger": {
                String serial = p.get("serialNumber");
                boolean ok = authentic(clientId, connectionId, ascii(serial), p.get("authenticate"))
                        && paired.get(connectionId).remove(serial);
                return element("RemoveAccessToLoggerResult", ok);
            }
            case "GetMyConnectionsEx2": {
                require(authentic(clientId, connectionId, new byte[0], p.get("authentication")));
                StringBuilder list = new StringBuilder();
                for (String serial : paired.get(connectionId)) {
                    list.append("<Logger>").append(element("SerialNumber", serial))
                            .append(element("Name", units.get(serial).name)).append("</Logger>");
                }
                return element("GetMyConnectionsEx2Result", list);
            }
            case "SetInstrumentSettings2": {
                String serial = p.get("instrumentSerialNumber");
                require(authentic(clientId, connectionId, settingsHashData(p), p.get("authenticate")));
                WiFiUnit unit = pairedUnit(connectionId, serial);
                Map<String, String> settings = new LinkedHashMap<>(p);
                for (String key : new String[]{"instrumentSerialNumber", "RequestID", "startAutomatically", "authenticate"}) {
                    settings.remove(key);
                }
                unit.queueSettings(settings);
                return element("SetInstrumentSettings2Result", true) + element("DateTimeNow", date(now()));
            }
            case "GetCachedInstrumentInfo": {
                String serial = p.get("serialNumber");
                require(authentic(clientId, connectionId, ascii(serial), p.get("authenticate")));
                WiFiUnit unit = pairedUnit(connectionId, serial);
                unit.advance(now());
                return element("GetCachedInstrumentInfoResult", instrumentInfo(unit));
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + method);
        }
    }

    private WiFiUnit pairedUnit(UUID connectionId, String serial) {
        if (!paired.get(connectionId).contains(serial)) throw new IllegalStateException("Unit not paired: " + serial);
        return units.get(serial);
    }

    private static void require(boolean authentic) {
        if (!authentic) throw new SecurityException("Authentication failed");
    }

    /** Recomputes the hash from the key this service handed out, as the client signs it. */
    private boolean authentic(UUID clientId, UUID connectionId, byte[] payload, String token) throws Exception {
        if (clientId == null || connectionId == null || !clientId.equals(connections.get(connectionId))) return false;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(scrambled(clientId));
        data.write(scrambled(connectionId));
        data.write(payload);
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(data.toByteArray());
        return Base64.getEncoder().encodeToString(hash).equals(token);
    }

    private static byte[] settingsHashData(Map<String, String> p) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(ascii(p.get("instrumentSerialNumber")));
        for (String flag : SETTINGS_FLAGS) os.write(Boolean.parseBoolean(p.get(flag)) ? 1 : 0);
        os.write(littleEndian().putInt(Integer.parseInt(p.get("RecordingIntervalInSeconds"))).array());
        os.write(littleEndian().putInt(Integer.parseInt(p.get("TransmissionIntervalInSeconds"))).array());
        for (String sensor : new String[]{"Sensor1", "Sensor2"}) {
            os.write(ascii(p.get(sensor + "HighLimitType")));
            os.write(littleEndian().putFloat((float) Double.parseDouble(p.get(sensor + "HighLimitValue"))).array());
            os.write(ascii(p.get(sensor + "LowLimitType")));
            os.write(littleEndian().putFloat((float) Double.parseDouble(p.get(sensor + "LowLimitValue"))).array());
            os.write(ascii(p.get(sensor + "Name")));
            os.write(littleEndian().putFloat(Long.parseLong(p.get(sensor + "AlarmDelayInSeconds"))).array());
        }
        os.write(Boolean.parseBoolean(p.get("startAutomatically")) ? 1 : 0);
        os.write(scrambled(UUID.fromString(p.get("RequestID"))));
        return os.toByteArray();
    }

    /** GetCachedInstrumentInfo fields, in the encodings the client decodes. */
    private static StringBuilder instrumentInfo(WiFiUnit unit) {
        Map<String, String> s = unit.settings;
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            String n = "Sensor" + (i + 1);
            xml.append(element("XmlSerializise" + n + "HighLimit", base64(value(Double.parseDouble(s.get(n + "HighLimitValue")), s.get(n + "HighLimitType")))))
                    .append(element("XmlSerializise" + n + "LowLimit", base64(value(Double.parseDouble(s.get(n + "LowLimitValue")), s.get(n + "LowLimitType")))))
                    .append(element("XmlSerializise" + n + "LastReading", base64(reading(unit, i))))
                    .append(element(n + "Enabled", unit.isSensorEnabled(i)))
                    .append(element(n + "HighAlarmEnabled", s.get(n + "HighAlarmEnabled")))
                    .append(element(n + "LowAlarmEnabled", s.get(n + "LowAlarmEnabled")))
                    .append(element(n + "Name", s.get(n + "Name")))
                    .append(element(n + "Type", unit.sensorTypes[i]))
                    .append(element(n + "Trim", base64(new byte[]{(byte) (6 * 300), (byte) ((6 * 300) >> 8)})))
                    .append(element(n + "TrimSetAt", ""))
                    .append(element(n + "AlarmDelayInSeconds", s.get(n + "AlarmDelayInSeconds")));
        }
        return xml.append(element("BatteryLevel", unit.batteryVoltage))
                .append(element("DisplayUnitsIsF", s.get("DisplayUnitsIsF")))
                .append(element("AuditEnable", s.get("AuditEnable")))
                .append(element("InstrumentManufacturer", unit.manufacturer))
                .append(element("RecordingStartedAt", date(unit.recordingStartedAt)))
                .append(element("TotalNumberOfReadingsStored", unit.readingsStored))
                .append(element("UpdatedFromBroadcast", date(unit.lastUpload)))
                .append(element("UpdatedFromSettings", date(unit.settingsAppliedAt)))
                .append(element("TransmitIntervalInSeconds", s.get("TransmissionIntervalInSeconds")))
                .append(element("RecordIntervalInSeconds", s.get("RecordingIntervalInSeconds")))
                .append(element("FirmwareVersion", base64(unit.firmware)));
    }

    /** 3 bytes: 20-bit (value + 400) * 300, unit in the high nibble (1 C, 2 F, 3 RH). */
    private static byte[] value(double value, String unitType) {
        int raw = Math.max(0, Math.min((int) Math.round((value + 400) * 300), 0xFFFFC));
        return packed(raw, "DegreesF".equals(unitType) ? 2 : "RelativeHumidity".equals(unitType) ? 3 : 1);
    }

    private static byte[] packed(int raw, int unitNibble) {
        return new byte[]{(byte) raw, (byte) (raw >> 8), (byte) ((raw >> 16) & 0x0F | unitNibble << 4)};
    }

    /** 7 bytes: the value (0xFFFFD = no reading) and the packed UTC time of the upload. */
    private static byte[] reading(WiFiUnit unit, int sensor) {
        byte[] value = unit.isSensorEnabled(sensor) ? value(unit.readings[sensor], "DegreesC") : packed(0xFFFFD, 1);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(unit.lastUpload);
        int time = c.get(Calendar.DAY_OF_MONTH) | (c.get(Calendar.MONTH) + 1) << 5 | (c.get(Calendar.YEAR) - 2015) << 9
                | c.get(Calendar.SECOND) << 15 | c.get(Calendar.MINUTE) << 21 | c.get(Calendar.HOUR_OF_DAY) << 27;
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put(value).putInt(time).array();
    }

    private static byte[] scrambled(UUID id) throws Exception {
        byte[] bytes = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
        // The library's own scrambler (package-private there), so both sides hash alike.
        Method scramble = Class.forName("uk.co.galnorio.thermalib.ByteScrambler")
                .getDeclaredMethod("scramble", byte[].class);
        scramble.setAccessible(true);
        scramble.invoke(null, (Object) bytes);
        return bytes;
    }

    private static ByteBuffer littleEndian() {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static UUID uuid(String text) {
        return text == null ? null : UUID.fromString(text.trim());
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + (value instanceof StringBuilder ? value : escape(String.valueOf(value))) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element find(Element element, String localName) {
        if (localName.equals(element.getLocalName())) return element;
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            Element found = find(child, localName);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Element root, String localName) {
        Element found = find(root, localName);
        return found != null ? found.getTextContent() : null;
    }

    private static Element firstChild(Element element) {
        Node node = element.getFirstChild();
        while (node != null && !(node instanceof Element)) node = node.getNextSibling();
        return (Element) node;
    }

    private static Element nextSibling(Element element) {
        Node node = element.getNextSibling();
        while (node != null && !(node instanceof Element)) node = node.getNextSibling();
        return (Element) node;
    }
}
