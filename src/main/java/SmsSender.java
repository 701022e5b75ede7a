/*
 * Sends one text message on a background thread and reports the outcome as a numbered state that
 * the game shows as wrapped text. setMessage must be called before sendAsync; run then sets state
 * 3 on success or 4 on failure, and checkTimeout, polled by the caller, sets 4 once 10 seconds
 * have passed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   public static int state;
   public static String smsCode;
   private static String payload;
   private static String address;
   private static SmsSender instance;
   public static long lastSentTime;

   public static synchronized void setMessage(String number, String text) {
      address = "sms://" + number;
      payload = text;
      System.out.println("[SMS] " + number + " | " + text);
   }

   public static void setState(int newState) {
      state = newState;
      if (newState >= 2) {
         // States 2 and above load statusMessages[state] into wrappedLines through wrapText.
         GameCanvas.wrappedLines = GameCanvas.wrapText(GameCanvas.statusMessages[state], '|', 150);
      }

   }

   public static int getState() {
      return state;
   }

   public static void showStatus(int index) {
      GameCanvas.wrappedLines = GameCanvas.wrapText(GameCanvas.messages[index], '|', 150);
      state = 0;
   }

   public static void sendAsync() {
      if (instance == null) {
         // One Runnable is reused, but each call starts a new thread.
         instance = new SmsSender();
      }

      lastSentTime = System.currentTimeMillis();
      (new Thread(instance)).start();
   }

   // reports failure when no result arrived within 10 seconds
   public static void checkTimeout() {
      // Only elapsed time is checked, not whether run has finished.
      if (System.currentTimeMillis() - lastSentTime > 10000L) {
         setState(4);
         GameCanvas.setSoftKeys("确定", "");
      }

   }

   public final void run() {
      MessageConnection connection = null;

      try {
         connection = (MessageConnection)Connector.open(address);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setPayloadText(payload);
         connection.send(message);
         setState(3);
         GameCanvas.setSoftKeys("确定", "");
      } catch (Exception e) {
         String errorMessage = e.getMessage();
         // Errors whose message starts with "Message payload" leave the state unchanged, so only
         // checkTimeout can then report failure.
         if (errorMessage == null || !errorMessage.startsWith("Message payload")) {
            setState(4);
            GameCanvas.setSoftKeys("确定", "");
         }
      } finally {
         if (connection != null) {
            try {
               connection.close();
            } catch (IOException e) {
               System.out.println("[SMS] Close SMS connection error caught!");
               e.printStackTrace();
            }
         }

      }

   }
}
