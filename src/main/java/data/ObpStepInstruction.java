/*
 * Describes one step of a sequence: its index, a display message, a timer value, arrays of action
 * strings and button names, and an integer response. All six are fixed at construction and have no
 * setters.
 */
package data;

import java.util.Arrays;

public class ObpStepInstruction {

    private int stepIndex;
    private String displayMessage;
    private int timerValue;
    private String[] actionArray;
    private String[] buttonsNameArray;
    private int response;

    public ObpStepInstruction(int stepIndex,
                              String displayMessage, int timerValue, String[] actionsArray, String[] buttonsName, int response) {
        this.stepIndex = stepIndex;
        this.displayMessage = displayMessage;
        this.timerValue = timerValue;
        // Both arrays are stored by reference, not copied. Later changes to the caller's array, or
        // to an array returned by a getter, show up in this instance.
        this.actionArray = actionsArray;
        this.buttonsNameArray = buttonsName;
        this.response = response;
    }

    /**
     * Returns the same field as getStepIndex; the two methods are interchangeable.
     */
    public int getStepValue() {
        return stepIndex;
    }

    /**
     * This method returns the step display message.
     */
    public String getDisplayMessage() {
        return displayMessage;
    }

    /**
     * This method returns the step timer value.
     */
    public int getTimerValue() {
        return timerValue;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    /**
     * This method returns the step response.
     */
    public int getResponse() {
        return response;
    }

    public String[] getActionArray() {
        return actionArray;
    }

    public String[] getButtonsNameArray() {
        return buttonsNameArray;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each array's elements in brackets, for example [a, b], or null
        // for a null array, rather than the array's identity hash.
        return "ObpStepInstruction{" +
                "stepIndex=" + stepIndex +
                ", displayMessage='" + displayMessage + '\'' +
                ", timerValue=" + timerValue +
                ", actionArray=" + Arrays.toString(actionArray) +
                ", buttonsNameArray=" + Arrays.toString(buttonsNameArray) +
                ", response=" + response +
                '}';
    }
}
