package model;

/**
 * One choice of a list: its code and its text.
 */
public final class Choice {

    public final int code;
    public final String text;

    public Choice(int code, String text) {
        this.code = code;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
