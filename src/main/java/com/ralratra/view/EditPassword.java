/*
 * Provides a single-line password field whose right-hand icon toggles between hidden and visible
 * text when tapped. initialize registers the view as its own touch listener and sets the hidden
 * password input type with the matching icon. onTouch checks where a finger lifts; a lift over the
 * icon area swaps the input type, and setRightDrawable picks the icon for the new type. The input
 * type is saved through the nested SavedState parcel and restored together with the icon, so the
 * chosen visibility survives state restoration. Any input type other than plain text password is
 * treated as visible when choosing the icon.
 */
package com.ralratra.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralratra.R;

public class EditPassword extends AppCompatEditText implements View.OnTouchListener {

    /**
     * Index into getCompoundDrawables, whose order is left, top, right, bottom.
     */
    private final int RIGHT_DRAWABLE_INDEX = 2;

    public EditPassword(Context context) {
        super(context);
        initialize();
    }

    public EditPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditPassword(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState savedState = new SavedState(superState);
        // Only the input type is added on top of the parent's saved state.
        savedState.inputType = this.getInputType();

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is handed to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            this.setInputType(savedState.inputType);
            // The icon is not saved; it is derived again from the restored input type.
            this.setRightDrawable(savedState.inputType);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean success = false;

        // Tapping the right drawable toggles password visibility
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The hit area ignores padding: with width 500 and an icon 48 wide, a lift at x of 452
            // or more toggles.
            if (motionEvent.getX() >= (this.getWidth() - this.getCompoundDrawables()[RIGHT_DRAWABLE_INDEX].getBounds().width())) {
                final int prevInputType = this.getInputType();
                // Only an exact text-password type switches to visible; every other type,
                // including visible, switches back to hidden.
                final int newInputType = (prevInputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                this.setInputType(newInputType);
                this.setRightDrawable(newInputType);
                success = true;
            }
        }

        // Returns true only when the toggle happened, so other touches continue to the normal text
        // editing handling.
        return success;
    }

    private void initialize() {
        this.setOnTouchListener(this);
        this.setMaxLines(1);
        // The initial hidden type matches the hidden icon set on the next line, keeping icon and
        // state in step.
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
    }

    private void setRightDrawable(int inputType) {
        // Maps the plain hidden type to the hidden icon and every other type to the visible icon.
        int drawableResId = (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? R.drawable.password_invisible : R.drawable.password_visible);
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);
    }

    /**
     * Parcelable state that carries the input type alongside the parent's saved state.
     */
    static class SavedState extends BaseSavedState {

        int inputType;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads the int after the parent's fields, in the same order writeToParcel writes
            // them; changing one order without the other corrupts restoration.
            this.inputType = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.inputType);
        }

        /**
         * Used by Android to rebuild SavedState from a parcel through the private constructor.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
