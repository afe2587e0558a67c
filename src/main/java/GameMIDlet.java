import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone (MicroEmulator here) starts: it creates GameConfig's objects and
 * shows its canvas, which loads and runs the game.
 */
public class GameMIDlet extends MIDlet {
    private GameConfig canvas = null;

    protected void startApp() {
        // startApp runs at first start and again after each pause; only the first call builds the
        // game.
        if (canvas == null) {
            // Room for the ten sounds registered at load and the two music tracks added later.
            GameConfig.soundPlayer = new SoundPlayer(12);
            GameConfig.gameScreen = new GameScreen();
            GameConfig.gameData = new GameData();
            GameConfig.headerImage = DrawUtil.loadImage("/header.png");
            GameConfig.footerImage = DrawUtil.loadImage("/footer.png");
            canvas = new GameConfig(this);
            // The thread starts before the canvas is current; its run loads the game and paints
            // the load screen.
            new Thread(canvas).start();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // The canvas is still current: setting it again makes MicroEmulator show it and then
            // hide it, which would leave the game paused.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        // A pause stops the game and the sound through hideNotify.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
