/*
 * Declares the read-only accessors every suggestion entry must expose: meal flag, id, log count,
 * labels and amount.
 */
package app.database;

public interface FoodSuggestion {
    boolean getIsMeal();

    long getId();

    int getTimesLogged();

    String getSuggestionLabel();
    String getSuggestionSubLabel();
    String getSuggestionSynonym();
    float getAmount();
}
