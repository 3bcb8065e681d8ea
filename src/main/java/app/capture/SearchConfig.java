/*
 * Turns a search mode into a level and three stage flags. The level is the number of matcher
 * reports CaptureSession waits for. Every mode except SENSOR enables global. local is on for the
 * two LOCAL modes and following for the two FOLLOWING modes, and each enabled flag raises the
 * level by one.
 */
package app.capture;

public class SearchConfig {

    public final Mode mode;
    public int level;
    public boolean global;
    public boolean local;
    public boolean following;

    public static enum Mode {
        SENSOR,
        GLOBAL,
        LOCAL,
        GLOBAL_FOLLOWING,
        LOCAL_FOLLOWING
    }

    public SearchConfig(Mode mode) {
        this.mode = mode;
        // There is no default branch; a null mode throws NullPointerException from the switch.
        switch (mode) {
            case SENSOR:
                this.level = 0;
                this.global = (false);
                this.local = (false);
                this.following = (false);
                break;
            case GLOBAL:
                this.level = (1);
                this.global = (true);
                this.local = (false);
                this.following = (false);
                break;
            case LOCAL:
                this.level = (2);
                this.global = (true);
                this.local = (true);
                this.following = (false);
                break;
            case GLOBAL_FOLLOWING:
                this.level = (2);
                this.global = (true);
                this.local = (false);
                this.following = (true);
                break;
            case LOCAL_FOLLOWING:
                this.level = (3);
                this.global = (true);
                this.local = (true);
                this.following = (true);
                break;
        }

    }

    public Mode getMode() {
        return mode;
    }
}
