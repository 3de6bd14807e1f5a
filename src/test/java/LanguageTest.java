/*
 * Checks that the language picked on the first run is stored and applied after a restart. It also
 * checks that the language screen then opens on that language.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void languageChosenOnFirstRunIsKeptAfterRestart() throws Exception {
        File home = Phone.home( "language" );
        Phone phone = new Phone( home );
        // Two presses pass the splash and the intro to the language screen, state 12.
        phone.press( Phone.SELECT );
        phone.press( Phone.SELECT );
        phone.waitForState( 12 );
        // DOWN picks the second language, and SOFT_LEFT confirms it.
        phone.press( Phone.DOWN );
        phone.press( Phone.SOFT_LEFT );
        phone.waitForState( 1 );
        assertEquals( "Neues Spiel", phone.menuLabel() );
        phone.quit();

        phone = new Phone( home );
        // With a language stored, the same presses now lead straight to the menu.
        phone.press( Phone.SELECT );
        phone.press( Phone.SELECT );
        phone.waitForState( 1 );
        assertEquals( "Neues Spiel", phone.menuLabel() );
        // The menu item Language opens the screen again, on the language in use.
        phone.open( 12 );
        phone.waitForState( 12 );
        assertEquals( 1, phone.num( "GameScreen", "selectedTextIndex" ) );
        phone.quit();
    }
}
