package bluetooth;

/** Bluetooth settings; nothing reads or writes them yet. */
public final class BleConfig {
}
