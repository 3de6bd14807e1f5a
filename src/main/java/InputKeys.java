/*
 * Turns phone key codes into MIDP game actions and keeps a bit mask of the actions held, which the
 * game reads each frame. keyPressed and keyReleased must both be called for the mask to stay
 * right. The constructor only stores, in a static field, the canvas used to look up actions. The
 * is-methods test one key code at a time, while isRepeat compares the last two presses.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Maps the key codes of the phone to what the game does with them,
 * and keeps which game keys are held.
 */
public final class InputKeys {

    /** Key codes of the soft keys and the select key. */
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_SELECT = -5;

    /** A bit for each game action held: 1 << the action. */
    public static int keyState;

    /** The canvas whose game actions the keys are mapped to. */
    private static Canvas canvas;

    /** The key pressed last and the one before it. */
    private static int lastKey, previousKey;


    /**
       Creates the input manager
     @param c : the canvas that maps the keys to game actions
     */
    public InputKeys( Canvas c ) {
        canvas = c;
    }


    /**
       Notes a pressed key
     @param key : the pressed key code
     */
    public static void keyPressed( int key ) {
        previousKey = lastKey;
        lastKey = key;
        // Keys without a game action add no bit, so keyState only ever holds action bits.
        keyState |= heldBit( key );
    }


    /**
       Notes a released key
     @param key : the released key code
     */
    public static void keyReleased( int key ) {
        keyState &= ~heldBit( key );
    }


    /** True when the key just pressed is the one pressed before it. */
    public static boolean isRepeat() {
        // Any two presses of the same key count, however far apart in time.
        return lastKey == previousKey;
    }


    public static boolean isUp( int key ) {
        return gameAction( key ) == Canvas.UP;
    }


    public static boolean isDown( int key ) {
        return gameAction( key ) == Canvas.DOWN;
    }


    public static boolean isLeft( int key ) {
        return gameAction( key ) == Canvas.LEFT;
    }


    public static boolean isRight( int key ) {
        return gameAction( key ) == Canvas.RIGHT;
    }


    public static boolean isFire( int key ) {
        return gameAction( key ) == Canvas.FIRE;
    }


    /** The left soft key confirms. */
    public static boolean isOk( int key ) {
        return key == KEY_SOFT_LEFT;
    }


    /** The right soft key goes back. */
    public static boolean isBack( int key ) {
        return key == KEY_SOFT_RIGHT;
    }


    public static int okKey() {
        return KEY_SOFT_LEFT;
    }


    public static int cancelKey() {
        return KEY_SOFT_RIGHT;
    }


    public static int selectKey() {
        return KEY_SELECT;
    }


    /** The game action of a key, 0 for none. */
    private static int gameAction( int key ) {
        // 2, 4, 6, 8 and 5 are the second set of arrows and select, which not every phone maps.
        switch ( key ) {
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
        }

        // getGameAction throws for a code that is no key.
        try {
            // Before the constructor has run, canvas is null; that exception is caught too, and
            // the key then has no action.
            return canvas.getGameAction( key );
        }
        catch ( Exception e ) {
            return 0;
        }
    }


    /** The bit of keyState for a key, 0 for a key without a game action. */
    private static int heldBit( int key ) {
        int action = gameAction( key );
        // LEFT is game action 2, so holding it sets bit 4, the bit that update tests with 1 <<
        // Canvas.LEFT.
        return action == 0 ? 0 : 1 << action;
    }
}
