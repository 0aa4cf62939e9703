/*
 * Pairs an integer option with a long creation time, both fixed by the constructor and read
 * through getters.
 */
package data;

public class UserActivity {

    private int option;
    private long createDate;

    public UserActivity(int option, long createDate) {
        this.option = option;
        this.createDate = createDate;
    }

    public int getOption() {
        return option;
    }

    public long getCreateDate() {
        return createDate;
    }
}
