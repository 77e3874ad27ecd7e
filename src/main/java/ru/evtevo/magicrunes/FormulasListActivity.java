package ru.evtevo.magicrunes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import ru.evtevo.magicrunes.fragments.FormulasListFragment;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;

/**
 * The formulas of one category. A chosen formula opens FormulaActivity for the charm or widget
 * this screen was opened for, and its OK result goes back to the caller.
 */
public class FormulasListActivity extends ActionBarActivity implements FormulasListFragment.OnFormulaClickListener {

    private static final int REQUEST_FORMULA = 801;
    private static final int REQUEST_KEYBOARD = 802;
    /**
     * Titles by Formula.Category ordinal.
     */
    private static final int[] TITLES = {R.string.formulas, R.string.formulas_L, R.string.formulas_S,
            R.string.formulas_H, R.string.formulas_P, R.string.formulas_C, R.string.formulas_FA};

    private Formula.Category category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        Utils.setUpBackButton(this);
        category = (Formula.Category) getIntent().getSerializableExtra("EXTRA_CATEGORY");
        setTitle(getString(TITLES[category.ordinal()]).toUpperCase());
    }

    /**
     * The list is built again each time, so a formula made or removed meanwhile shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bundle args = new Bundle();
        args.putSerializable(FormulasListFragment.ARG_CATEGORY, category);
        args.putSerializable(FormulasListFragment.ARG_TYPE, Formula.Type.ANY);
        FormulasListFragment fragment = new FormulasListFragment();
        fragment.setArguments(args);
        fragment.setOnFormulaClick(this).setOnPlusClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FormulasListActivity.this, KeyboardActivity.class), REQUEST_KEYBOARD);
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFormulaClick(Formula formula) {
        Intent intent = new Intent(this, FormulaActivity.class);
        intent.putExtra("EXTRA_FORMULA_ID", formula.getId());
        if (getIntent().hasExtra("EXTRA_CHARM_ID")) {
            intent.putExtra("EXTRA_CHARM_ID", getIntent().getIntExtra("EXTRA_CHARM_ID", -1));
        }
        if (getIntent().hasExtra("EXTRA_WIDGET_ID")) {
            intent.putExtra("EXTRA_WIDGET_ID", getIntent().getIntExtra("EXTRA_WIDGET_ID", 0));
        }
        startActivityForResult(intent, REQUEST_FORMULA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORMULA && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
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
