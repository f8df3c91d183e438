/*
 * Holds one audio track's id and language, as built from the player's track formats.
 */
package telvator;

public final class AudioTrack {
    public String id;
    public String language;

    public AudioTrack(String id, String language) {
        this.id = id;
        this.language = language;
    }
}
