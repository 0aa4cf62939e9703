package data;

/**
 * A line of the update screen's terminal.
 */
public class Terminal {

    private String line;

    public Terminal(String line) {
        this.line = line;
    }

    /**
     * The line itself, which the terminal list shows.
     */
    @Override
    public String toString() {
        return line;
    }
}
