/*
 * Lists the galleries that can be bought. The constructor copies from App.db only galleries with a
 * non-blank product identifier, and nothing in the adapter reloads that list afterwards. Each row
 * shows the title, a price line and the gallery cover, which is loaded by URL with a progress bar
 * that hides when the load finishes.
 */
package ru.evtevo.magicrunes.adapters;

import ahoy.Ahoy;
import ahoy.modules.resources.BitmapTransform;
import ahoy.modules.resources.ResourceDescriptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Gallery;

/**
 * Adapter that renders Xtra items user can buy
 */
public class XtrasAdapter extends BaseAdapter {
	private static final String TAG = XtrasAdapter.class.getSimpleName();
	
	private List<Gallery> products;
	
	private Context context;

	public XtrasAdapter(Context context) {
		products = new ArrayList<Gallery>();
		
		// Galleries whose product identifier is null, empty or whitespace are left out.
		for (Gallery gallery : App.db.getGalleryDao().getAllGalleries()) {
			if (StringUtils.isNotBlank(gallery.getProductIdentifier())) {
				products.add(gallery);
			}
		}
		
		this.context = context;
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public Gallery getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View vi = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_xtra, parent, false);
		Gallery gallery = getItem(position);
		
		TextView title = (TextView)vi.findViewById(R.id.title);
		TextView price = (TextView)vi.findViewById(R.id.price);
		ImageView image = (ImageView)vi.findViewById(R.id.image);
		View progressBar = vi.findViewById(R.id.progressBar);
				
		title.setText(gallery.getTitle());
		
		// The price line is chosen in this order: a purchase wins, then a gallery that has no
		// price but requires one shows the loading text, and otherwise the stored price string.
		if (gallery.isPurchased()) {
			price.setText(context.getString(R.string.product_purchased));
		} else if (gallery.hasNoPriceButRequires()) {
			price.setText(context.getString(R.string.loading));
		} else {
			price.setText(gallery.getPrice());	
		}
		
		// Each bind resets the image and progress bar, because a recycled row may carry the
		// finished state of another gallery. The transform then hides the bar once the cover
		// arrives.
		image.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		
		// load gallery cover
		try {
			Ahoy.resources.loadInto(ResourceDescriptor.withUrl(gallery.getCoverInitialized().getSource()).setTag("adapter-2"), image,
					new BitmapTransform(image)
						.scale(BitmapTransform.Scale.CROP)
						.animate(BitmapTransform.Animation.FADE_IN)
						.hideWhenDone(progressBar));
		} catch (Exception ex) {
			// A gallery with no cover shows its empty image instead of a bar that never stops.
			progressBar.setVisibility(View.INVISIBLE);
			image.setVisibility(View.VISIBLE);
		}
		
		return vi;
	}
}
