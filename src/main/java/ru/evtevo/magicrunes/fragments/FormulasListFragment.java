/*
 * Shows the formulas of one category and type, read from the CATEGORY and TYPE arguments, through
 * FormulasAdapter. A tapped row's Formula is forwarded to the OnFormulaClickListener. Only for the
 * custom category does it show a plus button and add room below the list. Listeners may be set
 * before or after the view exists, because they are kept in fields and attached or read when
 * needed.
 */
package ru.evtevo.magicrunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.adapters.FormulasAdapter;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;

/**
 * Fragment that renders list of formulas (category and type for example) and allows to add new custom formula ("plus" button)
 */
public class FormulasListFragment extends Fragment {
	public interface OnFormulaClickListener {
		public void onFormulaClick(Formula formula);
	}

	public static final String ARG_CATEGORY = "CATEGORY";
	public static final String ARG_TYPE = "TYPE";
	
	private OnFormulaClickListener onFormulaClick;
	
	private ListView list;
	private View plus;

	private View.OnClickListener onPlusClick;
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (onFormulaClick != null) {
				// The listener is read at tap time, so setOnFormulaClick works without a view.
				onFormulaClick.onFormulaClick((Formula)list.getAdapter().getItem(position));
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_formulas, container, false);
		// Arguments with both keys must be set before the view is created; a missing bundle fails
		// here.
		Bundle args = getArguments();
		
		final Formula.Category category = (Formula.Category)args.getSerializable(ARG_CATEGORY);
		final Formula.Type type = (Formula.Type)args.getSerializable(ARG_TYPE);
		
		list = (ListView)rootView.findViewById(R.id.formulasList);
		list.setAdapter(new FormulasAdapter(getActivity()).setTypeAndCategory(type, category));
		
		if (onItemClick != null) {
			list.setOnItemClickListener(onItemClick);
		}
		
		rootView.findViewById(R.id.plusHolder).setVisibility(category == Formula.Category.CUSTOM ? View.VISIBLE : View.GONE);
		
		plus = rootView.findViewById(R.id.plus);
		if (onPlusClick != null) {
			plus.setOnClickListener(onPlusClick);
		}
		
		// In the custom case the list gets a bottom padding of 50 converted by Utils.pixels, the
		// same case in which the plus holder is visible.
		list.setPadding(0, 0, 0, category == Formula.Category.CUSTOM ? (int)Utils.pixels(getActivity(), 50) : 0);
		
		return rootView;
	}
	
	public FormulasListFragment setOnFormulaClick(OnFormulaClickListener onFormulaClick) {
		this.onFormulaClick = onFormulaClick;
		
		return this;
	}
	
	/**
	 * Stores the listener for onCreateView and also attaches it at once if the button already
	 * exists.
	 */
	public FormulasListFragment setOnPlusClick(View.OnClickListener listener) {
		onPlusClick = listener;
		if (plus != null) {
			plus.setOnClickListener(listener);
		}
		return this;
	}
}
