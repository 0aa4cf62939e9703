/*
 * Holds one product's eleven text values, among them a title, a description, a name and several
 * codes. The constructor sets them once, and they are read through getters.
 */
package data;

public class Products {

    private String id;
    /**
     * Each field has a getter and none has a setter.
     */
    private String title, description, sbSku, btnInfo, fcc, oe, upc, name, distSku, code;

    /**
     * All eleven parameters are Strings, so the arguments must follow this order exactly; the
     * compiler cannot catch two swapped values.
     */
    public Products(String id, String title, String description, String sbSku, String btnInfo, String fcc, String oe, String upc, String name, String distSku, String code) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.sbSku = sbSku;
        this.btnInfo = btnInfo;
        this.fcc = fcc;
        this.oe = oe;
        this.upc = upc;
        this.name = name;
        this.distSku = distSku;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSBSku() {
        return sbSku;
    }

    public String getBtnInfo() {
        return btnInfo;
    }

    public String getName() {
        return name;
    }

    public String getUpc() {
        return upc;
    }

    public String getOe() {
        return oe;
    }

    public String getFcc() {
        return fcc;
    }

    public String getId() {
        return id;
    }

    public String getDistSku() {
        return distSku;
    }

    public String getCode() {
        return code;
    }
}
