/*
 * Holds a text track's id and language string in two public mutable fields.
 */
package telvator;

public final class TextTrack {
    public String id;
    public String language;

    public TextTrack(String id, String language) {
        this.id = id;
        this.language = language;
    }
}
