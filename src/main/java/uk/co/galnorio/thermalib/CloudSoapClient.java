/*
 * Talks to a cloud SOAP service for loggers. It builds named requests, adds parameters and an
 * authentication value, and passes them to the abstract sendRequest; subclasses supply the
 * transport and read the responses through the abstract getters. Every token comes from the static
 * cloudKey, which all instances share, so the key needs both ids before registerDevice,
 * removeDevice, discoverDevices, updateSettings or checkKey can build one. Each token is a SHA-512
 * hash of the scrambled client and connection ids followed by bytes that depend on the call,
 * Base64 encoded. The rest decodes packed binary fields such as readings, limits, units and
 * timestamps, and readSettings fills a DeviceSettings through Setting readers that share one
 * ErrorTracker.
 */
package uk.co.galnorio.thermalib;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

abstract class CloudSoapClient {
    /**
     * Static, so every client of every subclass reads and writes the same key; generateKey
     * overwrites its ids and resets it on failure.
     */
    static CloudKey cloudKey = new CloudKey();
    static final AccessLevel accessLevel = AccessLevel.NONE;
    boolean cacheEnabled = true;
    /**
     * Created lazily by updateSettings and then reused for every later settings request of this
     * instance; it is both sent as RequestID and hashed into the token, so the two carry the same
     * value.
     */
    protected UUID requestId;

    // MARK - Commands

    boolean generateKey() {

        // Starts a new session: it picks a fresh random clientId and clears connectionId before
        // asking the service for a connection, so the old connection id is not kept with the new
        // client id. A non-null response supplies the connection UUID; a null response or an HTTP
        // error leaves result false and cloudKey.reset() is called.
        boolean result = false;
        Log.d("CloudSoap", String.format("generateKey()"));
        cloudKey.clientId = UUID.randomUUID();
        cloudKey.connectionId = null;
        SoapRequest request = newRequest("CreateNewConnection", "CreateNewConnectionResponse");
        try {
            Object response = sendRequest(request);
            if (response != null) {
                // The result text has to be in UUID form for UUID.fromString to accept it.
                cloudKey.connectionId = UUID.fromString(getStringResult(response,
                        "CreateNewConnectionResult"));
                result = true;
            }
        } catch (HttpStatusException e) {
            logException("generateKey()", e);
        }
        if (!result) cloudKey.reset();
        return result;
    }

    boolean registerDevice(String serialNumber, String writeKey) {

        // Asks for write access to a logger. The authenticate value is computeSignature over the
        // serial and write key bytes, Base64 encoded without line breaks. computeSignature reads
        // both ids from cloudKey directly, so they must already be set, as generateKey does. An
        // HTTP error is logged and gives false.
        boolean result = false;
        Log.d("CloudSoap", String.format("registerDevice(%s,%s,%s)", serialNumber, writeKey,
                cloudKey.toString()));
        SoapRequest request = newRequest("RequestWriteAccessToLogger",
                "RequestWriteAccessToLoggerResponse").addParam("serialNumber", serialNumber)
                .addParam("writeKey", writeKey);

        // The signed data is the ASCII serial number followed directly by the ASCII write key,
        // with no separator between them.
        byte[] serialBytes = serialNumber.getBytes(Charset.forName("ASCII"));
        byte[] key = writeKey.getBytes(Charset.forName("ASCII"));
        // Concatenates the two arrays: for serial "AB12" and key "xyz" the buffer holds 7 bytes, 4
        // then 3. array() returns the whole backing array, which was sized exactly.
        ByteBuffer bb = ByteBuffer.allocate(serialBytes.length + key.length).
                put(serialBytes).put(key);
        byte[] signature = computeSignature(cloudKey, bb.array());
        request.addParam("authenticate", Base64.encodeToString(signature, Base64.NO_WRAP));
        try {
            Object response = sendRequest(request);
            result = getBooleanResult(response, "RequestWriteAccessToLoggerResult");
        } catch (HttpStatusException e) {
            logException("registerDevice()", e);
        }
        return result;
    }

    boolean removeDevice(String serialNumber) {

        // Same flow as registerDevice, but the token is computeStringAuthToken over the serial
        // number alone, so it differs for each device; HTTP failures are logged and return false.
        boolean result = false;
        Log.d("CloudSoap", String.format("removeDevice(%s,%s)", serialNumber,
                cloudKey.toString()));
        SoapRequest request = newRequest("RemoveAccessToLogger",
                "RemoveAccessToLoggerResponse").addParam("serialNumber", serialNumber)
                .addParam("authenticate", computeStringAuthToken(cloudKey, serialNumber));
        try {
            Object response = sendRequest(request);
            result = getBooleanResult(response, "RemoveAccessToLoggerResult");
        } catch (HttpStatusException e) {
            logException("removeDevice()", e);
        }
        return result;
    }

    List<DeviceInfo> discoverDevices() throws HttpStatusException {

        // Unlike the boolean commands, HTTP errors propagate to the caller. The token hashes only
        // the two ids with an empty payload, and turning the response into DeviceInfo entries is
        // left to the subclass's parseDeviceList.
        Log.d("CloudSoap", String.format("discoverDevices()"));
        SoapRequest request = newRequest("GetMyConnectionsEx2", "GetMyConnectionsEx2Response")
                .addParam("authentication", computeAuthToken(cloudKey));
        Object response = sendRequest(request);
        List<DeviceInfo> result = parseDeviceList(response);
        Log.d("CloudSoap", String.format("discoverDevices() Device List : " + result));
        return result;
    }

    boolean updateSettings(Device device, DeviceSettings settings) {

        // Sends all settings in one SetInstrumentSettings2 call. Returns true only when the token
        // was built, the request succeeded and DateTimeNow parsed; the parsed time in milliseconds
        // is then handed to the device's requestSettings.
        boolean result = false;
        Log.d("CloudSoap", String.format("updateSettings(%s,%s)", device.getSerialNumber(),
                "(settings)"));
        boolean authOk = false;
        // Kept for the lifetime of this instance, so repeated updates reuse one id.
        if (requestId == null) requestId = UUID.randomUUID();
        // Sensor index 0 maps to the Sensor1 names and index 1 to Sensor2. The device address, not
        // getSerialNumber, goes in as instrumentSerialNumber. Sensor2Disabled is the negation of
        // isSensorEnabled(1), the display unit text is repeated for each limit type, and limits
        // are widened to double.
        SoapRequest request = newRequest("SetInstrumentSettings2", "SetInstrumentSettings2Response")
                .addParam("instrumentSerialNumber", device.getDeviceAddress())
                .addParam("RequestID", requestId.toString())
                .addParam("Sensor2Disabled", !settings.isSensorEnabled(1))
                .addParam("DisplayUnitsIsF", settings.getDisplayUnit() == Device.Unit.FAHRENHEIT)
                .addParam("Sensor1HighAlarmEnabled", settings.isSensorHighAlarmEnabled(0))
                .addParam("Sensor1LowAlarmEnabled", settings.isSensorLowAlarmEnabled(0))
                .addParam("Sensor2HighAlarmEnabled", settings.isSensorHighAlarmEnabled(1))
                .addParam("Sensor2LowAlarmEnabled", settings.isSensorLowAlarmEnabled(1))
                .addParam("AuditEnable", settings.isAuditEnabled())
                .addParam("RecordingIntervalInSeconds", settings.getMeasurementInterval())
                .addParam("TransmissionIntervalInSeconds", settings.getTransmissionInterval())
                .addParam("Sensor1HighLimitType", unitToString(settings.getDisplayUnit()))
                .addParam("Sensor1HighLimitValue", (double)settings.getSensorHighLimit(0))
                .addParam("Sensor1LowLimitType", unitToString(settings.getDisplayUnit()))
                .addParam("Sensor1LowLimitValue", (double)settings.getSensorLowLimit(0))
                .addParam("Sensor1Name", settings.getSensorName(0))
                .addParam("Sensor1AlarmDelayInSeconds", settings.getSensorAlarmDelay(0))
                .addParam("Sensor2HighLimitType", unitToString(settings.getDisplayUnit()))
                .addParam("Sensor2HighLimitValue", (double)settings.getSensorHighLimit(1))
                .addParam("Sensor2LowLimitType", unitToString(settings.getDisplayUnit()))
                .addParam("Sensor2LowLimitValue", (double)settings.getSensorLowLimit(1))
                .addParam("Sensor2Name", settings.getSensorName(1))
                .addParam("Sensor2AlarmDelayInSeconds", settings.getSensorAlarmDelay(1))
                .addParam("startAutomatically", true);

        try {
            // Built from the same settings object after the parameters; an IOException from the
            // stream leaves authOk false, so no request is sent.
            String authToken = buildSettingsAuthToken(cloudKey, requestId, settings, device);
            request.addParam("authenticate", authToken);
            authOk = true;
        } catch (IOException e) {
            Log.e("CloudSoap", "Could not generate authentication param for updateSettings");
        }
        if (authOk) {
            try {
                Object response = sendRequest(request);
                // parseUtcTime reads only the first 19 characters of this text, as UTC.
                String dateText = getStringResult(response, "DateTimeNow");
                try {
                    Date date = parseUtcTime(dateText);
                    ((CloudDevice) device).requestSettings(date.getTime());
                    result = true;
                } catch (Exception e) {
                    String message = "METHOD_SETSETTINGS: ERROR PARSING DateTimeNow: " + dateText;
                    Log.e("CloudSoap", message);
                }
            } catch (HttpStatusException e) {
                logException("updateSettings", e);
            }
        }
        return result;
    }

    static void logException(String logTag, HttpStatusException exception) {

        // Builds one line with the caller's tag and HTTP status; the cause's stack trace is
        // attached only when a cause exists.
        StringBuilder buffer = new StringBuilder("CloudException: tag=" + logTag + ", status=" +
                exception.getStatusCode());
        Throwable throwable = exception.getCause();
        if (throwable != null) Log.e("CloudSoap", buffer.toString(), throwable);
        else Log.e("CloudSoap", buffer.toString());
    }

    DeviceSettings getCachedInstrument(CloudDevice device) throws HttpStatusException, ParseException {

        // Returns null without any network call when the key is not ready. Otherwise the token
        // hashes the device serial number. A response with no items becomes an HttpStatusException
        // with status 0, and one with items is decoded into a two-sensor DeviceSettings;
        // readSettings throws ParseException if any tracked field failed.
        Log.d("CloudSoap", String.format("getCachedInstrument(%s)", device.getSerialNumber()));
        DeviceSettings settings = null;
        if (!cloudKey.isReady()) {
            Log.d("CloudSoap", "getCachedInstrument, Cloud Key Not Initialised");
        } else {

            final String deviceSerialNo = device.getSerialNumber();
            SoapRequest request = newRequest("GetCachedInstrumentInfo", "GetCachedInstrumentInfoResult")
                    .addParam("serialNumber", deviceSerialNo)
                    .addParam("authenticate", computeStringAuthToken(cloudKey, deviceSerialNo));
            Object response = sendRequest(request);
            if (getItemCount(response) == 0) {
                throw new HttpStatusException(0, "No items in service status response");
            } else {
                // Two slots, because readSettings writes indexes 0 and 1 for every per-sensor
                // field.
                settings = new DeviceSettings(2);
                readSettings(settings, response);
            }
        }
        return settings;
    }

    boolean checkKey() {

        boolean result = false;
        // Asks the service whether the current ids are still accepted; an HTTP failure is logged
        // and reported as false, the same as a rejection.
        Log.d("CloudSoap", String.format("checkKey(%s)", cloudKey.toString()));
        SoapRequest request = newRequest("CheckClientAuthentication",
                "CheckClientAuthenticationResponse")
                .addParam("authentication", computeAuthToken(cloudKey));
        try {
            Object response = sendRequest(request);
            result = getBooleanResult(response, "CheckClientAuthenticationResult");
        } catch (HttpStatusException e) {
            logException("checkKey", e);
        }
        return result;
    }

    protected byte[] computeAuthHash(CloudKey key, byte[] bytes) {

        // Each UUID is written as 16 bytes, most significant long first in ByteBuffer's default
        // big-endian order, then scrambled in place. Only local copies are scrambled, so the key
        // itself is unchanged.
        Log.d("CloudSoap", String.format("generateAuthenticationKey(%s, %s)", key.toString(),
                "(data)"));
        byte[] result = null;
        byte[] bk = ByteBuffer.allocate(16)
                .putLong(key.clientId.getMostSignificantBits())
                .putLong(key.clientId.getLeastSignificantBits()).array();
        byte[] bc = ByteBuffer.allocate(16)
                .putLong(key.connectionId.getMostSignificantBits())
                .putLong(key.connectionId.getLeastSignificantBits()).array();
        ByteScrambler.scramble(bk);
        ByteScrambler.scramble(bc);

        // The hash input is clientId bytes, then connectionId bytes, then the payload, so an empty
        // payload gives 32 bytes of input. SHA-512 yields 64 bytes, and null is returned only when
        // the algorithm is unavailable.
        int size = bk.length + bc.length + bytes.length;
        byte[] data = new byte[size];
        System.arraycopy(bk, 0, data, 0, bk.length);
        System.arraycopy(bc, 0, data, bk.length, bc.length);
        System.arraycopy(bytes, 0, data, bk.length + bc.length, bytes.length);
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.reset();
            result = sha512.digest(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e("CloudSoap", "NoSuchAlgorithmException in getCachedInstrument", e);
        }
        return result;
    }

    String computeAuthToken(CloudKey key) {

        // The empty payload ties the token to the session alone; the 64 hash bytes Base64 encode
        // to 88 characters with no line breaks.
        return Base64.encodeToString(computeAuthHash(key, new byte[0]), Base64.NO_WRAP);
    }

    String computeStringAuthToken(CloudKey key, String deviceSerialNo) {

        // Appends the ASCII serial number after the ids, so each device gets its own token.
        return Base64.encodeToString(computeAuthHash(key, toAsciiBytes(deviceSerialNo)), Base64.NO_WRAP);
    }

    String buildSettingsAuthToken(CloudKey key, UUID requestID, DeviceSettings settings,
                                  Device device) throws IOException {

        // The byte layout follows the order of the parameters added in updateSettings, field for
        // field, so the two must be changed together. Strings go in as raw ASCII with no length or
        // separator. Ints and floats go in as 4 little-endian bytes, and booleans as a single 0 or
        // 1.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Raw ASCII with no terminator, so the boundary between the address and the first flag
        // byte comes only from the fixed order.
        os.write(asciiBytes(device.getDeviceAddress()));
        // Seven single-byte flags follow, each 0 or 1, in the same order as the request's boolean
        // parameters.
        os.write(booleanToByte(!settings.isSensorEnabled(1)));
        os.write(booleanToByte(settings.getDisplayUnit() == Device.Unit.FAHRENHEIT));
        os.write(booleanToByte(settings.isSensorHighAlarmEnabled(0)));
        os.write(booleanToByte(settings.isSensorLowAlarmEnabled(0)));
        os.write(booleanToByte(settings.isSensorHighAlarmEnabled(1)));
        os.write(booleanToByte(settings.isSensorLowAlarmEnabled(1)));
        os.write(booleanToByte(settings.isAuditEnabled()));
        // Two 4-byte little-endian ints; a 600 second interval is written as 58 02 00 00.
        os.write(intToBytes(settings.getMeasurementInterval()));
        os.write(intToBytes(settings.getTransmissionInterval()));
        // For each sensor, in turn: unit text, high limit, unit text, low limit, name, then alarm
        // delay, with both limits and the delay written as 4-byte little-endian floats.
        os.write(encodeUnitBytes(settings));
        os.write(floatToBytes(settings.getSensorHighLimit(0)));
        os.write(encodeUnitBytes(settings));
        os.write(floatToBytes(settings.getSensorLowLimit(0)));
        os.write(asciiBytes(settings.getSensorName(0)));
        os.write(floatToBytes(settings.getSensorAlarmDelay(0)));
        os.write(encodeUnitBytes(settings));
        os.write(floatToBytes(settings.getSensorHighLimit(1)));
        os.write(encodeUnitBytes(settings));
        os.write(floatToBytes(settings.getSensorLowLimit(1)));
        os.write(asciiBytes(settings.getSensorName(1)));
        os.write(floatToBytes(settings.getSensorAlarmDelay(1)));
        // Matches the constant startAutomatically=true sent with the request.
        os.write(booleanToByte(true));
        // The request id comes last and is scrambled like the key ids, so the same settings hash
        // differently under a different request id.
        os.write(uuidToBytes(requestID));
        return Base64.encodeToString(computeAuthHash(key, os.toByteArray()), Base64.NO_WRAP);
    }

    private byte[] encodeUnitBytes(DeviceSettings settings) {

        // Repeats the display unit text for each limit, just as the request repeats it for each
        // LimitType parameter.
        return asciiBytes(unitToString(settings.getDisplayUnit()));
    }

    private static byte[] intToBytes(int value) {

        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The order is set before writing; without it ByteBuffer writes big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] floatToBytes(float value) {

        // Writes the IEEE 754 bits in little-endian order; 1.0f becomes 00 00 80 3F.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(value);
        return buffer.array();
    }

    private static byte[] asciiBytes(String value) {

        // String.getBytes replaces any character outside ASCII with '?', so a name containing one
        // is hashed with that byte in its place.
        return value.getBytes(Charset.forName("ASCII"));
    }

    private static byte booleanToByte(boolean value) {

        // ByteArrayOutputStream.write(int) keeps the low byte, so each flag adds exactly one byte.
        return (byte) (value ? 1 : 0);
    }

    private static byte[] uuidToBytes(UUID uuid) {

        // Same 16-byte big-endian layout and scrambling as the ids in computeAuthHash.
        byte[] value = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        ByteScrambler.scramble(value);
        return value;
    }

    Date parseUtcTime(String text) throws ParseException {
        // A new parser per call avoids sharing a SimpleDateFormat, which is not thread-safe; the
        // text needs at least 19 characters or substring throws StringIndexOutOfBoundsException.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        // remove anything after the seconds
        return parser.parse(text.substring(0, 19));
    }

    private byte[] toAsciiBytes(String string) {
        return string.getBytes(Charset.forName("ASCII"));
    }

    /**
     * A signature is a scrambled hash using the pair of client and connection Id's of the cloud
     * key followed by the given bytes.
     * @param key the cloud session 'key'
     * @param bytes the data appended to the hashed ids.
     * @return the raw signature bytes
     */
    protected byte[] computeSignature(CloudKey key, byte[] bytes) {
        // Builds the same input as computeAuthHash, ids then payload, so for the same key and
        // bytes both return the same 64 bytes; this one does not log. It returns null only when
        // SHA-512 is unavailable.
        byte[] result = null;
        UUID clientId = key.clientId;
        UUID connectionId = key.connectionId;
        byte[] bk = ByteBuffer.allocate(16).
                putLong(clientId.getMostSignificantBits()).
                putLong(clientId.getLeastSignificantBits()).array();
        byte[] bc = ByteBuffer.allocate(16).putLong(connectionId.getMostSignificantBits()).
                putLong(connectionId.getLeastSignificantBits()).array();
        ByteScrambler.scramble(bk);
        ByteScrambler.scramble(bc);

        int size = bk.length + bc.length + bytes.length;
        byte[] data = new byte[size];
        System.arraycopy(bk, 0, data, 0, bk.length);
        System.arraycopy(bc, 0, data, bk.length, bc.length);
        System.arraycopy(bytes, 0, data, bk.length + bc.length, bytes.length);
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.reset();
            result = sha512.digest(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e("CloudSoap", "NoSuchAlgorithmException in getCachedInstrument", e);
        }
        return result;
    }

    /**
     * Method will return true if the Cloud Key has been initialised
     * @return true if the cloud key is ready
     */
    boolean isCloudKeyReady() {
        // Reads the shared static key, so all instances report the same state.
        return cloudKey.isReady();
    }

    boolean loadKey(String keyText) {

        // Replaces the contents of the key shared by every instance; the returned flag is whatever
        // CloudKey.load reports.
        return cloudKey.load(keyText);
    }

    String getCloudKey() {

        return cloudKey.asString();
    }

    /**
     * Formats the first four bytes as a dotted decimal string.
     * @param bytes the byte array containing the four values
     * @return the dotted text representation
     */
    static String formatVersion(byte[] bytes) {


        return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." +
                (bytes[3] & 0xff);
    }

    /**
     * Read only the first reading from entry 0
     * @param bytes the entry data from which to extract the reading
     * @return a 'Reading' object containing temperature, humidity etc reading
     */
    static Measurements.Reading parseFirstReading(byte[] bytes) throws ParseException {

        // Entry 0 with offset 1 makes readReading copy from index 0, so only the first 7 bytes are
        // read.
        return readReading(bytes, 0, 1);
    }

    /**
     * Decodes a 12 bit little-endian value scaled by 1/300 with an offset of -6.
     * @param bytes the encoded value
     * @return the floating point value
     */
    static float decodeTemperatureValue(byte[] bytes) {

        // The mask is applied to the caller's array itself. Example: {0x2C, 0x01} gives 0x012C =
        // 300, and 300 / 300 - 6 = -5.0.
        bytes[1] &= 0x0f;
        return (float) (((bytes[1] & 0xff) * 256 | (bytes[0] & 0xff)) / 300.0 - 6.0);
    }

    static float decodeReadingValue(byte[] data) {

        // Assembles a 20-bit little-endian value, leaving out the high nibble of data[2], which
        // decodeUnit reads. Three top codes map to fixed returns and the rest are scaled: bytes C0
        // D4 01 give 120000, and 120000 / 300 - 400 = 0.0.
        int reading = (data[2] & 0x0f) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff);
        if (reading == 0xfffff) return Sensor.NO_VALUE;
        else if (reading == 0xffffe) return 8888f;
        else if (reading == 0xffffd) return 11111f;
        else return reading / 300f - 400;
    }

    static Device.Unit decodeUnit(byte unit) {

        // Only the high nibble counts, and bit 0x80 does not change the result: 0x91 and 0x11 both
        // give CELSIUS. Nibbles 0x4 to 0x7 and 0xC to 0xF fall through to UNKNOWN.
        switch (unit & 0xf0) {
            case 0x00:
            case 0x80:
                return Device.Unit.UNKNOWN;
            case 0x10:
            case 0x90:
                return Device.Unit.CELSIUS;
            case 0x20:
            case 0xa0:
                return Device.Unit.FAHRENHEIT;
            case 0x30:
            case 0xb0:
                return Device.Unit.RELATIVEHUMIDITY;
        }
        return Device.Unit.UNKNOWN;
    }

    static Date parseUtcDate(String dateString) throws ParseException {

        // Same parsing as parseUtcTime but static, so the Setting readers can use it; text shorter
        // than 19 characters throws, and readField records that as a field error.
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        datefmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return datefmt.parse(dateString.substring(0, 19));
    }

    static Sensor.Type parseSensorType(String text) {

        // Matches the exact text, case included; any name not listed, including an empty one,
        // gives INPUT_TYPE_UNKNOWN, while a null text makes the switch throw NullPointerException.
        switch (text) {
            case "InternalThermistor": {
                return Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR;
            }
            case "ExternalThermistorFixed": {
                return Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR;
            }
            case "HumidtyHumidity": {
                return Sensor.Type.INPUT_TYPE_HUMIDITY;
            }
            case "ExternalThermistorConnector": {
                return Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR;
            }
            case "HumidityTemperature": {
                return Sensor.Type.INPUT_TYPE_HUMIDITY_TEMPERATURE;
            }
            case "ThermocoupleK": {
                return Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
            }
            case "ThermocoupleT": {
                return Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE;
            }
            default: {
                return Sensor.Type.INPUT_TYPE_UNKNOWN;
            }
        }
    }

    static Measurements.Reading readReading(byte[] bytes, int base, int offset) throws
            ParseException {

        // Each entry is 7 bytes, and the copy starts at base * 7 + offset - 1; base 2 with offset
        // 1 starts at index 14. Bytes 0 to 2 hold the value and unit and bytes 3 to 6 the packed
        // time. A source too short for 7 bytes from that start throws IndexOutOfBoundsException.
        byte[] raw = ByteBuffer.allocate(7).put(bytes, base * 7 + offset - 1, 7).array();
        byte[] value = ByteBuffer.allocate(3).put(raw, 0, 3).array();
        float reading = decodeReadingValue(value);
        // Only the code that decodes to 11111f yields null; the other fixed codes still become
        // Temperature values.
        return reading == 11111f ? null : new Measurements.Reading(new Measurements.Temperature(reading,
                decodeUnit(value[2])), decodeTimestamp(raw));
    }

    static Measurements.Timestamp decodeTimestamp(byte[] bytes) throws ParseException {

        // Reads bytes 3 to 6 as a little-endian int and splits it: day in bits 0-4, month 5-8,
        // year 9-14 counted from 2015, seconds 15-20, minutes 21-26, hours 27-31. Example: day 15,
        // month 3, year 10 packs as 15 + 3*32 + 10*512 = 5231 and gives day 15, year 2015 + 10,
        // Calendar month index 2, because Calendar months start at 0.
        int packed = readIntLE(bytes, 3);
        Calendar date = Calendar.getInstance();
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The hour field is shifted arithmetically from a possibly negative int, so the & 0x1f
        // after the shift is what clears the copied sign bits.
        date.set(((packed & 0x7e00) >> 9 & 0xff) + 2015, ((packed & 0x1e0) >>
                5 & 0xff) - 1, (packed & 0x1f) & 0xff, ((packed & 0xf8000000) >>
                27 & 0x1f), ((packed & 0x7e00000) >> 21 & 0xff),
                ((packed & 0x1f8000) >> 15 & 0xff));
        return new Measurements.Timestamp(date);
    }

    static int readIntLE(byte[] b, int o) {

        // Byte o is the least significant: {0x2F, 0x14, 0, 0} at o = 0 gives 0x142F = 5167. Four
        // bytes from o must exist.
        return b[o] & 0xff | ((b[o + 1] & 0xff) << 8) |
                ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    static byte[] decodeBase64(String encoded) {

        // Android's Base64.decode throws IllegalArgumentException on incorrect padding, which the
        // Setting readers record as a field error.
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    // MARK - Implementation

    static String unitToString(Device.Unit unit) {

        // UNKNOWN is sent as DegreesC, the same as CELSIUS; the initial "Unknown" text is kept
        // only for an enum value not named in the switch.
        String text = "Unknown";
        switch (unit) {
            case CELSIUS:
            case UNKNOWN:
                text = "DegreesC";
                break;
            case FAHRENHEIT:
                text = "DegreesF";
                break;
            case RELATIVEHUMIDITY:
                text = "RelativeHumidity";
                break;
            default:
                break;
        }
        return text;
    }

    // MARKS - DataSource

    SoapRequest newRequest(String requestName, String responseName) {

        // Subclasses can override this to supply another SoapRequest; this one builds a
        // CloudServiceStub.Request holding both names.
        return new CloudServiceStub.Request(requestName, responseName);
    }

    // MARK - SOAP

    /**
     * @param settings   - the set of settings to be set by this method
     * @param properties - the raw data from the server
     */
    void readSettings(DeviceSettings settings, Object properties) throws ParseException {

        // All readers share one ErrorTracker, so a bad field is logged, given its default and
        // counted, and reading carries on; the ParseException comes only at the end, after every
        // field was tried. Fields read through readField take the defaults given at that call, 200
        // for BatteryLevel and "Sensor 1" or "Sensor 2" for names, instead of the reader's own.
        String value;
        ErrorTracker errors = new ErrorTracker();
        IntegerSetting intreader = new IntegerSetting(errors, properties, 0);
        LongSetting longreader = new LongSetting(errors, properties, 0L);
        BooleanSetting boolreader = new BooleanSetting(errors, properties, false);
        DateSetting datereader = new DateSetting(errors, properties, new Date(0L));
        LimitSetting limitreader = new LimitSetting(errors, properties, 0f);
        // A null default means a missing or unusable last reading leaves that sensor's reading
        // null.
        ReadingSetting readingreader = new ReadingSetting(errors, properties, null);
        SensorTypeSetting sensortypereader = new SensorTypeSetting(errors, properties, Sensor.
                Type.INPUT_TYPE_UNKNOWN);
        StringSetting stringreader = new StringSetting(errors, properties, "");
        FloatSetting floatreader = new FloatSetting(errors, properties, 0.0f);

        settings.setHighLimit(0, (Float) limitreader.readSetting("XmlSerializiseSensor1HighLimit"));
        settings.setHighLimit(1, (Float) limitreader.readSetting("XmlSerializiseSensor2HighLimit"));
        settings.setLowLimit(0, (Float) limitreader.readSetting("XmlSerializiseSensor1LowLimit"));
        settings.setLowLimit(1, (Float) limitreader.readSetting("XmlSerializiseSensor2LowLimit"));
        settings.setSensorReading(0, (Measurements.Reading) readingreader.readSetting("XmlSerializiseSensor1LastReading"));
        settings.setSensorReading(1, (Measurements.Reading) readingreader.readSetting("XmlSerializiseSensor2LastReading"));
        settings.setBatteryVoltage((Integer) intreader.readField("BatteryLevel", 200));
        settings.setDisplayUnit((Boolean) boolreader.readSetting("DisplayUnitsIsF") ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS);
        settings.setManufacturerName((String) stringreader.readSetting("InstrumentManufacturer"));
        settings.setSensorEnabled(0, (Boolean) boolreader.readSetting("Sensor1Enabled"));
        settings.setSensorEnabled(1, (Boolean) boolreader.readSetting("Sensor2Enabled"));
        settings.setHighAlarmEnabled(0, (Boolean) boolreader.readSetting("Sensor1HighAlarmEnabled"));
        settings.setHighAlarmEnabled(1, (Boolean) boolreader.readSetting("Sensor2HighAlarmEnabled"));
        settings.setLowAlarmEnabled(0, (Boolean) boolreader.readSetting("Sensor1LowAlarmEnabled"));
        settings.setLowAlarmEnabled(1, (Boolean) boolreader.readSetting("Sensor2LowAlarmEnabled"));
        settings.setAuditEnabled((Boolean) boolreader.readSetting("AuditEnable"));
        settings.setSensorName(0, (String) stringreader.readField("Sensor1Name", "Sensor 1"));
        settings.setSensorName(1, (String) stringreader.readField("Sensor2Name", "Sensor 2"));
        settings.setSensorType(0, (Sensor.Type) sensortypereader.readSetting("Sensor1Type"));
        settings.setSensorType(1, (Sensor.Type) sensortypereader.readSetting("Sensor2Type"));
        settings.setSensorTrimValue(0, (Float) floatreader.readSetting("Sensor1Trim"));
        settings.setSensorTrimValue(1, (Float) floatreader.readSetting("Sensor2Trim"));
        settings.setSensorTrimDate(0, (Date) datereader.readSetting("Sensor1TrimSetAt"));
        settings.setSensorTrimDate(1, (Date) datereader.readSetting("Sensor2TrimSetAt"));
        settings.setStartDate((Date) datereader.readSetting("RecordingStartedAt"));
        settings.setSampleCount((Long) longreader.readSetting("TotalNumberOfReadingsStored"));
        settings.setUpdateDate((Date) datereader.readSetting("UpdatedFromBroadcast"));
        settings.setSettingsDate((Date) datereader.readSetting("UpdatedFromSettings"));
        settings.setTransmissionInterval((Integer) intreader.readSetting("TransmitIntervalInSeconds"));
        settings.setMeasurementInterval((Integer) intreader.readSetting("RecordIntervalInSeconds"));
        // FirmwareVersion bypasses the tracked readers, so a decoding failure or fewer than four
        // bytes throws straight out of this method instead of being counted.
        value = getStringResult(properties, "FirmwareVersion");
        settings.setFirmwareRevision(formatVersion(decodeBase64(value)));
        settings.setSensorAlarmDelay(0, (Long) longreader.readSetting("Sensor1AlarmDelayInSeconds"));
        settings.setSensorAlarmDelay(1, (Long) longreader.readSetting("Sensor2AlarmDelayInSeconds"));
        // Errors are keyed by field name, so the count is the number of distinct fields that
        // failed.
        if (errors.errorCount() > 0) {
            value = String.format("%d Errors decoding incoming settings XML", errors.errorCount());
            Log.e("CloudSoap", value);
            throw new ParseException(value, 0);
        }
    }

    enum AccessLevel {
        NONE, SELECTIVE, ALL
    }

    private static class ErrorTracker {

        /**
         * Keeps only the last exception class for each field; a field failing twice counts once.
         */
        private Map<String, Class> errortypes;

        private ErrorTracker() {

            errortypes = new HashMap<>();
        }

        private void recordError(String field, Exception cause) {

            errortypes.put(field, cause.getClass());
        }

        private int errorCount() {

            return errortypes.size();
        }
    }

    /**
     * Inner rather than static, because readField calls the enclosing client's getStringResult on
     * the stored source. Subclasses extend the raw type, so parseValue returns Object and callers
     * cast the result.
     */
    private abstract class Setting<T> {

        private final ErrorTracker errors;
        private final T defaultValue;
        private final Object source;

        Setting(ErrorTracker errors, Object source, T defaultValue) {

            this.source = source;
            this.defaultValue = defaultValue;
            this.errors = errors;
        }

        abstract T parseValue(String item) throws Exception;

        final T readField(String key, T defval) {

            // Any exception from fetching or parsing, unchecked ones included, is caught, logged
            // and recorded under the key, and the given default is returned; a value that
            // Utils.isNotEmpty rejects also returns the default, with no error recorded.
            T result = defval;
            try {
                String value = getStringResult(source, key);
                if (Utils.isNotEmpty(value)) result = parseValue(value);
            } catch (Exception e) {
                String message = String.format("Error reading settings from incoming XML: field %s",
                        key);
                Log.e("SETTINGS", message, e);
                errors.recordError(key, e);
            }
            return result;
        }

        final T readSetting(String key) {

            // Falls back to the default given at construction.
            return readField(key, defaultValue);
        }
    }

    private class IntegerSetting extends Setting {

        private IntegerSetting(ErrorTracker errors, Object source, int defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseInteger(item);
        }

        Integer parseInteger(String text) {

            // A NumberFormatException for text such as "12.5" is recorded by readField.
            return Integer.parseInt(text);
        }

    }

    private class LongSetting extends Setting {

        private LongSetting(ErrorTracker errors, Object source, long defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseLong(item);
        }

        Long parseLong(String text) {

            // Same as the integer reader, but accepts the full long range.
            return Long.parseLong(text);
        }
    }

    private class BooleanSetting extends Setting {

        private BooleanSetting(ErrorTracker errors, Object source, boolean defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseBoolean(item);
        }

        Boolean parseBoolean(String text) {

            // Never throws: any text other than "true", ignoring case, gives false.
            return Boolean.parseBoolean(text);
        }
    }

    private class DateSetting extends Setting {

        private DateSetting(ErrorTracker errors, Object source, Date defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseDate(item);
        }

        Date parseDate(String text) throws ParseException {

            return CloudSoapClient.parseUtcDate(text);
        }
    }

    private class LimitSetting extends Setting {

        private LimitSetting(ErrorTracker errors, Object source, float defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseLimit(item);
        }

        Float parseLimit(String text) throws Exception {

            // Limits are Base64 values packed like a reading's first three bytes, a 20-bit value
            // plus a unit nibble in data[2]; fewer than three bytes throws, and the error is
            // recorded.
            byte[] data = CloudSoapClient.decodeBase64(text);
            return new Measurements.Temperature(CloudSoapClient.decodeReadingValue(data),
                    CloudSoapClient.decodeUnit(data[2])).getValue();
        }
    }


    private class ReadingSetting extends Setting {

        private ReadingSetting(ErrorTracker errors, Object source, Measurements.Reading defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseReading(item);
        }

        Measurements.Reading parseReading(String text) throws Exception {

            // Only the first 7-byte record of the decoded data is used, and the 11111f code gives
            // null.
            return CloudSoapClient.parseFirstReading(CloudSoapClient.decodeBase64(text));
        }
    }

    private class SensorTypeSetting extends Setting {

        SensorTypeSetting(ErrorTracker errors, Object source, Sensor.Type defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseSensorType(item);
        }

        Sensor.Type parseSensorType(String text) throws Exception {

            return CloudSoapClient.parseSensorType(text);
        }
    }

    private class StringSetting extends Setting {

        StringSetting(ErrorTracker errors, Object source, String defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseString(item);
        }

        String parseString(String text) throws Exception {

            // Returns the text unchanged; since readField parses only text that Utils.isNotEmpty
            // accepts, other values end as the default "".
            return text;
        }
    }

    private class FloatSetting extends Setting {

        FloatSetting(ErrorTracker errors, Object source, Float defval) {

            super(errors, source, defval);
        }

        @Override
        Object parseValue(String item) throws Exception {

            return parseFloat(item);
        }

        Float parseFloat(String text) throws Exception {

            // Trim values use the two-byte, 12-bit format of decodeTemperatureValue, not the
            // 20-bit reading format.
            return CloudSoapClient.decodeTemperatureValue(CloudSoapClient.decodeBase64(text));
        }
    }

    abstract static class SoapRequest {

        /**
         * Holds the SOAP method and expected response names; addParam returns a SoapRequest so
         * calls can chain, and execute is left to the concrete request.
         */
        private final String methodName;
        private final String responseName;

        SoapRequest(String methodName, String responseName) {

            this.methodName = methodName;
            this.responseName = responseName;
        }

        abstract SoapRequest addParam(String name, Object value);

        final String getMethodName() {

            return methodName;
        }

        final String getResponseName() {

            return responseName;
        }

        abstract Object execute();
    }

    static class DeviceInfo {

        private String name;
        private String serialNumber;

        /**
         * Takes the serial number first, the reverse of the field order.
         */
        DeviceInfo(String serialNumber, String name) {

            this.name = name;
            this.serialNumber = serialNumber;
        }

        String getName() {

            return name;
        }

        String getSerialNumber() {

            return serialNumber;
        }
    }

    /**
     * Performs the call; generateKey treats a null result as failure, and status problems arrive
     * as HttpStatusException.
     */
    abstract Object sendRequest(SoapRequest request) throws HttpStatusException;

    /**
     * getCachedInstrument treats a count of 0 as a failed lookup.
     */
    abstract int getItemCount(Object response);

    abstract boolean getBooleanResult(Object response, String name);

    /**
     * Used for every scalar field, including inside Setting.readField.
     */
    abstract String getStringResult(Object response, String name);

    // MARK - Response

    abstract List<DeviceInfo> parseDeviceList(Object response);

}
