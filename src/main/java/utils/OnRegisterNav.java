package utils;

/**
 * Lets the registration pages tell RegisterNavFragment which page to show and which pages are answered.
 */
public interface OnRegisterNav {

    void pageSelect(int page);

    void pageAnswered(int page);

    void pageUnAnswered(int page);
}
