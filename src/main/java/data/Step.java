/*
 * Describes one step: an id, a display message, action names, a byte array to send, an integer
 * response and an image reference. Only id and sendValue can be replaced afterwards, through their
 * setters.
 */
package data;

import java.util.Arrays;

public class Step {

    private int id;
    private String displayMessage;
    private String actionNames;
    private byte[] sendValue;
    private int response;
    private String image;

    public Step(int id, String displayMessage, String actionNames, byte[] sendValue, int response, String image) {
        this.id = id;
        this.displayMessage = displayMessage;
        this.actionNames = actionNames;
        // The byte array is kept by reference, so changing the caller's array after construction
        // also changes what getSendValue returns.
        this.sendValue = sendValue;
        this.response = response;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getSendValue() {
        return sendValue;
    }

    public void setSendValue(byte[] sendValue) {
        this.sendValue = sendValue;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public String getActionNames() {
        return actionNames;
    }

    public int getResponse() {
        return response;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        // Arrays.toString lists the bytes as signed decimals, so a byte with all bits set prints
        // as -1 and a null array prints as null.
        return "Step{" +
                "id=" + id +
                ", displayMessage='" + displayMessage + '\'' +
                ", actionNames='" + actionNames + '\'' +
                ", sendValue=" + Arrays.toString(sendValue) +
                ", response=" + response +
                ", image='" + image + '\'' +
                '}';
    }
}
