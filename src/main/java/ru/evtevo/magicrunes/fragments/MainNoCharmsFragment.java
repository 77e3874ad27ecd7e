/*
 * Shows the empty main screen with only a plus button, whose click listener the host supplies.
 */
package ru.evtevo.magicrunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.evtevo.magicrunes.R;

/**
 * Main fragment that shows "plus" button
 */
public class MainNoCharmsFragment extends Fragment {
	private View.OnClickListener onPlusClick;
	private View plus;
	private View.OnClickListener onBuyAllClick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_nocharms, container, false);

		plus = view.findViewById(R.id.imageButton);
		
		if (onPlusClick != null) {
			plus.setOnClickListener(onPlusClick);
		}
		
		return view;
	}
	
	/**
	 * Works before or after onCreateView: the listener is stored for the next view and attached to
	 * the current button if there is one.
	 */
	public MainNoCharmsFragment setOnPlusClick(View.OnClickListener click) {
		if (plus != null) {
			plus.setOnClickListener(click);
		}
		onPlusClick = click;
		return this;
	}
}
