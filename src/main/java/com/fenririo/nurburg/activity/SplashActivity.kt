/*
 * Shows a splash screen with a randomly picked background image and a custom asset font on the
 * title, then opens MainActivity after a delay.
 */
package com.fenririo.nurburg.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView

import com.fenririo.nurburg.R

import java.util.Random

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val backgroundImage = findViewById<ImageView>(R.id.background);
        // nextInt(size) returns 0 to size minus one, which is 0 to 3 for the four drawables, so
        // the index is always in range.
        backgroundImage.setImageResource(backgrounds[Random().nextInt(backgrounds.size)])

        val myTypeface = Typeface.createFromAsset(baseContext.assets, "fonts/airstrikegrad.ttf");
        val title = findViewById<TextView>(R.id.title);
        title.typeface = myTypeface

        // The delay is in milliseconds, so 1500 is 1.5 seconds.
        Handler().postDelayed({ goToMain() }, 1500)
    }


    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    companion object {
        val backgrounds = listOf(R.drawable.race_ferrari, R.drawable.race_bike, R.drawable.race_bmw, R.drawable.race_audi)
    }
}
