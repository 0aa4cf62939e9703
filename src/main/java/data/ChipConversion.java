/*
 * Holds one chip conversion as read from its row. The constructor sets every field once, and six
 * of the eight fields have getters.
 */
package data;

/**
 * A chip_conversion row. mode and desc are stored but have no getter.
 */
public class ChipConversion {

    private int id;
    private String type, mode, action, name, desc, intro, successMessage;

    /**
     * Arguments follow the field order, so a caller passing columns by position must match it: id,
     * type, mode, action, name, desc, intro, successMessage.
     */
    public ChipConversion(int id, String type, String mode, String action, String name, String desc,
                          String intro, String successMessage) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.action = action;
        this.name = name;
        this.desc = desc;
        this.intro = intro;
        this.successMessage = successMessage;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public String getSuccessMessage() {
        return successMessage;
    }
}
