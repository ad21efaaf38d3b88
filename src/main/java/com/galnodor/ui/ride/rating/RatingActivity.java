/*
 * Saves a star rating for the ride whose id comes in the idCorrida extra. The button is disabled
 * on tap so a second tap can't send again. The rating is cast to int (3.5 stars is saved as 3),
 * and the screen closes when the save ends, whether or not it failed.
 */
package com.galnodor.ui.ride.rating;

import android.os.Bundle;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.utils.ParseKeys;
import com.mova.pax.R;
import com.parse.ParseObject;

public class RatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        RatingBar stars = findViewById(R.id.ratingStars);
        findViewById(R.id.ratingSend).setOnClickListener(v -> {
            v.setEnabled(false);
            ParseObject race = ParseObject.createWithoutData(ParseKeys.RACE_CLASS, getIntent().getStringExtra("idCorrida"));
            race.put("avaliacao", (int) stars.getRating());
            race.saveInBackground(e -> finish());
        });
    }
}
