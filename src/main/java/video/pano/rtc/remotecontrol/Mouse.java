/*
 * Integer codes that describe a mouse input event: which kind of event it is and which buttons
 * take part in it.
 */
package video.pano.rtc.remotecontrol;

public class Mouse {
    /**
     * The mouse event type.
     */
    static public class Event {
        /**
         * Event codes are plain sequential values rather than bits, so they are compared rather
         * than combined.
         */
        static final public int NONE = 0;
        static final public int CLICK = 1;
        static final public int DOUBLE_CLICK = 2;
        static final public int TRIPLE_CLICK = 3;
        static final public int MOVE = 4;
        static final public int SCROLL = 5;
        static final public int SCALE = 6;
        static final public int DRAG = 7;

        static final public int END = 15;
    }

    /**
     * The mouse event button type.
     */
    static public class Button {
        /**
         * Button values are separate bits, so several can be OR-ed together, e.g. LEFT | MIDDLE
         * gives 0x05.
         */
        static final public int NONE = 0x00;
        static final public int LEFT = 0x01;
        static final public int RIGHT = 0x02;
        static final public int MIDDLE = 0x04;
    }
}
