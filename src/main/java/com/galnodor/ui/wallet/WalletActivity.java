/*
 * Shows the payment options a rider can pick and reports the choice back. The fixed method ids are
 * listed first, unless the launching intent sets payment_pendent, and the client's saved cards are
 * appended once a background backend query returns. Every row's tap goes through choose, which
 * writes the pick into the shared UserPreferences and closes the screen with RESULT_OK.
 */
package com.galnodor.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.MobAppsApplication;
import com.galnodor.data.UserPreferences;
import com.galnodor.models.PaymentMethod;
import com.galnodor.utils.ParseKeys;
import com.mova.pax.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class WalletActivity extends AppCompatActivity {
    /**
     * Method id recorded for every saved-card row; PaymentMethod.nameResOf turns it into the card
     * label.
     */
    private static final String CARD = "VD5cfPDBvE";
    private static final String[] METHODS = {"f42a780b3c", "KKmNHsKvow", "Au76Z7CsIT", "QPwr0Un2Qr", "qJ6dyVVMcC"};
    private UserPreferences prefs;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        prefs = ((MobAppsApplication) getApplication()).getPreferences();
        list = findViewById(R.id.walletList);
        // With payment_pendent set to true, only the card rows are offered.
        if (!getIntent().getBooleanExtra("payment_pendent", false)) {
            for (String id : METHODS) addRow(getString(PaymentMethod.Companion.nameResOf(id)), v -> choose(id, null));
        }
        // Filters Cartao rows by a pointer to the stored client id, and createWithoutData builds
        // that pointer without fetching the client. The callback runs after onCreate has finished,
        // so card rows always follow the fixed ones.
        ParseQuery.getQuery(ParseKeys.CARD_CLASS)
                .whereEqualTo("cliente", ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, prefs.getClientId()))
                .findInBackground((cards, e) -> {
                    // A failed query or a closing screen adds nothing, and an empty result adds no
                    // rows either.
                    if (e != null || isFinishing()) return;
                    for (ParseObject c : cards) {
                        addRow(getString(R.string.screens_wallet_card, getString(PaymentMethod.Companion.nameResOf(CARD)),
                                c.getString("bandeira"), c.getString("ultimosDigitos")), v -> choose(CARD, c));
                    }
                });
    }

    private void addRow(String text, View.OnClickListener click) {
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_wallet_row, list, false);
        row.setText(text);
        row.setOnClickListener(click);
        list.addView(row);
    }

    /**
     * For a fixed method the card is null, so the stored card id, brand and digits keep their
     * earlier values.
     */
    private void choose(String id, ParseObject card) {
        prefs.setPaymentMethodId(id);
        if (card != null) {
            prefs.setCardId(card.getObjectId());
            prefs.setCardBrand(card.getString("bandeira"));
            prefs.setCardLastDigits(card.getString("ultimosDigitos"));
        }
        setResult(RESULT_OK, new Intent().putExtra("PAYMENT_CHANGE", true));
        finish();
    }
}
