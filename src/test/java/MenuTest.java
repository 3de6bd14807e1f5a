/*
 * Checks how the cursor moves over the menuItems indexes, read from GameScreen.menuIndex, and
 * which items it skips or wraps past.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    private static int cursor( Phone phone ) throws Exception {
        return phone.num( "GameScreen", "menuIndex" );
    }

    @Test
    public void cursorSkipsSeparatorsAndResumeAndWraps() throws Exception {
        Phone phone = new Phone( Phone.home( "menu" ) ).toMenu();
        // The cursor starts on index 2, New game.
        assertEquals( 2, cursor( phone ) );
        // Resume is hidden while no game runs, so up from New game wraps to Quit.
        phone.press( Phone.UP );
        assertEquals( 11, cursor( phone ) );
        phone.press( Phone.DOWN );
        assertEquals( 2, cursor( phone ) );
        // '8' moves down like DOWN: from 2 to 3, then from 3 to 5.
        phone.press( '8' );
        phone.press( '8' );
        // Past the separator after Help
        assertEquals( 5, cursor( phone ) );
        // '2' moves up like UP.
        phone.press( '2' );
        assertEquals( 3, cursor( phone ) );
        phone.press( Phone.SOFT_LEFT );
        // The item at index 3 opens state 3.
        phone.waitForState( 3 );
        phone.quit();
    }

    @Test
    public void backFromGameShowsResume() throws Exception {
        Phone phone = new Phone( Phone.home( "back" ) ).toMenu();
        phone.press( Phone.SELECT );
        phone.waitForState( 2 );
        phone.press( Phone.SOFT_RIGHT );
        phone.waitForState( 1 );
        phone.press( Phone.UP );
        // With a game running, index 1, skipped before, is now reached, and its label is the
        // resume text.
        assertEquals( 1, cursor( phone ) );
        assertEquals( phone.text( "mre" ), phone.menuLabel() );
        phone.quit();
    }
}
