/*
 * Wires the game into the MIDP lifecycle by building one shared GameCanvas on construction,
 * starting it on startApp, and stopping it on destroy or exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static GameCanvas canvas;

    public MainMIDlet() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() { 
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }

    public void exitRequested() {
        // Cleanup runs here because the platform does not call destroyApp after notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
