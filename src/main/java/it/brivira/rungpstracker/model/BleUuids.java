package it.brivira.rungpstracker.model;

import java.util.UUID;

/**
 * Bluetooth LE attribute UUIDs of the sensors the app talks to: the heart rate service (0x180D)
 * with its measurement characteristic (0x2A37), the cycling speed and cadence service (0x1816)
 * with its measurement characteristic (0x2A5B), and the client characteristic configuration
 * descriptor (0x2902) that switches notifications on. Short ids expand on the Bluetooth base UUID.
 */
public final class BleUuids {

    public static final UUID HEART_RATE_SERVICE = fromShortId(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = fromShortId(0x2A37);
    public static final UUID CSC_SERVICE = fromShortId(0x1816);
    public static final UUID CSC_MEASUREMENT = fromShortId(0x2A5B);
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = fromShortId(0x2902);

    private BleUuids() {
    }

    private static UUID fromShortId(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }
}
