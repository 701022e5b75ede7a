/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry here serves: only the
 * members that SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
   void setPayloadText(String text);

   String getPayloadText();
}
