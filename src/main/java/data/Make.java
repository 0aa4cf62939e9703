/*
 * Holds a name with an integer id and a sync value; sync is stored but has no getter.
 */
package data;

public class Make {

    private String name;
    private int id, sync;

    public Make(String name, int id, int sync) {
        this.name = name;
        this.id = id;
        this.sync = sync;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
