/*
 * Feeds a list with every charm stored in App.db, reading them once on construction and again on
 * each notifyDataSetChanged call. getView fills a reused or newly inflated item_charm row with the
 * charm's thumbnail, title and expiry state. The charm's end date decides whether the row shows a
 * "before <date>" label or a recharge control. A listener given through setOnCharmRecharge is
 * attached to the recharge control of every row bound after the call.
 */
package ru.evtevo.magicrunes.adapters;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Charm;

/**
 * Adapter that renders user's charms
 */
public class CharmsAdapter extends BaseAdapter {
	private static final String TAG = CharmsAdapter.class.getSimpleName();
	
	private List<Charm> charms;
	
	private Context context;
	
	private View.OnClickListener onCharmRecharge;

	public CharmsAdapter(Context context) {
		this.context = context;
		charms = App.db.getCharmDao().getAllCharms();
	}
	
	/**
	 * Reloads the whole list from the database before the base class tells the list to redraw, so
	 * callers only change the database and then call this.
	 */
	@Override
	public void notifyDataSetChanged() {
		charms = App.db.getCharmDao().getAllCharms();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return charms.size();
	}

	@Override
	public Object getItem(int position) {
		return charms.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View vi = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_charm, null);
		ImageView image = (ImageView)vi.findViewById(R.id.image);
		TextView title = (TextView)vi.findViewById(R.id.title);
		View periodHolder = vi.findViewById(R.id.periodHolder);
		TextView period = (TextView)vi.findViewById(R.id.period);
		View recharge = vi.findViewById(R.id.recharge);
		// Without a listener the recharge text stays a part of the row, whose tap opens the charm.
		if (onCharmRecharge != null) {
			recharge.setOnClickListener(onCharmRecharge);
		}
		
		final Charm charm = charms.get(position);
		try {
			if (charm.getPhoto() != null) {
				Ahoy.resources.loadInto(ResourceDescriptor.withLocal(charm.getPhotoInitialized().getThumbBitmapName()), image);
			} else {
				// A recycled row keeps no other charm's thumbnail.
				image.setImageDrawable(null);
			}
		} catch (Exception ex) {
			
		}
		title.setText(charm.getTitle());
		
		// Each branch below sets both visibilities, because a recycled row may still show another
		// charm's state.
		recharge.setVisibility(View.INVISIBLE);
		
		// A charm needs both a start and an end to show any period. When the end has passed, only
		// the recharge control shows. Otherwise the end replaces "%@" in the before string as day
		// and month name in the default locale, so an end on 5 March gives "05 March".
		if (charm.getFrom() != null && charm.getTo() != null) {
			DateTime to = new DateTime(charm.getTo());
			
			if (to.isBeforeNow()) {
				periodHolder.setVisibility(View.INVISIBLE);
				recharge.setVisibility(View.VISIBLE);
			} else {
				periodHolder.setVisibility(View.VISIBLE);
				recharge.setVisibility(View.INVISIBLE);
				period.setText(StringUtils.replace(context.getString(R.string.before), "%@", to.toString("dd MMMM")));
			}
		} else {
			periodHolder.setVisibility(View.INVISIBLE);
			recharge.setVisibility(View.INVISIBLE);
		}
		
		return vi;
	}
	
	public void setOnCharmRecharge(View.OnClickListener click) {
		onCharmRecharge = click;
	}
}
