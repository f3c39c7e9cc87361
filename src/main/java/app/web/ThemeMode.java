/*
 * Maps each UI theme to the string stored in settings.
 */
package app.web;

public enum ThemeMode {

    LIGHT("0"),
    DARK("1");

    private final String value;

    ThemeMode(String value) {
        this.value = value;
    }

    public boolean matches(String value) {
        // A null or unknown value never matches, since String.equals returns false.
        return this.value.equals(value);
    }

    @Override
    public String toString() {
        return this.value;
    }
}
