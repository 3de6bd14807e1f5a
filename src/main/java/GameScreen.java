import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main canvas of the game.
 * Handles the game loop,
 * input, rendering, state transitions, and menu logic.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // --- Constants ---

    // Screen states
    public static final int STATE_SPLASH = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_HELP = 3;
    public static final int STATE_RESUME = 4;
    public static final int STATE_QUIT = 5;
    public static final int STATE_INTRO_ANIM = 11;
    public static final int STATE_TEXT_SELECT = 12;
    /**
     * These ids match MENU_HIGHSCORE and the values passed to changeState.
     */
    public static final int STATE_SCORE_LIST = 40;
    public static final int STATE_NAME_ENTRY = 41;
    public static final int STATE_ABOUT = 42;

    // Menu item marker (separator / spacer)
    public static final byte MENU_SEPARATOR = -1;

    // Menu action IDs
    public static final byte MENU_NEW_GAME = 2;
    public static final byte MENU_HELP = 3;
    public static final byte MENU_RESUME = 4;
    public static final byte MENU_QUIT = 5;
    public static final byte MENU_SOUND = 10;
    public static final byte MENU_LANGUAGE = 12;
    public static final byte MENU_VIBRATE = 15;
    public static final byte MENU_HIGHSCORE = 40;

    // Color palette
    public static final int[] palette = {
        0xffffff // white
    };

    // Timing
    private static final int tickDelay = 80;
    /**
     * Time in ms from the end of loading until the splash closes.
     */
    private static final int intervalSplash = 1000;
    private static final int intervalIntro = 3000;
    /** Speed of the soft key label sliding out. **/
    private static final int softKeySlideTick = 125;


    // --- Static state ---

    /** Graphics context used by the current frame. */
    private static Graphics screenGraphics;

    /** The owning MIDlet. */
    public static Init midlet;

    /** Reusable RNG. */
    private static final Random random = new Random();

    /** Current key code pending processing by the game loop. */
    private static int keyCode = 0;

    /** Singleton instance. */
    private static GameScreen instance;
    /** Main game thread. */
    public static Thread gameThread;

    /** Default font for menus and info text. */
    public static Font mainFont;
    /** Font for the soft key labels. */
    public static Font labelFont;

    /** Input manager. */
    public static InputKeys inputs;

    /** Persistent high score table. */
    public static HighScoreTable score;

    /** Vibration manager. */
    public static MusicPlayer vibrator;

    /** Sound manager. */
    public static SoundPlayer soundPlayer;

    /** Language string store. */
    public static TextStore textStore;

    /** Animated water background of the menu. */
    public static Image waterImage;

    /** Scrolling text panel of the about screen. */
    public static ScrollPanel about = new ScrollPanel();

    /** Standard MIDP display (holds current {@link Displayable}). */
    public Display display;

    /** Screen width in pixels. */
    public static int WIDTH;
    /** Screen height in pixels. */
    public static int HEIGHT;

    /** Frame duration of the game loop. */
    private static int tick = tickDelay;

    /** Current loading progress percentage (0-100). */
    private static int loadProgress;

    /** Selected text language index. */
    public static int selectedTextIndex;

    /** Last painted scroll position of the about panel. */
    private static int aboutScrollPos = -1;

    /** Main menu items. */
    public static byte[] menuItems;

    /** Id of the title music. **/
    private static int midiIndex = -1;

    /** Current menu cursor position. */
    public static int menuIndex = 2;

    /** Menu cursor position stored when leaving the menu. */
    public static int lastMenuIndex;

    /** Currently highlighted text label. */
    private static String selectedText;

    /** Previous screen state. */
    private static int lastScreenState;

    /** Text of the soft key label. */
    public static String softKeyLabel;
    /** Label of the confirm button of the name entry. */
    private static String okText;
    /** Label of the cancel button of the name entry. */
    private static String cancelText;

    /** Current screen state. */
    private static int screenState = STATE_SPLASH;

    // Initialization and control flags
    private static byte isInitialized;
    private static volatile byte isRendering;
    private static byte isGamePaused;
    /** 1 while the sound is off: the menu shows "off" and the title music is not played. */
    public static byte soundDisabled;
    /** 1 while the vibration is off. */
    private static byte vibrateDisabled;
    /** 1 while a running game can be resumed from the menu. */
    public static byte canResume;
    private static byte isConfigLoaded;
    /** 1 while the about panel has to be laid out again. */
    private static byte layoutAbout = 1;
    /** Set to show the loading text on the next paint of the language screen. */
    private static byte showLoadingText;
    /** Set to apply the selected language on the next paint. */
    private static byte applyLanguage;

    /**
     * True while the engine is processing an input.
     * The game loop polls this flag to decide whether to start the next frame.
     */
    public static boolean isBusy = true;
    /** True when the whole screen has to be repainted. */
    public static boolean fullRepaint = true;

    /** Graphics of the off-screen buffer. */
    private static Graphics backBuffer;

    /** Set to leave the game loop. */
    private static byte exitRequested;

    /** Restart the title music on the next paint. */
    private static byte playMidi;


    // --- Splash screen ---

    /** Top part of the splash logo. */
    private static Image logoTop;
    /**
       Bottom part of the splash logo.
       It gets horizontally revealed with the loading progress.
     */
    private static Image logoBottom;
    /** Timestamp when loading finished (0 while loading). */
    private static long splashTimeStart;

    /** Music to play after the splash screen, if not negative. */
    private static int pendingMidi = -1;


    // --- Intro state ---

    /** Intro image. */
    private static Image introImage;
    /** Timestamp when the intro started. */
    private static long introTimeStart;


    // --- Score list state ---

    /** Font of the score list. */
    private static Font bigFont;
    /** Title label above the score list. */
    private static String scoreLabel;
    /** Formatted score entries. */
    private static StringBuffer[] scoreStrings;
    /** Drawing position of the score label (left). */
    private static int scoreLabelX;
    /** Drawing position of the score label (top). */
    private static int scoreLabelY;
    /** Palette index for the color animation. */
    private static int colorIndex;
    /** Pixel width of one score row. */
    private static int scoreListWidth;
    /** Pixel height of all score rows. */
    private static int scoreTotalHeight;
    /** Vertical scroll offset of the score list. */
    private static int scoreScrollY = -1;
    /** Scroll direction (0 = up, 1 = down). */
    private static int scrollDirection;
    /** Width of one character cell. */
    private static int scoreCharWidth;
    /** Height of one score row. */
    private static int scoreRowHeight;
    /** Left margin of the score list. */
    private static int scoreListX;
    /** Top of the scrolling area. */
    private static int scoreTop;
    /** Height of the scrolling area. */
    private static int scoreViewHeight;
    /** Number of characters in a score row. */
    private static int scoreLineLength;
    /** Width difference of 'W' and '.' (0 for a monospaced font). */
    private static int charWidthDelta;
    /** Number of digits of the best score. */
    private static int scoreDigits;
    /** Row of the newly entered score. */
    private static int scoreMark = -1;


    // --- Letter entry state (name input) ---

    private static byte nameEntered;
    private static byte nameConfirmed;
    /** Characters allowed in a name. */
    private static String alphabet;
    private static String titleText;
    private static String subtitleText;
    /** Last entered player name. */
    private static String playerName = "GAME_";
    /** Font of the name letters. */
    private static Font letterFont;
    /** Drawing position: title text. */
    private static int titleX, subtitleX;
    private static int titleY, subtitleY;
    /** Score that is entered into the table. */
    private static int pendingScore;
    /** Currently active letter index (cursor position). */
    private static int screenCharIndex;
    /** Index of the current letter in the alphabet. */
    private static int nameCharIndex;
    /** Name letters. */
    private static char[] letters;
    /** Letter cell width (even). */
    private static int letterWidth;
    /** Letter height. */
    private static int lineSpace;
    /** Gap between the letters. */
    private static int letterGap;
    /** Drawing position: name entry letters. */
    private static int nameX;
    private static int nameY;
    /** Size of the cursor arrows. */
    private static int cueSize;
    /** Distance of the cursor arrows from the letter. */
    private static int cueDistance;


    // --- Soft key commands ---

    public static Command cancelCommand;
    public static Command okCommand;


    // --- About state ---

    /** Byte order of the serial code. */
    private static final byte[] serialOrder = { 5, 6, 2, 3, 0, 4, 1 };


    // --- Language select state ---

    /** Last painted selection. */
    private static int paintedLanguageIndex;
    /** Vertical position of the selected item. */
    private static int screenOffset;
    /** Gap between the language items. */
    private static int languageGap = -1;
    /** Color animation index. */
    private static int languageColorIndex;


    // --- Main menu state ---

    public static Image titleImage;
    /** Vertical offset of the water background. */
    public static int menuScrollOffset;
    /** Number of visible menu items. */
    public static int menuItemCount;
    public static Image plankImage;
    /** Frame sequence of the plank animation. */
    public static byte[] plankFrames;
    /** Animation step for each menu item. */
    public static byte[] menuItemAnimation;


    // --- Soft key state ---

    private static int softKeyHeight;
    private static int softKeyPadding;
    private static int softKeyLabelWidth;
    private static int okWidth;
    private static int cancelWidth;
    /** Time of the first key press in the state (0 if none). */
    private static long softKeyIdle;
    /** Offset by which the soft key label slides out of the screen. */
    private static int softKeyLabelScroller;


    // --- Constructor ---

    public GameScreen( Init midlet, Display display ) {
        super( false );
        setFullScreenMode( true );
        GraphicsUtil.setCanvas( this );
        GameScreen.midlet = midlet;
        this.display = display;
        this.display.setCurrent( this );
        logoTop = GraphicsUtil.createImage( "/de1.png" );
        logoBottom = GraphicsUtil.createImage( "/de2.png" );
        letters = new char[ 5 ];
        // The game thread uses instance, so it has to be set before the thread starts.
        instance = this;
        System.gc();
        gameThread = new Thread( this );
        gameThread.start();
    }


    // --- Lifecycle ---

    /** Pauses the game and stops the sound when the screen is hidden. */
    public final void hideNotify() {
        fullRepaint = true;

        // A running game is suspended once. The flag keeps a second hide from suspending it again.
        if ( screenState == STATE_GAME
                && isGamePaused == 0 ) {
            isGamePaused = 1;
            GameLogic.suspend();
        }

        // Cleared so a key held while the screen was hidden does not stay pressed.
        if ( inputs != null )
            InputKeys.keyState = 0;

        if ( soundPlayer != null )
            soundPlayer.stop();
    }


    /**
       Pauses a running game and returns to the menu
       when the screen is shown again.
     */
    public final void showNotify() {
        fullRepaint = true;

        // A game interrupted by hiding comes back paused in the menu, with Resume available.
        if ( screenState == STATE_GAME ) {
            if ( isGamePaused == 0 ) {
                GameLogic.suspend();
                isGamePaused = 1;
            }
            changeState( STATE_MENU );
        }

        // The music restarts on the next menu paint.
        playMidi = 1;

        if ( inputs != null )
            InputKeys.keyState = 0;
    }


    // --- Render loop ---

    /** Paints the current screen state into the back buffer. */
    public final void paint( Graphics g ) {

        // paint runs both on the game thread and in system repaints. This guard keeps two paints
        // from overlapping and skips painting while a key is being handled. isBusy starts true, so
        // nothing is drawn before run() has read the screen size. The call that it turns away, the
        // system's call from flushGraphics among them, shows the finished off-screen frame.
        synchronized ( this ) {
            if ( isRendering == 1 || isBusy ) {
                super.paint( g );
                return;
            }

            // Checked and set in one step, so a system paint and the game thread never both pass.
            isRendering = 1;
        }
        if ( backBuffer == null )
            backBuffer = getGraphics();

        // Every frame draws into the off-screen graphics and is shown by flushGraphics.
        screenGraphics = backBuffer;

        if ( mainFont != null )
            GraphicsUtil.setFont( screenGraphics, mainFont );

        screenGraphics.setClip( 0, 0, WIDTH, HEIGHT );

        switch ( screenState ) {
            case STATE_SPLASH:
                paintSplash( screenGraphics );
                break;
            case STATE_MENU:
                if ( playMidi == 1 && soundDisabled == 0 ) {
                    playMidi = 0;
                    soundPlayer.play( midiIndex, 0 );
                    fullRepaint = true;
                }

                // The water scrolls down 2 px per frame. The offset stays at or below 0, so one
                // tile always covers the top edge.
                menuScrollOffset += 2;
                if ( menuScrollOffset > 0 )
                    menuScrollOffset -= waterImage.getHeight();

                tileBackground( screenGraphics, waterImage, 0, menuScrollOffset, (byte) 0, (byte) 0 );

                paintMenuItems( screenGraphics, menuItems, 0, titleImage.getHeight(), WIDTH, HEIGHT - titleImage.getHeight(), 3, 0xADAD5E, 0xEFEFAF );

                drawRowWithIcon( screenGraphics, 0, 6, 0, titleImage.getHeight(), titleImage, 0, 0, 0, 0, null, 0 );
                break;
            case STATE_GAME:
                if ( isGamePaused == 0 )
                    paintGame( screenGraphics );
                break;
            case STATE_HELP:
                paintHelp( screenGraphics );
                break;
            case STATE_QUIT:
                if ( fullRepaint ) {
                    GraphicsUtil.setColorRgb( screenGraphics, 0, 0, 0 );
                    GraphicsUtil.fillRect( screenGraphics, 0, 0, WIDTH, HEIGHT );
                }
                // The loop ends after this frame.
                exitRequested = 1;
                break;
            case STATE_INTRO_ANIM:
                paintIntro( screenGraphics );
                break;
            case STATE_TEXT_SELECT:
                paintText( screenGraphics );
                break;
            case STATE_SCORE_LIST:
                paintScoreList( screenGraphics );
                break;
            case STATE_NAME_ENTRY:
                paintNameEntry( screenGraphics );
                break;
            case STATE_ABOUT:
                paintInfo( screenGraphics );
                break;
            default:
                GameLogic.paintState( screenGraphics, screenState );
                break;
        }

        flushGraphics();
        isRendering = 0;
    }


    // --- Input handling ---

    /**
       Handles key press events
     @param key : the pressed key code
     */
    public final void keyPressed( int key ) {
        if ( inputs != null )
            InputKeys.keyPressed( key );

        // Key 0 is ignored. A later press overwrites one that is still pending.
        if ( key != 0 )
            keyCode = key;
    }


    /**
        Handles key release events
     @param key : the released key code
     */
    public final void keyReleased( int key ) {
        if ( inputs != null )
            InputKeys.keyReleased( key );
    }


    /**
        Converts soft key commands to key events.
     @param c : the executed command
     @param d : the displayable the command belongs to
     */
    public final void commandAction( Command c, Displayable d ) {
        // Soft key commands are turned into key presses, so they follow the same input path.
        if ( cancelCommand == c ) {
            instance.keyPressed( InputKeys.cancelKey() );
        }

        else if ( okCommand == c ) {
            instance.keyPressed( InputKeys.okKey() );
        }
    }


    // --- System events ---

    /**
       Handles display resize events
     */
    public final void sizeChanged( int w, int h ) {
        GameLogic.resize( w, h );
        WIDTH = w;
        HEIGHT = h;
        fullRepaint = true;
        // The about panel is laid out again for the new size.
        layoutAbout = 1;
    }


    // --- Game loop ---

    /**
       Main thread of the game.
       Loads the resources, handles keys, and paints the current screen state.
     */
    public final void run() {
        if ( backBuffer == null )
            backBuffer = getGraphics();

        // Services one repaint before the size is read. paint returns early because isBusy is
        // still true.
        repaint();
        serviceRepaints();
        WIDTH = getWidth();
        HEIGHT = getHeight();
        GameLogic.resize( WIDTH, HEIGHT );
        isBusy = false;
        // Loading runs on this thread before the loop starts. The splash is painted through the
        // repaints in setLoadProgress.
        loadResources();

        while ( exitRequested == 0 ) {

            long startTime = System.currentTimeMillis();

            updateKeyEvent();

            if ( screenState == STATE_GAME
                    && isGamePaused == 0 )
                GameLogic.update();

            // Render the frame
            paint( backBuffer );

            // Sleeping
            long elapsed = System.currentTimeMillis() - startTime;
            // Sleeps for the rest of the frame. Example: an 80 ms tick with 30 ms of work sleeps
            // 50 ms. Longer frames run back to back.
            if ( elapsed < tick ) {
                try {
                    Thread.sleep( tick - elapsed );
                }
                catch ( Exception e ) { }
            }
        }

        if ( soundPlayer != null )
            soundPlayer.stop();

        // Settings are saved once the loop ends, before the MIDlet is destroyed.
        saveConfig();
        midlet.destroyApp( false );
    }


    // --- Input event processing ---

    /** Process the pending key event based on the current state. */
    private static void updateKeyEvent() {
        int nextState = -1;

        // Keys wait while a paint or another key is in progress. Only the most recent press since
        // the last frame is handled.
        if ( keyCode == 0
                || isRendering == 1
                || isBusy
                || inputs == null )
            return;

        int key = keyCode;
        keyCode = 0;
        // Holds off paint while the state may change under it.
        isBusy = true;

        // Start the timer that hides the soft key label
        if ( ( screenState == STATE_GAME
               || screenState == STATE_SCORE_LIST
               || screenState == STATE_HELP )
                && softKeyIdle == 0L )
            softKeyIdle = System.currentTimeMillis();

        switch ( screenState ) {
            case STATE_SPLASH:
                handleSplashKey( key );
                break;
            case STATE_MENU:
                moveCursor( key, menuItems, (byte) 0 );
                break;
            case STATE_GAME:
                handleGameKey( key );
                break;
            case STATE_HELP:
                handleHelpKey( key );
                break;
            case STATE_QUIT:
                exitRequested = 1;
                break;
            case STATE_INTRO_ANIM:
                endIntro();
                break;
            case STATE_TEXT_SELECT:
                handleTextKey( key );
                break;
            case STATE_SCORE_LIST:
                handleScoreKey( key );
                break;
            case STATE_NAME_ENTRY:
                handleNameKey( key );
                break;
            case STATE_ABOUT:
                handleInfoKey( key );
                break;
            default:
                nextState = GameLogic.handleKey( key, screenState );
                break;
        }

        if ( nextState > -1 )
            changeState( nextState );

        isBusy = false;
    }


    /**
       Updates the loading bar and repaints the splash screen.
     @param progress : the loading progress in percent
     */
    public static void setLoadProgress( int progress ) {
        // Progress only grows. Lower values are ignored, and values above 100 are clamped.
        if ( progress <= loadProgress )
            return;

        loadProgress = progress > 100 ? 100 : progress;
        // Paints at once, so the bar moves during loading on this thread.
        instance.repaint();
        instance.serviceRepaints();
    }


    // --- Resource initialization ---

    /**
       Main resource initializer.
       Loads fonts, input, settings, sound, high scores, texts and images.
    */
    private static void loadResources() {
        if ( isInitialized == 1 )
            return;

        labelFont = GraphicsUtil.createFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL
        );
        softKeyPadding = GraphicsUtil.getCharWidth( labelFont, ' ' );
        softKeyHeight = labelFont.getHeight();

        // Fonts follow the screen size. Both sides over 230 get large fonts, both over 120 get
        // medium, and anything else gets small.
        if ( HEIGHT > 120 && WIDTH > 120 ) {
            if ( HEIGHT > 230 && WIDTH > 230 ) {
                mainFont = GraphicsUtil.createFont(
                               Font.FACE_SYSTEM,
                               Font.STYLE_BOLD,
                               Font.SIZE_LARGE
                           );
                bigFont = GraphicsUtil.createFont(
                              Font.FACE_MONOSPACE,
                              Font.STYLE_BOLD,
                              Font.SIZE_LARGE
                          );
            }
            else {
                mainFont = GraphicsUtil.createFont(
                               Font.FACE_SYSTEM,
                               Font.STYLE_BOLD,
                               Font.SIZE_MEDIUM
                           );
                bigFont = GraphicsUtil.createFont(
                              Font.FACE_MONOSPACE,
                              Font.STYLE_BOLD,
                              Font.SIZE_MEDIUM
                          );
            }
            letterFont = GraphicsUtil.createFont(
                             Font.FACE_SYSTEM,
                             Font.STYLE_BOLD,
                             Font.SIZE_LARGE
                         );
        }
        else {
            // Small screen
            mainFont = GraphicsUtil.createFont(
                           Font.FACE_SYSTEM,
                           Font.STYLE_PLAIN,
                           Font.SIZE_SMALL
                       );
            bigFont = GraphicsUtil.createFont(
                          Font.FACE_MONOSPACE,
                          Font.STYLE_PLAIN,
                          Font.SIZE_SMALL
                      );
            letterFont = GraphicsUtil.createFont(
                             Font.FACE_SYSTEM,
                             Font.STYLE_BOLD,
                             Font.SIZE_MEDIUM
                         );
        }

        setLoadProgress( 0 );

        // Create input manager
        inputs = new InputKeys( instance );
        softKeyLabel = "Stop";

        // Register as soft key handler
        instance.setCommandListener( instance );
        setLoadProgress( 5 );

        // Load settings
        isConfigLoaded = loadConfig();
        setLoadProgress( 10 );

        // Create sound manager
        soundPlayer = new SoundPlayer( 7 );
        if ( isConfigLoaded == 1 && soundDisabled == 1 )
            soundPlayer.setDisabled( true );

        setLoadProgress( 15 );
        setLoadProgress( 14 );

        // Create vibration manager
        vibrator = new MusicPlayer( instance.display );
        if ( isConfigLoaded == 1 && vibrateDisabled == 1 )
            MusicPlayer.setDisabled( true );

        setLoadProgress( 17 );
        setLoadProgress( 21 );

        // Load high score table
        score = new HighScoreTable( "HiS", 10 );

        setLoadProgress( 28 );

        // Reset game if no high scores exist
        if ( score.count() == 0 ) {
            // An empty score table is treated as a first run, and the game state is reset.
            setLoadProgress( 35 );
            GameLogic.reset();
        }

        softKeyPadding = GraphicsUtil.getCharWidth( labelFont, ' ' );
        softKeyHeight = GraphicsUtil.getFontHeight( labelFont );
        setLoadProgress( 42 );

        // Load language strings
        textStore = new TextStore( "/t" );

        // A saved language is applied only when its index is still in range.
        setLoadProgress( 49 );

        // Restore selected language from saved config
        if ( isConfigLoaded == 1 && selectedTextIndex < TextStore.count() )
            TextStore.setMode( (String) TextStore.list().elementAt( selectedTextIndex ) );

        setLoadProgress( 56 );
        setLoadProgress( 59 );

        // Load intro image
        introImage = GraphicsUtil.createImage( "/bi.png" );
        setLoadProgress( 70 );

        setLoadProgress( 63 );
        midiIndex = soundPlayer.createInstance( "/ti.mid" );
        GameLogic.paintDropFromSky();
        setLoadProgress( 100 );

        System.gc();
        // The splash closes intervalSplash ms after this moment.
        splashTimeStart = System.currentTimeMillis();
        isInitialized = 1;
    }


    // --- State transitions ---

    /**
       Main state switcher.
       Toggles sound and vibration, changes the screen state
       and prepares the new state.
    */
    private static void changeState( int newState ) {
        boolean startNewGame = false;

        // States above 50 belong to the game logic. Returning from them restores the cursor saved
        // when they were entered.
        if ( screenState > 50 && newState == STATE_MENU )
            menuIndex = lastMenuIndex;

        /* Toggle sound */
        if ( newState == MENU_SOUND ) {
            // Sound and vibrate are toggles. They save the settings and return without changing
            // the state.
            if ( soundDisabled == 1 ) {
                soundDisabled = 0;
                soundPlayer.setDisabled( false );
                playMidi = 1;
            }
            else {
                soundDisabled = 1;
                soundPlayer.setDisabled( true );
            }
            saveConfig();
            // Refreshes the highlighted label after the toggle.
            selectedText = itemLabel( menuItems[ menuIndex ] );
            return;
        }

        /* Toggle vibration */
        if ( newState == MENU_VIBRATE ) {
            if ( vibrateDisabled == 1 ) {
                vibrateDisabled = 0;
            }
            else {
                vibrateDisabled = 1;
            }

            MusicPlayer.setDisabled( vibrateDisabled == 1 );
            saveConfig();
            return;
        }

        // Ignore same-state transitions
        if ( screenState == newState )
            return;

        // Every real state change restarts the soft key label and marks panels for a new layout.
        softKeyIdle = 0L;
        softKeyLabelScroller = 0;
        layoutAbout = 1;

        softKeyLabel = TextStore.text( "m" );
        softKeyLabelWidth = GraphicsUtil.getStringWidth( labelFont, softKeyLabel );

        // Handle specific state transitions
        if ( newState == STATE_QUIT ) {
            if ( soundPlayer != null )
                soundPlayer.stop();
        }

        else if ( newState == STATE_MENU )
            loadMenuAssets();

        else if ( newState == STATE_RESUME ) {
            // Resume keeps the current game. startNewGame stays false, so newGame is not
            // called.
            GameLogic.resume();
            isGamePaused = 0;
            newState = STATE_GAME;
        }

        else if ( newState == STATE_SCORE_LIST ) {
            // The music restarts unless the score list comes from name entry, the about screen or
            // the menu.
            if ( screenState != STATE_NAME_ENTRY
                    && screenState != STATE_ABOUT
                    && screenState != STATE_MENU )
                playMidi = 1;
            // Null makes paintScoreList rebuild and lay out the rows.
            scoreStrings = null;
        }
        else if ( newState == STATE_NAME_ENTRY )
            loadNameScreen();

        else if ( newState == STATE_TEXT_SELECT ) {
            // No language chosen yet
            if ( TextStore.current() == null ) {
                softKeyLabel = "ok";
                softKeyLabelWidth = GraphicsUtil.getStringWidth( labelFont, softKeyLabel );
            }
        }

        else if ( newState != STATE_HELP ) {
            if ( newState == STATE_GAME )
                startNewGame = true;

            else if ( newState != STATE_INTRO_ANIM && newState != STATE_ABOUT ) {
                // Save the menu position for game specific states
                if ( screenState == STATE_MENU )
                    lastMenuIndex = menuIndex;
                // The game logic may map its own state to another one. When it maps to the game, a
                // new game starts.
                newState = GameLogic.changeState( newState );
                if ( newState == STATE_GAME )
                    startNewGame = true;
            }
        }

        screenState = newState;
        fullRepaint = true;

        if ( newState == STATE_GAME ) {
            // The game sets its own frame time; every other state uses tickDelay.
            tick = GameLogic.tick;

            if ( soundPlayer != null )
                soundPlayer.stop();

            if ( startNewGame )
                newGame();
        }
        else
            tick = tickDelay;

        System.gc();
    }


    /** Paints the running game and the soft key label. */
    private static void paintGame( Graphics g ) {
        boolean painted = GameLogic.paint( g, fullRepaint );

        if ( screenState == STATE_GAME ) {
            fullRepaint = false;
            tick = GameLogic.tick;
        }

        if ( painted ) {
            // Clear the area of the sliding soft key label
            if ( softKeyLabelScroller > 0 && softKeyIdle != 0L )
                GameLogic.restoreArea( g, WIDTH - softKeyLabelWidth - softKeyPadding, HEIGHT - softKeyHeight, softKeyLabelWidth + softKeyPadding, softKeyHeight );
            paintHud( g );
        }
    }


    /** Starts a new game. */
    private static void newGame() {
        GameLogic.newGame();
        isGamePaused = 0;
        canResume = 1;
    }


    /**
       Called when a game has ended.
     @param finished : true to go on to the high score screens, false to return to the menu
     @param points : the reached score
    */
    public static void endGame( boolean finished, int points ) {
        // A finished or aborted game can no longer be resumed. The cursor goes back to slot 2, New
        // Game.
        canResume = 0;
        menuIndex = 2;
        int state;

        if ( finished ) {
            // Check if a new high score was achieved
            if ( score.rankOf( points ) == 0 ) {
                // Rank 0 means the score does not enter the table, so the name entry is skipped.
                state = STATE_SCORE_LIST;
            }
            else {
                // Clearing alphabet makes the next paint lay out the name field again.
                screenCharIndex = 0;
                alphabet = null;
                nameConfirmed = 0;
                nameEntered = 0;
                pendingScore = points;
                state = STATE_NAME_ENTRY;
            }
        }
        else {
            loadMenuAssets();
            state = STATE_MENU;
        }

        changeState( state );
    }


    /**
       Handles key events of the game state.
     @param keyCode : the pressed key code
    */
    private static void handleGameKey( int keyCode ) {
        // Handle Back
        if ( InputKeys.isBack( keyCode ) ) {
            // Suspends without clearing canResume, so Resume stays in the menu.
            GameLogic.suspend();
            changeState( STATE_MENU );
            return;
        }

        // Handle OK -> repeated press
        if ( InputKeys.isOk( keyCode ) && InputKeys.isRepeat() )
            keyCode = InputKeys.selectKey();
        // A repeated OK press is passed on as the select key.
        GameLogic.keyPressed( keyCode );
    }


    /**
       Leaves the splash screen to the intro, the language select or the menu.
    */
    private static void finishSplash() {
        int next;
        // The intro comes first if its image loaded. Its timer starts at the first paint.
        if ( introImage != null ) {
            introTimeStart = 0L;
            next = STATE_INTRO_ANIM;
        }
        else if ( TextStore.count() > 1 && ( isConfigLoaded != 1 || selectedTextIndex >= TextStore.count() ) ) {
            selectedTextIndex = TextStore.defaultIndex;
            next = STATE_TEXT_SELECT;
        }
        else
            next = STATE_MENU;
        changeState( next );

        // The logos are no longer needed and are released before the gc call.
        logoTop = null;
        logoBottom = null;
        if ( pendingMidi >= 0 )
            soundPlayer.playOnce( pendingMidi );
        System.gc();
    }


    /**
       Handles keys of the splash screen.
     @param keyCode : the pressed key code
    */
    private static void handleSplashKey( int keyCode ) {

        if ( inputs == null )
            return;

        // Back on the splash exits at once. Other keys skip the splash only after loading has
        // finished.
        if ( InputKeys.isBack( keyCode ) ) {
            if ( soundPlayer != null )
                soundPlayer.stop();
            exitRequested = 1;
            midlet.destroyApp( false );
            return;
        }

        if ( isInitialized == 1 )
            finishSplash();
    }


    // --- Splash screen ---

    /**
       Draws the logo and the loading bar.
       Leaves the splash screen a second after loading finished.
    */
    private static final void paintSplash( Graphics g ) {
        updateKeyEvent();
        GraphicsUtil.setColor( g, 0xffffff );
        int width = instance.getWidth();
        int height = instance.getHeight();

        if ( splashTimeStart != 0L
                && splashTimeStart + intervalSplash < System.currentTimeMillis() ) {
            finishSplash();
            return;
        }

        // Clear background
        GraphicsUtil.fillRect( g, 0, 0, width, height );

        if ( logoTop != null )
            GraphicsUtil.drawImage( g, logoTop, 0, ( height - ( logoTop.getHeight() + logoBottom.getHeight() + 3 ) ) / 2, 1 );

        // Reveal the bottom logo with the loading progress
        if ( logoBottom != null && loadProgress != 0 ) {
            // Each side of the bottom logo stays covered by half of the part not yet loaded.
            // Example: a width of 100 at 40% covers 30 px on each side.
            int rectWidth = ( logoBottom.getWidth() - logoBottom.getWidth() * loadProgress / 100 ) / 2;
            int startY = ( height - ( logoTop.getHeight() + logoBottom.getHeight() + 3 ) ) / 2 + logoTop.getHeight() + 3;
            int startX = ( width - logoBottom.getWidth() ) / 2;

            GraphicsUtil.drawImage( g, logoBottom, startX, startY, 0 );

            // Cover the parts not yet loaded
            if ( loadProgress < 100 ) {
                GraphicsUtil.setColor( g, 0xffffff );
                GraphicsUtil.fillRect( g, startX, startY, rectWidth, logoBottom.getHeight() );

                GraphicsUtil.setColor( g, 0xffffff );
                GraphicsUtil.fillRect( g, startX + logoBottom.getWidth() - rectWidth, startY, rectWidth, logoBottom.getHeight() );
            }
        }
    }


    // --- Intro ---

    /**
       Leaves the intro to the language select or the menu.
     */
    private static void advanceIntro() {
        int nextState;
        if ( TextStore.count() > 1 && ( isConfigLoaded != 1 || selectedTextIndex >= TextStore.count() ) ) {
            selectedTextIndex = TextStore.defaultIndex;
            nextState = STATE_TEXT_SELECT;
        }
        else
            nextState = STATE_MENU;
        changeState( nextState );
        introImage = null;
        System.gc();
    }


    /**
       Draws the intro image and leaves it after the intro interval.
    */
    private static void paintIntro( Graphics g ) {

        // The intro shows for intervalIntro ms after its first paint. Any key ends it sooner.
        if ( introTimeStart == 0L )
            introTimeStart = System.currentTimeMillis();

        if ( introImage != null && ( introTimeStart == 0L
                                     || introTimeStart + intervalIntro >= System.currentTimeMillis() ) ) {
            if ( fullRepaint ) {
                fullRepaint = false;
                GraphicsUtil.setColor( g, 0xffffff );
                GraphicsUtil.fillRect( g, 0, 0, WIDTH, HEIGHT );
            }
            GraphicsUtil.drawImage( g, introImage, 0, 0, 3 );
            return;
        }
        advanceIntro();
    }


    /** Any key ends the intro. */
    private static void endIntro() {
        advanceIntro();
    }


    // --- Name entry ---

    /** Returns the alphabet index of a character, 0 if not found. */
    private static int indexOfChar( char c ) {
        // Characters not in the alphabet count as index 0.
        int index = 0;
        for ( int i = 0; i < alphabet.length(); i++ ) {
            if ( alphabet.charAt( i ) == c ) {
                index = i;
                break;
            }
        }
        return index;
    }


    /** Fills the screen with the background color. */
    private static void paintBackground( Graphics g ) {
        GraphicsUtil.setColor( g, 0x666699 );
        GraphicsUtil.fillRect( g, 0, 0, WIDTH, HEIGHT );
    }


    /**
     * Prepares the soft key labels of the name entry and restarts the music on its first paint.
     */
    private static void loadNameScreen() {
        okText = TextStore.text( "mok" );
        cancelText = TextStore.text( "mca" );

        okWidth = GraphicsUtil.getStringWidth( labelFont, okText );
        cancelWidth = GraphicsUtil.getStringWidth( labelFont, cancelText );

        playMidi = 1;
    }


    /**
     * Lays the screen out on the first paint after endGame, then draws the name field. Later
     * paints redraw only the field.
     */
    private static void paintNameEntry( Graphics g ) {
        GraphicsUtil.setFont( g, letterFont );

        // Initialize name field on first entry
        if ( alphabet == null ) {
            alphabet = TextStore.text( "sch" );
            titleText = TextStore.text( "sti" );
            subtitleText = new StringBuffer().append( TextStore.text( "sgr" ) ).append( " " ).append( score.rankOf( pendingScore ) ).toString();

            // Prefill with the last name, fill the rest with the first char
            int i = 0;
            // Prefills with the last name. Missing letters become the first alphabet character.
            while ( i < letters.length && i < playerName.length() ) {
                letters[ i ] = playerName.charAt( i );
                i++;
            }
            while ( i < letters.length )
                letters[ i++ ] = alphabet.charAt( 0 );
            // Up and down step on from the letter under the cursor.
            nameCharIndex = indexOfChar( letters[ screenCharIndex ] );

            // Find widest character
            letterWidth = 0;
            int cw;

            for ( int i2 = 0; i2 < alphabet.length(); i2++ ) {
                if ( ( cw = GraphicsUtil.getCharWidth( letterFont, alphabet.charAt( i2 ) ) ) > letterWidth )
                    letterWidth = cw;
            }

            // Ensure even width
            if ( ( letterWidth & 1 ) != 0 )
                letterWidth++;

            // letterWidth holds the widest letter rounded up to even, and serves as the cell
            // width.
            lineSpace = GraphicsUtil.getFontHeight( letterFont );

            cueSize = letterWidth;
            cueSize &= ~1;

            // Calculate spacing between the letters
            letterGap = WIDTH - ( ( letterWidth * ( letters.length ) ) + ( 2 * letterWidth ) );

            // The spare width is shared among the 4 gaps and capped at one cell. Example: width
            // 176, cells 12: the spare is 176 - 60 - 24 = 92, which gives 23 per gap, capped to
            // 12. nameX is then (176 - 60 - 48) / 2 = 34.
            if ( letterGap > 0 ) {
                letterGap = letterGap / ( letters.length - 1 );

                if ( letterGap > letterWidth )
                    letterGap = letterWidth;
            }
            else
                letterGap = 0;

            // Center the name field
            nameX = ( WIDTH - ( letterWidth * letters.length ) - ( letterGap * ( letters.length - 1 ) ) ) / 2;

            // Center title and subtitle
            titleX = ( WIDTH - GraphicsUtil.getStringWidth( mainFont, titleText ) ) / 2;
            subtitleX = ( WIDTH - GraphicsUtil.getStringWidth( mainFont, subtitleText ) ) / 2;

            nameY = HEIGHT * 2 / 3;

            // Vertical layout: title, subtitle, name field
            titleY = ( nameY - ( 2 * lineSpace ) ) / 2;
            subtitleY = ( nameY - titleY - lineSpace ) / 2 + titleY;
        }

        // Confirmed: show the loading text first
        if ( nameEntered == 1 ) {
            // Confirming takes two paints. This one shows the loading text and is flushed. The
            // next paint does the slower save, so the text stays on screen while the record store
            // is written.
            nameEntered = 0;
            nameConfirmed = 1;
            paintBackground( g );
            String label = TextStore.line( selectedTextIndex );
            if ( label == null )
                label = "...";
            GraphicsUtil.setFont( g, labelFont );
            GraphicsUtil.setColor( g, 0xffffff );
            GraphicsUtil.drawString( g, label, 0, 0, 131 );
            return;
        }

        // Save the score and show the score list
        if ( nameConfirmed == 1 ) {
            nameConfirmed = 0;
            // The row to tint is taken from the rank before the entry is added. Rank 1 becomes row
            // 0.
            scoreMark = score.rankOf( pendingScore ) - 1;
            // All five letters, trailing ones included, become the prefill for the next entry.
            // Only the table gets the trimmed name.
            playerName = new String( letters );
            saveConfig();
            score.add( playerName.trim(), pendingScore );
            score.save();
            changeState( STATE_SCORE_LIST );
            return;
        }

        // Determine clipping region
        int clipX, clipY, clipW, clipH;
        if ( fullRepaint ) {
            if ( playMidi == 1 ) {
                playMidi = 0;
                soundPlayer.play( midiIndex, 0 );
            }
            fullRepaint = false;
            clipX = 0;
            clipY = 0;
            clipW = WIDTH;
            clipH = HEIGHT;
        }
        else {
            // Only the name field
            clipX = nameX - letterWidth;
            // The partial clip covers the letters plus one cell on each side, from one line above
            // the letters for three font heights, so both arrows are inside it.
            clipY = nameY - lineSpace;
            clipW = ( letterWidth * ( letters.length + 2 ) ) + ( ( letters.length - 1 ) * letterGap );
            clipH = 3 * GraphicsUtil.getFontHeight( letterFont );
        }

        g.setClip( clipX, clipY, clipW, clipH );

        paintBackground( g );

        // Draw each character of the name
        GraphicsUtil.setColor( g, 0xffffff );

        for ( int i = 0; i < letters.length; i++ ) {
            int padding = 1 + ( letterWidth - GraphicsUtil.getCharWidth( letterFont, letters[ i ] ) ) / 2;

            GraphicsUtil.setColor( g, 0xffffff );
            GraphicsUtil.drawChar( g, letters[ i ],
                nameX + i * letterWidth + i * letterGap + padding,
                nameY, 128 );
        }

        if ( ++colorIndex >= palette.length )
            colorIndex = 0;

        // Draw title and subtitle
        GraphicsUtil.setFont( g, mainFont );
        GraphicsUtil.setColor( g, 0xffffff );
        GraphicsUtil.drawString( g, titleText, titleX, titleY, 128 );
        GraphicsUtil.drawString( g, subtitleText, subtitleX, subtitleY, 128 );

        // Draw animated selection cursor (arrows above and below)
        GraphicsUtil.setFont( g, letterFont );
        GraphicsUtil.setColor( g, palette[ colorIndex ] );

        // The arrows bob between 2 and cueSize / 4 + 2 pixels away from the letter.
        if ( cueDistance++ >= cueSize / 4 + 2 )
            cueDistance = 2;

        int padPos = 1 + ( letterWidth - GraphicsUtil.getCharWidth( letterFont, letters[ screenCharIndex ] ) ) / 2;

        int px = nameX + screenCharIndex * letterWidth + screenCharIndex * letterGap;

        // Three side-by-side lines make each arrow three pixels thick.
        for ( int offset = -1; offset < 2; offset++ ) {
            // Top arrow
            g.drawLine( -1 + px + offset, nameY - cueDistance, -1 + px + cueSize / 2 + offset, nameY - cueDistance - cueSize / 2 );
            g.drawLine( -1 + px + cueSize / 2 + offset, nameY - cueDistance - cueSize / 2, -1 + px + cueSize + offset, nameY - cueDistance );

            // Bottom arrow
            g.drawLine( -1 + px + offset, nameY + cueDistance + lineSpace, -1 + px + cueSize / 2 + offset, nameY + cueDistance + lineSpace + cueSize / 2 );
            g.drawLine( -1 + px + cueSize / 2 + offset, nameY + cueDistance + lineSpace + cueSize / 2, -1 + px + cueSize + offset, nameY + cueDistance + lineSpace );
        }

        // Draw character under cursor with selection color
        GraphicsUtil.setColor( g, palette[ colorIndex ] );
        GraphicsUtil.drawChar( g, letters[ screenCharIndex ],
            px + padPos,
            nameY, 128 );

        // Draw soft key buttons (Cancel / OK)
        int maxBtnWidth = ( cancelWidth > okWidth ? cancelWidth : okWidth ) + softKeyPadding;

        // Both buttons use the wider of the two labels, so they have the same size.
        GraphicsUtil.setFont( g, labelFont );
        softKeyHeight = GraphicsUtil.getFontHeight( labelFont );

        // Cancel button (right)
        GraphicsUtil.setColor( g, 0xff0000 );
        g.fillRoundRect( WIDTH - maxBtnWidth, HEIGHT - softKeyHeight, maxBtnWidth, softKeyHeight, 5, 5 );
        GraphicsUtil.setColor( g, 0xffffff );
        GraphicsUtil.drawString( g, cancelText, WIDTH - maxBtnWidth + ( maxBtnWidth - cancelWidth ) / 2, HEIGHT - softKeyHeight, 0 );

        // OK button (left)
        GraphicsUtil.setColor( g, 0xff0000 );
        g.fillRoundRect( 0, HEIGHT - softKeyHeight, maxBtnWidth, softKeyHeight, 5, 5 );
        GraphicsUtil.setColor( g, 0xffffff );
        GraphicsUtil.drawString( g, okText, ( maxBtnWidth - okWidth ) / 2, HEIGHT - softKeyHeight, 0 );
    }


    private static void handleNameKey( int keyCode ) {
        if ( InputKeys.isBack( keyCode ) ) {
            // Back drops the score without saving it.
            changeState( STATE_MENU );
        }
        else if ( InputKeys.isLeft( keyCode ) ) {
            // The cursor stays within the 5 letters, 0..4.
            if ( screenCharIndex > 0 )
                screenCharIndex--;
            // Up and down step on from the letter under the cursor.
            nameCharIndex = indexOfChar( letters[ screenCharIndex ] );
        }
        else if ( InputKeys.isRight( keyCode ) ) {
            screenCharIndex++;
            if ( screenCharIndex >= 5 )
                screenCharIndex = 4;
            // Up and down step on from the letter under the cursor.
            nameCharIndex = indexOfChar( letters[ screenCharIndex ] );
        }
        else if ( InputKeys.isDown( keyCode ) ) {
            // Down steps back through the alphabet and wraps from the first character to the last.
            // Up wraps the other way.
            nameCharIndex = ( nameCharIndex > 0 ? nameCharIndex : alphabet.length() ) - 1;
            letters[ screenCharIndex ] = alphabet.charAt( nameCharIndex );
        }
        else if ( InputKeys.isUp( keyCode ) ) {
            nameCharIndex++;
            if ( nameCharIndex >= alphabet.length() )
                nameCharIndex = 0;
            letters[ screenCharIndex ] = alphabet.charAt( nameCharIndex );
        }
        else if ( InputKeys.isOk( keyCode )
                  || InputKeys.isFire( keyCode ) ) {
            // Saving happens in the next paints, not here.
            nameEntered = 1;
        }
    }


    // --- Score list ---

    private static void paintScoreList( Graphics g ) {

        // The first paint after entering the state builds and lays out the rows.
        GraphicsUtil.setFont( g, bigFont );

        if ( scoreStrings == null ) {
            int dotCount = 0;
            // Zero means a monospaced font. Otherwise each character is centered in a cell one
            // pixel narrower than 'W'.
            charWidthDelta = GraphicsUtil.getCharWidth( bigFont, 'W' ) - GraphicsUtil.getCharWidth( bigFont, '.' );

            // Build score string entries
            scrollDirection = 0;
            StringBuffer sb = new StringBuffer( 16 );
            StringBuffer scoreStr = new StringBuffer( 16 );
            scoreStrings = new StringBuffer[ score.count() ];
            for ( int i = 0; i < scoreStrings.length; i++ )
                scoreStrings[ i ] = new StringBuffer( 20 );

            // Format each score entry
            for ( int i = 1; i <= score.count(); i++ ) {
                sb.setLength( 0 );
                sb.append( score.name( i ) );

                // Pad name to 5 chars with dots
                for ( int j = sb.length(); j < 5; j++ )
                    sb.append( '.' );

                // Names are cut to 5 characters after padding, so every row has the same length.
                sb.setLength( 5 );
                scoreStr.setLength( 0 );
                scoreStr.append( score.scoreText( i ) );

                // Align scores (first entry sets width, pad others)
                if ( i == 1 ) {
                    scoreDigits = scoreStr.length();

                    int cellWidth;
                    if ( charWidthDelta == 0 )
                        cellWidth = GraphicsUtil.getCharWidth( bigFont, 'W' );
                    else
                        cellWidth = GraphicsUtil.getCharWidth( bigFont, 'W' ) - 1;

                    // Dots fill the cells left after 5 name characters and the score digits, less
                    // one. Example: width 176 and cells 11 px wide give 16 cells. With a 5 digit
                    // score that is 16 - 5 - 5 - 1 = 5 dots, and a row of 15 characters.
                    dotCount = WIDTH / cellWidth - scoreDigits - 5;
                    if ( --dotCount < 0 )
                        dotCount = 0;
                }
                else {
                    // Shorter scores are padded on the left with dots to the digit count of row 1,
                    // so the numbers line up.
                    for ( int j = scoreStr.length(); j < scoreDigits; j++ )
                        scoreStr.insert( 0, '.' );
                }

                scoreStrings[ i - 1 ].append( (Object) sb );

                // Dots between name and score
                for ( int j = 0; j < dotCount; j++ )
                    scoreStrings[ i - 1 ].append( '.' );

                scoreStrings[ i - 1 ].append( (Object) scoreStr );
            }
            scoreLabel = TextStore.text( "msc" );
            scoreLabelX = ( WIDTH - GraphicsUtil.getStringWidth( bigFont, scoreLabel ) ) / 2;

            scoreRowHeight = GraphicsUtil.getFontHeight( bigFont );

            scoreCharWidth = charWidthDelta == 0 ? GraphicsUtil.getCharWidth( bigFont, 'W' )
                                                 : GraphicsUtil.getCharWidth( bigFont, 'W' ) - 1;

            scoreTotalHeight = scoreStrings.length * scoreRowHeight;
            // Row 0 sets the width of every row, so the table must hold at least one entry here.
            scoreListWidth = scoreCharWidth * scoreStrings[ 0 ].length();
            scoreListX = ( WIDTH - scoreListWidth ) / 2;
            scoreLineLength = scoreStrings[ 0 ].length();
            scoreTop = 3 * scoreRowHeight;
            scoreViewHeight = HEIGHT - scoreTop - scoreRowHeight;
            // Rows get 1.5 times the font height. If they are still shorter than the view, the
            // spare height is shared out. Example: font 16, screen 208: top 48, view 144, row 24.
            // Five rows take 120, so each row gains (144 - 120 - 1) / 5 = 4 and becomes 28.
            scoreRowHeight += scoreRowHeight / 2;
            scoreTotalHeight = scoreStrings.length * scoreRowHeight;

            // Spread the rows over the free space
            if ( scoreTotalHeight < scoreViewHeight ) {
                scoreRowHeight += ( scoreViewHeight - scoreTotalHeight - 1 ) / scoreStrings.length;
                scoreTotalHeight = scoreStrings.length * scoreRowHeight;
            }
            // Rows start one view height down, so the list scrolls in from the bottom.
            scoreScrollY = scoreViewHeight;
            scoreLabelY = ( scoreTop - scoreRowHeight ) / 2;
            if ( scoreLabelY <= 0 )
                scoreLabelY = 1;
        }

        // Only the scrolling area is repainted. The whole screen is repainted on a full repaint or
        // while the soft key label slides, so the old label is wiped.
        if ( !fullRepaint
                && ( softKeyLabelScroller <= 0 || softKeyIdle == 0L ) ) {
            g.setClip( 0, scoreTop - 1, WIDTH, scoreViewHeight + 1 );
            paintBackground( g );
        }
        else {
            if ( playMidi == 1 ) {
                playMidi = 0;
                soundPlayer.play( midiIndex, 0 );
            }
            fullRepaint = false;
            g.setClip( 0, 0, WIDTH, HEIGHT );
            paintBackground( g );
            g.setClip( 0, scoreTop - 1, WIDTH, scoreViewHeight + 1 );
        }

        if ( ++colorIndex >= palette.length )
            colorIndex = 0;

        // Scroll the list and turn at its ends
        boolean turn;
        // Direction 0 moves up one pixel per frame. A list that fits the view turns once its top
        // reaches the view top. A taller list turns when its bottom has passed the view bottom.
        if ( scrollDirection == 0 ) {
            if ( scoreViewHeight - scoreTotalHeight > 0 )
                turn = --scoreScrollY <= 0;
            else
                turn = --scoreScrollY < scoreViewHeight - scoreTotalHeight;
        }
        else
            turn = scoreViewHeight - scoreTotalHeight < 0 && ++scoreScrollY >= 0;

        // A list that fits never moves back down. After scrolling in from the bottom it stays in
        // place.
        if ( turn )
            scrollDirection ^= 1;

        // Draw the visible score entries
        int moveX = 0;
        for ( int i = 0; i < scoreStrings.length; i++ ) {
            int row = scoreScrollY + scoreTop + i * scoreRowHeight;

            // Only rows that touch the scrolling area are drawn.
            if ( scoreTop <= row + scoreRowHeight
                    && scoreTop + scoreViewHeight >= row ) {
                // Shadow for monospaced fonts
                if ( charWidthDelta == 0 ) {
                    GraphicsUtil.setColor( g, 0x606060 );
                    GraphicsUtil.drawString( g, scoreStrings[ i ].toString(), scoreListX - 1, row - 1, 0 );
                }

                if ( ( i & 1 ) == 0 ) {
                    int rainbowIdx = colorIndex;

                    for ( int j = 0; j < scoreLineLength; j++ ) {
                        char value = scoreStrings[ i ].charAt( j );

                        if ( charWidthDelta != 0 )
                            moveX = ( scoreCharWidth - GraphicsUtil.getCharWidth( bigFont, value ) ) / 2;

                        // Tint the newly entered score
                        if ( i == scoreMark )
                            GraphicsUtil.setColor( g, palette[ rainbowIdx ] | 0xf00000 );
                        else
                            GraphicsUtil.setColor( g, palette[ rainbowIdx ] );

                        GraphicsUtil.drawChar( g, value, scoreListX + j * scoreCharWidth + moveX, row, 0 );

                        rainbowIdx++;
                        if ( rainbowIdx >= palette.length )
                            rainbowIdx = 0;
                    }
                }
                else {
                    // Odd rows start at the opposite half of the palette and step backwards
                    // through it.
                    int rainbowIdx = ( colorIndex + palette.length / 2 ) % palette.length;
                    for ( int j = 0; j < scoreLineLength; j++ ) {
                        char value = scoreStrings[ i ].charAt( j );

                        if ( charWidthDelta != 0 )
                            moveX = ( scoreCharWidth - GraphicsUtil.getCharWidth( bigFont, value ) ) / 2;

                        if ( i == scoreMark )
                            GraphicsUtil.setColor( g, palette[ rainbowIdx ] | 0xf00000 );
                        else
                            GraphicsUtil.setColor( g, palette[ rainbowIdx ] );

                        GraphicsUtil.drawChar( g, value, scoreListX + j * scoreCharWidth + moveX, scoreScrollY + scoreTop + i * scoreRowHeight, 0 );

                        if ( --rainbowIdx < 0 )
                            rainbowIdx = palette.length - 1;
                    }
                }
            }
        }

        g.setClip( 0, 0, WIDTH, HEIGHT );

        // Draw title
        GraphicsUtil.setColor( g, 0xffffff );
        GraphicsUtil.drawString( g, scoreLabel, scoreLabelX, scoreLabelY, 128 );

        paintHud( g );
    }


    /**
       Returns from the score list to the menu.
     @param keyCode : the pressed key code
    */
    private static void handleScoreKey( int keyCode ) {
        if ( !InputKeys.isOk( keyCode )
                && !InputKeys.isBack( keyCode )
                && !InputKeys.isFire( keyCode ) )
            return;

        changeState( STATE_MENU );
        scoreStrings = null;
        // The formatted rows are released once the list closes.
        System.gc();
    }


    // --- About screen ---

    /**
       Scrolls the about text; any other key leaves to the score list.
     @param keyCode : the pressed key code
    */
    private static void handleInfoKey( int keyCode ) {
        if ( InputKeys.isUp( keyCode ) ) {
            about.scroll( -1 );
        }
        else if ( InputKeys.isDown( keyCode ) ) {
            about.scroll( 1 );
        }
        else if ( InputKeys.isLeft( keyCode ) ) {
            about.pageUp();
        }
        else if ( InputKeys.isRight( keyCode ) ) {
            about.pageDown();
        }
        else {
            // Any key other than the four scroll keys leaves to the score list.
            about.reset();
            changeState( STATE_SCORE_LIST );
        }
    }


    /**
       Paints the info text and a code made from the score.
    */
    private static void paintInfo( Graphics g ) {

        // Rebuilt after every state change and resize, since both set layoutAbout.
        if ( layoutAbout == 1 ) {
            layoutAbout = 0;
            aboutScrollPos = -1;
            about.reset();

            about.setText( new StringBuffer().append( TextStore.text( "su1" ) )
                          .append( "www.studio.example" )
                          .append( TextStore.text( "su2" ) ).toString() );

            // Score bytes, random bytes and a checksum
            byte[] sn = new byte[ serialOrder.length ];
            // Seven bytes: the low 24 bits of the score, 16 random bits, and the low 16 bits of a
            // checksum over the first five bytes.
            sn[ 0 ] = (byte) ( pendingScore & 0xff );
            sn[ 1 ] = (byte) ( pendingScore >> 8 & 0xff );
            sn[ 2 ] = (byte) ( pendingScore >> 16 & 0xff );

            int rnd = random.nextInt() & 0xffff;
            sn[ 3 ] = (byte) ( rnd & 0xff );
            sn[ 4 ] = (byte) ( rnd >> 8 & 0xff );

            long cksum = GraphicsUtil.checksum( sn, 0, 5 );
            sn[ 5 ] = (byte) ( cksum & 0xffL );
            sn[ 6 ] = (byte) ( cksum >> 8 & 0xffL );

            // Hex string in scrambled byte order
            StringBuffer snBuf = new StringBuffer();
            for ( int i = 0; i < serialOrder.length; i++ ) {
                // Bytes are signed. Only 0..15 need a leading zero, so every byte gives exactly
                // two hex digits, 14 in all.
                if ( sn[ serialOrder[ i ] ] >= 0 && sn[ serialOrder[ i ] ] < 16 )
                    snBuf.append( '0' );
                snBuf.append( Integer.toHexString( sn[ serialOrder[ i ] ] & 0xff ) );
            }

            // Replace the digits by letters
            String ssn = snBuf.toString();
            // Turns digits '0'..'9' into 'g'..'p'. Hex letters a..f stay as they are, so the code
            // is made of letters only and nothing collides.
            for ( int i = 0; i < serialOrder.length * 2; i++ )
                ssn = ssn.replace( (char) ( 48 + i ), (char) ( 103 + i ) );

            about.setText( new StringBuffer().append( "%b" ).append( ssn.toUpperCase() ).toString() );
            GraphicsUtil.layoutPanel( about, WIDTH, HEIGHT );
        }

        // Redraw only when necessary
        if ( fullRepaint || aboutScrollPos != about.scrollPosition ) {
            // Redraws only when the scroll position changed or a full repaint is due.
            aboutScrollPos = about.scrollPosition;
            fullRepaint = false;
            GraphicsUtil.setColor( g, 0x666699 );
            GraphicsUtil.fillRect( g, 0, 0, WIDTH, HEIGHT );
            GraphicsUtil.setColor( g, 0xffffff );
            about.paint( g, true, true );
        }
    }


    // --- Help ---

    /**
        Paints the help text and the soft key label.
    */
    private static void paintHelp( Graphics g ) {
        // While the label slides, the whole help text is repainted so the old label position is
        // cleared.
        if ( softKeyLabelScroller > 0 && softKeyIdle != 0L )
            fullRepaint = true;

        GameLogic.paintHelp( screenGraphics, fullRepaint );
        fullRepaint = false;
        paintHud( g );
    }


    /** Switches to the menu. */
    public static void goToMenu() {
        changeState( STATE_MENU );
    }


    /**
        Forwards a key press of the help to the game logic.
     @param key : the pressed key code
    */
    private static void handleHelpKey( int key ) {
        GameLogic.handleHelpKey( key );
    }


    // --- Language select ---

    /**
       Handles keys of the language select screen.
     @param keyCode : the pressed key code
    */
    private static void handleTextKey( int keyCode ) {
        if ( InputKeys.isUp( keyCode ) ) {
            if ( selectedTextIndex > 0 ) {
                selectedTextIndex--;
            }
        }
        else if ( InputKeys.isDown( keyCode ) ) {
            selectedTextIndex++;
            if ( selectedTextIndex >= TextStore.count() ) {
                selectedTextIndex = TextStore.count() - 1;
            }
        }
        else if ( InputKeys.isOk( keyCode )
                  || InputKeys.isFire( keyCode )
                  || InputKeys.isBack( keyCode ) ) {

            // Language unchanged
            if ( isConfigLoaded != 0
                    && TextStore.current() != null
                    && TextStore.current().compareTo( (String) TextStore.list().elementAt( selectedTextIndex ) ) == 0 ) {
                // Keeps the same language without reloading when settings exist and the choice
                // matches the current one.
                changeState( STATE_MENU );
                return;
            }
            // The flags are handled over two paints. The first draws the loading text, and the one
            // after applies the language. The direct paint and flush put the text on screen before
            // the next loop frame does the switch.
            applyLanguage = 1;
            showLoadingText = 1;
            paintText( instance.getGraphics() );
            instance.flushGraphics();
        }
    }


    /**
       Paints the language select screen.
    */
    private static void paintText( Graphics g ) {
        // Show the loading text
        if ( showLoadingText == 1 ) {
            // Draws only the loading text and returns. The language is applied on the following
            // paint.
            showLoadingText = 0;
            GraphicsUtil.setColor( g, 0x666699 );
            g.fillRect( 0, 0, WIDTH, HEIGHT );
            GraphicsUtil.setColor( g, 0xffffff );
            String lineStr = TextStore.line( selectedTextIndex );
            if ( lineStr == null )
                lineStr = "...";
            GraphicsUtil.drawString( g, lineStr, 0, 0, 3 );
            return;
        }

        // Apply selected language and return to menu
        if ( applyLanguage == 1 ) {
            applyLanguage = 0;
            // The language has to be set before changeState, because changeState reads the soft
            // key label from the text store.
            TextStore.setMode( (String) TextStore.list().elementAt( selectedTextIndex ) );
            changeState( STATE_MENU );
            saveConfig();
            return;
        }

        // Redraw only when the selection changed or the soft key label moves
        if ( fullRepaint
                || selectedTextIndex != paintedLanguageIndex
                || ( softKeyLabelScroller > 0 && softKeyIdle != 0L ) ) {
            Font font = GraphicsUtil.currentFont( g );
            int lineHeight = font.getHeight();
            int itemCount = TextStore.count();
            Vector vec = TextStore.list();
            paintedLanguageIndex = selectedTextIndex;
            fullRepaint = false;

            // Calculate spacing between the items
            if ( languageGap < 0 ) {
                languageGap = ( HEIGHT - lineHeight * itemCount ) / ( itemCount - 1 );
                if ( languageGap > lineHeight )
                    languageGap = lineHeight;
                else if ( languageGap < 0 )
                    languageGap = 0;
            }
            screenOffset = ( HEIGHT - lineHeight * itemCount - ( itemCount - 1 ) * languageGap ) / 2;
            if ( screenOffset < 0 )
                screenOffset = 0;

            GraphicsUtil.setColor( g, 0x666699 );
            g.fillRect( 0, 0, WIDTH, HEIGHT );

            GraphicsUtil.setColor( g, 0xffffff );
            for ( int i = 0; i < itemCount; i++ ) {
                String lineStr = (String) vec.elementAt( i );

                if ( i == selectedTextIndex )
                    selectedText = lineStr;

                GraphicsUtil.setColor( g, 0xffffff );
                GraphicsUtil.drawString( g, lineStr, 0, screenOffset + i * ( lineHeight + languageGap ), 129 );
            }
            // From here on, screenOffset is the y of the selected line. The highlight is drawn
            // there every frame.
            screenOffset += selectedTextIndex * ( lineHeight + languageGap );
        }

        languageColorIndex++;
        languageColorIndex %= palette.length;

        // Highlight the selected item
        GraphicsUtil.setColor( g, 0xFFF600 );
        GraphicsUtil.drawString( g, selectedText, 0, screenOffset, 129 );

        paintHud( g );
    }


    // --- Menu management ---

    /**
     * Loads the menu images and builds the menu item list.
     */
    private static void loadMenuAssets() {
        // The title music restarts when the menu comes from a game or from the splash screen.
        if ( screenState == STATE_GAME || screenState < STATE_MENU && lastScreenState == 0 )
            playMidi = 1;

        waterImage = GraphicsUtil.createImage( "/water" );

        // Difficulty and about are handled by the game logic
        menuItems = new byte[] {
            MENU_SEPARATOR,
            MENU_RESUME,
            MENU_NEW_GAME,
            MENU_HELP,
            MENU_SEPARATOR,
            GameLogic.MENU_DIFFICULTY,
            MENU_SOUND,
            MENU_VIBRATE,
            MENU_LANGUAGE,
            GameLogic.MENU_ABOUT,
            MENU_HIGHSCORE,
            MENU_QUIT,
            MENU_SEPARATOR
        };
        byte previous = -23;

        plankImage = GraphicsUtil.createImage( "/planken" );

        // Count visible menu items
        menuItemCount = 0;
        for ( int i = 0; i < menuItems.length; i++ ) {
            if ( menuItems[ i ] >= 0
                    && ( menuItems[ i ] != MENU_RESUME || canResume != 0 )
                    && ( menuItems[ i ] != MENU_LANGUAGE || TextStore.count() > 1 ) )
                menuItemCount++;
        }

        // Plank frame per animation step. A step lasts two paints (step / 2), and the steps wrap
        // after 10.
        plankFrames = new byte[] { 0, 1, 1, 0, 2 };

        menuItemAnimation = new byte[ menuItemCount ];

        // Random start steps, neighbours differ
        int i = 0;
        while ( i < menuItemAnimation.length ) {
            // Start steps fall in 0..4: nextInt() % 5 gives -4..4, adding 5 gives 1..9, and
            // halving gives 0..4. The loop draws again until the value differs from the previous
            // item. previous starts outside that range, so the first draw is always kept.
            menuItemAnimation[ i ] = (byte) ( ( random.nextInt() % plankFrames.length + plankFrames.length ) / 2 );
            if ( previous != menuItemAnimation[ i ] ) {
                previous = menuItemAnimation[ i ];
                i++;
            }
        }

        titleImage = GraphicsUtil.createImage( "/title" );
    }


    /**
       Paints the menu items
     @param g : the graphics to draw on
     @param itemList : the menu items
     @param x : the x-axis
     @param y : the y-axis
     @param w : width of the list
     @param h : height of the list (0 for the rest of the screen)
     @param frames : number of frames in the plank image
     @param normalColor : the color of the items
     @param selectedColor : the color of the selected item
    */
    public static void paintMenuItems(
        Graphics g, byte[] itemList, int x, int y, int w, int h, int frames, int normalColor, int selectedColor ) {

        int height = h == 0 ? HEIGHT - y : h;

        int spacing = plankImage != null ? plankImage.getHeight() / frames
                                         : GraphicsUtil.getFontHeight( GraphicsUtil.currentFont( g ) );

        // Reduce visible count until it fits in available height
        int count;
        // Drops rows until they fit the height. Example: a height of 150 with 30 px rows fits 5
        // rows.
        for ( count = menuItemCount; count * spacing > height; count-- ) { }

        // The gap is divided by menuItemCount - 1, not by the shown count, so at least two visible
        // items are needed.
        int gap = ( height - count * spacing ) / ( menuItemCount - 1 );
        int start = y + ( height - ( count * spacing + ( count - 1 ) * gap ) ) / 2;

        // Index before the first shown item
        int matchCount = 0;
        int index = 0;
        // With a single row the cursor item itself is shown. When every item fits, index stays 0,
        // which is the leading separator, and the walk below starts at slot 1.
        if ( count == 1 )
            index = menuIndex - 1;
        else if ( count != menuItemCount ) {
            // Keep the cursor near the middle
            for ( int i = menuIndex + 1; i < menuItems.length; i++ ) {
                if ( itemList[ i ] >= 0
                        && ( itemList[ i ] != MENU_RESUME || canResume != 0 )
                        && ( itemList[ i ] != MENU_LANGUAGE || TextStore.count() > 1 ) )
                    matchCount++;
            }

            // This many visible items are shown above the cursor. It keeps the cursor near the
            // middle, and pushes it down when few items follow it. Example: with 5 shown and 1
            // item after the cursor, skip = (5/2 - 1) + (5 - 2 - 1) = 3, so the cursor is the 4th
            // row of 5.
            int skip = ( matchCount < count - count / 2 ? count / 2 - matchCount : 0 ) + ( count - count / 2 - 1 );

            for ( int i = menuIndex; i >= 0; i-- ) {
                if ( itemList[ i ] >= 0
                        && ( itemList[ i ] != MENU_RESUME || canResume != 0 )
                        && ( itemList[ i ] != MENU_LANGUAGE || TextStore.count() > 1 ) ) {
                    if ( skip == 0 ) {
                        index = i - 1;
                        break;
                    }
                    skip--;
                }
            }
        }

        // Render each menu item
        int frameY = 0;

        for ( int i = 0; i < count; i++ ) {

            // Steps to the next visible item. It relies on the same hiding rules as moveCursor and
            // on the trailing separator being there.
            do {
                index++;
            } while ( itemList[ index ] < 0
                      || ( itemList[ index ] == MENU_RESUME && canResume == 0 )
                      || ( itemList[ index ] == MENU_LANGUAGE && TextStore.count() <= 1 ) );

            // Advance the plank animation of this item
            if ( plankFrames != null ) {
                menuItemAnimation[ i ]++;

                if ( menuItemAnimation[ i ] / 2 >= plankFrames.length )
                    menuItemAnimation[ i ] = 0;

                // The plank image is a strip of `frames` frames, each `spacing` high. This offset
                // picks the frame that drawLabeledImage shows through its clip.
                frameY = plankFrames[ menuItemAnimation[ i ] / 2 ] * spacing;
            }

            int color = index == menuIndex ? selectedColor : normalColor;

            // Draw image + text or just text
            if ( plankImage != null )
                drawLabeledImage( g, plankImage, x + ( w - plankImage.getWidth() ) / 2, start + i * ( gap + spacing ), 0, frameY, 0, spacing, itemLabel( itemList[ index ] ), mainFont, color, 135 );
            else {
                GraphicsUtil.setFont( g, mainFont );
                GraphicsUtil.setColor( g, color );
                GraphicsUtil.drawString( g, itemLabel( itemList[ index ] ), x + w / 2, start + i * ( gap + spacing ), 135 );
            }
        }
    }


    /**
       Draws an image part and a string within a clipping area
     @param g : the graphics to draw on
     @param img : the image
     @param x : the x-axis
     @param y : the y-axis
     @param imgX : x offset inside the image
     @param imgY : y offset inside the image
     @param w : width of the area (0 or less for the image width)
     @param h : height of the area (0 or less for the image height)
     @param text : the text
     @param fnt : the font
     @param color : the text color
     @param anchor : the anchor of the text
    */
    private static void drawLabeledImage(
        Graphics g, Image img, int x, int y, int imgX, int imgY, int w, int h,
        String text, Font fnt, int color, int anchor ) {

        if ( w <= 0 )
            w = img.getWidth();

        if ( h <= 0 )
            h = img.getHeight();

        // The clip shows only a w by h window of the image. Moving the image by imgX and imgY
        // chooses which part appears.
        g.setClip( x, y, w, h );
        GraphicsUtil.drawImage( g, img, x - imgX, y - imgY, 0 );
        GraphicsUtil.setFont( g, fnt );
        GraphicsUtil.setColor( g, color );

        if ( ( anchor & Graphics.HCENTER ) != 0 )
            x += w / 2;

        if ( ( anchor & Graphics.VCENTER ) != 0 )
            y += h / 2;

        GraphicsUtil.drawString( g, text, x, y, anchor );
        g.setClip( 0, 0, WIDTH, HEIGHT );
    }


    /**
       Draws an image and an optional string beside it
     @param g : the graphics to draw on
     @param x : the x-axis
     @param y : the y-axis
     @param w : width of the row
     @param h : height of the row
     @param img : the image
     @param imgX : x offset inside the image
     @param imgY : y offset inside the image
     @param imgWidth : the image width
     @param imgHeight : the image height
     @param text : the text beside the image
     @param color : the text color
    */
    private static void drawRowWithIcon(
        Graphics g, int x, int y, int w, int h, Image img, int imgX, int imgY,
        int imgWidth, int imgHeight, String text, int color ) {

        GraphicsUtil.setColor( g, color );

        if ( img != null ) {
            if ( imgWidth == 0 )
                imgWidth = img.getWidth();

            if ( imgHeight == 0 )
                imgHeight = img.getHeight();

            if ( h == 0 )
                h = imgHeight;

            // Draw image only (centered)
            if ( text == null ) {
                if ( w == 0 )
                    w = WIDTH;

                g.setClip( x, y, imgWidth, imgHeight );
                GraphicsUtil.drawImage( g, img, x + w / 2, y + h / 2, 7 );
                g.setClip( 0, 0, WIDTH, HEIGHT );
                return;
            }

            // Image on the left, text on the right
            if ( w == 0 ) {
                w = imgWidth + 5 + GraphicsUtil.getStringWidth( mainFont, text );
                x += ( WIDTH - w ) / 2;
            }

            g.setClip( x, y, imgWidth, imgHeight );
            GraphicsUtil.drawImage( g, img, x - imgX, y - imgY, 0 );
            g.setClip( 0, 0, WIDTH, HEIGHT );

            GraphicsUtil.drawString( g, text, x + w - GraphicsUtil.getStringWidth( mainFont, text ),
                y + imgHeight / 2, 134 );
            return;
        }

        // Text-only mode (no image)
        if ( text == null )
            return;

        GraphicsUtil.drawString( g, text, x, y, 135 );
    }


    /**
       Moves the menu cursor over the visible items or selects the current one.
     @param keyCode : the pressed key code
     @param itemList : the menu items
     @param mode : 1 to move with left and right too
    */
    public static void moveCursor( int keyCode, byte[] itemList, byte mode ) {
        // Move cursor down
        if ( InputKeys.isDown( keyCode )
                || ( mode == 1 && InputKeys.isRight( keyCode ) ) ) {

            // Moves down past separators and past hidden items. Resume is hidden while canResume
            // is 0, and Language is hidden with one language or none. The list has to start and
            // end with MENU_SEPARATOR. Stepping onto the last slot wraps the index to 0, and the
            // next step lands on slot 1, so the index never runs past the array.
            while ( itemList[ ++menuIndex ] < 0
                    || ( screenState == STATE_MENU
                         && itemList[ menuIndex ] == MENU_RESUME
                         && canResume == 0 )
                    || ( screenState == STATE_MENU
                         && itemList[ menuIndex ] == MENU_LANGUAGE
                         && TextStore.count() <= 1 ) ) {
                if ( menuIndex == itemList.length - 1 )
                    menuIndex = 0;
            }
            return;
        }

        // Move cursor up
        if ( InputKeys.isUp( keyCode )
                || ( mode == 1 && InputKeys.isLeft( keyCode ) ) ) {

            // This is the mirror of the downward walk. Landing on slot 0 wraps to the last slot,
            // and the loop then steps back from there. Both ends must stay separators.
            while ( itemList[ --menuIndex ] < 0
                    || ( screenState == STATE_MENU
                         && itemList[ menuIndex ] == MENU_RESUME
                         && canResume == 0 )
                    || ( screenState == STATE_MENU
                         && itemList[ menuIndex ] == MENU_LANGUAGE
                         && TextStore.count() <= 1 ) ) {
                if ( menuIndex == 0 )
                    menuIndex = itemList.length - 1;
            }
            return;
        }

        // Select -> change state
        if ( InputKeys.isOk( keyCode )
                || InputKeys.isFire( keyCode ) ) {
            // Menu item ids go straight into changeState, so each id is also the state it opens: 2
            // starts a game, 3 opens state 3, 4 resumes, 5 quits, 12 opens the language select and
            // 40 the score list. The ids 10 and 15 are handled as toggles, and any other id goes
            // on to the game logic.
            changeState( itemList[ menuIndex ] );
        }
    }


    /**
       Localized label of a menu item
     @param id : the menu item id
    */
    private static String itemLabel( int id ) {

        if ( screenState == STATE_MENU ) {
            switch ( id ) {
                case MENU_NEW_GAME:
                    break;
                case MENU_HELP:
                    return TextStore.text( "mhe" );
                case MENU_RESUME:
                    if ( canResume == 1 )
                        return TextStore.text( "mre" );
                    menuIndex = 2;
                    break;
                case MENU_QUIT:
                    return TextStore.text( "mqu" );
                case MENU_SOUND: {
                    StringBuffer line = new StringBuffer( TextStore.text( "mso" ) );
                    line.append( " " );
                    return line.append( TextStore.text( soundDisabled == 1 ? "off" : "on" ) ).toString();
                }
                case MENU_LANGUAGE:
                    return TextStore.text( "mla" );
                case MENU_VIBRATE:
                    return new StringBuffer().append( TextStore.text( "mvi" ) )
                        .append( " " )
                        .append( TextStore.text( vibrateDisabled == 1 ? "off" : "on" ) )
                        .toString();
                case MENU_HIGHSCORE:
                    return TextStore.text( "msc" );
                default:
                    return GameLogic.label( id, screenState );
            }
            return TextStore.text( "mst" );
        }

        // Otherwise delegate to GameLogic
        return GameLogic.label( id, screenState );
    }


    /**
       Fills the clip area with a repeating tile image.
     @param g : the graphics to draw on
     @param img : the tile image
     @param x : the x-axis
     @param y : the y-axis
     @param centerX : 1 to center the tiles on the x-axis
     @param centerY : 1 to center the tiles on the y-axis
    */
    private static void tileBackground( Graphics g, Image img, int x, int y, byte centerX, byte centerY ) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();

        // Center horizontally
        if ( centerX == 1 ) {
            // Shifts by half of the partial tile, so the tiles are centered.
            int spaceX = WIDTH % imgW;
            if ( spaceX != 0 )
                x += ( spaceX - imgW ) / 2;
        }

        // Center vertically
        if ( centerY == 1 ) {
            int spaceY = HEIGHT % imgH;
            if ( spaceY != 0 )
                y += ( spaceY - imgH ) / 2;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipXX = clipX + g.getClipWidth();
        int clipYY = clipY + g.getClipHeight();

        // Skip tiles outside the clip
        if ( clipX > 0 && clipX > x )
            x += ( ( clipX - x ) / imgW ) * imgW;

        // Moves the start by whole tiles to the first row inside the clip. The tiles stay aligned
        // and nothing above the clip is drawn.
        if ( clipY > 0 && clipY > y )
            y += ( ( clipY - y ) / imgH ) * imgH;

        // Tile across the visible area
        for ( int xx = x; xx < clipXX && xx < WIDTH; xx += imgW ) {
            for ( int yy = y; yy < clipYY && yy < HEIGHT; yy += imgH ) {
                GraphicsUtil.drawImage( g, img, xx, yy, 0 );
            }
        }
    }


    /**
       Draws the soft key label, which slides out
       7.5 seconds after the first key press.
     @param g : the graphics to draw on
    */
    private static void paintHud( Graphics g ) {
        // A negative offset means the label is hidden for the rest of this state.
        if ( softKeyLabelScroller < 0 )
            return;
        g.setClip( 0, 0, WIDTH, HEIGHT );

        if ( softKeyIdle != 0L ) {
            long time = System.currentTimeMillis() - softKeyIdle;

            // Starting 7.5 s after the first key press, the label slides down one pixel every
            // softKeySlideTick ms. Example: a label 16 px high is gone 2 s later.
            if ( time > 7500L )
                softKeyLabelScroller = (int) ( ( System.currentTimeMillis() - softKeyIdle - 7500L ) / softKeySlideTick );

            // Once the label is fully below the screen it stays hidden (scroller -1) until the
            // next state change resets it.
            if ( softKeyLabelScroller >= softKeyHeight ) {
                softKeyLabelScroller = -1;
                softKeyIdle = 0L;
                return;
            }
        }

        // Draw the label at bottom-right
        GraphicsUtil.setFont( g, labelFont );
        GraphicsUtil.setColor( g, 0xff0000 );
        g.fillRoundRect(
            WIDTH - softKeyLabelWidth - softKeyPadding,
            HEIGHT - softKeyHeight + softKeyLabelScroller,
            softKeyLabelWidth + softKeyPadding,
            softKeyHeight, 5, 5
        );

        GraphicsUtil.setColor( g, 0xffffff );
        GraphicsUtil.drawString(
            g, softKeyLabel, WIDTH - softKeyLabelWidth - softKeyPadding / 2,
            HEIGHT - softKeyHeight + softKeyLabelScroller, 0
        );
    }


    // --- Settings ---

    /** Loads the settings record; returns 1 if it was read. */
    private static byte loadConfig() {
        int loaded = 0;
        byte[] data;
        if ( ( data = GraphicsUtil.loadRecord( "Cfg" ) ) == null )
            return 0;

        ByteArrayInputStream stream = new ByteArrayInputStream( data );
        DataInputStream in = new DataInputStream( stream );
        try {
            // The field order must match saveConfig: flag, language index, sound, vibrate, name,
            // then game data. If reading fails, fields already read keep their new values but 0 is
            // returned.
            if ( in.readByte() != 0 ) {
                selectedTextIndex = in.readInt();
                soundDisabled = in.readByte();
                vibrateDisabled = in.readByte();
                playerName = in.readUTF();
                GameLogic.loadConfig( in );
                loaded = 1;
            }
        }
        catch ( Exception e ) { }
        try {
            in.close();
        }
        catch ( Exception e ) { }
        try {
            stream.close();
        }
        catch ( Exception e ) { }
        return (byte) loaded;
    }


    /** Saves the settings record. */
    public static void saveConfig() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( stream );
        try {
            // A nonzero first byte marks a valid record for loadConfig.
            out.writeByte( 1 );
            out.writeInt( selectedTextIndex );
            out.writeByte( soundDisabled );
            out.writeByte( vibrateDisabled );
            out.writeUTF( playerName );
            GameLogic.saveConfig( out );
            GraphicsUtil.saveRecord( "Cfg", stream.toByteArray() );
            // After a save, the settings count as present for the later language checks.
            isConfigLoaded = 1;
        }
        catch ( Exception e ) { }
        try {
            out.close();
        }
        catch ( Exception e ) { }
        try {
            stream.close();
        }
        catch ( Exception e ) { }
    }
}
