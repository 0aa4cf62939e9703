/*
 * Holds one message as a mutable bean: an integer id, a main message, a date, a seen value and
 * four more message strings. Each of the eight fields has a getter and a setter.
 */
package data;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java serialization. Every field is an int or
 * a String, which both serialize without extra handling. No serialVersionUID is declared, so the
 * JVM computes one from the class's shape, and adding or renaming fields changes it.
 */
public class Notification implements Serializable {

    private int id;
    private String message;
    private String date;
    private String seen;
    private String messagePt;
    private String messageEs;
    private String messageFr;
    private String messageEm;

    /**
     * The no-argument constructor leaves id at 0 and every string null, for callers that fill
     * fields through the setters.
     */
    public Notification() { }
    /**
     * The four extra message strings come last in the parameter list, in the order Pt, Es, Fr, Em.
     * Swapping any of these String arguments compiles without error.
     */
    public Notification(int id, String message, String date, String seen, String messagePt, String messageEs, String messageFr, String messageEm) {
        this.id = id;
        this.message = message;
        this.date = date;
        this.seen = seen;
        this.messagePt = messagePt;
        this.messageEs = messageEs;
        this.messageFr = messageFr;
        this.messageEm = messageEm;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getMessagePt() {
        return messagePt;
    }

    public void setMessagePt(String messagePt) {
        this.messagePt = messagePt;
    }

    public String getMessageEs() {
        return messageEs;
    }

    public void setMessageEs(String messageEs) {
        this.messageEs = messageEs;
    }

    public String getMessageFr() {
        return messageFr;
    }

    public void setMessageFr(String messageFr) {
        this.messageFr = messageFr;
    }

    public String getMessageEm() {
        return messageEm;
    }

    public void setMessageEm(String messageEm) {
        this.messageEm = messageEm;
    }

    @Override
    public String toString() {
        // Lists every field. Strings are wrapped in single quotes, so an unset field from the
        // no-argument constructor shows as 'null' and the id shows as 0.
        return "Notification{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", date='" + date + '\'' +
                ", seen='" + seen + '\'' +
                ", messagePt='" + messagePt + '\'' +
                ", messageEs='" + messageEs + '\'' +
                ", messageFr='" + messageFr + '\'' +
                ", messageEm='" + messageEm + '\'' +
                '}';
    }
}
