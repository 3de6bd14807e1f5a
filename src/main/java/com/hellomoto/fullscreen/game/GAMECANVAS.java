package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full screen game canvas that the main canvas extends.
 * It passes the key events on to KEYPRESSED and KEYRELEASED.
 */
public abstract class GAMECANVAS extends GameCanvas {

    /**
       Creates the canvas
     @param suppressKeyEvents : true to suppress the key events of the game keys
     */
    protected GAMECANVAS( boolean suppressKeyEvents ) {
        super( suppressKeyEvents );
    }


    protected final void keyPressed( int key ) {
        KEYPRESSED( key );
    }


    protected final void keyReleased( int key ) {
        KEYRELEASED( key );
    }


    /**
       Handles key press events
     @param key : the pressed key code
     */
    public abstract void KEYPRESSED( int key );


    /**
       Handles key release events
     @param key : the released key code
     */
    public abstract void KEYRELEASED( int key );
}
