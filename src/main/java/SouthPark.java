/*
 * MIDlet entry point: creates the game canvas at construction and shows it on start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SouthPark extends MIDlet {
   public static GameCanvas canvas = null;
   public static SouthPark instance;

   public SouthPark() {
      instance = this;
      canvas = new GameCanvas(this);
   }

   public void startApp() {
      // smsCode joins the two app properties, padded by one space on each side.
      SmsSender.smsCode = " " + this.getAppProperty("SMS-Channel") + this.getAppProperty("SMS-GameId") + " ";
      Display.getDisplay(this).setCurrent(canvas);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
