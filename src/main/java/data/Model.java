/*
 * Holds a name with its own id, a makeId and a sync value; only name and id have getters.
 */
package data;

public class Model {

    private int id;
    private String name;
    private int makeId, sync;

    public Model(int id, String name, int makeId, int sync) {
        this.id = id;
        this.name = name;
        this.makeId = makeId;
        this.sync = sync;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
