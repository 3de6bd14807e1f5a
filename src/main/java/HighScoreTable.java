/*
 * Keeps up to size names and scores in parallel arrays, best first, and stores them in a record
 * store of their own. The record is an int row count followed by that many pairs of a UTF name and
 * an int score; save writes it and the constructor reads it back. add finds the place with rankOf
 * and shifts the lower rows down, so the order holds without a sort.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The best scores with their names, best first, kept in a record store.
 */
public final class HighScoreTable {

    /** Name of the record store. */
    private final String recordName;
    /** Names and scores of the rows, best first. */
    private final String[] names;
    private final int[] scores;
    /** Number of rows. */
    private int rows;


    /**
       Reads the table from its record store
     @param recordName : the name of the record store
     @param size : the number of rows at most
     */
    public HighScoreTable( String recordName, int size ) {
        this.recordName = recordName;
        names = new String[ size ];
        scores = new int[ size ];

        byte[] data = GraphicsUtil.loadRecord( recordName );
        if ( data == null )
            return;

        // Rows that were read stay when the record ends early.
        try {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
            int count = in.readInt();
            // A count above size is clipped, so only the first size rows are read.
            while ( rows < count && rows < size ) {
                names[ rows ] = in.readUTF();
                scores[ rows ] = in.readInt();
                rows++;
            }
        }
        catch ( Exception e ) { }
    }


    /** Writes the table to its record store. */
    public void save() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( stream );
            out.writeInt( rows );
            for ( int i = 0; i < rows; i++ ) {
                out.writeUTF( names[ i ] );
                out.writeInt( scores[ i ] );
            }
            GraphicsUtil.saveRecord( recordName, stream.toByteArray() );
        }
        catch ( Exception e ) { }
    }


    /** The number of rows. */
    public int count() {
        return rows;
    }


    /**
       The place that a new score would take
     @param points : the score
     @return the rank, 1 for the best, or 0 when the score does not enter the table
     */
    public int rankOf( int points ) {
        // A score equal to a row goes below it.
        int rank = 1;
        // Scores 500, 300, 300 and 300 points give rank 4, since equal scores stay above. With
        // size 3 that is past the end, and 0 is returned.
        while ( rank <= rows && scores[ rank - 1 ] >= points )
            rank++;
        return rank > names.length ? 0 : rank;
    }


    /**
       Puts a row in its place; past the last row it drops out
     @param name : the name
     @param points : the score
     */
    public void add( String name, int points ) {
        int rank = rankOf( points );
        if ( rank == 0 )
            return;

        // When the table is full, rows stays the same and the shift below overwrites the last row,
        // which drops out.
        if ( rows < names.length )
            rows++;
        for ( int i = rows - 1; i >= rank; i-- ) {
            names[ i ] = names[ i - 1 ];
            scores[ i ] = scores[ i - 1 ];
        }
        names[ rank - 1 ] = name;
        scores[ rank - 1 ] = points;
    }


    /**
       The name of a row
     @param rank : the row, 1 for the best
     */
    public String name( int rank ) {
        // rank runs from 1 to count(), while the arrays are zero-based.
        return names[ rank - 1 ];
    }


    /**
       The score of a row in digits
     @param rank : the row, 1 for the best
     */
    public String scoreText( int rank ) {
        return String.valueOf( scores[ rank - 1 ] );
    }
}
