/*
 * Runs a drop-catching game and its difficulty and help screens, with all state in static fields
 * that every method shares. resize must run before newGame, and paintDropFromSky before the first
 * paint, because the plank and the drop image depend on them. On each frame, update reads the held
 * keys, spawns and moves drops, and settles catches and losses. paint then erases only what it
 * drew last time, using the painted arrays, and draws the new positions. The difficulty is stored
 * as a single byte by saveConfig and read back by loadConfig.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself.
 * Drops fall from the sky towards the water, and the player steers a plank
 * along the water line to catch them. Also serves the menu items of the game:
 * help, difficulty and about.
 */
public final class GameLogic {

    // --- Constants ---

    /** Menu items and states of the game logic. */
    public static final byte MENU_ABOUT = 70;
    public static final byte MENU_DIFFICULTY = 80;
    /** Ids of the difficulties, easy, normal and hard. No state uses them. */
    private static final byte DIFFICULTY_EASY = 81;
    /**
     * Text keys of easy, normal and hard. label reads them at id minus DIFFICULTY_EASY, so ids 81,
     * 82 and 83 give indexes 0, 1 and 2.
     */
    private static final String[] difficultyKeys = { "de", "dn", "dh" };
    /** Items of the difficulty screen, between the separators that moveCursor needs. */
    private static final byte[] difficultyItems = { GameScreen.MENU_SEPARATOR, 81, 82, 83, GameScreen.MENU_SEPARATOR };

    private static final int SKY = 0x9fd3f0;
    private static final int WATER = 0x2a5da8;
    private static final int PLANK = 0x8b5a2b;
    private static final int DROP = 0x3070e0;

    /**
     * Side in pixels of the square drop image, which is also the drop's hit box.
     */
    private static final int DROP_SIZE = 10;
    private static final int PLANK_HEIGHT = 6;
    /** Pixels the plank moves per frame held and per key press. */
    private static final int PLANK_STEP = 6;
    /**
     * Capacity of the drop arrays; while they are full, no new drop spawns.
     */
    private static final int MAX_DROPS = 16;


    // --- State ---

    /** Frame time of a running game in ms. */
    public static int tick = 50;

    /** 0 easy, 1 normal, 2 hard. */
    private static int difficulty = 1;

    private static final Random random = new Random();

    /** Playfield size and the y of the water line. */
    private static int width, height, waterY;
    /**
     * Left edge and width of the plank. movePlank keeps the left edge between 0 and width minus
     * plankWidth.
     */
    private static int plankX, plankWidth;
    /** Height of the score line at the top. */
    private static int hudHeight;

    /**
     * caught counts the drops caught in this game, and every tenth catch raises level by one.
     */
    private static int score, lives, level, caught;
    /** 1 once no life is left. */
    private static byte isOver;

    /** Positions of the falling drops. */
    private static int[] dropX = new int[ MAX_DROPS ];
    private static int[] dropY = new int[ MAX_DROPS ];
    /**
     * Number of live drops; only indexes 0 to drops minus 1 of dropX and dropY hold drops.
     */
    private static int drops;
    /** Positions of the drops and the plank as last painted. */
    private static int[] paintedX = new int[ MAX_DROPS ];
    private static int[] paintedY = new int[ MAX_DROPS ];
    /**
     * paint repaints the background over these rectangles before drawing the new frame, instead of
     * clearing the whole screen.
     */
    private static int paintedDrops, paintedPlankX;

    /** Time the next drop falls. */
    private static long nextDropTime;
    /** Time the game was left. */
    private static long suspendTime;

    /**
     * Opaque image filled with the sky colour, made by paintDropFromSky.
     */
    private static Image dropImage;

    /** Help text. */
    private static ScrollPanel help = new ScrollPanel();
    /** Last painted scroll position of the help. */
    private static int helpScrollPos;


    // --- Setup ---

    /**
       Sets the playfield size
     @param w : the width
     @param h : the height
     */
    public static void resize( int w, int h ) {
        width = w;
        height = h;
        // The water line sits a sixth of the height above the bottom. A height of 180 gives waterY
        // 150, and a width of 176 gives a plank 44 wide.
        waterY = h - h / 6;
        plankWidth = w / 4;
        // A zero step only clamps the plank into the new width.
        movePlank( 0 );
    }


    /** Sets the default difficulty and fills the empty high score table. */
    public static void reset() {
        difficulty = 1;
        // Adds ten rows named DROPS, worth 100 to 1000; add sorts them, so 1000 ends up first.
        for ( int i = 1; i <= 10; i++ )
            GameScreen.score.add( "DROPS", i * 100 );
        GameScreen.score.save();
    }


    /** Paints the drop into the image that the game draws. */
    public static void paintDropFromSky() {
        dropImage = Image.createImage( DROP_SIZE, DROP_SIZE );
        Graphics g = dropImage.getGraphics();
        // The sky background makes the square corners around the drop match the sky it falls
        // through.
        GraphicsUtil.setColor( g, SKY );
        GraphicsUtil.fillRect( g, 0, 0, DROP_SIZE, DROP_SIZE );
        GraphicsUtil.setColor( g, DROP );
        // A triangle pointing up with a filled circle below it forms the drop. With size 10 the
        // triangle reaches down to y 6 and the circle spans y 4 to 10.
        g.fillTriangle( DROP_SIZE / 2, 0, 1, DROP_SIZE / 2 + 1, DROP_SIZE - 1, DROP_SIZE / 2 + 1 );
        g.fillArc( 0, DROP_SIZE * 2 / 5, DROP_SIZE, DROP_SIZE * 3 / 5, 0, 360 );
    }


    public static void loadConfig( DataInputStream in ) throws IOException {
        // Reads back the single byte written by saveConfig; this code only sets difficulty to 0, 1
        // or 2.
        difficulty = in.readByte();
    }


    public static void saveConfig( DataOutputStream out ) throws IOException {
        out.writeByte( difficulty );
    }


    // --- Game ---

    /** Starts a new game. */
    public static void newGame() {
        score = 0;
        lives = 3;
        level = 1;
        caught = 0;
        drops = 0;
        paintedDrops = 0;
        isOver = 0;
        // The score line is one label-font line high, and new drops start at its lower edge.
        hudHeight = GraphicsUtil.getFontHeight( GameScreen.labelFont );
        plankX = ( width - plankWidth ) / 2;
        // The first drop waits one full interval from now.
        nextDropTime = System.currentTimeMillis() + dropInterval();
    }


    /** Notes the time the game is left. */
    public static void suspend() {
        suspendTime = System.currentTimeMillis();
    }


    /** Goes on with the game; its clock moves by the time it was away. */
    public static void resume() {
        // Shifting the due time by the time away keeps the wait that was left. A drop due 400 ms
        // after suspend falls 400 ms after resume, not at once.
        nextDropTime += System.currentTimeMillis() - suspendTime;
    }


    /** Time between two drops in ms, shorter with level and difficulty. */
    private static int dropInterval() {
        // Level 1 on normal gives 1600 - 150 - 300 = 1150 ms. At level 6 on hard the raw value is
        // 100, so the floor of 300 ms applies.
        int interval = 1600 - 150 * level - 300 * difficulty;
        return interval < 300 ? 300 : interval;
    }


    /** Moves the plank, within the screen. */
    private static void movePlank( int dx ) {
        plankX += dx;
        if ( plankX > width - plankWidth )
            plankX = width - plankWidth;
        if ( plankX < 0 )
            plankX = 0;
    }


    /** One frame of the game. */
    public static void update() {
        if ( isOver == 1 )
            return;

        // A held key moves the plank once per frame, on top of the single step that keyPressed
        // makes when the key goes down.
        if ( ( InputKeys.keyState & 1 << Canvas.LEFT ) != 0 )
            movePlank( -PLANK_STEP );
        if ( ( InputKeys.keyState & 1 << Canvas.RIGHT ) != 0 )
            movePlank( PLANK_STEP );

        long now = System.currentTimeMillis();
        // At most one drop spawns per frame. While all slots are full the due time stays in the
        // past, so the next free slot is filled at once.
        if ( now >= nextDropTime && drops < MAX_DROPS ) {
            // x lies between 0 and width - DROP_SIZE - 1, so the whole drop fits on screen.
            dropX[ drops ] = random.nextInt( width - DROP_SIZE );
            dropY[ drops++ ] = hudHeight;
            nextDropTime = now + dropInterval();
        }

        // The loop runs backwards because a removed drop is replaced by the last one. That drop
        // has already moved this frame, so it is not moved twice.
        for ( int i = drops - 1; i >= 0; i-- ) {
            // Fall speed in pixels per frame grows with level and difficulty: level 1 on normal
            // gives 3.
            dropY[ i ] += 1 + level + difficulty;

            // A drop is caught once its bottom reaches the top of the plank while it overlaps the
            // plank horizontally. A drop beside the plank falls on until its bottom reaches the
            // water line.
            if ( dropY[ i ] + DROP_SIZE >= waterY - PLANK_HEIGHT
                    && dropX[ i ] + DROP_SIZE > plankX
                    && dropX[ i ] < plankX + plankWidth ) {
                // Caught on the plank
                score += 10 * level;
                // Each catch scores 10 times the level, and every tenth catch raises the level.
                if ( ++caught % 10 == 0 )
                    level++;
            }
            else if ( dropY[ i ] + DROP_SIZE >= waterY ) {
                // Lost in the water
                GameScreen.vibrator.vibrate( 200 );
                // The game ends at zero lives, but the loop still settles the rest of this frame's
                // drops.
                if ( --lives <= 0 )
                    isOver = 1;
            }
            else
                continue;

            // The drop is gone, and the last one takes its place.
            dropX[ i ] = dropX[ --drops ];
            dropY[ i ] = dropY[ drops ];
        }
    }


    /**
       Moves the plank a step
     @param key : the pressed key code
     */
    public static void keyPressed( int key ) {
        // Each press moves the plank one step at once, even if no frame runs while the key is
        // held.
        if ( InputKeys.isLeft( key ) )
            movePlank( -PLANK_STEP );
        else if ( InputKeys.isRight( key ) )
            movePlank( PLANK_STEP );
    }


    /**
       Paints the game, or hands the score on once it is over
     @param g : the graphics to draw on
     @param full : true to paint the whole screen
     @return false once the game is over
     */
    public static boolean paint( Graphics g, boolean full ) {
        // Only update sets isOver, so the game ends on the paint that follows the frame in which
        // the last life was lost.
        if ( isOver == 1 ) {
            GameScreen.endGame( true, score );
            return false;
        }

        if ( full )
            restoreArea( g, 0, 0, width, height );
        else {
            // Only the rectangles drawn last time are repainted with the background. The painted
            // arrays must hold the last drawn positions, so they are refilled below.
            for ( int i = 0; i < paintedDrops; i++ )
                restoreArea( g, paintedX[ i ], paintedY[ i ], DROP_SIZE, DROP_SIZE );
            restoreArea( g, paintedPlankX, waterY - PLANK_HEIGHT, plankWidth, PLANK_HEIGHT );
        }

        for ( int i = 0; i < drops; i++ ) {
            // Anchor 0 sets no centring bit, so x and y are the top-left corner.
            GraphicsUtil.drawImage( g, dropImage, dropX[ i ], dropY[ i ], 0 );
            paintedX[ i ] = dropX[ i ];
            paintedY[ i ] = dropY[ i ];
        }
        paintedDrops = drops;

        GraphicsUtil.setColor( g, PLANK );
        GraphicsUtil.fillRect( g, plankX, waterY - PLANK_HEIGHT, plankWidth, PLANK_HEIGHT );
        paintedPlankX = plankX;

        // Score on the left, a dot for each life on the right
        restoreArea( g, 0, 0, width, hudHeight );
        GraphicsUtil.setFont( g, GameScreen.labelFont );
        GraphicsUtil.setColor( g, 0xffffff );
        // The score is drawn 2 pixels from the left edge, at the top.
        GraphicsUtil.drawString( g, String.valueOf( score ), 2, 0, 0 );
        GraphicsUtil.setColor( g, 0xff0000 );
        // Dot i sits at width minus i times hudHeight, with a diameter of half the line height,
        // centred in the line. With hudHeight 16 the first dot is 8 wide at x width - 16, y 4.
        for ( int i = 1; i <= lives; i++ )
            g.fillArc( width - i * hudHeight, hudHeight / 4, hudHeight / 2, hudHeight / 2, 0, 360 );
        return true;
    }


    /**
       Repaints the background, sky and water, inside a rectangle
     @param g : the graphics to draw on
     @param x : the x-axis
     @param y : the y-axis
     @param w : the width
     @param h : the height
     */
    public static void restoreArea( Graphics g, int x, int y, int w, int h ) {
        GraphicsUtil.setColor( g, SKY );
        GraphicsUtil.fillRect( g, x, y, w, h );
        // Only the part below the water line turns blue. y 140 with h 20 and waterY 150 paints sky
        // over 140 to 160, then water over 150 to 160.
        if ( y + h > waterY ) {
            int top = y > waterY ? y : waterY;
            GraphicsUtil.setColor( g, WATER );
            GraphicsUtil.fillRect( g, x, top, w, y + h - top );
        }
    }


    // --- Screens of the game logic ---

    /**
       Label of a menu item of the game logic
     @param id : the menu item id
     @param state : the screen state
     */
    public static String label( int id, int state ) {
        if ( id == MENU_DIFFICULTY )
            return TextStore.text( "mdi" );
        if ( id == MENU_ABOUT )
            return TextStore.text( "mab" );
        // Any other id is taken as a difficulty item, 81 to 83.
        return TextStore.text( difficultyKeys[ id - DIFFICULTY_EASY ] );
    }


    /**
       Opens a menu item of the game logic
     @param state : the menu item id
     @return the state to go to
     */
    public static int changeState( int state ) {
        if ( state == MENU_ABOUT )
            return GameScreen.STATE_ABOUT;

        if ( state == MENU_DIFFICULTY ) {
            // There are three items, and menuIndex points into difficultyItems, whose first entry
            // is a separator. Normal, difficulty 1, selects index 2, item 82.
            GameScreen.menuItemCount = difficultyKeys.length;
            GameScreen.menuItemAnimation = new byte[ difficultyKeys.length ];
            GameScreen.menuIndex = 1 + difficulty;
            return state;
        }

        // A difficulty was chosen: it is kept, and a new game starts with it.
        difficulty = state - DIFFICULTY_EASY;
        GameScreen.saveConfig();
        // Choosing item 83, for example, leaves difficulty at 2 and goes straight to the game
        // state.
        return GameScreen.STATE_GAME;
    }


    /**
       Paints a screen of the game logic
     @param g : the graphics to draw on
     @param state : the screen state
     */
    public static void paintState( Graphics g, int state ) {
        GraphicsUtil.setColor( g, WATER );
        GraphicsUtil.fillRect( g, 0, 0, width, height );
        GraphicsUtil.setFont( g, GameScreen.mainFont );
        GraphicsUtil.setColor( g, 0xffffff );
        // Anchor 1 centres the title horizontally on the screen, with x 0 as the offset from the
        // middle, an eighth of the height down.
        GraphicsUtil.drawString( g, TextStore.text( "mdi" ), 0, height / 8, 1 );
        GameScreen.paintMenuItems( g, difficultyItems, 0, height / 4, width, height / 2, 3, 0xADAD5E, 0xEFEFAF );
    }


    /**
       Handles a key of a screen of the game logic
     @param key : the pressed key code
     @param state : the screen state
     @return the state to go to, -1 to stay
     */
    public static int handleKey( int key, int state ) {
        if ( InputKeys.isBack( key ) )
            return GameScreen.STATE_MENU;
        GameScreen.moveCursor( key, difficultyItems, (byte) 1 );
        return -1;
    }


    // --- Help ---

    /**
       Paints the help text
     @param g : the graphics to draw on
     @param full : true to paint the whole screen
     */
    public static void paintHelp( Graphics g, boolean full ) {
        // The text is laid out on the first paint after the help was opened.
        if ( help.lines.size() == 0 ) {
            // The first paragraph, the title, is bold through the %b marker; the other three are
            // plain.
            help.setText( "%b" + TextStore.text( "mhe" ) );
            help.setText( TextStore.text( "hp1" ) );
            help.setText( TextStore.text( "hp2" ) );
            help.setText( TextStore.text( "hp3" ) );
            // The layout uses the full screen size, and a fresh layout forces a full repaint.
            GraphicsUtil.layoutPanel( help, width, height );
            full = true;
        }

        // Between scrolls nothing is drawn, so the open help costs no drawing per frame.
        if ( full || helpScrollPos != help.scrollPosition ) {
            helpScrollPos = help.scrollPosition;
            GraphicsUtil.setColor( g, 0x666699 );
            GraphicsUtil.fillRect( g, 0, 0, width, height );
            GraphicsUtil.setColor( g, 0xffffff );
            help.paint( g, true, true );
        }
    }


    /**
       Scrolls the help; any other key returns to the menu
     @param key : the pressed key code
     */
    public static void handleHelpKey( int key ) {
        if ( InputKeys.isUp( key ) || InputKeys.isDown( key ) )
            help.scroll( InputKeys.isUp( key ) ? -1 : 1 );
        else if ( InputKeys.isLeft( key ) )
            help.pageUp();
        else if ( InputKeys.isRight( key ) )
            help.pageDown();
        else {
            // Emptying the panel makes the next paintHelp lay the text out again. Because setText
            // appends, keeping the paragraphs would add them a second time.
            help.reset();
            GameScreen.goToMenu();
        }
    }
}
