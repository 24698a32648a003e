package brisato.ccid;

import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

/**
 * Keeps the card's ATR and the ISO/IEC 7816-3 values that Reader.setPower sends as parameters.
 */
class AtrHolder {
    /**
     * Null until setAtr and again after clear.
     */
    private byte[] atr;
    /** The first T in TD1, else 0. */
    byte protocol;
    /** TC1, else 0. */
    byte guardTime;
    /** TC2, else 10. */
    byte waitingIntegerT0;
    /** The first TB for T=1, else 0x4D. */
    byte waitingIntegersT1;
    /** The first TA for T=1, else 32. */
    byte ifsc;

    /**
     * Every field is reset to its default first, so nothing carries over from an earlier ATR. A
     * len above buf.length pads with zeros; a negative len throws.
     */
    void setAtr(byte[] buf, int len) {
        this.atr = Arrays.copyOf(buf, len);
        this.protocol = 0;
        this.guardTime = 0;
        this.waitingIntegerT0 = 10;
        this.waitingIntegersT1 = 0x4D;
        this.ifsc = 32;
        boolean ifscFound = false;
        boolean waitingIntegersFound = false;
        // T0 and then each TDi: bits 5 to 8 say which of TAi, TBi, TCi and TDi follow.
        int indicator = len > 1 ? this.atr[1] : 0;
        boolean forT1 = false;
        int pos = 2;
        // i is the group number: TAi, TBi, TCi and TDi are flagged by bits 0x10, 0x20, 0x40 and
        // 0x80.
        for (int i = 1; ; ++i) {
            // pos < len skips bytes a short ATR lacks; the field then keeps its default.
            if ((indicator & 0x10) != 0 && pos < len) {
                // T=1 specific bytes start with group 3; TA2 is a global byte.
                if (forT1 && i > 2 && !ifscFound) {
                    this.ifsc = this.atr[pos];
                    ifscFound = true;
                }
                ++pos;
            }
            if ((indicator & 0x20) != 0 && pos < len) {
                if (forT1 && i > 2 && !waitingIntegersFound) {
                    this.waitingIntegersT1 = this.atr[pos];
                    waitingIntegersFound = true;
                }
                ++pos;
            }
            if ((indicator & 0x40) != 0 && pos < len) {
                if (i == 1) {
                    this.guardTime = this.atr[pos];
                } else if (i == 2) {
                    this.waitingIntegerT0 = this.atr[pos];
                }
                ++pos;
            }
            // Stops when no TDi follows or the ATR has run out.
            if ((indicator & 0x80) == 0 || pos >= len) {
                break;
            }
            indicator = this.atr[pos++];
            // Only TD1 sets protocol; a later TDi only decides whether the next group is read for
            // T=1.
            if (i == 1) {
                this.protocol = (byte) (indicator & 0x0F);
            }
            // For 3B 95 13 81 31 FE 45 …, TD1 = 81 gives protocol 1. TD2 = 31 names T=1 and flags
            // TA3 = FE (ifsc) and TB3 = 45.
            forT1 = (indicator & 0x0F) == 1;
        }
    }

    byte[] getAtr() {
        // A copy, so callers cannot change the kept ATR.
        return this.atr == null ? null : this.atr.clone();
    }

    String getAtrString() {
        if (this.atr == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : this.atr) {
            // & 255 stops sign extension, so (byte) 0xFE prints as "FE".
            hex.append(String.format("%02X", b & 255));
        }
        return hex.toString();
    }

    /**
     * Only the ATR is dropped; the parsed fields keep their last values.
     */
    void clear() {
        this.atr = null;
    }

    /**
     * For readers whose firmware version cannot be read: true when the hardware's device is open,
     * has the product ID and has the smart-card interface.
     */
    static boolean checkDevice(HardwareInterface hw, int productId) {
        if (!hw.IsDevSet()) {
            return false;
        }
        // IsDevSet is true only after Init, and Init stores the UsbDevice first, so the cast
        // holds.
        UsbDevice device = (UsbDevice) hw.getmDevObj();
        return device.getProductId() == productId && HardwareInterface.findCcidInterface(device) != null;
    }
}
