/*
 * Shows a ride's id and, after a background fetch, the object id of its status; a failed fetch or
 * a missing status leaves that text unchanged. The static instance and isActive tell other code
 * whether this screen is open. onDestroy resets them only while they still point at this activity,
 * so a newer instance created before an older one is destroyed keeps them.
 */
package com.galnodor.ui.ride.rideinprogress;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.utils.ParseKeys;
import com.mova.pax.R;
import com.parse.ParseObject;

public class TrafficCorrida extends AppCompatActivity {
    public static boolean isActive;
    public static TrafficCorrida instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);
        instance = this;
        isActive = true;
        String id = getIntent().getStringExtra("idCorrida");
        ((TextView) findViewById(R.id.trafficRaceId)).setText(id);
        TextView status = findViewById(R.id.trafficStatus);
        if (id != null) ParseObject.createWithoutData(ParseKeys.RACE_CLASS, id).fetchInBackground((race, e) -> {
            ParseObject s = e == null ? race.getParseObject(ParseKeys.RACE_STATUS) : null;
            if (s != null) status.setText(s.getObjectId());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            isActive = false;
        }
    }
}
