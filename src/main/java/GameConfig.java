import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's frame: the canvas with the menu, the frame loop, and the hooks GameCanvas calls.
 * screenId selects what the canvas shows: the load screen, the menu, the game, round select or
 * help. Frame work, painting and keys all run under the GameConfig class lock.
 */
public class GameConfig extends Canvas implements Runnable {
    public static final int SCREEN_LOADING = 0;
    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_GAME = 2;
    public static final int SCREEN_ROUNDS = 3;
    public static final int SCREEN_HELP = 4;
    /** The round select item's id in GameCanvas (processCode, getItemText, drawItemMenu). */
    private static final int ROUND_ITEM = 60;
    /** Record store of the settings that DrawUtil.readSetting reads; setting 0 is the best score. */
    static final String SETTINGS_STORE = "rstSettings";
    // Palette keys of the menu items: new game, round select (labelled by GameCanvas), help, exit.
    private static final String[] MENU_KEYS = {"mng", null, "mhl", "mex"};

    public static SoundPlayer soundPlayer;
    public static GameScreen gameScreen;
    public static GameData gameData;
    public static Image headerImage;
    public static Image footerImage;
    public static int screenId = SCREEN_LOADING;
    /**
     * Holds only the best score, setting 0. saveSettings writes four bytes per entry.
     */
    private static int[] settings = new int[1];
    private static int loadProgress = 0;
    private static int menuIndex = 0;
    private static boolean hidden = false;
    private static GameConfig canvas;
    private final MIDlet midlet;

    public GameConfig(MIDlet midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        KeyMap.initKeyCodes(this);
    }

    /** Loads the game, then runs GameCanvas at its frame rate while a game is shown. */
    public void run() {
        // Read once at start; returnToMenu keeps it up to date after that.
        settings[0] = DrawUtil.readSetting(0);
        GameCanvas.setSize(getWidth(), getHeight());
        GameCanvas.init();
        screenId = SCREEN_MENU;
        while (true) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            // This waits until the frame is painted, so painting counts toward the frame's time.
            serviceRepaints();
            try {
                // Sleeps what is left of the frame period, at least 1 ms, since a long frame would
                // give a negative wait. At 20 frames a second, a 30 ms frame sleeps 20 ms.
                // GameCanvas.frameRate must not be 0.
                Thread.sleep(Math.max(1, 1000 / GameCanvas.frameRate - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread.
                return;
            }
        }
    }

    /** One frame of game logic; the menus, and a hidden game, only repaint. */
    static synchronized void frame() {
        // While hidden, the game world stays exactly where it was.
        if (screenId == SCREEN_GAME && !hidden) {
            GameCanvas.updateGame();
        }
    }

    protected void paint(Graphics g) {
        synchronized (GameConfig.class) {
            GameCanvas.resetClip(g);
            switch (screenId) {
                case SCREEN_GAME:
                    GameCanvas.render(g);
                    break;
                case SCREEN_ROUNDS:
                    GameCanvas.drawItemMenu(g, ROUND_ITEM);
                    break;
                case SCREEN_HELP:
                    GameCanvas.drawMenu(g);
                    break;
                case SCREEN_MENU:
                    drawMainMenu(g);
                    break;
                default:
                    DrawUtil.setColor(g, 0);
                    DrawUtil.fillRect(g, 0, 0, getWidth(), getHeight());
                    DrawUtil.setColor(g, -1);
                    // The bar grows with percent: on a 240-pixel screen, 50 gives 110 pixels.
                    // Multiplying before dividing keeps the small steps.
                    DrawUtil.fillRect(g, 10, getHeight() / 2, (getWidth() - 20) * loadProgress / 100, 4);
                    break;
            }
        }
    }

    private void drawMainMenu(Graphics g) {
        DrawUtil.setColor(g, 0);
        DrawUtil.fillRect(g, 0, 0, getWidth(), getHeight());
        DrawUtil.drawImage(g, headerImage, getWidth() / 2, 2, 5);
        // Unlike drawImage, getHeight needs the footer and header loaded.
        DrawUtil.drawImage(g, footerImage, getWidth() / 2, getHeight() - 4 - footerImage.getHeight(), 5);
        int y = 2 + headerImage.getHeight() + 20;
        for (int i = 0; i < MENU_KEYS.length; i++) {
            // The null key is the round select item, whose label comes from GameCanvas.
            String label = MENU_KEYS[i] == null ? GameCanvas.getItemText(ROUND_ITEM) : Palette.getString(MENU_KEYS[i]);
            DrawUtil.setColor(g, i == menuIndex ? 0xFFFF00 : -1);
            DrawUtil.drawString(g, label, getWidth() / 2, y, 5);
            if (i == menuIndex) {
                int half = DrawUtil.stringWidth(null, label) / 2 + 10;
                DrawUtil.drawChar(g, '\u00a7', getWidth() / 2 - half - DrawUtil.charWidth(null, '&'), y, 0);
                DrawUtil.drawChar(g, '&', getWidth() / 2 + half, y, 0);
            }
            y += 18;
        }
    }

    protected void keyPressed(int key) {
        synchronized (GameConfig.class) {
            // Every key is recorded in KeyMap before the current screen handles it.
            KeyMap.pressKey(key);
            switch (screenId) {
                case SCREEN_GAME:
                    if (KeyMap.isLeftSoftKey(key) || KeyMap.isRightSoftKey(key)) {
                        GameCanvas.quit();
                    } else {
                        GameCanvas.onKeyPressed(key);
                    }
                    break;
                case SCREEN_ROUNDS:
                    int action = GameCanvas.handleAction(key);
                    // For handleAction, 2 starts the chosen round, 1 goes back to the menu, and
                    // anything else stays.
                    if (action == 2) {
                        startGame();
                    } else if (action == 1) {
                        screenId = SCREEN_MENU;
                    }
                    break;
                case SCREEN_HELP:
                    // Any key but the four directions closes the help screen.
                    boolean closing = !KeyMap.isLeftKey(key) && !KeyMap.isRightKey(key)
                            && !KeyMap.isUpKey(key) && !KeyMap.isDownKey(key);
                    // The closing key still reaches GameCanvas.
                    GameCanvas.handleKey(key);
                    if (closing) {
                        screenId = SCREEN_MENU;
                    }
                    break;
                case SCREEN_MENU:
                    menuKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    private void menuKey(int key) {
        if (KeyMap.isUpKey(key)) {
            // Adding length - 1 wraps up from the first item to the last: 0 becomes 3.
            menuIndex = (menuIndex + MENU_KEYS.length - 1) % MENU_KEYS.length;
        } else if (KeyMap.isDownKey(key)) {
            menuIndex = (menuIndex + 1) % MENU_KEYS.length;
        } else if (KeyMap.isFireKey(key)) {
            switch (menuIndex) {
                case 0:
                    // Code 1 goes to GameCanvas before the reset.
                    GameCanvas.processCode(1);
                    startGame();
                    break;
                case 1:
                    GameCanvas.processCode(ROUND_ITEM);
                    screenId = SCREEN_ROUNDS;
                    break;
                case 2:
                    screenId = SCREEN_HELP;
                    break;
                default:
                    // Index 3, the exit item.
                    midlet.notifyDestroyed();
                    break;
            }
        }
    }

    private static void startGame() {
        GameCanvas.reset();
        screenId = SCREEN_GAME;
    }

    protected void keyReleased(int key) {
        synchronized (GameConfig.class) {
            KeyMap.releaseKey(key);
        }
    }

    /** While hidden, the game stands still and the sound player is paused. */
    protected void hideNotify() {
        synchronized (GameConfig.class) {
            hidden = true;
            // soundPlayer must exist; GameMIDlet creates it before the canvas.
            soundPlayer.setPaused(true);
        }
    }

    /** A game shown again after the MIDlet was paused or hidden resumes through GameCanvas. */
    protected void showNotify() {
        synchronized (GameConfig.class) {
            soundPlayer.setPaused(false);
            // Only a game that was hidden resumes; a first show, or a menu, needs nothing.
            if (hidden && screenId == SCREEN_GAME) {
                GameCanvas.resume();
            }
            hidden = false;
        }
    }

    /** Shows the load screen's progress while GameCanvas.init runs. */
    public static void setLoadProgress(int percent) {
        loadProgress = percent;
        // serviceRepaints paints at once, since this runs from init on the frame thread before the
        // loop starts.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Back to the menu after a game; a score above the stored best becomes setting 0. */
    public static void returnToMenu(boolean fromGame, int score) {
        // Only a higher score is saved; an equal one writes nothing.
        if (score > settings[0]) {
            settings[0] = score;
            saveSettings();
        }
        screenId = SCREEN_MENU;
    }

    /** Writes the settings, four bytes each, where DrawUtil.readSetting reads them. */
    public static void saveSettings() {
        byte[] data = new byte[4 * settings.length];
        for (int i = 0; i < data.length; i++) {
            // Big-endian, four bytes per setting: i / 4 picks the setting and i % 4 the byte, as
            // readInt reads them.
            data[i] = (byte) (settings[i / 4] >> (24 - 8 * (i % 4)));
        }
        DrawUtil.writeRecord(data, SETTINGS_STORE, 1);
    }

    /** Plays a sound; a negative id, a sound that could not be registered, plays nothing. */
    public static void play(int soundIndex, int loops) {
        if (soundIndex >= 0) {
            soundPlayer.play(soundIndex, loops);
        }
    }

    public static void stopAll() {
        soundPlayer.stop();
    }
}
