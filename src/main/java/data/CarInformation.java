package data;

/**
 * Holds one question and answer pair, neither of which can change after construction.
 */
public class CarInformation {
    private String question;
    private String answer;

    public CarInformation(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
