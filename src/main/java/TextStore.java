/*
 * Parses one UTF-8 resource into three parallel static lists: language names, loading lines and
 * key-to-text tables. It then serves texts for the language picked by setMode, falling back to
 * defaultIndex until one is picked. The constructor must run before any static lookup, since the
 * lists start empty and text indexes into them. All state is static, so every instance adds to the
 * same lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The texts of every language and the choice of language.
 * The resource holds the languages one after the other: a line "=Name" starts a language,
 * the next line is its loading line, and each line after it is "key=text".
 */
public final class TextStore {

    /** Index of the language used until one is set: the first of the file. */
    public static int defaultIndex;

    /** Names of the languages, in file order. */
    private static Vector names = new Vector();
    /** Loading line of each language. */
    private static Vector loadingLines = new Vector();
    /** Texts of each language by key. */
    private static Vector texts = new Vector();
    /** Index of the language set, -1 for none. */
    private static int mode = -1;


    /**
       Reads the texts
     @param path : the resource path
     */
    public TextStore( String path ) {
        String data;
        try {
            InputStream in = getClass().getResourceAsStream( path );
            byte[] buffer = new byte[ 1024 ];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            while ( ( n = in.read( buffer ) ) > 0 )
                bytes.write( buffer, 0, n );
            in.close();
            data = new String( bytes.toByteArray(), "UTF-8" );
        }
        catch ( Exception e ) {
            // On a missing or unreadable resource the lists stay as they were.
            return;
        }

        Hashtable table = null;
        int start = 0;
        while ( start < data.length() ) {
            int end = data.indexOf( '\n', start );
            if ( end < 0 )
                end = data.length();
            String line = data.substring( start, end );
            start = end + 1;

            // Strips the carriage return of CR LF line ends so it does not end up in names, keys
            // or texts.
            if ( line.endsWith( "\r" ) )
                line = line.substring( 0, line.length() - 1 );
            if ( line.startsWith( "=" ) ) {
                names.addElement( line.substring( 1 ) );
                table = new Hashtable();
                texts.addElement( table );
            }
            else if ( table != null && loadingLines.size() < names.size() )
                loadingLines.addElement( line );
            else if ( table != null && line.indexOf( '=' ) > 0 )
                table.put( line.substring( 0, line.indexOf( '=' ) ), line.substring( line.indexOf( '=' ) + 1 ) );
        }
    }


    /** The number of languages. */
    public static int count() {
        return names.size();
    }


    /** The names of the languages, in file order. */
    public static Vector list() {
        return names;
    }


    /**
       Sets the language of the texts
     @param name : the name of the language
     */
    public static void setMode( String name ) {
        // An unknown name gives -1, which text treats as no choice, so it answers from
        // defaultIndex.
        mode = names.indexOf( name );
    }


    /** The name of the language set, null while none is. */
    public static String current() {
        return mode < 0 ? null : (String) names.elementAt( mode );
    }


    /**
       A text in the current language
     @param key : the key of the text
     */
    public static String text( String key ) {
        // Returns null for a key missing from the chosen table.
        return (String) ( (Hashtable) texts.elementAt( mode < 0 ? defaultIndex : mode ) ).get( key );
    }


    /**
       The loading line of a language
     @param index : the index of the language
     @return the line, or null past the last language
     */
    public static String line( int index ) {
        return index < loadingLines.size() ? (String) loadingLines.elementAt( index ) : null;
    }
}
