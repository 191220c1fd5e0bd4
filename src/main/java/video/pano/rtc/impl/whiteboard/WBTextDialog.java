/*
 * Builds a title-less dialog whose only content is an EditText from createEditText. The dialog is
 * pinned top-start at the given screen coordinates, with the soft keyboard kept visible. The
 * caller's WBTextObject is mutated in place: the constructor writes the position and getTextObject
 * writes the current text.
 */
package video.pano.rtc.impl.whiteboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * A text input dialog at a screen position, styled from the text's format. getTextObject returns
 * the text with the entered string and the dialog's screen position.
 */
public class WBTextDialog extends Dialog {
    private final WBTextObject mTextObject;
    private final EditText mEditText;

    public WBTextDialog(Context context, int screenX, int screenY, WBTextObject textObject) {
        super(context);
        mTextObject = textObject;
        mTextObject.x = screenX;
        mTextObject.y = screenY;
        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEditText = createEditText(context, textObject);
        setContentView(mEditText);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // With TOP|START gravity, params.x and params.y below are offsets from the screen's
        // top-left corner rather than from its centre.
        window.setGravity(Gravity.TOP | Gravity.START);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = screenX;
        params.y = screenY;
        window.setAttributes(params);
    }

    public WBTextObject getTextObject() {
        mTextObject.text = mEditText.getText().toString();
        return mTextObject;
    }

    /**
     * An EditText holding the object's text, sized, styled and coloured by its format.
     */
    static EditText createEditText(Context context, WBTextObject textObject) {
        WBTextFormat format = textObject.format;
        EditText editText = new EditText(context);
        editText.setText(textObject.text);
        // fontSize is used as raw pixels, not scaled sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, format.fontSize);
        editText.setTypeface(Typeface.DEFAULT, format.fontStyle);
        // Components in 0..1 are scaled to 0..255 and rounded; red 0.5 gives Math.round(127.5) =
        // 128, and alpha 1 gives 255.
        editText.setTextColor(Color.argb(Math.round(format.alpha * 255), Math.round(format.red * 255),
                Math.round(format.green * 255), Math.round(format.blue * 255)));
        return editText;
    }
}
