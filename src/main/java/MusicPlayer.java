/*
 * Vibrates the phone through the game's Display for a given time, unless vibration is switched
 * off. The switch is a static field, so setDisabled holds for every instance and works even before
 * one exists.
 */
import javax.microedition.lcdui.Display;

/**
 * The vibration manager.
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
    public static void setDisabled( boolean off ) {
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
