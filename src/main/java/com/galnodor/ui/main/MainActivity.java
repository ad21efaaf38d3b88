/*
 * Only inflates activity_main; this class wires up no views.
 */
package com.galnodor.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mova.pax.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
