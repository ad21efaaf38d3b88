/*
 * Shows a delivery form filled from the Intent: the origin and destination lines, the contact name
 * and phone, and the service's limits. Confirm returns the trimmed text fields and both check
 * boxes as RESULT_OK extras, then closes the screen. Leaving any other way sets no result, so the
 * caller gets the default RESULT_CANCELED.
 */
package com.galnodor.ui.deliveries;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mova.pax.R;

public class DeliveriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveries);
        Intent in = getIntent();
        ((TextView) findViewById(R.id.deliveriesOrigin)).setText(getString(R.string.screens_deliveries_origin,
                text(in.getStringExtra("endereco_origem")), text(in.getStringExtra("descricao_origem"))));
        ((TextView) findViewById(R.id.deliveriesDestination)).setText(getString(R.string.screens_deliveries_destination,
                text(in.getStringExtra("endereco_destino")), text(in.getStringExtra("descricao_destino"))));
        EditText name = findViewById(R.id.deliveriesName), phone = findViewById(R.id.deliveriesPhone);
        name.setText(in.getStringExtra("nome"));
        phone.setText(in.getStringExtra("telefone"));
        // The header line is added only when showMessage is true. Each positive limit then appends
        // "\n" plus its line, so with no header and limits 50 and 10 the text starts with a
        // newline, which trim removes later.
        StringBuilder limits = new StringBuilder(in.getBooleanExtra("showMessage", false)
                ? getString(R.string.screens_deliveries_limits) : "");
        String[] keys = {"maximumValue", "maximumWeight", "maximumWidth", "maximumHeight"};
        // Parallel to keys: res[i] formats keys[i], so both arrays must keep the same order and
        // length.
        int[] res = {R.string.screens_deliveries_max_value, R.string.screens_deliveries_max_weight,
                R.string.screens_deliveries_max_width, R.string.screens_deliveries_max_height};
        for (int i = 0; i < keys.length; i++) {
            // A missing extra reads as 0 and, like zero or a negative value, adds nothing.
            double v = in.getDoubleExtra(keys[i], 0);
            if (v > 0) limits.append('\n').append(getString(res[i], v));
        }
        TextView limitsView = findViewById(R.id.deliveriesLimits);
        limitsView.setText(limits.toString().trim());
        // Hidden only when neither the header nor any limit was appended.
        limitsView.setVisibility(limits.length() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.deliveriesConfirm).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra("whatToGet", field(R.id.deliveriesWhatToGet))
                    .putExtra("whatToLeave", field(R.id.deliveriesWhatToLeave))
                    .putExtra("namePassenger", field(R.id.deliveriesName))
                    .putExtra("phonePassenger", field(R.id.deliveriesPhone))
                    .putExtra("isSending", ((CheckBox) findViewById(R.id.deliveriesSending)).isChecked())
                    .putExtra("isReceiving", ((CheckBox) findViewById(R.id.deliveriesReceiving)).isChecked()));
            finish();
        });
    }

    private static String text(String s) {
        // Null extras print as empty text instead of "null" in the formatted origin and
        // destination lines.
        return s == null ? "" : s;
    }

    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
