/*
 * Shows six category tiles and starts FormulasListActivity for the tapped category. It serves one
 * of two callers: a charm, found by EXTRA_CHARM_ID, or an app widget, found by the widget id in
 * the activity's extras. The mode chosen in onCreateView decides which id each tile passes on.
 * When the formula list returns RESULT_OK, the fragment hands the charm id to its own caller and
 * finishes the activity. While the profile lacks the custom formulas feature, the custom tile
 * opens KeyboardActivity instead.
 */
package ru.evtevo.magicrunes.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.FormulasListActivity;
import ru.evtevo.magicrunes.KeyboardActivity;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Feature;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;

/**
 * Fragment with list of categories
 */
public class CategoriesFragment extends Fragment {
	/**
	 * Request codes for the started activities; onActivityResult acts only on
	 * REQUEST_SHOW_FORMULAS.
	 */
	public static final int REQUEST_SHOW_FORMULAS = 701;
	public static final int REQUEST_KEYBOARD = 702;
	
	private int widgetId;
	/**
	 * Replaced by the stored charm in charm mode; in widget mode this default instance stays.
	 */
	private Charm charm = new Charm();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_categories, container, false);
	    Utils.setUpBackButton((ActionBarActivity)getActivity());
	    getActivity().setTitle(R.string.categories);
	    
	    Intent intent = getActivity().getIntent();
	    Bundle extras = intent.getExtras();
	    
	    // A missing extras bundle and a missing widget id both give 0, which means charm mode.
	    widgetId = extras == null ? 0 : extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	    
	    if (widgetId == 0) {
	    	// An intent without EXTRA_CHARM_ID asks the DAO for id -1.
	    	charm = App.db.getCharmDao().getById(getActivity().getIntent().getIntExtra("EXTRA_CHARM_ID", -1));
	    }
	    
	    int ids[] = new int[] {
	    	R.id.catL, R.id.catC, R.id.catF, R.id.catH, R.id.catP, R.id.catS
	    };
	    
	    for (int id : ids) {
	    	// Each listener keeps its tile id, so one class serves all six tiles.
	    	view.findViewById(id).setOnClickListener(new CatOnClick(id));
	    }
	    
	    return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_SHOW_FORMULAS:
				// pass the charm back to the caller once a formula was chosen
				if (resultCode == Activity.RESULT_OK) {
					Intent intent = new Intent();
					intent.putExtra("EXTRA_CHARM_ID", charm.getId());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
				break;
		}
	}
	
	private class CatOnClick implements View.OnClickListener {
		private int id;

		public CatOnClick(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), FormulasListActivity.class);
			// The intent carries exactly one of the charm id or the widget id, matching the mode.
			if (widgetId == 0) {
				intent.putExtra("EXTRA_CHARM_ID", charm.getId());
			} else {
				intent.putExtra("EXTRA_WIDGET_ID", widgetId);
			}
			
			switch (id) {
				case R.id.catL:
					intent.putExtra("EXTRA_CATEGORY", Formula.Category.LOVE);
					startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					break;
				case R.id.catC:
					intent.putExtra("EXTRA_CATEGORY", Formula.Category.CAREER);
					startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					break;
				case R.id.catF:
					// Without the custom formulas feature, the tap opens KeyboardActivity with no
					// extras under REQUEST_KEYBOARD, and the intent prepared above is dropped.
					if (!App.getProfile().hasFeatureType(Feature.Type.CUSTOM_FORMULAS)) {
						intent = new Intent(getActivity(), KeyboardActivity.class);
						startActivityForResult(intent, REQUEST_KEYBOARD);
					} else {
						intent.putExtra("EXTRA_CATEGORY", Formula.Category.CUSTOM);
						startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					}
					break;
				case R.id.catH:
					intent.putExtra("EXTRA_CATEGORY", Formula.Category.HEALTH);
					startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					break;
				case R.id.catP:
					intent.putExtra("EXTRA_CATEGORY", Formula.Category.PROTECTION);
					startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					break;
				case R.id.catS:
					intent.putExtra("EXTRA_CATEGORY", Formula.Category.SUCCESS);
					startActivityForResult(intent, REQUEST_SHOW_FORMULAS);
					break;
				// Only the six ids registered in onCreateView reach here.
				default: throw new IllegalStateException("Wrong id of a tile");
			}
			
		}
	}
}
