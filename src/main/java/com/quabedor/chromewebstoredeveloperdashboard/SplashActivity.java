package com.quabedor.chromewebstoredeveloperdashboard;

import android.content.Intent;

import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

/**
 * Launch splash screen that moves on to MainActivity once its animations end.
 */
public class SplashActivity extends AwesomeSplash {
    @Override
    public void initSplash(ConfigSplash configSplash) {

        // Customize Circular Reveal
        configSplash.setBackgroundColor(R.color.colorPrimary);
        configSplash.setAnimCircularRevealDuration(350); //int ms
        // reveal origin flags of the splash library
        configSplash.setRevealFlagX(3);
        configSplash.setRevealFlagY(1);

        // Customize Logo
        configSplash.setLogoSplash(R.drawable.banner);
        configSplash.setAnimLogoSplashDuration(350); //int ms
        configSplash.setAnimLogoSplashTechnique(Techniques.BounceInDown);

        // Customize Title
        configSplash.setTitleSplash("");
        configSplash.setTitleTextSize(30f); //float value
        configSplash.setAnimTitleDuration(1); //int ms
        configSplash.setAnimTitleTechnique(Techniques.FlipInX);
    }

    @Override
    public void animationsFinished() {
        // continue to the main activity
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
