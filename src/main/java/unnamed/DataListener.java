package unnamed;

import kotlin.Unit;

/**
 * Receives one piece of text from a Bluetooth client: a chunk of incoming data or a failure
 * message.
 */
public interface DataListener {
    Unit accept(String value);
}
