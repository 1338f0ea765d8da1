/*
 * Holds a single text string, readable both as a public field and through getText.
 */
package app.challenge;

public class TitledText {
    public String text;

    public TitledText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
