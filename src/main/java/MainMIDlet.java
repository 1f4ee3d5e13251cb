import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static b canvas;

    public MainMIDlet() {
        canvas = new b(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.a_25();
    }

    public void pauseApp() { 
    }

    public void destroyApp(boolean flag) {
        b.b_10();
    }

    public void exitRequested() {
        destroyApp(false);
        notifyDestroyed();
    }
}
