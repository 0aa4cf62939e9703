package data;

/**
 * A type button of a car: the types row's id and its description. No getter is read yet.
 */
public class ImmoTypes {

    private int id;
    private String name;

    public ImmoTypes(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
