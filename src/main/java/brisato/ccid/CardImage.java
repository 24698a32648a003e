package brisato.ccid;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image Reader.switchMode uploads for a card mode, loaded from the classpath resource
 * cardimage_<mode>_<firmware version in hex>.bin beside this class. None ships; without one
 * isAvailable() is false and no upload is made.
 */
class CardImage {
    byte[] data;
    int length;

    CardImage(byte[] firmwareVersion, byte mode) throws IOException {
        // firmwareVersion needs at least two bytes. Mode 1 on firmware 01 07 gives
        // "cardimage_1_0107.bin".
        String name = String.format("cardimage_%d_%02x%02x.bin", mode, firmwareVersion[0], firmwareVersion[1]);
        // The name is relative to this class's package. A missing resource yields null, and data
        // stays null.
        try (InputStream in = CardImage.class.getResourceAsStream(name)) {
            if (in != null) {
                this.data = in.readAllBytes();
                this.length = this.data.length;
            }
        }
    }

    boolean isAvailable() {
        return this.data != null;
    }
}
