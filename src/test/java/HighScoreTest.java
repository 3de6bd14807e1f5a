/*
 * Checks the ranking rules of HighScoreTable directly, then whole game-over paths through Phone. A
 * score that ranks leads to name entry in state 41 and is stored; a low one goes straight to state
 * 40. The second test restarts on the same folder to read the stored table back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void rankingKeepsTiesBelowAndDropsLastRowOfFullTable() {
        // Outside the phone there is no record store, and the table starts empty.
        HighScoreTable table = new HighScoreTable( "none", 3 );
        // On an empty table any score, even 0, takes the first row.
        assertEquals( 1, table.rankOf( 0 ) );
        table.add( "A", 50 );
        table.add( "B", 30 );
        // C ties A at 50 and is placed below it, in row 2.
        table.add( "C", 50 );
        assertEquals( "C", table.name( 2 ) );
        // 30 equals the last row of the full table and gets 0, no rank. 31 beats it and would take
        // row 3.
        assertEquals( 0, table.rankOf( 30 ) );
        assertEquals( 3, table.rankOf( 31 ) );
        // D with 40 lands in row 3 and B, the last row, is dropped, so the count stays 3.
        table.add( "D", 40 );
        assertEquals( 3, table.count() );
        assertEquals( "D", table.name( 3 ) );
        assertEquals( "40", table.scoreText( 3 ) );
    }

    /** Ends a running game with one life left and the given score. */
    private static void endGame( Phone phone, int points ) throws Exception {
        phone.set( "GameLogic", "lives", new Integer( 1 ) );
        phone.set( "GameLogic", "score", new Integer( points ) );
        // Missing with one life left ends the game. Releasing the hold lets the loop reach the
        // game-over screens.
        GameTest.miss( phone );
        phone.hold( false );
    }

    @Test
    public void highScoreGoesThroughNameEntryAndIsKept() throws Exception {
        File home = Phone.home( "highscore" );
        Phone phone = GameTest.newGame( "highscore" );
        endGame( phone, 1500 );
        phone.waitForState( 41 );
        // The last name "GAME_" is the prefill: G becomes H, and A becomes B.
        phone.press( Phone.UP );
        phone.press( Phone.RIGHT );
        phone.press( Phone.UP );
        phone.press( Phone.SOFT_LEFT );
        phone.waitForState( 40 );
        assertEquals( 0, phone.num( "GameScreen", "scoreMark" ) );
        phone.press( Phone.SOFT_RIGHT );
        phone.waitForState( 1 );
        phone.quit();

        phone = new Phone( home );
        Object table = phone.get( "GameScreen", "score" );
        assertEquals( "HBME_", table.getClass().getMethod( "name", new Class[] { int.class } ).invoke( table, new Object[] { new Integer( 1 ) } ) );
        // A count of 10 after one score was added shows the table already held rows before this
        // game.
        assertEquals( new Integer( 10 ), table.getClass().getMethod( "count", new Class[ 0 ] ).invoke( table, new Object[ 0 ] ) );
        phone.quit();
    }

    @Test
    public void lowScoreSkipsNameEntry() throws Exception {
        Phone phone = GameTest.newGame( "lowscore" );
        endGame( phone, 50 );
        // 50 does not rank, so name entry is skipped, and the ended game can no longer be resumed.
        phone.waitForState( 40 );
        assertEquals( 0, phone.num( "GameScreen", "canResume" ) );
        phone.quit();
    }
}
