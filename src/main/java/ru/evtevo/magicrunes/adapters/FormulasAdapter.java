/*
 * Lists the formulas of one type and category from App.db, using the DAO's not-copied, free-first
 * query. Each item_formula row shows a non-interactive formula image, a title and a description.
 * setTypeAndCategory must run before the adapter is attached to a list, because getCount reads the
 * list it loads.
 */
package ru.evtevo.magicrunes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.views.FormulaImage;

/**
 * Adapter that renders appropiate formulas
 */
public class FormulasAdapter extends BaseAdapter {
	private static final String TAG = FormulasAdapter.class.getSimpleName();
	
	private List<Formula> formulas;
	private Formula.Category category;
	private Formula.Type type;
	
	private Context context;

	public FormulasAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Replaces the data and notifies the list, then returns this so the call can be chained into
	 * setAdapter.
	 */
	public FormulasAdapter setTypeAndCategory(Formula.Type type, Formula.Category category) {
		this.type = type;
		this.category = category;
		formulas = App.db.getFormulaDao().getAllNotCopiedFormulasFreeFirst(type, category);
		notifyDataSetChanged();
		return this;
	}

	@Override
	public int getCount() {
		return formulas.size();
	}

	@Override
	public Formula getItem(int position) {
		return formulas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		final View vi = LayoutInflater.from(context).inflate(R.layout.item_formula, parent, false);
		final Formula formula = getItem(position);
		FormulaImage image = (FormulaImage)vi.findViewById(R.id.formula);
		TextView title = (TextView)vi.findViewById(R.id.title);
		TextView desc = (TextView)vi.findViewById(R.id.text);
		View separator = vi.findViewById(R.id.separator);
		
		// The last row hides its separator: with 4 formulas, position 3 gets GONE and positions 0
		// to 2 stay VISIBLE.
		separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		image.setDisableInteractions(true);
		image.setFormula(context, formula);	
		title.setText(formula.getTitle());
		
		// Custom formulas show no description; a null category counts as not custom.
		if (formula.getCategory() != null && formula.getCategory().equals(Formula.Category.CUSTOM)) {
			desc.setVisibility(View.GONE);
		} else {
			desc.setVisibility(View.VISIBLE);
			desc.setText(formula.getDesc());	
		}
		
		return vi;
	}
}
