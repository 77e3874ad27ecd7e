/*
 * Shows the user's charms through a CharmsAdapter, with a plus button and a buy all button, and
 * hands taps on them to listeners the host provides. Each setter stores its listener and also
 * attaches it if the view is already built, so the host may call them before or after
 * onCreateView. On resume, the buy all button is hidden once Premium reports a purchase.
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
import ru.evtevo.magicrunes.adapters.CharmsAdapter;
import ru.evtevo.magicrunes.models.Premium;

/**
 * Main fragment that shows charms user has created
 */
public class MainCharmsFragment extends Fragment {
	private View plus, buyAll;
	private ListView list;
	
	private View.OnClickListener onPlusClick;
	private View.OnClickListener onBuyAllClick;
	private AdapterView.OnItemClickListener onCharmClick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_charms, container, false);
		
		plus = view.findViewById(R.id.imageButton);
		
		if (onPlusClick != null) {
			plus.setOnClickListener(onPlusClick);
		}
		
		buyAll = view.findViewById(R.id.buy_all);
		
		if (onBuyAllClick != null) {
			buyAll.setOnClickListener(onBuyAllClick);
		}
		
		list = (ListView)view.findViewById(R.id.listView);
		list.setAdapter(new CharmsAdapter(getActivity()));
		
		if (onCharmClick != null) {
			list.setOnItemClickListener(onCharmClick);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This only hides the button, never shows it again. The null check matters because buyAll
		// stays null until onCreateView runs.
		if (Premium.getInstance().isPurchased() && buyAll != null) {
			buyAll.setVisibility(View.GONE);
		}
	}
	
	public MainCharmsFragment setOnPlusClick(View.OnClickListener click) {
		if (plus != null) {
			plus.setOnClickListener(click);
		}
		onPlusClick = click;
		return this;
	}

	public MainCharmsFragment setOnCharmClick(AdapterView.OnItemClickListener click) {
		if (list != null) {
			list.setOnItemClickListener(click);
		}
		onCharmClick = click;
		return this;
	}

	public MainCharmsFragment setOnBuyAllClick(View.OnClickListener click) {
		if (buyAll != null) {
			buyAll.setOnClickListener(click);
		}
		onBuyAllClick = click;
		return this;
	}
	
	/**
	 * Makes the adapter reload charms from the database; does nothing before the view exists.
	 */
	public void notifyDataSetChanged() {
		if (list != null) {
			((CharmsAdapter)list.getAdapter()).notifyDataSetChanged();
		}
	}
}
