/*
 * Checks the sound and vibrate menu toggles. Each test flips a toggle, checks its effect, then
 * restarts on the same folder and checks that the choice was kept. Music is read from the player
 * that SoundPlayer holds as playing, and vibration from the phone's vibrate counter.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class SoundTest {

    /** The state of the player that plays, 0 for none. */
    private static int music( Phone phone ) throws Exception {
        Object player = Phone.member( phone.get( "GameScreen", "soundPlayer" ), "playing" );
        Class type = phone.loader.loadClass( "javax.microedition.media.Player" );
        // MMAPI's getState gives 400 for a started player; with no player this gives 0.
        return player == null ? 0 : ( (Integer) type.getMethod( "getState", new Class[ 0 ] ).invoke( player, new Object[ 0 ] ) ).intValue();
    }

    private static void waitForMusic( Phone phone, int state ) throws Exception {
        for ( int i = 0; i < 100 && music( phone ) != state; i++ )
            Thread.sleep( 50 );
        assertEquals( state, music( phone ) );
    }

    private static String label( Phone phone, String key, String value ) throws Exception {
        // A toggle's label is the item text and the on or off text, joined by a space.
        return phone.text( key ) + " " + phone.text( value );
    }

    @Test
    public void soundToggleStopsAndRestartsTitleMusicAndIsKept() throws Exception {
        File home = Phone.home( "sound" );
        Phone phone = new Phone( home ).toMenu();
        // The title music plays in the menu.
        waitForMusic( phone, 400 );
        phone.open( 10 );
        // Opening the item toggles it: sound is now off, the label says so and no player is left.
        assertEquals( label( phone, "mso", "off" ), phone.menuLabel() );
        assertEquals( 0, music( phone ) );
        phone.press( Phone.SELECT );
        // Turning the sound back on restarts the title music.
        assertEquals( label( phone, "mso", "on" ), phone.menuLabel() );
        waitForMusic( phone, 400 );
        // Turned off again before quitting, so the restart must find off stored.
        phone.press( Phone.SELECT );
        phone.quit();

        phone = new Phone( home ).toMenu();
        phone.moveTo( 10 );
        assertEquals( 0, music( phone ) );
        assertEquals( label( phone, "mso", "off" ), phone.menuLabel() );
        phone.quit();
    }

    @Test
    public void vibrateToggleDecidesWhetherLostLifeVibratesAndIsKept() throws Exception {
        Phone phone = GameTest.newGame( "vibrate" );
        GameTest.miss( phone );
        // The lost life made one vibrate call, counted by the phone's spy device.
        assertEquals( 1, phone.vibrations );
        phone.hold( false );
        phone.press( Phone.SOFT_RIGHT );
        phone.waitForState( 1 );
        phone.open( 15 );
        assertEquals( label( phone, "mvi", "off" ), phone.menuLabel() );
        // Item 4 returns to the running game.
        phone.open( 4 );
        phone.waitForState( 2 );
        phone.hold( true );
        GameTest.miss( phone );
        // With vibration off, the second lost life adds no call.
        assertEquals( 1, phone.vibrations );
        phone.quit();

        // home would empty the folder, so the restart builds the File directly to keep the
        // records.
        phone = new Phone( new File( "target/phones/vibrate" ) ).toMenu();
        phone.moveTo( 15 );
        assertEquals( label( phone, "mvi", "off" ), phone.menuLabel() );
        phone.quit();
    }
}
