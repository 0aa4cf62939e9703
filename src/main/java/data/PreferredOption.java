package data;

/**
 * A preferred programming option, known by its type (an immobilizer file name such as X_AK12).
 */
public class PreferredOption {

    private String type;

    public PreferredOption(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
