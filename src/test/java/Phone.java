/*
 * Lets a test run the game as a phone would, through one Phone per start. The constructor starts
 * MicroEmulator headless and swaps in a device that counts vibrations. It returns once GameScreen
 * is initialized. After that, tests press keys, wait for fields and read or write static fields,
 * all through this phone's class loader. A test must end with quit, so that the game thread saves
 * its settings before another phone starts on the same folder.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * Starts the game headless in MicroEmulator, in a class loader of its own, so that each start
 * has fresh static state. Records are kept in files under the given folder, so that a second
 * phone on the same folder is a restart. Reads and writes the game's fields by name.
 */
class Phone {

    /**
     * Key codes as the game receives them from the emulated phone; press passes them to keyPressed
     * and keyReleased.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Loader of this phone's game and emulator classes. Fields and static methods are always
     * looked up through it.
     */
    final ClassLoader loader;
    /** Number of times the game asked the phone to vibrate. */
    int vibrations;

    /** An empty folder for the records of a phone. */
    static File home( String name ) {
        File home = new File( "target/phones/" + name );
        // Removing the folder first makes each test start as a first run.
        delete( home );
        return home;
    }

    private static void delete( File file ) {
        File[] files = file.listFiles();
        for ( int i = 0; files != null && i < files.length; i++ )
            delete( files[ i ] );
        file.delete();
    }

    Phone( File home ) throws Exception {
        home.mkdirs();
        // The emulator's file record store goes under user.home, so this points the records at the
        // folder; two phones on one folder share them.
        System.setProperty( "user.home", home.getAbsolutePath() );
        StringTokenizer path = new StringTokenizer( System.getProperty( "java.class.path" ), File.pathSeparator );
        URL[] urls = new URL[ path.countTokens() ];
        for ( int i = 0; i < urls.length; i++ )
            urls[ i ] = new File( path.nextToken() ).toURI().toURL();
        // Its parent is the system loader's parent, so the class-path classes are not shared with
        // the test's own loader. They load afresh here, with fresh statics.
        loader = new URLClassLoader( urls, ClassLoader.getSystemClassLoader().getParent() );
        // Starts the emulator headless with file records, running the Init class.
        call( "org.microemu.app.Headless", "main", new Object[] {
            new String[] { "--rms", "file", "--appclassloader", "system", "Init" } } );
        spyOnVibration();
        waitFor( "GameScreen", "isInitialized", 1 );
    }

    /** Counts the vibrations through a device that passes every other call on to the real one. */
    private void spyOnVibration() throws Exception {
        final Object device = call( "org.microemu.device.DeviceFactory", "getDevice", new Object[ 0 ] );
        Class type = loader.loadClass( "org.microemu.device.Device" );
        // The proxy implements only Device, loaded through this phone's loader, so the emulator
        // accepts it.
        Object spy = Proxy.newProxyInstance( loader, new Class[] { type }, new InvocationHandler() {
            public Object invoke( Object proxy, Method m, Object[] args ) throws Throwable {
                if ( m.getName().equals( "vibrate" ) ) {
                    vibrations++;
                    // The real vibrate is never reached; TRUE answers as if it had worked.
                    return Boolean.TRUE;
                }
                return m.invoke( device, args );
            }
        } );
        call( "org.microemu.device.DeviceFactory", "setDevice", new Object[] { spy } );
    }

    Object call( String cls, String name, Object[] args ) throws Exception {
        Method[] methods = loader.loadClass( cls ).getDeclaredMethods();
        for ( int i = 0; i < methods.length; i++ ) {
            // Takes the first declared method with the name and the number of arguments, so
            // overloads of the same arity are not told apart. It is invoked with no owner, so it
            // must be static.
            if ( methods[ i ].getName().equals( name ) && methods[ i ].getParameterTypes().length == args.length ) {
                methods[ i ].setAccessible( true );
                return methods[ i ].invoke( null, args );
            }
        }
        throw new NoSuchMethodException( name );
    }

    Field field( String cls, String name ) throws Exception {
        Field f = loader.loadClass( cls ).getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    Object get( String cls, String name ) throws Exception {
        // With null as the owner, only static fields can be read this way.
        return field( cls, name ).get( null );
    }

    int num( String cls, String name ) throws Exception {
        Object value = get( cls, name );
        // Booleans read as 1 or 0, so waitFor can compare them like ints.
        if ( value instanceof Boolean )
            return ( (Boolean) value ).booleanValue() ? 1 : 0;
        return ( (Number) value ).intValue();
    }

    void set( String cls, String name, Object value ) throws Exception {
        field( cls, name ).set( null, value );
    }

    int state() throws Exception {
        return num( "GameScreen", "screenState" );
    }

    /** Waits until an int field has the value; fails after 10 s. */
    void waitFor( String cls, String name, int value ) throws Exception {
        // 200 tries of 50 ms make the 10 s. The check repeats after the loop, so the error reports
        // the value at that moment.
        for ( int i = 0; i < 200 && num( cls, name ) != value; i++ )
            Thread.sleep( 50 );
        if ( num( cls, name ) != value )
            throw new AssertionError( cls + "." + name + " is " + get( cls, name ) + ", not " + value );
    }

    void waitForState( int state ) throws Exception {
        waitFor( "GameScreen", "screenState", state );
    }

    /** Presses and releases a key as the phone does, and waits until the game has handled it. */
    void press( int key ) throws Exception {
        Object screen = get( "GameScreen", "instance" );
        Method pressed = screen.getClass().getMethod( "keyPressed", new Class[] { int.class } );
        Method released = screen.getClass().getMethod( "keyReleased", new Class[] { int.class } );
        pressed.invoke( screen, new Object[] { new Integer( key ) } );
        released.invoke( screen, new Object[] { new Integer( key ) } );
        // A wait on keyCode alone could end before the game has begun handling the key. The 20 ms
        // pause lets isBusy rise before the wait on it starts.
        waitFor( "GameScreen", "keyCode", 0 );
        // keyCode is cleared just before isBusy is set.
        Thread.sleep( 20 );
        waitFor( "GameScreen", "isBusy", 0 );
    }

    /** A field of an object. */
    static Object member( Object owner, String name ) throws Exception {
        Field f = owner.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( owner );
    }

    /** Holds the game loop's frames of a running game, or lets them go on. */
    void hold( boolean held ) throws Exception {
        set( "GameScreen", "isGamePaused", new Byte( (byte) ( held ? 1 : 0 ) ) );
        // The pause lets the game loop see the new value before the caller goes on.
        Thread.sleep( 150 );
    }

    /**
       Shows the frame as the phone does, and reads one of its pixels.
     */
    int pixel( int x, int y ) throws Exception {
        // isBusy holds the game loop's paint, and turns the system's paint call to the finished frame.
        set( "GameScreen", "isBusy", Boolean.TRUE );
        Thread.sleep( 150 );
        Class type = loader.loadClass( "javax.microedition.lcdui.Image" );
        // The frame is painted into an offscreen image 176 by 220 pixels in size.
        Object image = type.getMethod( "createImage", new Class[] { int.class, int.class } ).invoke( null, new Object[] { new Integer( 176 ), new Integer( 220 ) } );
        Object g = type.getMethod( "getGraphics", new Class[ 0 ] ).invoke( image, new Object[ 0 ] );
        Object screen = get( "GameScreen", "instance" );
        screen.getClass().getMethod( "paint", new Class[] { loader.loadClass( "javax.microedition.lcdui.Graphics" ) } ).invoke( screen, new Object[] { g } );
        set( "GameScreen", "isBusy", Boolean.FALSE );
        int[] rgb = new int[ 1 ];
        type.getMethod( "getRGB", new Class[] { int[].class, int.class, int.class, int.class, int.class, int.class, int.class } )
            .invoke( image, new Object[] { rgb, new Integer( 0 ), new Integer( 1 ), new Integer( x ), new Integer( y ), new Integer( 1 ), new Integer( 1 ) } );
        // Only the colour bits are kept, so the result compares to a 0xRRGGBB value.
        return rgb[ 0 ] & 0xffffff;
    }

    /** A text in the language that the game uses now. */
    String text( String key ) throws Exception {
        return (String) call( "TextStore", "text", new Object[] { key } );
    }

    /** The label of the menu item under the cursor. */
    String menuLabel() throws Exception {
        byte[] items = (byte[]) get( "GameScreen", "menuItems" );
        // menuIndex indexes the item array, and the item id found there is what itemLabel takes.
        return (String) call( "GameScreen", "itemLabel", new Object[] { new Integer( items[ num( "GameScreen", "menuIndex" ) ] ) } );
    }

    /** Skips the splash and the intro and, on a first run, chooses the first language. */
    Phone toMenu() throws Exception {
        press( SELECT );
        // States 11 and 12 appear only on some runs, so each is passed only if it shows. A restart
        // with a stored language reaches the menu without them.
        if ( state() == 11 )
            press( SELECT );
        if ( state() == 12 )
            press( SELECT );
        waitForState( 1 );
        return this;
    }

    /** Walks the cursor down to the menu item with the given id. */
    void moveTo( int id ) throws Exception {
        byte[] items = (byte[]) get( "GameScreen", "menuItems" );
        // Stops at the item, or after one press per item, so a missing id does not press forever.
        for ( int i = 0; i < items.length && items[ num( "GameScreen", "menuIndex" ) ] != id; i++ )
            press( DOWN );
    }

    void open( int id ) throws Exception {
        moveTo( id );
        press( SELECT );
    }

    /** Ends the game loop, as Quit does, and waits until the settings are saved. */
    void quit() throws Exception {
        set( "GameScreen", "exitRequested", new Byte( (byte) 1 ) );
        ( (Thread) get( "GameScreen", "gameThread" ) ).join( 10000 );
    }
}
