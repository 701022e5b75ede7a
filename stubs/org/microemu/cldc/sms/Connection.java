/*
 * Billing stand-in for premium SMS: MicroEmulator's Connector finds this class by name for the
 * "sms" scheme. Sending a premium SMS is a purchase (score upload, level unlock), so the stand-in
 * answers unpaid: send always fails, unless a test's own call sets acceptPayments. Nothing in the
 * game or its start sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
   /** Set only by a test's own call. */
   public static boolean acceptPayments = false;
   /** The last payload sent while payments were accepted, and its address. */
   public static String lastAddress;
   public static String lastPayload;

   private String address;

   /**
    * Ignores mode and timeouts; the given name becomes the address.
    */
   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
      Connection connection = new Connection();
      connection.address = name;
      return connection;
   }

   public Message newMessage(String type) {
      // Only text messages are accepted; JSR-120 also offers binary.
      if (!"text".equals(type)) {
         throw new IllegalArgumentException(type);
      }
      return new TextMessage() {
         private String text;

         public void setPayloadText(String payload) {
            text = payload;
         }

         public String getPayloadText() {
            return text;
         }
      };
   }

   public void send(Message message) throws IOException {
      // JSR-120's send transmits; this one fails unless acceptPayments is set.
      if (!acceptPayments) {
         throw new IOException("SMS not sent: no billing service on this device");
      }
      lastAddress = address;
      lastPayload = ((TextMessage) message).getPayloadText();
   }

   public void close() {
   }
}
