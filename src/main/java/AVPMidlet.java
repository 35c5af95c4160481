/*
 * Entry point that owns the app-wide statics. It prepares a looping music player at construction,
 * builds the single MainCanvas on the first startApp and reuses it on later calls, and on destroy
 * saves settings and stops the music. The canvas reaches the MIDlet through instance and reads
 * musicPlayer directly.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class AVPMidlet extends MIDlet {
    public static AVPMidlet instance;
    public static MainCanvas gameCanvas;
    public static Display display;
    public static Player musicPlayer = null;
    public static String version;

    public AVPMidlet() {
        InputStream stream = null;
        try {
            // The player is only realized and prefetched here. It starts playing later, when the
            // canvas is shown with sound on.
            musicPlayer = Manager.createPlayer(stream = this.getClass().getResourceAsStream("/game.mid"), "audio/x-mid");
            if (musicPlayer != null) {
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 makes the track repeat indefinitely.
                musicPlayer.setLoopCount(-1);
            }

        } catch (Exception e) {
        }

        // The stream is closed after a failure too.
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    protected final void startApp() {
        System.out.println("startApp");
        version = this.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }

        // A non-null canvas means the app is resuming from a pause, so the existing canvas is
        // unpaused and shown again.
        if (gameCanvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            // The canvas constructor makes itself current and starts its own thread.
            gameCanvas = new MainCanvas(this);
        } else {
            gameCanvas.paused = false;

            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    protected final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.pause();
        }

        this.notifyPaused();
        System.out.println("pauseApp");
    }

    protected final void destroyApp(boolean unconditional) {
        try {
            gameCanvas.settings.save();
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

        // Clearing the canvas lets a later startApp build a new one.
        gameCanvas = null;
        this.notifyDestroyed();
    }
}
