package data;

/**
 * An unlock function of an immobilizer. typeId comes second although it is the last column read.
 */
public class UnlockingFunction {

    private String immoId, typeId, name, longName, fileName, code, btn, freq, notes, image, fcc;

    public UnlockingFunction(String immoId, String typeId, String name, String longName, String fileName,
                             String code, String btn, String freq, String notes, String image, String fcc) {
        this.immoId = immoId;
        this.typeId = typeId;
        this.name = name;
        this.longName = longName;
        this.fileName = fileName;
        this.code = code;
        this.btn = btn;
        this.freq = freq;
        this.notes = notes;
        this.image = image;
        this.fcc = fcc;
    }

    public String getImmoId() {
        return immoId;
    }

    /** The immobilizer's type (immo_types.type_id, 27 for unlocking), or null when it has none. */
    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }
}
