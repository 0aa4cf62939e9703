/*
 * Holds one year entry as text, with its own id, a modelId link, a sync value and an obp value,
 * all fixed at construction.
 */
package data;

public class Year {

    private String year;
    private int id, modelId, sync, obp;

    public Year(int id, int modelId, String year, int sync, int hasObp) {
        this.id = id;
        this.modelId = modelId;
        this.year = year;
        this.sync = sync;
        // The constructor parameter hasObp is stored in the obp field and read back through
        // getObp.
        this.obp = hasObp;
    }

    public String getYear() {
        return year;
    }

    public int getId() {
        return id;
    }

    public int getModelId() {
        return modelId;
    }

    public int getSync() {
        return sync;
    }

    public int getObp() {
        return obp;
    }

}
