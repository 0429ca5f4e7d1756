/*
 * Shows a non-cancelable guide window whose image bounces in shortly after setup and that
 * dismisses itself when the animation ends. setWindowId builds the whole view. A delayed task
 * reveals the image layout and starts the animation, the animation listener then hides the layout
 * and dismisses, and a touch anywhere on the view dismisses early. Whichever way the window
 * closes, a state listener turns off the guide's first-show setting in ReaderSettings.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nornenex.account.R;
import com.nornenex.app.ui.OnWindowStateChangedListener;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;

public class WindowMenuSettingGuide extends WindowBase {
    public WindowMenuSettingGuide(Context context) {
        super(context);
        // The context is kept because setWindowId later loads the exit animation from it.
        this.context2 = context;
    }

    public WindowMenuSettingGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context2 = context;
    }

    public WindowMenuSettingGuide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context2 = context;
    }




    @Override
    public void setWindowId(final int windowId){
        final Context context = this.context2;
        final WindowMenuSettingGuide window = this;
        Logger.log(logger, "-----------initWindow------------");
        super.setWindowId(windowId);
        setNotCancelable();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.read_menu_settting_guide_layout, null);
        final FrameLayout imgLayout = (FrameLayout) view.findViewById(R.id.read_guide_img_layout);
        final ImageView img = (ImageView) view.findViewById(R.id.img);
        final Animation exitAnim = AnimationUtils.loadAnimation(context, R.anim.read_guide_exit);
        exitAnim.setInterpolator(new BounceInterpolator());
        // The image layout is left as inflated for 500 ms; only then is it made visible and the
        // animation started, so a touch during that delay dismisses before anything animates.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgLayout.setVisibility(View.VISIBLE);
                img.startAnimation(exitAnim);
            }
        },500l);
        // Attaching the listener after the post still works, because this runs synchronously and
        // the delayed task cannot start the animation before it.
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgLayout.setVisibility(View.GONE);
                window.dismiss();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch action dismisses at once, without waiting for the animation; returning
                // false leaves the event to the view's own handling.
                window.dismiss();
                return false;
            }
        });
        onWindowStateChangedListener = new OnWindowStateChangedListener() {
            @Override
            public void onWindowShow(int windowId) {

            }

            // However the window closes, the guide's first-show flag is cleared, so it shows once.
            // The listener then clears itself, so this reset runs once per listener.
            @Override
            public void onWindowDismiss(int windowId) {
                ReaderSettings.getInstance().setSettingMenuGuideFirstShow(false);
                window.onWindowStateChangedListener = null;
            }
        };
        setBottomBarView(view);
    }




    private Context context2;
    /**
     * Shared by all instances; it gives Logger the class's simple name as tag and level 0.
     */
    private static final Logger.LogConfig logger = new Logger.LogConfig() {
        @Override
        public String tag() { return WindowMenuSettingGuide.class.getSimpleName(); }

        @Override
        public int logLevel() {
            return 0;
        }
    } ;
}
