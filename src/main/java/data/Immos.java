/*
 * Holds one row of eight values, three text fields and five integers, including two ids, a car id,
 * a points count and a sync value. The constructor sets all eight, and there are no setters.
 */
package data;

public class Immos {

    private int id;
    private String name, fName;
    private int immosId, sync, carId, points;
    private String mdbFile;

    /**
     * The parameter order (id, immosId, carId, points, sync, name, fName, mdbFile) differs from
     * the field declaration order. Positional calls must follow this list, because the four int
     * arguments can be swapped without a compile error.
     */
    public Immos(int id, int immosId, int carId, int points, int sync, String name, String fName, String mdbFile) {
        this.id = id;
        this.name = name;
        this.fName = fName;
        this.immosId = immosId;
        this.sync = sync;
        this.carId = carId;
        this.points = points;
        this.mdbFile = mdbFile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getfName() {
        return fName;
    }

    public int getImmosId() {
        return immosId;
    }

    public int getPoints() {
        return points;
    }

    public String getMdbFile() {
        return mdbFile;
    }

    @Override
    public String toString() {
        // sync and carId have no getters, so this is the only member that exposes them. Text
        // fields are wrapped in single quotes, so a null one prints as 'null'.
        return "Immos{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", fName='" + fName + '\'' +
                ", immosId=" + immosId +
                ", sync=" + sync +
                ", carId=" + carId +
                ", points=" + points +
                ", mdbFile='" + mdbFile + '\'' +
                '}';
    }
}
