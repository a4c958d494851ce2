package unnamed;

import java.util.regex.Pattern;

/**
 * A whole Bluetooth address: six two-digit hex pairs joined by colons.
 */
public final class MacAddressPattern {
    public final Pattern pattern = Pattern.compile("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}");
}
