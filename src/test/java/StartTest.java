/*
 * Checks a first start on an empty folder: the splash, intro and language screen follow each other
 * without key presses, and a pixel of the painted frame is read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsSplashIntroAndLanguageScreen() throws Exception {
        Phone phone = new Phone( Phone.home( "start" ) );
        // The constructor waits for isInitialized, and by then loading is at 100.
        assertEquals( 100, phone.num( "GameScreen", "loadProgress" ) );
        assertEquals( 0, phone.state() );
        phone.waitForState( 11 );
        phone.waitForState( 12 );
        // The phone shows the frame that the game thread painted: the language screen.
        Thread.sleep( 200 );
        assertEquals( 0x666699, phone.pixel( 0, 0 ) );
        phone.quit();
    }
}
