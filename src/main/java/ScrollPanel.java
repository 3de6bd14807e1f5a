/*
 * Holds paragraphs, the lines they were wrapped into and the first line shown, and draws one page
 * of them. setText adds paragraphs; GraphicsUtil.layoutPanel then fills lines, lineHeight,
 * pageLines and boldFont, and only after that do scroll and paint work on the text. reset empties
 * both lists, so a new layout is needed afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page of text that scrolls by lines and by pages.
 * GraphicsUtil.layoutPanel breaks its paragraphs into lines.
 */
public final class ScrollPanel {

    /** First line shown. */
    public int scrollPosition;

    /** Paragraphs as set; one that begins with %b is bold. */
    Vector paragraphs = new Vector();
    /** Lines of the last layout; a line of a bold paragraph begins with %b. */
    Vector lines = new Vector();
    /** Number of lines a page holds. */
    int pageLines;
    /** Height of one line. */
    int lineHeight;
    /** Font of the bold lines. */
    Font boldFont;


    /** Empties the panel and goes back to the top. */
    public void reset() {
        paragraphs.removeAllElements();
        lines.removeAllElements();
        scrollPosition = 0;
    }


    /**
       Adds a paragraph
     @param text : the paragraph, beginning with %b to be bold
     */
    public void setText( String text ) {
        paragraphs.addElement( text );
    }


    /**
       Moves the first line shown, within the text
     @param count : the number of lines, negative to move up
     */
    public void scroll( int count ) {
        scrollPosition += count;
        // The last page may not run past the end: 30 lines with 12 per page stop at position 18.
        if ( scrollPosition > lines.size() - pageLines )
            scrollPosition = lines.size() - pageLines;
        // Text shorter than a page makes the upper bound negative; this brings the position back
        // to 0.
        if ( scrollPosition < 0 )
            scrollPosition = 0;
    }


    public void pageUp() {
        scroll( -pageLines );
    }


    public void pageDown() {
        scroll( pageLines );
    }


    /**
       Draws the page from scrollPosition in the current colour
     @param g : the graphics to draw on
     @param centered : true to centre each line
     @param arrows : true to mark where more text lies above or below
     */
    public void paint( Graphics g, boolean centered, boolean arrows ) {
        // Starting half a line down leaves room for the up mark above the first line.
        int y = lineHeight / 2;
        for ( int i = scrollPosition; i < lines.size() && i < scrollPosition + pageLines; i++ ) {
            String line = (String) lines.elementAt( i );
            if ( line.startsWith( "%b" ) ) {
                GraphicsUtil.setFont( g, boldFont );
                line = line.substring( 2 );
            }
            else
                GraphicsUtil.setFont( g, GameScreen.mainFont );
            // Anchor 1 centres each line on the screen, with x 0 as the offset from the middle.
            GraphicsUtil.drawString( g, line, 0, y, centered ? 1 : 0 );
            y += lineHeight;
        }

        if ( !arrows )
            return;

        // A small triangle at the right edge points to the hidden lines.
        int x = GameScreen.WIDTH - lineHeight / 2;
        int size = lineHeight / 4;
        if ( scrollPosition > 0 )
            g.fillTriangle( x - size, lineHeight / 2, x + size, lineHeight / 2, x, lineHeight / 2 - size );
        // After the loop, y is just below the last drawn line, where the down mark points
        // downward.
        if ( scrollPosition + pageLines < lines.size() )
            g.fillTriangle( x - size, y, x + size, y, x, y + size );
    }
}
