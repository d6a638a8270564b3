/*
 * Platform entry point. The first startApp creates the shared GameCanvas and loads game data, and
 * every start then runs the canvas on a new thread and shows it. A pause stops the screens and
 * shows the pause screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance = null;
    public static GameCanvas canvas = null;

    public Midlet() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.midlet = this;
            GameCanvas.loadGameData();
        }
        new Thread(canvas).start();
        Display.getDisplay(instance).setCurrent(canvas);
    }

    public void pauseApp() {
        Screens.pauseScreens();
        Screens.showPauseScreen(GameCanvas.screenState);
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null)
            canvas = null;
        notifyDestroyed();
    }
}
