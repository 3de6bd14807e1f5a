/*
 * Thin wrappers over MIDP drawing and font calls, plus helpers for resources, record stores and
 * checksums. The draw calls turn the game's anchors into a top-left corner through align, which
 * reads the size of the canvas given to setCanvas, and then always pass TOP | LEFT to the
 * platform. loadRecord and saveRecord keep each store to a single record with id 1. layoutPanel
 * word-wraps a ScrollPanel's paragraphs into its lines and sets the line height and page size that
 * its scrolling and painting rely on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, measuring, loading and storing helpers of the game.
 * The anchors of the draw calls are the game's own: bit 1 centres horizontally and bit 2
 * vertically. With bit 4 set they centre on the point x, y; without it they centre on the
 * screen, and x, y are offsets from there. Bit 128 moves nothing.
 */
public final class GraphicsUtil {

    /** The canvas whose size is the screen. */
    private static Canvas canvas;


    /**
       Keeps the canvas that the anchors centre on
     @param c : the canvas
     */
    public static void setCanvas( Canvas c ) {
        // Every draw call reads the canvas size, even with anchor 0, so this must run before
        // anything is drawn.
        canvas = c;
    }


    // --- Resources ---

    /**
       Loads an image
     @param path : the resource path
     @return the image, or null when it can't be loaded
     */
    public static Image createImage( String path ) {
        try {
            return Image.createImage( path );
        }
        catch ( Exception e ) {
            // Any failure, such as a missing resource, gives null, which callers must check for.
            return null;
        }
    }


    /**
       Reads the record of a record store
     @param name : the name of the record store
     @return the bytes of its record, or null when there is none
     */
    public static byte[] loadRecord( String name ) {
        try {
            // With false, a store that does not exist throws instead of being created, and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore( name, false );
            // Only record 1 is read; saveRecord writes the first record with addRecord, which in a
            // new store gets id 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord( 1 ) : null;
            store.closeRecordStore();
            return data;
        }
        catch ( Exception e ) {
            return null;
        }
    }


    /**
       Writes the record of a record store
     @param name : the name of the record store
     @param data : the bytes to store
     */
    public static void saveRecord( String name, byte[] data ) {
        try {
            RecordStore store = RecordStore.openRecordStore( name, true );
            // The first save adds record 1, and later saves overwrite it instead of adding
            // another.
            if ( store.getNumRecords() == 0 )
                store.addRecord( data, 0, data.length );
            else
                store.setRecord( 1, data, 0, data.length );
            store.closeRecordStore();
        }
        catch ( Exception e ) { }
    }


    /**
       CRC-32 of a range of bytes
     @param data : the bytes
     @param offset : the first byte
     @param length : the number of bytes
     */
    public static long checksum( byte[] data, int offset, int length ) {
        // Reflected CRC-32 with polynomial 0xEDB88320, starting and ending with all bits set, as
        // in java.util.zip.CRC32. The result sits in the low 32 bits of the long.
        long crc = 0xffffffffL;
        for ( int i = offset; i < offset + length; i++ ) {
            // The & 0xff reads the byte as 0 to 255; without it, a negative byte would sign-extend
            // and set the upper bits of crc.
            crc ^= data[ i ] & 0xff;
            for ( int bit = 0; bit < 8; bit++ )
                crc = ( crc & 1 ) != 0 ? ( crc >>> 1 ) ^ 0xedb88320L : crc >>> 1;
        }
        return crc ^ 0xffffffffL;
    }


    // --- Fonts and colours ---

    public static Font createFont( int face, int style, int size ) {
        return Font.getFont( face, style, size );
    }


    public static void setFont( Graphics g, Font font ) {
        g.setFont( font );
    }


    public static Font currentFont( Graphics g ) {
        return g.getFont();
    }


    public static void setColor( Graphics g, int rgb ) {
        g.setColor( rgb );
    }


    public static void setColorRgb( Graphics g, int r, int gr, int b ) {
        g.setColor( r, gr, b );
    }


    public static int getCharWidth( Font font, char c ) {
        return font.charWidth( c );
    }


    public static int getStringWidth( Font font, String text ) {
        return font.stringWidth( text );
    }


    public static int getFontHeight( Font font ) {
        return font.getHeight();
    }


    // --- Drawing ---

    public static void fillRect( Graphics g, int x, int y, int w, int h ) {
        g.fillRect( x, y, w, h );
    }


    public static void drawImage( Graphics g, Image img, int x, int y, int anchor ) {
        // align has already made x and y the top-left corner, so TOP | LEFT hands them on
        // unchanged. The image width and height serve as the size on each axis.
        g.drawImage( img, align( x, img.getWidth(), canvas.getWidth(), anchor, Graphics.HCENTER ),
                     align( y, img.getHeight(), canvas.getHeight(), anchor, Graphics.VCENTER ), Graphics.TOP | Graphics.LEFT );
    }


    public static void drawString( Graphics g, String text, int x, int y, int anchor ) {
        Font font = g.getFont();
        // The string width and the font height serve as the item size when centring.
        g.drawString( text, align( x, font.stringWidth( text ), canvas.getWidth(), anchor, Graphics.HCENTER ),
                      align( y, font.getHeight(), canvas.getHeight(), anchor, Graphics.VCENTER ), Graphics.TOP | Graphics.LEFT );
    }


    public static void drawChar( Graphics g, char c, int x, int y, int anchor ) {
        Font font = g.getFont();
        g.drawChar( c, align( x, font.charWidth( c ), canvas.getWidth(), anchor, Graphics.HCENTER ),
                    align( y, font.getHeight(), canvas.getHeight(), anchor, Graphics.VCENTER ), Graphics.TOP | Graphics.LEFT );
    }


    /**
       Top or left edge of an item drawn with one of the game's anchors
     @param at : the coordinate given
     @param size : the size of the item on that axis
     @param screen : the size of the screen on that axis
     @param anchor : the anchor
     @param center : the anchor bit that centres on that axis
     */
    private static int align( int at, int size, int screen, int anchor, int center ) {
        // Without this axis's centring bit, the coordinate is taken as the left or top edge as
        // given.
        if ( ( anchor & center ) == 0 )
            return at;

        // Without LEFT the coordinate is an offset from the middle of the screen.
        if ( ( anchor & Graphics.LEFT ) == 0 )
            at += screen / 2;
        // Anchor 1 with x 0 and a width of 40 on a 176-wide screen gives 88 - 20 = 68, centred on
        // the screen. Anchor 5 with x 50 gives 30, centred on x 50.
        return at - size / 2;
    }


    // --- Text panels ---

    /**
       Breaks the paragraphs of a panel into lines that fit its width
     @param panel : the panel
     @param width : the width of the panel
     @param height : the height of the panel
     */
    public static void layoutPanel( ScrollPanel panel, int width, int height ) {
        Font font = GameScreen.mainFont;
        // The bold font keeps the face and size of the main font.
        panel.boldFont = Font.getFont( font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize() );
        panel.lines.removeAllElements();
        panel.lineHeight = font.getHeight();
        // Half a line is kept free above and below the page for the scroll marks.
        panel.pageLines = height / panel.lineHeight - 1;

        for ( int p = 0; p < panel.paragraphs.size(); p++ ) {
            String text = (String) panel.paragraphs.elementAt( p );
            String mark = "";
            // Each paragraph starts again from the main font, so only %b paragraphs are bold.
            font = GameScreen.mainFont;
            if ( text.startsWith( "%b" ) ) {
                // Each line of a bold paragraph keeps the marker, so that paint knows its font.
                mark = "%b";
                font = panel.boldFont;
                text = text.substring( 2 );
            }

            String line = "";
            int start = 0;
            while ( start < text.length() ) {
                // Words are split at single spaces, so two spaces in a row give an empty word.
                int end = text.indexOf( ' ', start );
                if ( end < 0 )
                    end = text.length();
                String word = text.substring( start, end );
                String longer = line.length() == 0 ? word : line + " " + word;

                // A word moves to a new line only when the current line already holds text, so a
                // word wider than the panel still gets a line of its own.
                if ( line.length() > 0 && font.stringWidth( longer ) > width ) {
                    panel.lines.addElement( mark + line );
                    line = word;
                }
                else
                    line = longer;
                // Skips the space. After the last word, start passes the end and the loop stops.
                start = end + 1;
            }
            // The rest of the paragraph becomes its last line, so an empty paragraph still yields
            // one empty line.
            panel.lines.addElement( mark + line );
        }
    }
}
