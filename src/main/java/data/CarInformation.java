package data;

/**
 * Holds one question and answer pair. getcQ returns the question and getcA returns the answer, and
 * neither can change after construction.
 */
public class CarInformation {
    private String question;
    private String answer;

    public CarInformation(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getcQ() {
        return question;
    }

    public String getcA() {
        return answer;
    }
}
