/*
 * Helpers with no state that start short view animations: a scale effect that shrinks back to
 * normal size, and a background flash from white to black.
 */
package com.pelnotix.picsure.guiElements;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class Animations {

    public void playScaleAnimation(View button, float scale){
        // Scales from the given factor back to normal size on both axes, around the view's centre;
        // with 1.6 the view starts at 160% and shrinks to 100%.
        Animation scaleAnimation = new ScaleAnimation(
                scale, 1, scale, 1,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        // Keeps the end state, normal size, after the 500 ms run.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(500);

        button.startAnimation(scaleAnimation);
    }

    public void startFlashAnimation(View layout){
        Drawable[] colorArray = {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLACK)};
        TransitionDrawable flashCircleAnimation = new TransitionDrawable(colorArray);

        // Replaces the layout's background, which fades from white to black over 300 ms and stays
        // black afterwards.
        layout.setBackground(flashCircleAnimation);
        flashCircleAnimation.startTransition(300);
    }
}
