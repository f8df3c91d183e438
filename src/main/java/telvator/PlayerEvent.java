/*
 * Carries one player event: a type code, player index, three float values and a message. Each
 * starts as -1, or "-1" for the message, until set.
 */
package telvator;

public final class PlayerEvent {
    public int type;
    public int playerIndex;
    public float value1;
    public float value2;
    public float value3;
    public String message;

    public PlayerEvent() {
        this.type = -1;
        this.playerIndex = -1;
        this.value1 = -1.0f;
        this.value2 = -1.0f;
        this.value3 = -1.0f;
        this.message = "-1";
    }
}
