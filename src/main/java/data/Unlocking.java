package data;

/**
 * An unlocking immobilizer (type 27). proFile is stored but has no getter.
 */
public class Unlocking {

    private int id;
    private String name, fileName, proFile;

    public Unlocking(int id, String name, String fileName, String proFile) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.proFile = proFile;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }
}
