package brisato.stub;

import java.util.Arrays;

/**
 * Stand-in for an SLE4428 or SLE4442 memory card, inserted into ReaderStub: its memory,
 * protection bits, error counter and PSC, after the public data sheets. Once the reader is
 * switched to the card's mode it answers the reader's 11-byte memory-card escapes. Writes need
 * the card unlocked: an error-counter bit written, then every PSC byte compared equal.
 */
public class MemoryCardStub {
    private static final byte SLE4428_DONE = 0x7F;
    private static final byte SLE4428_REFUSED = 0x00;
    private static final byte SLE4442_DONE = 0x00;
    private static final byte SLE4442_REFUSED = 0x02;
    final byte mode;
    final byte[] atr;
    private final byte[] memory;
    private final boolean[] protectedBytes;
    /** SLE4442 security memory: the error counter and three PSC bytes. */
    private final byte[] security = {0x07, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final boolean[] pscMatched;
    private boolean counterWritten;
    private boolean unlocked;

    private MemoryCardStub(byte mode, byte[] atr, int size, int pscLength) {
        this.mode = mode;
        this.atr = atr;
        this.memory = new byte[size];
        Arrays.fill(this.memory, (byte) 0xFF);
        this.protectedBytes = new boolean[size];
        this.pscMatched = new boolean[pscLength];
    }

    /** 1024 bytes; the error counter at 1021 and the PSC, FF FF, at 1022 and 1023. */
    public static MemoryCardStub sle4428() {
        return new MemoryCardStub((byte) 3, new byte[] {(byte) 0x92, 0x23, 0x10, (byte) 0x91}, 1024, 2);
    }

    /** 256 bytes of main memory; error counter 0x07, PSC FF FF FF. */
    public static MemoryCardStub sle4442() {
        return new MemoryCardStub((byte) 4, new byte[] {(byte) 0xA2, 0x13, 0x10, (byte) 0x91}, 256, 3);
    }

    /**
     * The reply data for a memory-card escape, or null when the command is not this card's in
     * the reader's mode.
     */
    byte[] answer(byte readerMode, byte[] command) {
        if (readerMode != this.mode || command.length != 11) {
            return null;
        }
        int length = command[2] & 255 | (command[3] & 255) << 8;
        byte data = command[10];
        if (this.mode == 3 && command[1] == (byte) 0x82) {
            // Address bits 8 and 9 come folded into bits 6 and 7 of the command byte.
            int address = (command[8] & 0xC0) << 2 | command[9] & 255;
            return this.answerSle4428(command[8] & 0x3F, address, length, data);
        }
        if (this.mode == 4 && command[1] == (byte) 0x80) {
            return this.answerSle4442(command[8], command[9] & 255, length, data);
        }
        return null;
    }

    private byte[] answerSle4428(int command, int address, int length, byte data) {
        boolean done;
        switch (command) {
        case 0x0E:
            return Arrays.copyOfRange(this.memory, address, Math.min(this.memory.length, address + length));
        case 0x0C:
            byte[] withProtection = new byte[length / 2 * 2];
            for (int i = 0; i < length / 2; ++i) {
                withProtection[i * 2] = this.memory[address + i];
                withProtection[i * 2 + 1] = (byte) (this.protectedBytes[address + i] ? 0 : 1);
            }
            return withProtection;
        case 0x31:
        case 0x33:
            done = this.write(address, data);
            this.protectedBytes[address] |= done && command == 0x31;
            break;
        case 0x30:
            done = this.unlocked && this.memory[address] == data;
            this.protectedBytes[address] |= done;
            break;
        case 0x32:
            done = this.clearCounterBits(this.memory, address, data);
            break;
        case 0x0D:
            this.comparePsc(address - 1022, this.memory[address] == data);
            return new byte[] {0x02};
        default:
            return null;
        }
        return new byte[] {done ? SLE4428_DONE : SLE4428_REFUSED};
    }

    private byte[] answerSle4442(byte command, int address, int length, byte data) {
        boolean done;
        switch (command) {
        case 0x30:
            return Arrays.copyOfRange(this.memory, address, Math.min(this.memory.length, address + length));
        case 0x38:
            done = this.write(address, data);
            break;
        case 0x34:
            // One bit for each of the first 32 bytes, 1 while the byte is unprotected.
            byte[] bits = new byte[4];
            for (int i = 0; i < 32; ++i) {
                bits[i / 8] |= this.protectedBytes[i] ? 0 : 1 << (i % 8);
            }
            return Arrays.copyOf(bits, length);
        case 0x3C:
            done = this.unlocked && address < 32 && this.memory[address] == data;
            this.protectedBytes[address] |= done;
            break;
        case 0x31:
            // Security memory is returned in full, PSC bytes included, even while the card is
            // locked; an SLE4442 reads its PSC bytes as 00 until the PSC has been verified.
            return Arrays.copyOf(this.security, length);
        case 0x39:
            if (address == 0 && !this.unlocked) {
                done = this.clearCounterBits(this.security, 0, data);
            } else if (this.unlocked) {
                this.security[address] = data;
                done = true;
            } else {
                done = false;
            }
            break;
        case 0x33:
            done = address > 0 && this.comparePsc(address - 1, this.security[address] == data);
            break;
        default:
            return null;
        }
        return new byte[] {done ? SLE4442_DONE : SLE4442_REFUSED};
    }

    private boolean write(int address, byte data) {
        if (!this.unlocked || this.protectedBytes[address]) {
            return false;
        }
        this.memory[address] = data;
        return true;
    }

    /**
     * Writing the error counter can only clear bits; clearing one starts a new PSC verification.
     */
    private boolean clearCounterBits(byte[] bytes, int address, byte data) {
        byte cleared = (byte) (bytes[address] & data);
        if (cleared == bytes[address]) {
            return false;
        }
        bytes[address] = cleared;
        this.counterWritten = true;
        this.unlocked = false;
        Arrays.fill(this.pscMatched, false);
        return true;
    }

    private boolean comparePsc(int index, boolean equal) {
        this.pscMatched[index] = this.counterWritten && equal;
        this.unlocked = true;
        for (boolean matched : this.pscMatched) {
            this.unlocked &= matched;
        }
        return this.pscMatched[index];
    }
}
