package unnamed;

/**
 * A licence key is the CRC-32 of the licence version and the device id, as 8 hex digits.
 */
public final class LicenseChecker {

    public static boolean verify(String version, String key) {
        String deviceId = PlatformHelper.getInstance().getStorageRoot();
        if (deviceId == null || key == null || key.length() == 0) {
            return false;
        }
        return key.toUpperCase().equals(checksum(version + deviceId));
    }

    /**
     * The device id that a key is bound to, or "-" where the device has none.
     */
    public static String getInfo() {
        String deviceId = PlatformHelper.getInstance().getStorageRoot();
        return deviceId != null ? deviceId : "-"; //$NON-NLS-1$
    }

    private static String checksum(String text) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < text.length(); i++) {
            crc ^= text.charAt(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
            }
        }
        StringBuffer hex = new StringBuffer(Long.toString((~crc) & 0xFFFFFFFFL, 16).toUpperCase());
        while (hex.length() < 8) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }
}
