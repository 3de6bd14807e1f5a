/*
 * Checks the scrolling text screens, help and about, through their panels' lines, pageLines and
 * scrollPosition fields. It also checks the difficulty screen and its stored choice, and decodes
 * the about screen's code to compare it with a known score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.Test;

public class ScreensTest {

    private static int lines( Object panel ) throws Exception {
        return ( (Vector) Phone.member( panel, "lines" ) ).size();
    }

    private static int position( Object panel ) throws Exception {
        return ( (Integer) Phone.member( panel, "scrollPosition" ) ).intValue();
    }

    /** Waits until the panel is laid out, and gives the first line shown at its end. */
    private static int lastPosition( Object panel ) throws Exception {
        // lines fills only once the game lays out the panel, after the screen opens, so this polls
        // for up to 5 s.
        for ( int i = 0; i < 100 && lines( panel ) == 0; i++ )
            Thread.sleep( 50 );
        // Example: 30 lines with 10 per page give 20, the position that shows the last line at the
        // bottom.
        return lines( panel ) - ( (Integer) Phone.member( panel, "pageLines" ) ).intValue();
    }

    @Test
    public void helpScrollsWithinItsTextAndReturnsToMenu() throws Exception {
        Phone phone = new Phone( Phone.home( "help" ) ).toMenu();
        phone.open( 3 );
        phone.waitForState( 3 );
        Object help = phone.get( "GameLogic", "help" );
        int last = lastPosition( help );
        // Needing more than one line past the first page makes a single step and the jump to the
        // end give different positions.
        assertTrue( last > 1 );
        phone.press( Phone.DOWN );
        assertEquals( 1, position( help ) );
        phone.press( Phone.RIGHT );
        phone.press( Phone.DOWN );
        // After RIGHT and then DOWN the position stays at last rather than going past it.
        assertEquals( last, position( help ) );
        phone.press( Phone.LEFT );
        phone.press( Phone.UP );
        assertEquals( 0, position( help ) );
        phone.press( Phone.SELECT );
        phone.waitForState( 1 );
        phone.quit();
    }

    @Test
    public void difficultyOpensOnCurrentAndChosenOneIsKept() throws Exception {
        File home = Phone.home( "difficulty" );
        Phone phone = new Phone( home ).toMenu();
        phone.open( 80 );
        phone.waitForState( 80 );
        // The difficulty screen opens with its cursor on index 2.
        assertEquals( 2, phone.num( "GameScreen", "menuIndex" ) );
        phone.press( Phone.SOFT_RIGHT );
        phone.waitForState( 1 );
        // Back returns to the menu with the cursor kept on the item it came from, index 5.
        assertEquals( 5, phone.num( "GameScreen", "menuIndex" ) );
        phone.press( Phone.SELECT );
        phone.waitForState( 80 );
        phone.press( Phone.RIGHT );
        phone.press( Phone.SELECT );
        phone.waitForState( 2 );
        // Cursor index 3 is stored as difficulty 2, and choosing a difficulty starts a game at
        // once.
        assertEquals( 2, phone.num( "GameLogic", "difficulty" ) );
        phone.quit();

        phone = new Phone( home ).toMenu();
        phone.open( 80 );
        phone.waitForState( 80 );
        // After the restart the screen opens on the stored choice, index 3.
        assertEquals( 3, phone.num( "GameScreen", "menuIndex" ) );
        phone.quit();
    }

    @Test
    public void aboutShowsTextAndCodeOfLastScore() throws Exception {
        Phone phone = new Phone( Phone.home( "about" ) ).toMenu();
        // A known score lets the code be read back and compared.
        phone.set( "GameScreen", "pendingScore", new Integer( 123456 ) );
        phone.open( 70 );
        phone.waitForState( 42 );
        Object about = phone.get( "GameScreen", "about" );
        int last = lastPosition( about );
        Vector text = (Vector) Phone.member( about, "paragraphs" );
        // The first paragraph is the text su1, a fixed string, then the text su2.
        assertEquals( phone.text( "su1" ) + "www.studio.example" + phone.text( "su2" ), text.elementAt( 0 ) );

        // The code: 7 bytes in the order 5 6 2 3 0 4 1, each as two hex digits, digits as g to p.
        String code = (String) text.elementAt( 1 );
        assertTrue( code, code.matches( "%b[A-P]{14}" ) );
        byte[] sn = new byte[ 7 ];
        int[] order = { 5, 6, 2, 3, 0, 4, 1 };
        for ( int i = 0; i < 7; i++ )
            sn[ order[ i ] ] = (byte) Integer.parseInt( digits( code.substring( 2 + 2 * i, 4 + 2 * i ) ), 16 );
        // 123456 is 0x01E240, so sn[0] is 0x40, sn[1] is 0xE2 and sn[2] is 0x01, low byte first.
        assertEquals( 123456, ( sn[ 0 ] & 0xff ) | ( sn[ 1 ] & 0xff ) << 8 | ( sn[ 2 ] & 0xff ) << 16 );
        CRC32 crc = new CRC32();
        crc.update( sn, 0, 5 );
        // The last two bytes hold the low 16 bits of the CRC-32 of the first five.
        assertEquals( crc.getValue() & 0xffff, ( sn[ 5 ] & 0xff ) | ( sn[ 6 ] & 0xff ) << 8 );

        phone.press( Phone.UP );
        // UP at the top keeps the position at 0.
        assertEquals( 0, position( about ) );
        phone.press( Phone.RIGHT );
        phone.press( Phone.RIGHT );
        assertEquals( last, position( about ) );
        phone.press( Phone.SELECT );
        // Leaving the about screen leads to state 40, not the menu.
        phone.waitForState( 40 );
        phone.quit();
    }

    private static String digits( String pair ) {
        StringBuffer hex = new StringBuffer();
        for ( int i = 0; i < pair.length(); i++ ) {
            char c = Character.toLowerCase( pair.charAt( i ) );
            // Maps g to p back to 0 to 9 and keeps a to f, so "gm" gives "06".
            hex.append( c >= 'g' ? (char) ( c - 'g' + '0' ) : c );
        }
        return hex.toString();
    }
}
