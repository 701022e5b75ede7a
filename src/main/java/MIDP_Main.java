/*
 * Starts the application by building the SMS code used by SmsSender from two application
 * properties, then shows a new SouthParkCanvas on this MIDlet's display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDP_Main extends MIDlet
{
    public void startApp()
    {
        // A missing property is appended as the text "null" by StringBuffer.
        SmsSender.smsCode = new StringBuffer().append(" ").append(this.getAppProperty("SMS-Channel")).append(this.getAppProperty("SMS-GameId")).append(" ").toString();
        Display.getDisplay(this).setCurrent(new SouthParkCanvas(this));
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(final boolean unconditional)
    {
    }
}
