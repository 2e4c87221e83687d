package sk.talberel.messenger.helpers;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Ready-made view animations shared by the screens.
 */
public class CustomAnimation {

    /**
     * An endless gentle pulse around the view's centre, used to draw the eye to a button.
     */
    public static Animation scaleAnimation() {
        // Grows to 105% around the view's centre, with the pivot at 0.5 of its own width and
        // height.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        // Each way takes 600 ms, so one full pulse is 1.2 s. It never ends on its own, so it runs
        // until cleared from the view.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }
}
