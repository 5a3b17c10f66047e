/*
 * The two engagement kinds: a message shown and a message opened.
 */
package dl;

public enum EngagementType {
    MSG_DISPLAY, MSG_OPEN
}
