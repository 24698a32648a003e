package brisato.hw;

/**
 * The link a reader is attached by. Only eUSB is driven by Reader.
 */
public enum HWType {
    /**
     * HardwareInterface's own code never checks the type; Init opens a USB device whatever type
     * was given.
     */
    eEMPTY,
    eUSB,
    eRS232
}
