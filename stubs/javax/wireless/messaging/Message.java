/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry here serves: only the
 * members that SmsSender calls. It goes on the emulator's classpath, not into the MIDlet jar.
 */
package javax.wireless.messaging;

/**
 * Empty, unlike JSR-120's Message.
 */
public interface Message {
}
