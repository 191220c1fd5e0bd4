/*
 * Shows the same styled EditText as WBTextDialog inside a wrap-content, focusable PopupWindow. The
 * WBTextObject is updated in place: the constructor stores the raw offsets, and the four-argument
 * showAsDropDown replaces them with the anchor's screen position plus the offsets. getTextObject
 * copies in the typed text.
 */
package video.pano.rtc.impl.whiteboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * A focusable text input popup, styled like WBTextDialog. x, y is its offset from the anchor
 * view; once shown, getTextObject returns the text with the entered string and the popup's
 * screen position.
 */
public class WBTextPopup extends PopupWindow {
    private final WBTextObject mTextObject;
    private final EditText mEditText;

    public WBTextPopup(Context context, int x, int y, WBTextObject textObject) {
        super(context);
        mTextObject = textObject;
        mTextObject.x = x;
        mTextObject.y = y;
        mEditText = WBTextDialog.createEditText(context, textObject);
        setContentView(mEditText);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the EditText can take keyboard input.
        setFocusable(true);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // An anchor at screen (50, 200) with offsets (10, 20) stores (60, 220). Only this
        // four-argument overload updates the position.
        mTextObject.x = location[0] + xoff;
        mTextObject.y = location[1] + yoff;
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public WBTextObject getTextObject() {
        mTextObject.text = mEditText.getText().toString();
        return mTextObject;
    }
}
