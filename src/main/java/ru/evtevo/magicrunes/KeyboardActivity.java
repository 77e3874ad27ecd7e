package ru.evtevo.magicrunes;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.anjlab.android.iab.v3.TransactionDetails;

import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Purchasable;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;

/**
 * Rune keyboard for a custom formula. Saving needs the custom-formulas feature; until the profile
 * has it, the button buys it.
 */
public class KeyboardActivity extends BillableActivity {

    private static final int REQUEST_TITLE = 901;

    private Formula formula;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);
        Utils.setUpBackButton(this);
        setTitle(R.string.formulas);

        formula = Formula.keyboardFormula();
        FormulaImage formulaView = (FormulaImage) findViewById(R.id.formula);
        formulaView.setFormula(this, formula).setFragmentManager(getSupportFragmentManager()).setParameters(false, false, false, true);
        formulaView.setShowKeyboard(true);
        formulaView.setBuyButtonHolder((RelativeLayout) findViewById(R.id.buyButtonHolder));

        button = (Button) findViewById(R.id.btn);
        setButton();
    }

    private void setButton() {
        if (App.getProfile().hasFeatureType(Feature.Type.CUSTOM_FORMULAS)) {
            button.setText(R.string.proceed);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveFormula();
                }
            });
        } else {
            final Feature feature = App.getProfile().getFeatureType(Feature.Type.CUSTOM_FORMULAS);
            button.setText(feature.getPriceOrDefault());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(feature);
                }
            });
        }
    }

    private void saveFormula() {
        if (formula.containsEmptyRunesOnly()) {
            App.toast(getString(R.string.empty_formula));
            return;
        }
        formula.removeEmptyRunes();
        if (App.db.getFormulaDao().save(formula)) {
            Intent intent = new Intent(this, FormulaTitleActivity.class);
            intent.putExtra("EXTRA_FORMULA_ID", formula.getId());
            startActivityForResult(intent, REQUEST_TITLE);
        }
    }

    @Override
    public void onProductPurchased(Purchasable product, TransactionDetails details) {
        super.onProductPurchased(product, details);
        setButton();
    }

    @Override
    public void onProductsLoaded() {
        setButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The saved formula is shown by the custom list itself, so no result is given back: a
        // widget's configure screen reads every OK as a rendered widget file.
        if (requestCode == REQUEST_TITLE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
