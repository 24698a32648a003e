package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * The USB CCID class protocol (rev. 1.1) over the reader's bulk endpoints. Every call sends one
 * PC_to_RDR message and reads its RDR_to_PC reply. Returns 0 when done, 1 when the USB exchange
 * failed (a transfer failed, or the reply is too short or of the wrong type, slot or sequence) and
 * 2 when the reader answered that the command failed; getCmdFailCode then gives its bError.
 */
class CcidTransport {
    /**
     * Every CCID message starts with a 10-byte header.
     */
    private static final int HEADER_LENGTH = 10;
    private static final int MAX_MESSAGE_LENGTH = HEADER_LENGTH + 65538;
    /** wLevelParameter of XfrBlock: 0 for short APDUs. */
    int levelParameter;
    /**
     * bSeq goes up by one per message and wraps after 0xFF. The reply must echo it.
     */
    private byte sequence;
    private int cmdFailCode;
    /**
     * Reused by every exchange; getSlotStatus reads bStatus and bClockStatus from it.
     */
    private final byte[] reply = new byte[MAX_MESSAGE_LENGTH];
    private int replyDataLength;

    int escapeCommand(HardwareInterface hw, byte slot, byte[] cmd, int cmdLength, byte[] responseBuf, int[] responseLength) {
        // 0x6B is PC_to_RDR_Escape; the reply must be RDR_to_PC_Escape (0x83).
        int result = this.exchange(hw, (byte) 0x6B, slot, (byte) 0, (byte) 0, (byte) 0, cmd, cmdLength, (byte) 0x83);
        if (result == 0) {
            this.copyReplyData(responseBuf, responseLength);
        }
        return result;
    }

    int powerOn(HardwareInterface hw, byte slot, byte powerSelect, byte[] atrBuf, int[] atrLength) {
        // 0x62 is IccPowerOn with bPowerSelect. The ATR comes back in an RDR_to_PC_DataBlock
        // (0x80).
        int result = this.exchange(hw, (byte) 0x62, slot, powerSelect, (byte) 0, (byte) 0, null, 0, (byte) 0x80);
        if (result == 0) {
            this.copyReplyData(atrBuf, atrLength);
        }
        return result;
    }

    int powerOff(HardwareInterface hw, byte slot) {
        // 0x63 is IccPowerOff; the reply is an RDR_to_PC_SlotStatus (0x81).
        return this.exchange(hw, (byte) 0x63, slot, (byte) 0, (byte) 0, (byte) 0, null, 0, (byte) 0x81);
    }

    /**
     * Fills statusBuf with bStatus and clockStatusBuf with bClockStatus whenever the reader
     * answered, so an absent card can be read next to result 2.
     */
    int getSlotStatus(HardwareInterface hw, byte slot, byte[] statusBuf, byte[] clockStatusBuf) {
        int result = this.exchange(hw, (byte) 0x65, slot, (byte) 0, (byte) 0, (byte) 0, null, 0, (byte) 0x81);
        if (result != 1) {
            // bStatus sits at offset 7 and bClockStatus at offset 9.
            statusBuf[0] = this.reply[7];
            clockStatusBuf[0] = this.reply[9];
        }
        return result;
    }

    int getParameters(HardwareInterface hw, byte slot, byte[] paramBuf, int[] paramLength, byte[] protocolNum) {
        // 0x6C is GetParameters. The RDR_to_PC_Parameters reply (0x82) carries bProtocolNum at
        // offset 9.
        int result = this.exchange(hw, (byte) 0x6C, slot, (byte) 0, (byte) 0, (byte) 0, null, 0, (byte) 0x82);
        if (result == 0) {
            this.copyReplyData(paramBuf, paramLength);
            protocolNum[0] = this.reply[9];
        }
        return result;
    }

    /**
     * Sends the protocol data structure with bProtocolNum from protocolNum[0]; a null structure
     * sends nothing and returns 8.
     */
    int setParameters(HardwareInterface hw, byte slot, byte[] params, int paramsLength, byte[] responseBuf, int[] responseLength, byte[] protocolNum) {
        if (params == null) {
            return 8;
        }
        // 0x61 is SetParameters; bProtocolNum goes in the first message-specific byte.
        int result = this.exchange(hw, (byte) 0x61, slot, protocolNum[0], (byte) 0, (byte) 0, params, paramsLength, (byte) 0x82);
        if (result == 0) {
            this.copyReplyData(responseBuf, responseLength);
        }
        return result;
    }

    int transmitBlock(HardwareInterface hw, byte slot, byte bwi, int levelParameter, byte[] data, int dataLength, byte[] responseBuf, int[] responseLength) {
        // 0x6F is XfrBlock: bBWI, then wLevelParameter little-endian, so 0x1234 is sent as 34 12.
        int result = this.exchange(hw, (byte) 0x6F, slot, bwi, (byte) levelParameter, (byte) (levelParameter >> 8), data, dataLength, (byte) 0x80);
        if (result == 0) {
            this.copyReplyData(responseBuf, responseLength);
        }
        return result;
    }

    int getCmdFailCode() {
        return this.cmdFailCode;
    }

    private int exchange(HardwareInterface hw, byte messageType, byte slot, byte specific0, byte specific1, byte specific2, byte[] data, int dataLength, byte replyType) {
        // dataLength must be between 0 and data.length.
        byte[] message = new byte[HEADER_LENGTH + dataLength];
        message[0] = messageType;
        // dwLength is little-endian, so 7 is sent as 07 00 00 00.
        message[1] = (byte) dataLength;
        message[2] = (byte) (dataLength >> 8);
        message[3] = (byte) (dataLength >> 16);
        message[4] = (byte) (dataLength >> 24);
        message[5] = slot;
        // The first message after construction carries sequence 1.
        message[6] = ++this.sequence;
        message[7] = specific0;
        message[8] = specific1;
        message[9] = specific2;
        if (dataLength > 0) {
            System.arraycopy(data, 0, message, HEADER_LENGTH, dataLength);
        }
        // A partial write counts as a failed exchange.
        if (hw.bulkWrite(message, message.length) != message.length) {
            return 1;
        }
        int received = hw.bulkRead(this.reply);
        if (received < HEADER_LENGTH || this.reply[0] != replyType || this.reply[5] != slot || this.reply[6] != message[6]) {
            return 1;
        }
        // A length with the top bit set turns negative and is rejected by the next check.
        this.replyDataLength = (this.reply[1] & 255) | (this.reply[2] & 255) << 8 | (this.reply[3] & 255) << 16 | (this.reply[4] & 255) << 24;
        // The declared data must have arrived in full.
        if (this.replyDataLength < 0 || received < HEADER_LENGTH + this.replyDataLength) {
            return 1;
        }
        // bmCommandStatus, bits 6 and 7 of bStatus: 1 means the command failed.
        if ((this.reply[7] & 0xC0) == 0x40) {
            // Set only on failure, so it keeps the last bError through later successful commands.
            this.cmdFailCode = this.reply[8] & 255;
            return 2;
        }
        return 0;
    }

    /**
     * A null buffer drops the data; a short one takes what fits. The length is the reply's.
     */
    private void copyReplyData(byte[] buf, int[] length) {
        if (buf != null) {
            System.arraycopy(this.reply, HEADER_LENGTH, buf, 0, Math.min(buf.length, this.replyDataLength));
        }
        // May be larger than buf; only what fits was copied.
        length[0] = this.replyDataLength;
    }
}
