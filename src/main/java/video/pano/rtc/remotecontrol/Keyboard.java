/*
 * Integer codes for keyboard input: Action says whether a key went down or up, and ModifierFlag
 * says which special keys are held.
 */
package video.pano.rtc.remotecontrol;

public class Keyboard {
    static public class Action {
        static final public int NONE = 0x00;
        static final public int DOWN = 0x01;
        static final public int UP = 0x02;
    }

    /**
     * Modifier keyflags for special keys such as Control, Shift, CAPSLOCK,
     * etc.
     */
    static public class ModifierFlag {
        /**
         * Each flag is a separate bit, so flags combine with OR, e.g. CONTROL | SHIFT gives 0x03.
         */
        public static final int NONE = 0x00;
        public static final int CONTROL = 0x01;
        public static final int SHIFT = 0x02;
        public static final int COMMAND = 0x04;
        public static final int CapsLock = 0x08;
        public static final int Option = 0x10;
    }
}
