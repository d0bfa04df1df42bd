// Stand-in for Confluence's ActiveObjectsException (absent from activeobjects 0.8.2): only the members the plugins call.
package net.java.ao;

/** Unchecked failure of an ActiveObjects operation. */
public class ActiveObjectsException extends RuntimeException {

    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
