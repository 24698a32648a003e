/*
 * Drives a smart-card reader reached through a HardwareInterface, sending CCID requests and vendor
 * escape commands for one slot through a CcidTransport. Construction checks the hardware, accepts
 * only a USB device with the expected vendor ID and probes its firmware version, throwing if any
 * of this fails. Each public operation first returns 9 when no device is set and 4 when the reader
 * is not ready (connect returns 9 for both), then 8 for missing buffers, before it calls the
 * transport. Power-on stores the card's ATR in the AtrHolder, and the protocol, guard time and
 * waiting values parsed from it feed the parameter setup that follows. The ReaderTimer is told
 * about connects, transfers, status polls and successful state changes, and destroy drops the
 * shared objects so later calls return 9.
 */
package brisato.ccid;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbDevice;

public class Reader {
    public static final int CCID_POWERON = 1;
    public static final int CCID_POWEROFF = -1;
    public static final byte CCID_PROTOCOL_NA = 3;
    public static final byte CCID_PROTOCOL_T0 = 1;
    public static final byte CCID_PROTOCOL_T1 = 2;
    public static final byte CardModeASYNC = 1;
    public static final byte CardModeSLE4428 = 3;
    public static final byte CardModeSLE4442 = 4;
    public static final byte SLOT_STATUS_CARD_ABSENT = 2;
    public static final byte SLOT_STATUS_CARD_ACTIVE = 0;
    public static final byte SLOT_STATUS_CARD_INACTIVE = 1;
    /**
     * Lazily built cache that maps each HWType ordinal to the case number used in initHardware's
     * switch.
     */
    private static int[] switchMap;
    private HardwareInterface hardware;
    /**
     * True only after initHardware has accepted the device; destroy sets it back to false, after
     * which getAtr and getAtrString return null.
     */
    private boolean ready;
    /**
     * Set only when the USB vendor ID matches; switchMode tests it against the same product ID
     * range as initHardware.
     */
    private int productId;
    private CcidTransport transport;
    protected byte slot;
    private AtrHolder atrHolder;
    private ReaderTimer timer;

    /**
     * Slot 0 is set before initHardware so that the firmware probe made during construction
     * already addresses a valid slot.
     */
    public Reader(HardwareInterface hwObj) throws IllegalArgumentException {
        this.setSlot((byte)0);
        this.initHardware(hwObj);
    }

    public Reader(HardwareInterface hwObj, byte slotNum) throws IllegalArgumentException {
        this.setSlot(slotNum);
        this.initHardware(hwObj);
    }

    /**
     * Sends the 8-byte vendor escape and, on success, writes two version bytes into buf, which
     * must hold at least 2 bytes. Returns 9 if no device is set and 2 on a transport failure or
     * any other reply length; for an 8-byte reply, bytes 6 and 7 are copied.
     */
    private int readFirmwareVersion(byte[] buf) {
        int versionResult = 2;
        byte[] vendorResponse = new byte[18];
        int[] len = new int[1];
        int status;
        if (!this.isDeviceReady()) {
            status = 9;
        } else {
            byte[] vendorCmd = new byte[]{64, -57, 0, 0, 0, 0, 0, 0};
            int internalStatus = this.transport.escapeCommand(this.hardware, this.slot, vendorCmd, 8, vendorResponse, len);
            if (internalStatus != 0) {
                versionResult = 2;
            } else {
                // Only 8- or 6-byte replies are accepted; the version is their last two bytes.
                if (len[0] != 8 && len[0] != 6) {
                    return versionResult;
                }

                buf[0] = vendorResponse[len[0] - 2];
                buf[1] = vendorResponse[len[0] - 1];
                versionResult = 0;
            }

            status = versionResult;
        }

        return status;
    }

    /**
     * Any path that leaves initSuccess false clears the hardware, transport and ATR holder and
     * throws, so a constructed Reader always has ready set to true.
     */
    private void initHardware(HardwareInterface hwObj) throws IllegalArgumentException {
        boolean initSuccess = false;
        this.hardware = hwObj;
        this.ready = false;
        if (this.hardware == null || this.hardware.getmDevObj() == null) {
            throw new IllegalArgumentException("Hardware Interface parameter is invalid");
        } else {
            this.transport = new CcidTransport();
            this.atrHolder = new AtrHolder();
            this.timer = new ReaderTimer(null, null, (byte) 96);
            HWType hwType = hwObj.getHWType();
            // Only the USB case (map value 2) can succeed; RS232 maps to 3 and EMPTY maps to 1,
            // and both reach the default branch and fail.
            switch(hwTypeSwitchMap()[hwType.ordinal()]) {
                case 2:
                    UsbDevice usbDevice = (UsbDevice)this.hardware.getmDevObj();
                    // With any other vendor ID, initSuccess stays false and the constructor
                    // throws.
                    if (usbDevice.getVendorId() == 1423) {
                        this.productId = usbDevice.getProductId();
                        // Outside the product ID range the firmware probe alone decides; inside
                        // it, a failed probe is followed by AtrHolder.checkDevice, which then
                        // decides.
                        if (this.productId < 38176 || this.productId > 38182) {
                            if (this.readFirmwareVersion(new byte[2]) == 0) {
                                initSuccess = true;
                            }
                            break;
                        }

                        if (this.readFirmwareVersion(new byte[2]) != 0) {
                            initSuccess = AtrHolder.checkDevice(hwObj, usbDevice.getProductId());
                        } else {
                            initSuccess = true;
                        }
                    }
                    break;
                case 3:
                default:
                    initSuccess = false;
                    break;
            }

            if (!initSuccess) {
                this.hardware = null;
                this.transport = null;
                this.atrHolder = null;
                throw new IllegalArgumentException("reader not support");
            } else {
                this.ready = true;
            }
        }
    }

    private boolean isDeviceReady() {
        return this.hardware != null && this.hardware.IsDevSet();
    }

    /**
     * Each assignment is wrapped in a catch of NoSuchFieldError, so the map can still be built if
     * one of the constants is absent from HWType at run time; the entries for the other constants
     * stay 0 and fall to the default branch.
     */
    private static int[] hwTypeSwitchMap() {
        if (switchMap == null) {
            int[] iArr = new int[HWType.values().length];
            try {
                iArr[HWType.eEMPTY.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                iArr[HWType.eRS232.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                iArr[HWType.eUSB.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            switchMap = iArr;
        }
        return switchMap;
    }

    /**
     * Returns 9 or 4 from the readiness checks, otherwise the result of powerOff. The stored ATR
     * is cleared before the power-off is attempted, so it is gone even if the power-off fails.
     */
    public int close() {
        int status;
        if (!this.isDeviceReady()) {
            status = 9;
        } else if (!this.ready) {
            status = 4;
        } else {
            this.atrHolder.clear();
            status = this.transport.powerOff(this.hardware, this.slot);
            if (status == 0) {
                this.timer.onStateChange();
            }
        }
        return status;
    }

    /**
     * Only a getCardStatus result of exactly 1 is passed back. Any other result, whatever the card
     * state, records a connect and a state change on the timer and returns 0.
     */
    public int connect() {
        byte[] cardStatusHolder = new byte[1];
        int status;
        if (!this.isDeviceReady()) {
            status = 9;
        } else if (!this.ready) {
            status = 9;
        } else {
            int cardStatus = this.getCardStatus(cardStatusHolder);
            if (cardStatus == 1) {
                status = cardStatus;
            } else {
                this.timer.onConnect();
                this.timer.onStateChange();
                status = 0;
            }
        }
        return status;
    }

    /**
     * Does no device check. Because hardware becomes null, every later status-returning call fails
     * the isDeviceReady check and returns 9.
     */
    public void destroy() {
        this.atrHolder.clear();
        this.atrHolder = null;
        this.ready = false;
        this.transport = null;
        this.hardware = null;
    }

    public int escape(byte[] dataSource, int sourceLength, byte[] responseBuf, int[] responseLengthHolder) {
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else {
            // The transfer is recorded before the null checks, so a call with missing buffers
            // still reaches the timer and then returns 8.
            this.timer.onTransfer();
            if (dataSource == null || responseBuf== null || responseLengthHolder == null) {
                return 8;
            }

            result = this.transport.escapeCommand(this.hardware, this.slot, dataSource, sourceLength, responseBuf, responseLengthHolder);
        }

        return result;
    }

    public byte[] getAtr() {
        return !this.ready ? null : this.atrHolder.getAtr();
    }

    public String getAtrString() {
        return !this.ready ? null : this.atrHolder.getAtrString();
    }

    /**
     * statusHolder must hold at least 1 byte. A transport result of 2 is turned into 0, and the
     * status byte is still decoded and the poll recorded when the transport reports another
     * failure.
     */
    public int getCardStatus(byte[] statusHolder) {
        byte[] paraBuf = new byte[1];
        byte[] responseBuf = new byte[1];
        int result = 9;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else if (statusHolder == null) {
            result = 8;
        } else {
            result = this.transport.getSlotStatus(this.hardware, this.slot, responseBuf, paraBuf);
            if (result == 2) {
                result = 0;
            }

            this.timer.onStatusPoll();
            // Only the low two bits of the reply byte are decoded: for example 0x41 & 3 = 1 gives
            // SLOT_STATUS_CARD_INACTIVE. A value of 3 leaves statusHolder unchanged.
            switch(responseBuf[0] & 3) {
            case 0:
                statusHolder[0] = SLOT_STATUS_CARD_ACTIVE;
                break;
            case 1:
                statusHolder[0] = SLOT_STATUS_CARD_INACTIVE;
                break;
            case 2:
                statusHolder[0] = SLOT_STATUS_CARD_ABSENT;
            case 3:
            }
        }

        return result;
    }

    public int getCmdFailCode() {
        return !this.isDeviceReady() ? 9
                : (!this.ready ? 4 : this.transport.getCmdFailCode());
    }

    public HardwareInterface getCurrentDev() {
        return this.hardware;
    }

    /**
     * protocolHolder is preset to CCID_PROTOCOL_NA, so it stays 3 when getParameters fails or
     * reports a protocol byte other than 0 or 1. A byte of 0 is mapped to CCID_PROTOCOL_T0 and 1
     * to CCID_PROTOCOL_T1.
     */
    public int getProtocol(byte[] protocolHolder) {
        byte[] paramBuf = new byte[7];
        byte[] protocolBuf = new byte[1];
        int[] protocolLenBuf = new int[1];
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else if (protocolHolder == null) {
            result = 8;
        } else {
            protocolHolder[0] = CCID_PROTOCOL_NA;
            result = this.transport.getParameters(this.hardware, this.slot, paramBuf, protocolLenBuf, protocolBuf);
            if (result == 0) {
                if (protocolBuf[0] == 0) {
                    protocolHolder[0] = CCID_PROTOCOL_T0;
                } else if (protocolBuf[0] == 1) {
                    protocolHolder[0] = CCID_PROTOCOL_T1;
                }
            }
        }

        return result;
    }

    /**
     * Both buffers are filled by the hardware interface. A false return or any exception thrown
     * while reading the serial number gives 2.
     */
    public int getSN(byte[] snBuf1, byte[] snBuf2) {
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else if (snBuf1 != null && snBuf2 != null) {
            try {
                if (this.hardware.getSerialNumber(snBuf1, snBuf2)) {
                    result = 0;
                } else {
                    result = 2;
                }
            } catch (Exception e) {
                result = 2;
            }
        } else {
            result = 8;
        }

        return result;
    }

    /**
     * powerFlag must be CCID_POWERON or CCID_POWEROFF; any other value returns 8. The timer
     * records a state change only when the resulting status is 0.
     */
    public int setPower(int powerFlag) {
        byte[] responseBuf = new byte[64];
        int[] responseLengthHolder = new int[1];
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else {
            byte[] paraBuf;
            byte[] ifsdReq;
            byte[] ifsdResponseBuf;
            int ifsdReqLength;
            switch(powerFlag) {
            case CCID_POWERON:
                result = this.transport.powerOn(this.hardware, this.slot, (byte) 0, responseBuf, responseLengthHolder);
                if (result == 0) {
                    // The ATR is parsed here, and the protocol, guard time, waiting values and
                    // IFSC used below come from this parse.
                    this.atrHolder.setAtr(responseBuf, responseLengthHolder[0]);
                    byte PCB_RESPONSE = 0;
                    byte infoByte = 0;
                    byte parameterFlag = 0;
                    int[] ifsdResponseLength = new int[1];
                    byte[] vendorResponse = new byte[300];
                    int[] responseLenBuf = new int[1];
                    int vendorStatus;
                    if (!this.isDeviceReady()) {
                        vendorStatus = 9;
                    } else {
                        // A second vendor escape reads a reply with up to 300 bytes; bytes 32 to
                        // 34 are taken from it, and byte 34 decides whether parameters are set.
                        byte[] vendorCmd = new byte[]{64, 86, 0, 0, 0, 0, 0, 0};
                        int internalReturn = this.transport.escapeCommand(this.hardware, this.slot, vendorCmd, 8, vendorResponse, responseLenBuf);
                        if (internalReturn != 0) {
                            vendorStatus = 2;
                        } else {
                            vendorStatus = 0;
                            PCB_RESPONSE = vendorResponse[32];
                            infoByte = vendorResponse[33];
                            parameterFlag = vendorResponse[34];
                        }
                    }

                    // The parameter block layout depends on the protocol taken from the ATR
                    if (vendorStatus == 0 && parameterFlag == -105) {
                        paraBuf = new byte[]{this.atrHolder.protocol};
                        // Protocol 0 gives a 5-byte block with the guard time at index 2 and the
                        // T0 waiting integer at index 3. Protocol 1 gives 7 bytes that add the
                        // IFSC at index 5. Any other protocol passes null buffers with length 0.
                        if (this.atrHolder.protocol == 0) {
                            ifsdReq = new byte[5];
                            ifsdResponseBuf = new byte[5];
                            ifsdReqLength = 5;
                            ifsdReq[0] = -106;
                            ifsdReq[1] = 0;
                            ifsdReq[2] = this.atrHolder.guardTime;
                            ifsdReq[3] = this.atrHolder.waitingIntegerT0;
                            ifsdReq[4] = 0;
                        } else if (this.atrHolder.protocol == 1) {
                            ifsdReq = new byte[7];
                            ifsdResponseBuf = new byte[7];
                            ifsdReqLength = 7;
                            ifsdReq[0] = -106;
                            ifsdReq[1] = 0;
                            ifsdReq[2] = this.atrHolder.guardTime;
                            ifsdReq[3] = this.atrHolder.waitingIntegersT1;
                            ifsdReq[4] = 0;
                            ifsdReq[5] = this.atrHolder.ifsc;
                            ifsdReq[6] = 0;
                        } else {
                            ifsdReqLength = 0;
                            ifsdResponseBuf = null;
                            ifsdReq = null;
                        }

                        this.transport.setParameters(this.hardware, this.slot, ifsdReq, ifsdReqLength, ifsdResponseBuf, ifsdResponseLength, paraBuf);
                    }
                }
                break;
            case CCID_POWEROFF:
                // The ATR is cleared whether or not the power-off succeeded.
                result = this.transport.powerOff(this.hardware, this.slot);
                this.atrHolder.clear();
                break;
            default:
                result = 8;
            }

            if (result == 0) {
                this.timer.onStateChange();
            }
        }
        return result;
    }

    /**
     * The slot is read by every later transport call; changing it after construction redirects
     * them without checking the device again.
     */
    public void setSlot(byte slot) {
        this.slot = slot;
    }

    /**
     * Sends a mode switch escape with the mode byte at index 2 and, for most readers, then loads a
     * CardImage chosen by firmware version and mode. Returns 2 if the firmware probe or the switch
     * command fails, or if the upload throws.
     */
    public int switchMode(byte mode) {
        int[] responseLength = new int[1];
        byte[] response = new byte[16];
        byte[] firmwareVersion = new byte[2];
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else {
            int versionStatus = readFirmwareVersion(firmwareVersion);
            boolean uploadImage;
            // In the constructor's product ID range a failed firmware probe is tolerated, but then
            // no image is loaded. Outside that range, or after a successful probe, the image step
            // runs.
            if (this.productId >= 38176 && this.productId <= 38182 && versionStatus != 0) {
                versionStatus = 0;
                uploadImage = false;
            } else {
                uploadImage = true;
            }

            if (versionStatus != 0) {
                result = 2;
            } else {
                byte[] switchCmd = new byte[]{64, 80, mode, 0, 0, 0, 0, 0};
                result = this.transport.escapeCommand(this.hardware, this.slot, switchCmd, 8, response, responseLength);
                if (result != 0) {
                    result = 2;
                } else {
                    // When uploadImage is false, result keeps the 0 from the switch command.
                    if (uploadImage) {
                        try {
                            CardImage cardImage = new CardImage(firmwareVersion, mode);
                            if (cardImage.isAvailable()) {
                                byte[] block = new byte[256];
                                byte[] readBack = new byte[2048];
                                if (this.isDeviceReady()) {
                                    int offset = 0;
                                    int imageLength = cardImage.length;
                                    byte blockIndex = 0;
                                    // Upload the image in 256-byte blocks
                                    do {
                                        for (int k = 0; k < 256; ++k) {
                                            block[k] = 0;
                                        }

                                        // Copies at most 256 bytes per block and zero-pads the
                                        // rest. For a 600-byte image, blocks at offsets 0, 256 and
                                        // 512 copy 256, 256 and 88 bytes, and the next offset,
                                        // 768, ends the loop.
                                        int copyLength = offset + 256 >= imageLength ? imageLength - offset : 256;
                                        System.arraycopy(cardImage.data, offset, block, 0, copyLength);
                                        if (this.isDeviceReady()) {
                                            int[] writeLength = new int[1];
                                            // Each write is an 8-byte header with the block index
                                            // at byte 2, followed by the 256-byte block, so 264
                                            // bytes in all. Its status is not checked.
                                            byte[] writeCmd = new byte[264];
                                            writeCmd[0] = 64;
                                            writeCmd[1] = -60;
                                            writeCmd[2] = blockIndex;
                                            writeCmd[3] = 0;
                                            writeCmd[4] = 0;
                                            writeCmd[5] = 0;
                                            writeCmd[6] = 0;
                                            writeCmd[7] = 0;
                                            System.arraycopy(block, 0, writeCmd, 8, 256);
                                            this.transport.escapeCommand(this.hardware, this.slot, writeCmd, 264, null, writeLength);
                                        }

                                        ++blockIndex;
                                        // The offset is recomputed from the block index rather
                                        // than increased by copyLength. The 2048 limit caps the
                                        // upload at 8 blocks, so the byte index cannot wrap.
                                        offset = blockIndex << 8;
                                    } while (offset < imageLength && offset < 2048);

                                    // Read the image back block by block
                                    int[] readLength = new int[1];
                                    byte readIndex = 0;
                                    int received = 0;
                                    do {
                                        for (int k = 0; k < 256; ++k) {
                                            block[k] = 0;
                                        }

                                        // The length is reset before each request and raised to
                                        // 266 before the escape, which replaces it with the number
                                        // of bytes returned.
                                        readLength[0] = 256;
                                        int readStatus;
                                        if (!this.isDeviceReady()) {
                                            readStatus = 9;
                                        } else {
                                            byte[] readCmd = new byte[]{64, -59, readIndex, 0, 0, 0, 0, 0};
                                            readLength[0] += 10;
                                            readStatus = this.transport.escapeCommand(this.hardware, this.slot, readCmd, 8, block, readLength);
                                        }

                                        // A failed read ends the read-back; an upload that got
                                        // this far still returns the switch result of 0.
                                        if (readStatus != 0) {
                                            break;
                                        }

                                        // Bytes are copied only within the reply length, the
                                        // 256-byte block and the space left in the 2048-byte
                                        // readBack buffer, so a long reply cannot overrun either
                                        // array.
                                        for (int k = 0; k < readLength[0] && k < block.length && received + k < readBack.length; ++k) {
                                            readBack[received + k] = block[k];
                                        }

                                        ++readIndex;
                                        // received grows by the reported reply length, so the loop
                                        // ends once the reported total reaches 2048.
                                        received += readLength[0];
                                    } while (received < 2048);
                                }
                            }
                        } catch (Exception e) {
                            result = 2;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends an APDU through transmitBlock using sequence byte 0 and the transport's level
     * parameter. The transfer is recorded after the exchange, whatever its result, but not when a
     * buffer is missing, which returns 8.
     */
    public int transmit(byte[] dataSource, int sourceLength, byte[] responseBuf, int[] responseLengthHolder) {
        int result;
        if (!this.isDeviceReady()) {
            result = 9;
        } else if (!this.ready) {
            result = 4;
        } else {
            if (dataSource != null && responseBuf != null && responseLengthHolder != null) {
                result = this.transport.transmitBlock(this.hardware, this.slot, (byte) 0, this.transport.levelParameter,
                        dataSource, sourceLength, responseBuf, responseLengthHolder);
                this.timer.onTransfer();
            } else {
                result = 8;
            }
        }

        return result;
    }
}
