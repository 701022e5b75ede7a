/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry here serves: only the
 * members that SmsSender calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Omits JSR-120's receive and listener methods.
 */
public interface MessageConnection extends Connection {
   Message newMessage(String type);

   void send(Message message) throws IOException;
}
