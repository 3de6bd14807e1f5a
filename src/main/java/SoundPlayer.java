/*
 * Keeps a fixed set of realized MIDI players and lets at most one of them play at a time. The ids
 * that createInstance hands out are the players' slots, in load order. play always stops the
 * current player first. The silent flag, set through setDisabled, turns later play calls into a
 * plain stop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI sounds of the game.
 */
public final class SoundPlayer {

    /** The loaded sounds by id. */
    private final Player[] players;
    /** Number of loaded sounds. */
    private int count;
    /** The sound playing, null for none. */
    private Player playing;
    /** 1 while the sound is off. */
    private byte silent;


    /**
       Creates the sound manager
     @param size : the number of sounds it holds
     */
    public SoundPlayer( int size ) {
        // The size fixes how many sounds can ever be loaded, since the array never grows.
        players = new Player[ size ];
    }


    /**
       Loads a MIDI sound
     @param path : the resource path
     @return the id of the sound, -1 when it can't be loaded
     */
    public int createInstance( String path ) {
        try {
            // Any failure lands in the catch, returns -1 and leaves count unchanged; that includes
            // a load past the array's end.
            Player player = Manager.createPlayer( getClass().getResourceAsStream( path ), "audio/midi" );
            player.realize();
            players[ count ] = player;
            return count++;
        }
        catch ( Exception e ) {
            return -1;
        }
    }


    /**
       Stops what plays and starts a sound, unless the sound is off
     @param id : the id of the sound, below 0 for none
     @param loops : how many times it plays, 0 to loop without end
     */
    public void play( int id, int loops ) {
        // Stopping first means that even a silent call, or one with a negative id, ends the
        // current sound.
        stop();
        if ( silent == 1 || id < 0 )
            return;

        try {
            // MMAPI takes -1 as looping without end, so a loops of 0 is mapped to it. If start
            // throws, playing stays null.
            players[ id ].setLoopCount( loops == 0 ? -1 : loops );
            players[ id ].start();
            playing = players[ id ];
        }
        catch ( Exception e ) { }
    }


    /**
       Plays a sound once
     @param id : the id of the sound
     */
    public void playOnce( int id ) {
        play( id, 1 );
    }


    /** Stops the sound playing. */
    public void stop() {
        if ( playing == null )
            return;

        try {
            playing.stop();
        }
        catch ( Exception e ) { }
        // Cleared even when stop throws, so the next call does not try to stop it again.
        playing = null;
    }


    /**
       Switches the sound off or on
     @param off : true to stop the sound and keep it silent
     */
    public void setDisabled( boolean off ) {
        silent = (byte) ( off ? 1 : 0 );
        // Switching back on restarts nothing; the next play call does.
        if ( off )
            stop();
    }
}
