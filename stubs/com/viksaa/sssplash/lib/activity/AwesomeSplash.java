// Stand-in for the splash screen library, which no registry here serves: an activity that shows
// a background, a logo and a title one animation after another, then hands over.
package com.viksaa.sssplash.lib.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

/**
 * Fades the background in, then plays the logo's animation, then the title's, each for its
 * configured duration, and then calls animationsFinished.
 */
public abstract class AwesomeSplash extends AppCompatActivity {

    /** Fills in the look of the splash; called from onCreate before anything is shown. */
    public abstract void initSplash(ConfigSplash configSplash);

    /** Called on the main thread once the title's animation has ended. */
    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigSplash config = new ConfigSplash();
        initSplash(config);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
        final ImageView logo = new ImageView(this);
        logo.setImageResource(config.getLogoSplash());
        logo.setVisibility(View.INVISIBLE);
        root.addView(logo);
        final TextView title = new TextView(this);
        title.setText(config.getTitleSplash());
        title.setTextSize(config.getTitleTextSize());
        title.setVisibility(View.INVISIBLE);
        root.addView(title);
        setContentView(root);

        play(root, Techniques.FadeIn, config.getAnimCircularRevealDuration(), new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                play(logo, config.getAnimLogoSplashTechnique(), config.getAnimLogoSplashDuration(), new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        play(title, config.getAnimTitleTechnique(), config.getAnimTitleDuration(), new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                animationsFinished();
                            }
                        });
                    }
                });
            }
        });
    }

    private static void play(View view, Techniques technique, long duration, YoYo.AnimatorCallback onEnd) {
        view.setVisibility(View.VISIBLE);
        YoYo.with(technique).duration(duration).onEnd(onEnd).playOn(view);
    }
}
