package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;

/**
 * Database access object for table Photo
 */
@SuppressWarnings("ALL")
public class PhotoDao extends BaseDaoImpl<Photo, Integer> {

	public PhotoDao(ConnectionSource connectionSource, Class<Photo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public List<Photo> getAllPhotos() {
		List<Photo> photos;
		try {
			photos = this.queryForAll();
		} catch (SQLException e) {
			App.handle( e );
			photos = new ArrayList<>();
		}
		return photos;
	}

	/**
	 * Returns photo by id
	 *
	 * @param id id of the photo in the database
	 * @return photo instance
	 */
	public Photo getById(int id) {
		Photo photo;
		try {
			// Null when no row has this id or the query fails.
			photo = this.queryForId( id );
		} catch (SQLException e) {
			App.handle( e );
			photo = null;
		}
		return photo;
	}

	/**
	 * Saves the photo in the database without any copy processing.
	 * @param photo photo for save.
	 */
	public boolean save(Photo photo) {
		boolean isSaved;
		try {
			createOrUpdate(photo);
			isSaved = true;
		} catch (SQLException e) {
			App.handle( e );
			isSaved = false;
		}
		return isSaved;
	}

	/**
	 * Reloads the fields of the given object from its row. On failure null is returned instead of
	 * the argument, so callers should use the return value.
	 */
	public Photo refreshPhoto(Photo photo) {
		try {
			refresh( photo );
		} catch (SQLException e) {
			App.handle( e );
			photo = null;
		}
		return photo;
	}

	public List<Photo> getAllWallpapers() {
		List<Photo> photos = new ArrayList<>();
		// Photos are collected gallery by gallery, in the order the galleries are returned. The
		// result is empty when there are no wallpaper galleries or the gallery query failed.
		List<Gallery> galleries = App.db.getGalleryDao().getWallpaperGalleries();

		// Load photos
		for( Gallery gallery : galleries ) {
			photos.addAll( gallery.loadPhotos() );
		}
		return photos;
	}

	public boolean remove(Photo photo) {
		boolean isRemoved;
		try {
			delete(photo);
			isRemoved = true;
		} catch (SQLException e) {
			App.handle( e );
			isRemoved = false;
		}
		return isRemoved;
	}
}
