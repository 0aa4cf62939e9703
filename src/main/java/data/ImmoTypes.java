package data;

/**
 * A type button of a car: the types row's id and its description.
 */
public class ImmoTypes {

    private int id;
    private String name;

    public ImmoTypes(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
