package brisato.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB CCID smart-card reader (vendor 1423, one slot) and the card in it, a
 * device that is not here. It is a Robolectric shadow of UsbDeviceConnection, named in
 * robolectric.properties: each bulk OUT transfer is a CCID message that the reader answers from
 * its own state on the next bulk IN transfer. attach() builds the reader's UsbDevice and adds it
 * to UsbManager.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderStub {
    public static final int VENDOR_ID = 1423;
    public static final int PRODUCT_ID = 38192;
    public static final String SERIAL = "BR0001";
    /** A T=1 card: TA1, TD1 and TD2 for T=1, TA3 (IFSC 254), TB3 0x45, "STUB1", TCK. */
    public static final byte[] CPU_CARD_ATR = {0x3B, (byte) 0x95, 0x13, (byte) 0x81, 0x31, (byte) 0xFE, 0x45,
            'S', 'T', 'U', 'B', '1', (byte) 0xAC};
    public static final byte[] FIRMWARE_VERSION = {0x01, 0x07};
    private static final byte[] NO_DATA = new byte[0];
    private static final int ICC_MUTE = 0xFE;

    private static byte[] atr;
    private static MemoryCardStub memoryCard;
    private static boolean powered;
    private static byte mode;
    private static byte protocolNum;
    private static byte[] parameters;
    private static final Map<Integer, byte[]> imageBlocks = new HashMap<>();
    private byte[] pending;

    /**
     * Attaches a new reader with the given vendor ID, with the CPU card inserted or with no card.
     */
    public static UsbDevice attach(int vendorId, boolean cardInserted) {
        atr = cardInserted ? CPU_CARD_ATR : null;
        memoryCard = null;
        powered = false;
        mode = 1;
        imageBlocks.clear();
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[] {bulkIn, bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {ccid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, PRODUCT_ID, 0, 0, 0,
                "stand-in", "CCID reader", "1.0", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Inserts a memory card in place of the CPU card.
     */
    public static void insert(MemoryCardStub card) {
        memoryCard = card;
        atr = card.atr;
        powered = false;
    }

    /** The image block the reader keeps at index, or null. */
    public static byte[] imageBlock(int index) {
        return imageBlocks.get(index);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always succeeds here, while Android's claimInterface returns false when the interface
        // cannot be claimed.
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            this.pending = answer(Arrays.copyOf(buffer, length));
            return length;
        }
        // With no reply waiting, an IN transfer fails at once with -1 and timeout is never used;
        // Android's bulkTransfer waits up to timeout milliseconds, or without limit when timeout
        // is 0.
        if (this.pending == null) {
            return -1;
        }
        int received = Math.min(length, this.pending.length);
        System.arraycopy(this.pending, 0, buffer, 0, received);
        this.pending = null;
        return received;
    }

    private static byte[] answer(byte[] message) {
        byte type = message[0];
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        // ResetParameters (0x6D) gets a SlotStatus reply (0x81) here, while CCID answers it with a
        // Parameters message (0x82).
        int replyType = type == 0x62 || type == 0x6F ? 0x80 : type == 0x61 || type == 0x6C ? 0x82 : type == 0x6B ? 0x83 : 0x81;
        if (message[5] != 0) {
            return reply(message, replyType, 5, NO_DATA);
        }
        if (atr == null && type != 0x6B && type != 0x63) {
            return reply(message, replyType, ICC_MUTE, NO_DATA);
        }
        switch (type) {
        case 0x62:
            powered = true;
            protocolNum = 0;
            parameters = new byte[] {0x11, 0x00, 0x00, 0x0A, 0x00};
            return reply(message, replyType, -1, atr);
        case 0x63:
            powered = false;
            return reply(message, replyType, -1, NO_DATA);
        case 0x65:
            return reply(message, replyType, -1, NO_DATA);
        case 0x61:
            protocolNum = message[7];
            parameters = data;
            return reply(message, replyType, -1, parameters);
        case 0x6C:
            return reply(message, replyType, -1, parameters);
        case 0x6F:
            return powered && memoryCard == null ? reply(message, replyType, -1, apdu(data)) : reply(message, replyType, ICC_MUTE, NO_DATA);
        case 0x6B:
            return escape(message, data);
        default:
            return reply(message, replyType, 0, NO_DATA);
        }
    }

    /**
     * The vendor commands: firmware version, parameter query, mode switch, card-image blocks and
     * the inserted memory card's commands. Any other escape fails with bError 0.
     */
    private static byte[] escape(byte[] message, byte[] command) {
        if (command.length >= 8 && command[0] == 0x40) {
            switch (command[1]) {
            case (byte) 0xC7:
                byte[] version = new byte[8];
                System.arraycopy(FIRMWARE_VERSION, 0, version, 6, 2);
                return reply(message, 0x83, -1, version);
            case 0x56:
                byte[] query = new byte[35];
                query[34] = (byte) 0x97;
                return reply(message, 0x83, -1, query);
            case 0x50:
                mode = command[2];
                return reply(message, 0x83, -1, NO_DATA);
            case (byte) 0xC4:
                if (command.length >= 264) {
                    imageBlocks.put(command[2] & 255, Arrays.copyOfRange(command, 8, 264));
                    return reply(message, 0x83, -1, NO_DATA);
                }
                break;
            case (byte) 0xC5:
                byte[] block = imageBlocks.get(command[2] & 255);
                return reply(message, 0x83, -1, block == null ? new byte[256] : block);
            default:
                byte[] cardReply = memoryCard == null ? null : memoryCard.answer(mode, command);
                if (cardReply != null) {
                    return reply(message, 0x83, -1, cardReply);
                }
                break;
            }
        }
        return reply(message, 0x83, 0, NO_DATA);
    }

    /**
     * The CPU card: an APDU is answered with its data field and 90 00; one of fewer than four
     * bytes with 67 00.
     */
    private static byte[] apdu(byte[] command) {
        if (command.length < 4) {
            return new byte[] {0x67, 0x00};
        }
        int dataLength = command.length > 5 ? Math.min(command[4] & 255, command.length - 5) : 0;
        byte[] response = new byte[dataLength + 2];
        if (dataLength > 0) {
            System.arraycopy(command, 5, response, 0, dataLength);
        }
        response[dataLength] = (byte) 0x90;
        response[dataLength + 1] = 0x00;
        return response;
    }

    /**
     * An RDR_to_PC message for message. error -1 means done; any other value fails the command
     * with that bError.
     */
    private static byte[] reply(byte[] message, int type, int error, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[5] = message[5];
        reply[6] = message[6];
        int iccStatus = atr == null ? 2 : powered ? 0 : 1;
        reply[7] = (byte) (error < 0 ? iccStatus : iccStatus | 0x40);
        reply[8] = (byte) (error < 0 ? 0 : error);
        reply[9] = type == 0x82 ? protocolNum : 0;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }
}
