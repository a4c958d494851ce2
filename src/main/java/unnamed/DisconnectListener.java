package unnamed;

import kotlin.Unit;

/**
 * Told when a Bluetooth link that was open has ended.
 */
public interface DisconnectListener {
    Unit notifyDisconnected();
}
