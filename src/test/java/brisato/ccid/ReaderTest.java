/*
 * Checks Reader and the classes beneath it against ReaderStub under Robolectric: opening, slot
 * status, power and ATR, APDUs, vendor escapes, the serial number, card-image upload, failure
 * codes and ATR parsing. Two tests subclass HardwareInterface to alter a reply after the real bulk
 * read. This shows how CcidTransport and Reader react to replies they did not expect.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.ReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Init's result is ignored, so a device that fails to open shows up only when Reader or a
     * later call fails.
     */
    static HardwareInterface open(UsbDevice device) {
        HardwareInterface hw = new HardwareInterface(HWType.eUSB);
        hw.Init(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class), device);
        return hw;
    }

    static Reader reader(boolean cardInserted) {
        return new Reader(open(ReaderStub.attach(ReaderStub.VENDOR_ID, cardInserted)));
    }

    @Test
    public void opensOnTheReaderAndRefusesNullHardwareOrAnotherVendor() {
        HardwareInterface hw = open(ReaderStub.attach(ReaderStub.VENDOR_ID, true));
        assertSame(hw, new Reader(hw, (byte) 0).getCurrentDev());
        // A second argument of 0 is accepted and 1 refused; null hardware and a reader with
        // another vendor ID are refused as well.
        assertThrows(IllegalArgumentException.class, () -> new Reader(hw, (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> new Reader(null));
        assertThrows(IllegalArgumentException.class, () -> new Reader(open(ReaderStub.attach(0x1234, true))));
    }

    @Test
    public void cardStatusFollowsTheSlot() {
        byte[] status = new byte[1];
        Reader absent = reader(false);
        // getCardStatus returns 0 even without a card; the absence shows only in the status byte.
        assertEquals(0, absent.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_ABSENT, status[0]);

        Reader reader = reader(true);
        assertEquals(0, reader.connect());
        assertEquals(0, reader.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_INACTIVE, status[0]);
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        assertEquals(0, reader.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_ACTIVE, status[0]);
    }

    @Test
    public void powerOnKeepsTheAtrAndNegotiatesItsProtocol() {
        Reader reader = reader(true);
        byte[] protocol = new byte[1];
        // The ATR the reader returned is kept as is and as uppercase hex, and its TD1 gives
        // protocol T=1.
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        assertArrayEquals(ReaderStub.CPU_CARD_ATR, reader.getAtr());
        assertEquals("3B95138131FE455354554231AC", reader.getAtrString());
        assertEquals(0, reader.getProtocol(protocol));
        assertEquals(Reader.CCID_PROTOCOL_T1, protocol[0]);

        assertEquals(0, reader.setPower(Reader.CCID_POWEROFF));
        assertNull(reader.getAtr());
        // Power-off drops the ATR, and setPower(0) is refused with 8.
        assertEquals(8, reader.setPower(0));
    }

    @Test
    public void transmitsAnApdu() {
        Reader reader = reader(true);
        reader.setPower(Reader.CCID_POWERON);
        byte[] response = new byte[16];
        int[] length = new int[1];
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertEquals(0, reader.transmit(select, select.length, response, length));
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(response, length[0]));
        assertEquals(8, reader.transmit(null, 0, response, length));
    }

    @Test
    public void escapeCarriesARawVendorCommand() {
        Reader reader = reader(true);
        byte[] response = new byte[16];
        int[] length = new int[1];
        byte[] version = {0x40, (byte) 0xC7, 0, 0, 0, 0, 0, 0};
        // The eight-byte vendor command comes back as eight bytes, and the last two hold the
        // firmware version.
        assertEquals(0, reader.escape(version, version.length, response, length));
        assertEquals(8, length[0]);
        assertArrayEquals(ReaderStub.FIRMWARE_VERSION, Arrays.copyOfRange(response, 6, 8));
    }

    @Test
    public void readsTheSerialNumber() {
        byte[] serial = new byte[32];
        byte[] length = new byte[1];
        assertEquals(0, reader(true).getSN(serial, length));
        assertEquals(ReaderStub.SERIAL, new String(serial, 0, length[0]));
    }

    @Test
    public void switchModeUploadsTheCardImageWhereOneExists() throws Exception {
        Reader reader = reader(true);
        // No image resource exists for SLE4442 mode, so switchMode succeeds without uploading any
        // block.
        assertEquals(0, reader.switchMode(Reader.CardModeSLE4442));
        assertNull(ReaderStub.imageBlock(0));

        // src/test/resources/brisato/ccid holds an image for mode 1 on firmware 01 07.
        byte[] image = new CardImage(ReaderStub.FIRMWARE_VERSION, Reader.CardModeASYNC).data;
        assertEquals(0, reader.switchMode(Reader.CardModeASYNC));
        // The image goes up in 256-byte blocks: block 0 holds bytes 0 to 255 and block 1 holds
        // bytes 256 to 511.
        assertArrayEquals(Arrays.copyOf(image, 256), ReaderStub.imageBlock(0));
        assertArrayEquals(Arrays.copyOfRange(image, 256, 512), ReaderStub.imageBlock(1));

        // A reader that answers each read-back request with the 266 bytes it asks for.
        HardwareInterface hw = new HardwareInterface(HWType.eUSB) {
            @Override
            public int bulkRead(byte[] buf) {
                int received = super.bulkRead(buf);
                // A 266-byte read is a 10-byte header plus 256 data bytes. If its dwLength was 256
                // (00 01), setting the low byte to 10 makes it 266 (0A 01). Reporting 276 received
                // then keeps header plus length within what was read.
                if (received != 266) {
                    return received;
                }
                buf[1] = 10;
                return 276;
            }
        };
        hw.Init(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class),
                ReaderStub.attach(ReaderStub.VENDOR_ID, true));
        assertEquals(0, new Reader(hw).switchMode(Reader.CardModeASYNC));
    }

    @Test
    public void aFailedCommandKeepsItsErrorUntilCloseAndDestroy() {
        Reader reader = reader(true);
        byte[] response = new byte[16];
        int[] length = new int[1];
        byte[] apdu = {0x00, (byte) 0xB0, 0x00, 0x00};
        // The card is not powered, so the reader answers ICC_MUTE.
        assertEquals(2, reader.transmit(apdu, apdu.length, response, length));
        assertEquals(0xFE, reader.getCmdFailCode());

        // close still returns 0 after the failure; destroy then drops the hardware, after which
        // the fail code reads 9 and connect returns 9.
        assertEquals(0, reader.close());
        reader.destroy();
        assertNull(reader.getCurrentDev());
        assertEquals(9, reader.getCmdFailCode());
        assertEquals(9, reader.connect());
    }

    @Test
    public void aReplyOutOfSequenceIsAFailedExchange() {
        HardwareInterface hw = new HardwareInterface(HWType.eUSB) {
            @Override
            public int bulkRead(byte[] buf) {
                int received = super.bulkRead(buf);
                // Raising bSeq makes the reply miss the sequence number CcidTransport sent, so
                // powerOn returns 1 and constructing a Reader on this hardware throws
                // IllegalArgumentException.
                ++buf[6];
                return received;
            }
        };
        hw.Init(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class),
                ReaderStub.attach(ReaderStub.VENDOR_ID, true));
        assertEquals(1, new CcidTransport().powerOn(hw, (byte) 0, (byte) 0, new byte[64], new int[1]));
        assertThrows(IllegalArgumentException.class, () -> new Reader(hw));
    }

    @Test
    public void parsesAtrParametersForT0AndT1() {
        AtrHolder holder = new AtrHolder();
        // TC1 = 5, TD1 for T=0 with TC2 = 0x20, then two historical bytes.
        byte[] t0 = {0x3B, (byte) 0xC2, 0x05, 0x40, 0x20, 'A', 'B'};
        // With no TA or TB bytes and no T=1 group, ifsc stays 32 and the T=1 waiting integers stay
        // 0x4D.
        holder.setAtr(t0, t0.length);
        assertEquals(0, holder.protocol);
        assertEquals(5, holder.guardTime);
        assertEquals(0x20, holder.waitingIntegerT0);
        assertEquals(32, holder.ifsc);
        assertEquals(0x4D, holder.waitingIntegersT1);

        // TD1 81 and TD2 31 both name T=1, so TA3 FE and TB3 45 are the first T=1 bytes and set
        // ifsc and the waiting integers. With no TC1 or TC2, the guard time stays 0 and the T=0
        // waiting integer stays 10.
        holder.setAtr(ReaderStub.CPU_CARD_ATR, ReaderStub.CPU_CARD_ATR.length);
        assertEquals(1, holder.protocol);
        assertEquals(0, holder.guardTime);
        assertEquals(10, holder.waitingIntegerT0);
        assertEquals((byte) 0xFE, holder.ifsc);
        assertEquals(0x45, holder.waitingIntegersT1);
    }
}
