/*
 * Entry point of the MIDlet. The first startApp builds the single GameScreen on the MIDlet's
 * Display and gives it OK and Cancel commands, which are kept in static fields of GameScreen.
 * pauseApp leaves everything as it is, and destroyApp ends the MIDlet whatever unconditional says.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts.
 * It creates the one game screen and its soft key commands.
 */
public final class Init extends MIDlet {

    /** The game screen, created on the first start. */
    private GameScreen screen;

    public void startApp() {
        // startApp runs again after a pause, and the screen is made only once.
        if ( screen != null )
            return;

        screen = new GameScreen( this, Display.getDisplay( this ) );
        GameScreen.okCommand = new Command( "OK", Command.OK, 1 );
        GameScreen.cancelCommand = new Command( "Cancel", Command.BACK, 1 );
        screen.addCommand( GameScreen.okCommand );
        screen.addCommand( GameScreen.cancelCommand );
    }


    public void pauseApp() {
    }


    /**
       Ends the MIDlet
     @param unconditional : whether the MIDlet has to end
     */
    public void destroyApp( boolean unconditional ) {
        notifyDestroyed();
    }
}
