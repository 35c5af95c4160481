/*
 * Runs the app's single game thread and hosts its screens. The thread first loads the string table
 * and shows two splash stages. It then builds a GameScreen with id 1000, loads its resources and
 * switches to it. After that it updates and repaints the current screen about every 20 ms until
 * running is cleared, then destroys the MIDlet. Up to two screens are registered by id. A switch
 * asked for with requestSwitch waits until after the next update, when the old screen's exit and
 * the new one's enter run. Key events come in on the system event thread and are passed to the
 * current screen as game actions. Settings keeps options and progress in a record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

final class MainCanvas extends GameCanvas implements Runnable {
    public GameScreen gameScreen;
    public long lastFrameTime;
    /**
     * Volatile because the event thread sets it (pause, hideNotify, showNotify, startApp) while
     * the game thread reads it in its loop.
     */
    public volatile boolean paused;
    public boolean fromMainMenu;
    public int campaign;
    public int level;
    public Settings settings;
    protected GameScreen currentScreen;
    protected GameScreen nextScreen;
    protected GameScreen[] screens;
    protected int[] screenIds;
    /**
     * Set by requestSwitch and consumed by update on the game thread, so a switch never happens in
     * the middle of a screen's update.
     */
    protected boolean switchPending;
    public boolean running;
    /**
     * False until the loading stages finish. While it is false, paint draws the loading stages and
     * key events are ignored.
     */
    private boolean ready;
    /**
     * Loading stage: 0 and 1 show the two splash images, and 2 loads the game screen.
     */
    private int stage;
    private Image splash;

    MainCanvas(AVPMidlet midlet) {
        super(false);
        this.running = false;
        this.screens = new GameScreen[2];
        this.screenIds = new int[2];
        this.setFullScreenMode(true);
        this.paused = false;
        this.currentScreen = null;
        this.stage = 0;

        for(int i = 0; i < 2; ++i) {
            this.screens[i] = null;
            this.screenIds[i] = -1;
        }

        this.settings = this.new Settings();
        this.ready = false;
        // The canvas makes itself current before starting the thread, so the first splash painting
        // is visible at once.
        AVPMidlet.display.setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * The current screen is updated first, and only then is a pending switch applied. Between exit
     * on the old screen and the assignment, currentScreen is briefly null.
     */
    final void update(long time) {
        if (this.currentScreen != null) {
            this.currentScreen.update(time);
        }

        if (this.switchPending) {
            this.switchPending = false;
            if (this.currentScreen != null) {
                this.currentScreen.exit();
                this.currentScreen = null;
            }

            this.currentScreen = this.nextScreen;
            this.nextScreen = null;
            if (this.currentScreen != null) {
                this.currentScreen.enter();
            }
        }

    }

    final void render(Graphics g) {
        if (this.currentScreen != null) {
            this.currentScreen.render(g);
        }

    }

    /**
     * Returns the first slot with a matching id, so a duplicate id registered later is never
     * found. An unknown id gives null.
     */
    final GameScreen findScreen(int id) {
        for(int i = 0; i < 2; ++i) {
            if (this.screenIds[i] == id) {
                return this.screens[i];
            }
        }

        return null;
    }

    /**
     * For an unknown id, returns false and schedules no switch.
     */
    final boolean requestSwitch(int id) {
        this.nextScreen = this.findScreen(id);
        if (this.nextScreen != null) {
            this.switchPending = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike requestSwitch, this replaces the current screen at once and calls neither exit nor
     * enter.
     */
    final boolean setScreen(int id) {
        if (this.findScreen(id) == null) {
            return false;
        } else {
            this.currentScreen = this.findScreen(id);
            return true;
        }
    }

    /**
     * Fills the first empty one of the two slots. When both are taken the screen is not stored and
     * false is returned. Ids are not checked for duplicates.
     */
    final boolean registerScreen(GameScreen screen, int id) {
        for(int i = 0; i < 2; ++i) {
            if (this.screens[i] == null) {
                this.screens[i] = screen;
                this.screenIds[i] = id;
                return true;
            }
        }

        return false;
    }

    public final void pause() {
        this.paused = true;
    }

    /**
     * Until ready, paint shows the loading stage. Afterwards it clears the 176 by 204 area to
     * black and lets the current screen draw.
     */
    public final void paint(Graphics g) {
        if (!this.ready) {
            switch(this.stage) {
                case 0:
                    // Stage 0 centres the first splash image. When entry 64 is present, it also
                    // draws two text lines at the bottom.
                    g.setColor(0);
                    g.setClip(0, 0, 176, 204);
                    g.fillRect(0, 0, 176, 204);
                    if (this.splash != null) {
                        g.drawImage(this.splash, 88, 92, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    if (StringTable.strings[64] != null) {
                        // This line's bottom sits a font height plus 2 pixels above the lower
                        // line, which ends at y 203.
                        g.drawString(StringTable.strings[63], 88, 204 - g.getFont().getHeight() - 3, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString(StringTable.strings[64], 88, 203, Graphics.HCENTER | Graphics.BOTTOM);
                        return;
                    }
                    break;
                case 1:
                    g.setColor(0);
                    g.setClip(0, 0, 176, 204);
                    g.fillRect(0, 0, 176, 204);
                    if (this.splash != null) {
                        g.drawImage(this.splash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    g.setColor(0xFFFFFF);
                    g.setFont(font);
                    if (StringTable.strings[65] != null) {
                        g.drawString(StringTable.strings[65], 88, 204 - font.getHeight() - 3, Graphics.HCENTER | Graphics.TOP);
                    }

                    g.setFont(Font.getDefaultFont());
                    return;
                // Stage 2 draws a single text line while the game screen loads its resources.
                default:
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xFFFFFF);
                    if (StringTable.strings != null) {
                        g.drawString(StringTable.strings[60], 88, 127, Graphics.HCENTER | Graphics.TOP);
                        return;
                    }
            }
        } else {
            g.setColor(0, 0, 0);
            g.setClip(0, 0, 176, 204);
            g.fillRect(0, 0, 176, 204);
            this.render(g);
        }

    }

    /**
     * When the canvas is hidden, the current screen is paused, the loop stops updating and the
     * music stops. A MediaException from stop is ignored.
     */
    public final void hideNotify() {
        System.out.println("hideNotify");
        if (this.currentScreen != null) {
            // Leaving the screen calls pause() on the current level and pauses the loop.
            this.currentScreen.pause();
        }

        this.paused = true;

        try {
            if (AVPMidlet.musicPlayer != null) {
                AVPMidlet.musicPlayer.stop();
            }
        } catch (MediaException e) {
        }

    }

    /**
     * Music restarts only when soundOn is set, loading has finished and a player exists. Showing
     * the canvas resumes the loop, but the current screen gets no call here.
     */
    public final void showNotify() {
        System.out.println("showNotify");
        this.paused = false;

        try {
            if (this.settings.soundOn && this.ready && AVPMidlet.musicPlayer != null) {
                AVPMidlet.musicPlayer.start();
            }
        } catch (MediaException e) {
        }

    }

    public final void run() {
        try {
            // A failed load is ignored, and the loading stages then run with whatever entries the
            // table holds.
            StringTable.load("/en.lng");
        } catch (Exception e) {
        }

        System.gc();
        this.splash = loadImage("splash20");

        // Both splash timings count from this moment. The first image shows until more than 1000
        // ms have passed, the second until more than 2000 ms.
        long startTime = System.currentTimeMillis();

        while(!this.ready) {
            this.repaint();
            this.serviceRepaints();
            synchronized(this) {
                try {
                    // Waiting 50 ms per pass limits splash repaints to about 20 per second.
                    this.wait(50L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.stage == 0) {
                if (System.currentTimeMillis() - startTime > 1000L) {
                    // Dropping the old image and collecting before loading the next keeps only one
                    // splash in memory at a time.
                    this.splash = null;
                    System.gc();
                    this.splash = loadImage("splash");
                    this.stage = 1;
                }
            } else if (this.stage == 1) {
                if (System.currentTimeMillis() - startTime > 2000L) {
                    this.splash = null;
                    System.gc();
                    this.gameScreen = new GameScreen(this, 1000);
                    this.stage = 2;
                }
            } else if (this.stage == 2) {
                // Stage 2 runs on the pass after the GameScreen was built, so the stage 2 text has
                // been painted before resources load.
                this.gameScreen.loadResources();
                // This succeeds only if a screen with id 1000 has been registered. The switch
                // itself happens in the first update of the main loop.
                this.requestSwitch(1000);
                this.ready = true;
                this.running = true;
                break;
            }
        }

        // fixed-step game loop, roughly 20 ms per frame
        while(this.running) {
            // While paused, the loop keeps spinning without updating or repainting.
            if (!this.paused) {
                this.lastFrameTime = System.currentTimeMillis();
                this.update(this.lastFrameTime);
                this.repaint();
                this.serviceRepaints();

                // Yields until 20 ms have passed since the frame began. A frame that takes longer
                // starts the next one at once.
                while(System.currentTimeMillis() - this.lastFrameTime < 20L) {
                    Thread.yield();
                }
            }
        }

        // Reached only after running is cleared. destroyApp saves the settings and stops the
        // music.
        AVPMidlet.instance.destroyApp(true);
    }

    /**
     * Maps raw key codes to the screen's action numbers 0 to 6. Digit keys 2, 4, 5, 6 and 8 give
     * actions 0, 3, 6, 2 and 1, each shared with a negative code. Codes -22 and -21 give 4 and 5,
     * and any other key gives -1.
     */
    public final int getGameAction(int keyCode) {
        try {
            switch(keyCode) {
                case -22:
                    return 4;
                case -21:
                    return 5;
                case -20:
                case KEY_NUM5:
                    return 6;
                case -6:
                case KEY_NUM8:
                    return 1;
                case -5:
                case KEY_NUM6:
                    return 2;
                case -2:
                case KEY_NUM4:
                    return 3;
                case -1:
                case KEY_NUM2:
                    return 0;
                default:
                    return -1;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * A key release goes to keyReleased and a key press to keyPressed. Keys pressed before
     * loading finishes, or while the game thread switches screens, are dropped.
     */
    protected final void keyReleased(int keyCode) {
        int action = this.getGameAction(keyCode);
        GameScreen screen = this.currentScreen;
        if (this.ready && screen != null) {
            screen.keyReleased(action);
        }

    }

    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        GameScreen screen = this.currentScreen;
        if (this.ready && screen != null) {
            screen.keyPressed(action);
        }

    }

    /**
     * Images are read as /name.png from the app's resources. A missing or unreadable file prints
     * the name and returns null.
     */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println(name);
            return null;
        }
    }

    /**
     * Six option and progress values, one byte each, kept in record 1 of the record store avp_40.
     * Creating a Settings loads them at once through the instance initializer.
     */
    final class Settings {
        boolean soundOn = true;
        boolean musicOn = true;
        int campaignsUnlocked = 1;
        int humanProgress = 1;
        int predatorProgress = 1;
        int alienProgress = 1;

        {
            this.load();
        }

        public final void load() {
            try {
                byte[] data = new byte[6];
                RecordStore store = RecordStore.openRecordStore("avp_40", true);
                if (store.getNumRecords() > 0) {
                    store.getRecord(1, data, 0);
                    // Sound and music are stored inverted: byte 0 means on and 1 means off.
                    this.soundOn = data[0] == 0;
                    this.musicOn = data[1] == 0;
                    // Counts are read back as signed bytes, so each one survives a save and load
                    // only within -128 to 127.
                    this.campaignsUnlocked = data[2];
                    this.humanProgress = data[3];
                    this.predatorProgress = data[4];
                    this.alienProgress = data[5];
                } else {
                    data[0] = (byte)(this.soundOn ? 0 : 1);
                    data[1] = (byte)(this.musicOn ? 0 : 1);
                    data[2] = (byte)this.campaignsUnlocked;
                    data[3] = (byte)this.humanProgress;
                    data[4] = (byte)this.predatorProgress;
                    data[5] = (byte)this.alienProgress;
                    store.addRecord(data, 0, data.length);
                }

                // Any exception is swallowed. Fields assigned before it keep their new values, and
                // the rest keep their defaults.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        public final void save() {
            try {
                byte[] data = new byte[6];
                data[0] = (byte)(this.soundOn ? 0 : 1);
                data[1] = (byte)(this.musicOn ? 0 : 1);
                data[2] = (byte)this.campaignsUnlocked;
                data[3] = (byte)this.humanProgress;
                data[4] = (byte)this.predatorProgress;
                data[5] = (byte)this.alienProgress;
                // Opened without creating, because load normally created the store when Settings
                // was built. Record 1 is overwritten when present.
                RecordStore store = RecordStore.openRecordStore("avp_40", false);
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }

                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
