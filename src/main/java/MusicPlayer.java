import javax.microedition.lcdui.Display;

/**
 * The vibration manager.
 * setEnabled( true ) switches the vibration off and setEnabled( false ) on again,
 * as the vibrate setting of the menu is kept.
 */
public final class MusicPlayer {

    /** 1 while the vibration is off. */
    private static byte still;

    /** The display that vibrates. */
    private final Display display;


    /**
       Creates the vibration manager
     @param display : the display of the game
     */
    public MusicPlayer( Display display ) {
        this.display = display;
    }


    /**
       Switches the vibration off or on
     @param off : true to keep the phone still
     */
    public static void setEnabled( boolean off ) {
        still = (byte) ( off ? 1 : 0 );
    }


    /**
       Vibrates the phone, unless the vibration is off
     @param ms : the duration in ms
     */
    public void vibrate( int ms ) {
        if ( still == 0 )
            display.vibrate( ms );
    }
}
