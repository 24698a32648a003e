/*
 * Runs one card session under Robolectric: ReaderStub attaches a reader with a card inserted, and
 * the loop finds it through UsbManager, opens it with HardwareInterface and wraps it in a Reader.
 * The calls follow the order a session needs, from connect and power on, through one APDU, to
 * power off and close. Each return code is printed beside what the call wrote into its one-element
 * out-array.
 */
package brisato.example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import brisato.ccid.Reader;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.ReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * What an app does with the reader library, run under Robolectric with the stand-in reader and
 * its card attached: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() {
        ReaderStub.attach(ReaderStub.VENDOR_ID, true);
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = context.getSystemService(UsbManager.class);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // A device is driven only if its vendor ID is 1423 and the app has permission to open
            // it; any other device is skipped.
            if (device.getVendorId() != 1423 || !usbManager.hasPermission(device)) {
                continue;
            }
            HardwareInterface hw = new HardwareInterface(HWType.eUSB);
            System.out.println("open " + device.getDeviceName() + ": " + hw.Init(usbManager, device));
            Reader reader = new Reader(hw);
            System.out.println("connect: " + reader.connect());
            byte[] status = new byte[1];
            System.out.println("getCardStatus: " + reader.getCardStatus(status) + ", slot status " + status[0]);
            System.out.println("setPower(CCID_POWERON): " + reader.setPower(Reader.CCID_POWERON));
            System.out.println("getAtrString: " + reader.getAtrString());
            byte[] protocol = new byte[1];
            System.out.println("getProtocol: " + reader.getProtocol(protocol) + ", protocol " + protocol[0]);
            // ISO 7816-4 SELECT with Lc 2 and data 3F 00; ReaderTest expects the reply 3F 00 90 00
            // to this command.
            byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
            // 258 bytes hold the largest short-APDU reply: 256 data bytes plus SW1 and SW2.
            byte[] response = new byte[258];
            int[] length = new int[1];
            // transmit sets length[0] to the reply length, so the copy prints only the bytes
            // received.
            System.out.println("transmit: " + reader.transmit(apdu, apdu.length, response, length)
                    + ", response " + Arrays.toString(Arrays.copyOf(response, length[0])));
            byte[] serial = new byte[64];
            byte[] serialLength = new byte[1];
            System.out.println("getSN: " + reader.getSN(serial, serialLength) + ", " + new String(serial, 0, serialLength[0]));
            System.out.println("setPower(CCID_POWEROFF): " + reader.setPower(Reader.CCID_POWEROFF));
            System.out.println("close: " + reader.close());
        }
    }
}
