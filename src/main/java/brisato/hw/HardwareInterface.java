package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

/**
 * The link to one reader. For eUSB, Init opens the UsbDevice the app has permission for, claims
 * its smart-card interface and finds the bulk endpoints the CCID messages travel on.
 */
public class HardwareInterface {
    /**
     * Milliseconds allowed for each bulk transfer.
     */
    private static final int TRANSFER_TIMEOUT = 5000;
    private final HWType hwType;
    private Object mDevObj;
    private UsbDeviceConnection connection;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;

    public HardwareInterface(HWType type) {
        this.hwType = type;
    }

    /**
     * Returns IsDevSet(). The device is kept even when it cannot be opened.
     */
    public boolean Init(UsbManager manager, UsbDevice device) {
        // Stored before any check, so getmDevObj and getSerialNumber see the device even if Init
        // fails.
        this.mDevObj = device;
        UsbInterface ccid = findCcidInterface(device);
        if (ccid == null) {
            return false;
        }
        // If an interface has several bulk endpoints in one direction, the last one wins.
        for (int i = 0; i < ccid.getEndpointCount(); ++i) {
            UsbEndpoint endpoint = ccid.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                this.bulkIn = endpoint;
            } else {
                this.bulkOut = endpoint;
            }
        }
        if (this.bulkIn == null || this.bulkOut == null) {
            return false;
        }
        UsbDeviceConnection opened = manager.openDevice(device);
        // force = true lets Android detach a kernel driver holding the interface.
        if (opened != null && opened.claimInterface(ccid, true)) {
            this.connection = opened;
        } else if (opened != null) {
            // A refused claim closes the connection, so the device is not left open.
            opened.close();
        }
        return this.IsDevSet();
    }

    /**
     * The device's smart-card (CCID class 0x0B) interface, or null when it has none.
     */
    public static UsbInterface findCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); ++i) {
            // The first CCID interface is used.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    public HWType getHWType() {
        return this.hwType;
    }

    public Object getmDevObj() {
        return this.mDevObj;
    }

    public boolean IsDevSet() {
        return this.connection != null;
    }

    /**
     * Writes the USB serial number as ASCII into snBuf and its length into lenBuf[0].
     */
    public boolean getSerialNumber(byte[] snBuf, byte[] lenBuf) {
        // Needs a prior Init; mDevObj is null before it.
        String serial = ((UsbDevice) this.mDevObj).getSerialNumber();
        if (serial == null) {
            return false;
        }
        // US_ASCII turns characters it cannot map into '?'.
        byte[] ascii = serial.getBytes(StandardCharsets.US_ASCII);
        if (ascii.length > snBuf.length) {
            return false;
        }
        System.arraycopy(ascii, 0, snBuf, 0, ascii.length);
        // Lengths above 127 read back as negative bytes.
        lenBuf[0] = (byte) ascii.length;
        return true;
    }

    /**
     * Returns the bytes sent, or a negative value when the transfer failed.
     */
    public int bulkWrite(byte[] data, int length) {
        // Only valid after Init returned true; connection is null otherwise.
        return this.connection.bulkTransfer(this.bulkOut, data, length, TRANSFER_TIMEOUT);
    }

    /**
     * Returns the bytes received into buf, or a negative value when the transfer failed.
     */
    public int bulkRead(byte[] buf) {
        return this.connection.bulkTransfer(this.bulkIn, buf, buf.length, TRANSFER_TIMEOUT);
    }
}
