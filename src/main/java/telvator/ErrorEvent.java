/*
 * Carries one playback error: its code, player index and message. Code and index are -1 and the
 * message is empty until set.
 */
package telvator;

public final class ErrorEvent {
    public int code;
    public int playerIndex;
    public String message;

    public ErrorEvent() {
        this.code = -1;
        this.playerIndex = -1;
        this.message = "";
    }
}
