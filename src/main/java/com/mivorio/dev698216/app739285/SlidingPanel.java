/*
 * Provides a LinearLayout that reads an animation duration from its XML attributes and loads a
 * fade animation when inflated. It also holds a listener that hides the panel once an animation it
 * is attached to ends. SavedState carries one int through a parcel when view state is saved and
 * restored.
 */
package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Setting GONE both hides the panel and removes it from layout, so attaching this listener
     * makes the panel vanish when its animation finishes.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation anim) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation anim) {
        }

        @Override
        public final void onAnimationStart(Animation anim) {
        }
    };


    static class SavedState extends BaseSavedState {
        int savedValue;

        SavedState(Parcel source) {
            super(source);
            // Fields must be read in the same order writeToParcel writes them: the superclass
            // state first, then savedValue.
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        /**
         * CREATOR is the static field the platform looks up to rebuild SavedState objects from a
         * parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
