/*
 * Shows the photos handed over through setPhotos, and each call replaces the whole list. Each row
 * loads its image from the photo's source URL, cropped and animated with a scale-up. The row's
 * progress bar hides once the load finishes. A lock icon marks photos that are not visible because
 * they are not purchased.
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

import java.util.List;

import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Photo;

/**
 * Adapter that renders photos for given gallery
 */
public class PhotosAdapter extends BaseAdapter {
	private static final String TAG = PhotosAdapter.class.getSimpleName();
	
	private List<Photo> photos;
	
	private Context context;

	public PhotosAdapter(Context context) {
		this.context = context;
	}
	
	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Before setPhotos the adapter reports no rows instead of reading the null list.
		return photos == null ? 0 : photos.size();
	}

	@Override
	public Photo getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View vi = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
		Photo photo = getItem(position);
		ImageView image = (ImageView)vi.findViewById(R.id.image);
		ImageView lock = (ImageView)vi.findViewById(R.id.lock);
		View progressBar = vi.findViewById(R.id.progressBar);
		
		// INVISIBLE rather than GONE keeps the lock's space in the layout either way.
		lock.setVisibility(photo.isNotVisibleBecauseNotPurchased() ? View.VISIBLE : View.INVISIBLE);
			
		try {
			Ahoy.resources.loadInto(ResourceDescriptor.withUrl(photo.getSource()).setTag("photo-thumb"), image,
					new BitmapTransform(image)
						.scale(BitmapTransform.Scale.CROP)
						.animate(BitmapTransform.Animation.SCALE_UP)
						.hideWhenDone(progressBar));
		} catch (Exception ex) {
			
		}
		return vi;
	}
}
