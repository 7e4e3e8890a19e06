/*
 * Boots the application by building one Game screen, initializing it and showing it, then forwards
 * each MIDlet lifecycle callback to that screen so the game starts, pauses and shuts down along
 * with the platform.
 */
package Sydetra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;

public class Sydetra_2 extends MIDlet {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private Game gameScreen = null;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public Sydetra_2() {
        gameScreen = new Game( this );
        gameScreen.initialize();
        Display.getDisplay( this).setCurrent( gameScreen );
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    public final void startApp() {
        // startApp also runs when resuming after pauseApp, so the screen is made current on every
        // start and not only in the constructor.
        Display.getDisplay(this).setCurrent( gameScreen );
        gameScreen.appStarted();
    }

    public final void destroyApp( boolean unconditional )
                                throws MIDletStateChangeException {
        gameScreen.appDestroyed();
    }

    public final void pauseApp() {
        gameScreen.hideNotify();
        gameScreen.appPaused();
    }

    public final void quit() {
        // Any exception from destroyApp is swallowed, so notifyDestroyed is always reached and the
        // MIDlet ends.
        try {
            destroyApp( false );
        }
        catch ( Exception e ) { }
        notifyDestroyed();
    }

}
