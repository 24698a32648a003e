/*
 * Drives Reader4428 and Reader4442 against memory cards inserted into ReaderStub. Each test checks
 * the values read back and the return code of every command: 0 when it succeeds, 8 when the card
 * refuses it. Helpers attach an empty reader, insert the card and unlock it with its PSC. Each
 * test therefore starts from a card that accepts or refuses writes, as it needs.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import brisato.hw.HardwareInterface;
import brisato.stub.MemoryCardStub;
import brisato.stub.ReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCardTest {
    private static final byte FF = (byte) 0xFF;

    /**
     * The reader is attached empty and the card inserted afterwards, so each test chooses the card
     * type.
     */
    private static HardwareInterface insert(MemoryCardStub card) {
        HardwareInterface hw = ReaderTest.open(ReaderStub.attach(ReaderStub.VENDOR_ID, false));
        ReaderStub.insert(card);
        return hw;
    }

    private static Reader4428 unlocked4428() throws ReaderException {
        Reader4428 reader = new Reader4428(insert(MemoryCardStub.sle4428()));
        // The SLE4428 card accepts FF FF as its PSC; until it does, writes return 8.
        assertEquals(0, reader.SLE4428Cmd_VerifyPSCAndEraseErrorCounter(FF, FF, new int[1]));
        return reader;
    }

    private static Reader4442 unlocked4442() throws ReaderException {
        Reader4442 reader = new Reader4442(insert(MemoryCardStub.sle4442()));
        // Writing 0x06 to security byte 0 clears one error-counter bit, which the card accepts
        // even while locked; the three PSC bytes at addresses 1 to 3 are then each compared with
        // FF.
        assertEquals(0, reader.SLE4442CmdUpdateSecurityMemory((byte) 0, (byte) 0x06));
        for (byte address = 1; address <= 3; ++address) {
            assertEquals(0, reader.SLE4442CmdCompareVerificationData(address, FF));
        }
        return reader;
    }

    @Test
    public void sle4428Read8BitsPlacesEveryChunkAfterTheOnesBefore() throws ReaderException {
        Reader4428 reader = unlocked4428();
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithoutPB(0, (byte) 0x10));
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithoutPB(130, (byte) 0x20));
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithoutPB(260, (byte) 0x30));
        byte[] data = new byte[300];
        int[] count = new int[1];
        // The markers at 0, 130 and 260 lie far apart in one 300-byte read, so each must land at
        // its own offset; byte 299 was never written and reads FF.
        assertEquals(0, reader.SLE4428Cmd_Read8Bits(0, 300, data, count));
        assertEquals(300, count[0]);
        assertEquals(0x10, data[0]);
        assertEquals(0x20, data[130]);
        assertEquals(0x30, data[260]);
        assertEquals(FF, data[299]);
    }

    @Test
    public void sle4428PscVerificationUsesTheErrorCounter() throws ReaderException {
        Reader4428 reader = new Reader4428(insert(MemoryCardStub.sle4428()));
        byte[] counter = new byte[1];
        int[] tries = new int[1];
        assertEquals(8, reader.SLE4428Cmd_WriteEraseWithoutPB(0, (byte) 1));
        assertEquals(0, reader.SLE4428Cmd_VerifyPSCAndEraseErrorCounter(FF, FF, tries));
        assertEquals(0, tries[0]);
        // Address 1021 holds the error counter: FF after the PSC matched, FE after one mismatch
        // clears a bit.
        reader.SLE4428Cmd_Read8Bits(1021, 1, counter, new int[1]);
        assertEquals(FF, counter[0]);
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithoutPB(0, (byte) 1));

        // A wrong PSC locks the card again, so both the data write and the error-counter write
        // below return 8.
        assertEquals(8, reader.SLE4428Cmd_VerifyPSCAndEraseErrorCounter((byte) 0x12, (byte) 0x34, tries));
        assertEquals(2, tries[0]);
        reader.SLE4428Cmd_Read8Bits(1021, 1, counter, new int[1]);
        assertEquals((byte) 0xFE, counter[0]);
        assertEquals(8, reader.SLE4428Cmd_WriteEraseWithoutPB(0, (byte) 2));
        assertEquals(8, reader.SLE4428Cmd_WriteErrorCounter((byte) 0xFE));
    }

    @Test
    public void sle4428WritesAndProtectionBits() throws ReaderException {
        Reader4428 reader = unlocked4428();
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithPB(0x105, (byte) 0x11));
        assertEquals(8, reader.SLE4428Cmd_WriteEraseWithoutPB(0x105, (byte) 0x22));
        assertEquals(0, reader.SLE4428Cmd_WriteEraseWithoutPB(0x106, (byte) 0x33));
        // Protection is set only when the value given equals the stored byte: 0x44 differs from
        // 0x33 and returns 8.
        assertEquals(8, reader.SLE4428Cmd_WritePBWithDataComparison(0x106, (byte) 0x44));
        assertEquals(0, reader.SLE4428Cmd_WritePBWithDataComparison(0x106, (byte) 0x33));
        assertEquals(8, reader.SLE4428Cmd_WriteEraseWithoutPB(0x106, (byte) 0x44));

        byte[] data = new byte[3];
        byte[] protection = new byte[3];
        int[] count = new int[1];
        // Reading 0x104 to 0x106 gives the data and one protection bit per byte: 1 for unprotected
        // 0x104, 0 for the two protected bytes.
        assertEquals(0, reader.SLE4428Cmd_Read9Bits(0x104, 3, data, protection, count));
        assertEquals(3, count[0]);
        assertArrayEquals(new byte[] {FF, 0x11, 0x33}, data);
        assertArrayEquals(new byte[] {1, 0, 0}, protection);
    }

    @Test
    public void sle4442PscCompareAndSecurityMemory() throws ReaderException {
        Reader4442 reader = new Reader4442(insert(MemoryCardStub.sle4442()));
        assertEquals(8, reader.SLE4442Cmd_UpdateMainMemory((byte) 40, (byte) 1));
        assertEquals(0, reader.SLE4442CmdUpdateSecurityMemory((byte) 0, (byte) 0x06));
        // A wrong PSC byte keeps main memory locked.
        assertEquals(8, reader.SLE4442CmdCompareVerificationData((byte) 1, (byte) 0x12));
        assertEquals(8, reader.SLE4442Cmd_UpdateMainMemory((byte) 40, (byte) 1));

        reader = unlocked4442();
        assertEquals(0, reader.SLE4442Cmd_UpdateMainMemory((byte) 40, (byte) 1));
        // Once the card is unlocked, security byte 0 can be set back to 0x07; the read then shows
        // it beside FF, FF and the new 0x5A.
        assertEquals(0, reader.SLE4442CmdUpdateSecurityMemory((byte) 0, (byte) 0x07));
        assertEquals(0, reader.SLE4442CmdUpdateSecurityMemory((byte) 3, (byte) 0x5A));
        byte[] security = new byte[4];
        int[] count = new int[1];
        assertEquals(0, reader.SLE4442CmdReadSecurityMemory((byte) 4, security, count));
        assertArrayEquals(new byte[] {0x07, FF, FF, 0x5A}, security);
    }

    @Test
    public void sle4442MainAndProtectionMemory() throws ReaderException {
        Reader4442 reader = unlocked4442();
        assertEquals(0, reader.SLE4442Cmd_UpdateMainMemory((byte) 40, (byte) 0x55));
        assertEquals(0, reader.SLE4442Cmd_UpdateMainMemory((byte) 9, (byte) 0x66));
        byte[] data = new byte[3];
        int[] count = new int[1];
        assertEquals(0, reader.SLE4442Cmd_ReadMainMemory((byte) 39, (byte) 3, data, count));
        assertEquals(3, count[0]);
        assertArrayEquals(new byte[] {FF, 0x55, FF}, data);
        // Start and count are unsigned: 0xF0 + 0x20 passes the end, and 200 bytes do not fit in data.
        assertEquals(8, reader.SLE4442Cmd_ReadMainMemory((byte) 0xF0, (byte) 0x20, new byte[32], count));
        assertEquals(8, reader.SLE4442Cmd_ReadMainMemory((byte) 0, (byte) 200, data, count));

        // Protection is set only when the value given equals the stored 0x66; after that, byte 9
        // can no longer be updated.
        assertEquals(8, reader.SLE4442CmdWriteProtectionMemory((byte) 9, (byte) 0x67));
        assertEquals(0, reader.SLE4442CmdWriteProtectionMemory((byte) 9, (byte) 0x66));
        assertEquals(8, reader.SLE4442Cmd_UpdateMainMemory((byte) 9, (byte) 0x77));
        byte[] protection = new byte[4];
        assertEquals(0, reader.SLE4442CmdReadProtectionMemory((byte) 4, protection, count));
        // Protection memory keeps one bit per byte of the first 32. Byte 9 is bit 1 of protection
        // byte 1, so FF with that bit cleared gives FD.
        assertArrayEquals(new byte[] {FF, (byte) 0xFD, FF, FF}, protection);
    }
}
