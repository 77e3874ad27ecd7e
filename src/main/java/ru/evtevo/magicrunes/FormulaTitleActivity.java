/*
 * Edits the title and description of a formula loaded by the intent's id and saves them when the
 * user proceeds. A blank title is refused with a toast, and a successful save ends with RESULT_OK.
 * Leaving by the home button deletes the formula and returns RESULT_CANCELED. Countly and DevToDev
 * sessions follow onStart and onStop.
 */
package ru.evtevo.magicrunes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.devtodev.core.DevToDev;

import ly.count.android.api.Countly;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;

public class FormulaTitleActivity extends ActionBarActivity {

	private Formula formula;
	private EditText titleText;
	private EditText descText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formula_title);
		Utils.setUpBackButton(this);
		setTitle(R.string.formulas);

		formula = App.db.getFormulaDao().getById(getIntent().getIntExtra("EXTRA_FORMULA_ID", -1));

		titleText = (EditText) findViewById(R.id.title);
		descText = (EditText) findViewById(R.id.desc);
		titleText.setText(formula.getTitle());
		descText.setText(formula.getDesc());

		((TextView) findViewById(R.id.btn).findViewById(R.id.text)).setText(getString(R.string.proceed));
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace alone counts as blank; the description may be left empty.
				if (StringUtils.isBlank(titleText.getText().toString())) {
					Toast.makeText(FormulaTitleActivity.this, getString(R.string.error_fill_name), Toast.LENGTH_SHORT).show();
				} else {
					formula.setTitle(titleText.getText().toString());
					formula.setDesc(descText.getText().toString());
					// If the save fails, the screen stays open with the edits.
					if (App.db.getFormulaDao().save(formula)) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			// The home button discards the whole formula, not just the unsaved edits.
			App.db.getFormulaDao().remove(formula);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Countly.sharedInstance().onStart();
		DevToDev.startSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Countly.sharedInstance().onStop();
		DevToDev.endSession();
	}
}
