/*
 * Pairs a note string with an image string, both set by the constructor and exposed through
 * getters.
 */
package data;

public class CarNoteImage {

    String note;
    String image;

    public CarNoteImage(String _note, String _image){
        note = _note;
        image = _image;
    }

    public String getNote() {
        return note;
    }

    public String getImage() {
        return image;
    }
}
