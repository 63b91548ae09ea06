/*
 * Turns cloud requests into SOAP 1.1 envelopes, posts them over HTTP and hands back the DOM
 * element named by each request's response name. A Request gathers its parameters as text.
 * execute() and sendRequest() both go through post(), which builds the envelope from cloudKey at
 * send time, writes it, checks the status and parses the reply. The result readers below (item
 * count, string, boolean, device list) all work on that returned element. execute() turns a
 * failure into null, while sendRequest() lets the HttpStatusException reach its caller.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 transport for the cloud service. Each request is POSTed to the endpoint with the
 * key's client and connection ids in the SOAP header, so the service can check the request's
 * authentication hash. A response is the DOM element named by the request's response name.
 */
class CloudServiceStub extends CloudSoapClient {

    /** The service endpoint is a setting: this system property, or the default on this machine. */
    private static final String ENDPOINT_PROPERTY = "thermalib.cloud.endpoint";
    /**
     * Used when the system property is unset. getEndpoint() reads the property on every post, so a
     * change applies from the next request.
     */
    private static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8733/CloudService.asmx";
    private static final String NAMESPACE = "urn:thermacloud";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static String getEndpoint() {
        return System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
    }

    /**
     * Parameters become body elements in the order they were added.
     */
    static class Request extends CloudSoapClient.SoapRequest {

        private final List<String[]> params = new ArrayList<>();

        Request(String methodName, String responseName) {
            super(methodName, responseName);
        }

        @Override
        SoapRequest addParam(String name, Object value) {
            // A null value becomes the text "null" here, so unlike a null key id it is still
            // written.
            params.add(new String[]{name, String.valueOf(value)});
            return this;
        }

        /**
         * Sends the request with the shared key; null when it fails.
         */
        @Override
        Object execute() {
            // Logs the failure and returns null; sendRequest() is the variant that rethrows.
            try {
                return post(this);
            } catch (HttpStatusException e) {
                logException(getMethodName(), e);
                return null;
            }
        }

        /**
         * A null client or connection id leaves its header element out, because appendElement
         * writes nothing for null. The method name is the body element, in the service namespace.
         */
        String toEnvelope(CloudKey key) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Header>")
                    .append("<CloudKey xmlns=\"").append(NAMESPACE).append("\">");
            appendElement(xml, "ClientId", key.clientId);
            appendElement(xml, "ConnectionId", key.connectionId);
            xml.append("</CloudKey></soap:Header><soap:Body><").append(getMethodName())
                    .append(" xmlns=\"").append(NAMESPACE).append("\">");
            for (String[] param : params) {
                appendElement(xml, param[0], param[1]);
            }
            return xml.append("</").append(getMethodName()).append("></soap:Body></soap:Envelope>")
                    .toString();
        }

        /**
         * "&" is replaced first so the entities added afterwards are not escaped again. For
         * example, "a<b" gives "a&lt;b", whereas replacing "&" last would turn it into
         * "a&amp;lt;b".
         */
        private static void appendElement(StringBuilder xml, String name, Object value) {
            if (value == null) return;
            xml.append('<').append(name).append('>').append(String.valueOf(value)
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(name).append('>');
        }
    }

    @Override
    Object sendRequest(SoapRequest request) throws HttpStatusException {
        return post((Request) request);
    }

    /**
     * Non-2xx replies become HttpStatusException with the status and the SOAP fault text; network
     * and parse failures become HttpStatusException with status 0.
     */
    private static Element post(Request request) throws HttpStatusException {
        HttpURLConnection connection = null;
        try {
            // The key is read now rather than when the request was built, so a key loaded in
            // between is the one used.
            byte[] body = request.toEnvelope(cloudKey).getBytes(UTF8);
            connection = (HttpURLConnection) new URL(getEndpoint()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // For a method named X, this sends "urn:thermacloud/X" in quotes.
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "/" + request.getMethodName() + "\"");
            // Declares the exact body size up front, so the bytes written must equal body.length.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            // The message is the SOAP faultstring when the error body has one, otherwise the HTTP
            // reason phrase.
            if (status < 200 || status > 299) {
                String fault = readFault(connection.getErrorStream());
                throw new HttpStatusException(status, fault != null ? fault : connection.getResponseMessage());
            }
            // Null when the reply lacks the element. The readers then give 0 items, null text and
            // false.
            return findElement(parse(readAll(connection.getInputStream())), request.getResponseName());
        } catch (IOException e) {
            // Connection, read and parse failures all arrive here as IOException and are reported
            // with status 0.
            throw new HttpStatusException(0, e);
        } finally {
            // Runs on both the success and the failure path.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readFault(InputStream error) {
        try {
            // A missing or unparseable error body yields null, so post() falls back to the reason
            // phrase.
            return error != null ? findText(parse(readAll(error)), "faultstring") : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    private static Element parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed so getLocalName() strips prefixes; for example, soap:Body matches "Body".
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            return document.getDocumentElement();
        } catch (Exception e) {
            // Logs the cause, then rethrows as IOException so post() maps it to status 0.
            Log.e("CloudSoap", "Unreadable response", e);
            throw new IOException("Unreadable response: " + e.getMessage());
        }
    }

    /**
     * The first element at or below the given one with this local name, or null.
     */
    private static Element findElement(Element element, String name) {
        if (element == null) return null;
        // getLocalName() is null for nodes built without namespace awareness, so the node name is
        // used instead.
        String localName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        if (localName.equals(name)) return element;
        // Searches depth-first in document order, so the earliest match wins, even if it sits in
        // the header rather than the body.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element found = findElement((Element) child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String findText(Element element, String name) {
        Element found = findElement(element, name);
        return found != null ? found.getTextContent() : null;
    }

    @Override
    int getItemCount(Object response) {
        // Counts only direct element children, skipping text and whitespace nodes.
        int count = 0;
        if (response != null) {
            for (Node child = ((Element) response).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) count++;
            }
        }
        return count;
    }

    @Override
    boolean getBooleanResult(Object response, String name) {
        // True only for "true" in any case; a missing element gives null and so false.
        return Boolean.parseBoolean(getStringResult(response, name));
    }

    @Override
    String getStringResult(Object response, String name) {
        return findText((Element) response, name);
    }

    /**
     * Each Logger element of the result gives one device; null when there is no response.
     */
    @Override
    List<DeviceInfo> parseDeviceList(Object response) {
        if (response == null) return null;
        List<DeviceInfo> devices = new ArrayList<>();
        // When the result wrapper is absent, Logger elements are taken straight from the response.
        // Only direct children count, and a Logger without SerialNumber or Name gets null for that
        // field.
        Element list = findElement((Element) response, "GetMyConnectionsEx2Result");
        for (Node child = (list != null ? list : (Element) response).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "Logger".equals(((Element) child).getLocalName())) {
                devices.add(new DeviceInfo(findText((Element) child, "SerialNumber"),
                        findText((Element) child, "Name")));
            }
        }
        return devices;
    }
}
