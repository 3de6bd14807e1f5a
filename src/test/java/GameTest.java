/*
 * Drives whole games through Phone. newGame enters play and freezes the loop. dropOnto places a
 * single drop and lets the loop run only until the game has consumed it. The tests then read
 * score, level, lives and plank position back from GameLogic. Each test ends with quit, so the
 * game thread finishes before the next phone starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTest {

    /** Starts a new game from the menu, holding its frames. */
    static Phone newGame( String name ) throws Exception {
        Phone phone = new Phone( Phone.home( name ) ).toMenu();
        phone.press( Phone.SELECT );
        // State 2 is the running game. Holding it right after means fields can be set without the
        // loop racing them.
        phone.waitForState( 2 );
        phone.hold( true );
        // No drop falls by itself during the test.
        phone.set( "GameLogic", "nextDropTime", new Long( Long.MAX_VALUE / 2 ) );
        return phone;
    }

    /** Puts one drop at x, a pixel above the given height, and lets one frame pass. */
    static void dropOnto( Phone phone, int x, int bottom ) throws Exception {
        ( (int[]) phone.get( "GameLogic", "dropX" ) )[ 0 ] = x;
        ( (int[]) phone.get( "GameLogic", "dropY" ) )[ 0 ] = bottom - 10 - 1;
        // Setting the count last means the loop sees a drop only once its coordinates are in
        // place.
        phone.set( "GameLogic", "drops", new Integer( 1 ) );
        phone.hold( false );
        // The drop counts as handled once drops is back to 0, whether it was caught or missed.
        phone.waitFor( "GameLogic", "drops", 0 );
        phone.hold( true );
    }

    static void miss( Phone phone ) throws Exception {
        // At x 0 and the water line the drop misses the plank, as the lives check in the first
        // test shows.
        dropOnto( phone, 0, phone.num( "GameLogic", "waterY" ) );
    }

    @Test
    public void caughtDropScoresAndRaisesLevelAndMissedDropCostsLife() throws Exception {
        Phone phone = newGame( "catch" );
        assertEquals( 3, phone.num( "GameLogic", "lives" ) );
        // With 9 catches preset, the single catch that follows is expected to bring the score to
        // 10 and the level to 2.
        phone.set( "GameLogic", "caught", new Integer( 9 ) );
        // Five pixels into the plank and six above the water puts the drop on the plank.
        dropOnto( phone, phone.num( "GameLogic", "plankX" ) + 5, phone.num( "GameLogic", "waterY" ) - 6 );
        assertEquals( 10, phone.num( "GameLogic", "score" ) );
        assertEquals( 2, phone.num( "GameLogic", "level" ) );
        miss( phone );
        assertEquals( 2, phone.num( "GameLogic", "lives" ) );
        assertEquals( 10, phone.num( "GameLogic", "score" ) );
        phone.quit();
    }

    @Test
    public void plankMovesWithKeysAndStaysOnScreen() throws Exception {
        Phone phone = newGame( "plank" );
        int x = phone.num( "GameLogic", "plankX" );
        phone.press( '4' );
        // One press of '4' moves the plank 6 pixels left.
        assertEquals( x - 6, phone.num( "GameLogic", "plankX" ) );
        // Twenty presses end at 0, not below, so the plank stops at the left edge.
        for ( int i = 0; i < 20; i++ )
            phone.press( Phone.LEFT );
        assertEquals( 0, phone.num( "GameLogic", "plankX" ) );
        phone.quit();
    }

    @Test
    public void backAndHidingKeepTheGameForResume() throws Exception {
        Phone phone = newGame( "resume" );
        miss( phone );
        phone.hold( false );
        // Back leaves the game for the menu. UP then puts the cursor on the resume item, and
        // SELECT returns to the same game with its lives kept.
        phone.press( Phone.SOFT_RIGHT );
        phone.waitForState( 1 );
        phone.press( Phone.UP );
        phone.press( Phone.SELECT );
        phone.waitForState( 2 );
        assertEquals( 2, phone.num( "GameLogic", "lives" ) );

        // Hidden and shown again, the game waits in the menu.
        Object screen = phone.get( "GameScreen", "instance" );
        // These are the calls the phone makes when the screen is hidden and shown again.
        screen.getClass().getMethod( "hideNotify", new Class[ 0 ] ).invoke( screen, new Object[ 0 ] );
        screen.getClass().getMethod( "showNotify", new Class[ 0 ] ).invoke( screen, new Object[ 0 ] );
        phone.waitForState( 1 );
        assertEquals( phone.text( "mre" ), phone.menuLabel() );
        phone.press( Phone.SELECT );
        phone.waitForState( 2 );
        assertEquals( 2, phone.num( "GameLogic", "lives" ) );
        phone.quit();
    }
}
