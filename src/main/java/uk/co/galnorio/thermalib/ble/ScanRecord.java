package uk.co.galnorio.thermalib.ble;

import android.util.SparseArray;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The parts of a Bluetooth LE advertisement the library uses: manufacturer-specific data by
 * company id and the local name. The advertisement is a run of structures, each a length byte
 * (counting the type and data), an AD type byte and the data; a length of 0 ends the run.
 */
public class ScanRecord {
    private static final int AD_SHORT_LOCAL_NAME = 0x08;
    private static final int AD_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;

    private ScanRecord(SparseArray<byte[]> manufacturerSpecificData, String deviceName) {
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * Never returns null: a null or malformed advertisement gives a record holding whatever was
     * read before the fault.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String name = null;
        if (scanRecord != null) {
            int position = 0;
            while (position < scanRecord.length) {
                int length = scanRecord[position++] & 0xFF;
                if (length == 0 || position + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[position] & 0xFF;
                int dataStart = position + 1;
                int dataLength = length - 1;
                switch (type) {
                    case AD_SHORT_LOCAL_NAME:
                    case AD_COMPLETE_LOCAL_NAME:
                        name = new String(scanRecord, dataStart, dataLength, Charset.forName("UTF-8"));
                        break;
                    case AD_MANUFACTURER_SPECIFIC_DATA:
                        if (dataLength >= 2) {
                            // The company id comes first, little-endian.
                            int companyId = ((scanRecord[dataStart + 1] & 0xFF) << 8) | (scanRecord[dataStart] & 0xFF);
                            manufacturerData.put(companyId,
                                    Arrays.copyOfRange(scanRecord, dataStart + 2, dataStart + dataLength));
                        }
                        break;
                    default:
                        break;
                }
                position += length;
            }
        }
        return new ScanRecord(manufacturerData, name);
    }

    /**
     * @return the data after the company id, or null when the advertisement has none for it.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    /**
     * @return the advertised local name, or null.
     */
    public String getDeviceName() {
        return deviceName;
    }
}
