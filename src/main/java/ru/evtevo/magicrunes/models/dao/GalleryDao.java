/*
 * Loads and saves Gallery rows through ORMLite, selecting either every gallery or only those whose
 * sourceType column holds one Photo.SourceType value. Each SQLException goes to App.handle, after
 * which the list methods return a new empty list and save returns false.
 */
package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Gallery;
import ru.evtevo.magicrunes.models.Photo;

/**
 * Database access object for table Gallery
 */
@SuppressWarnings("ALL")
public class GalleryDao extends BaseDaoImpl<Gallery, Integer> {

	public GalleryDao(ConnectionSource connectionSource, Class<Gallery> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Saves the Gallery in the database without any copy processing.
	 * @param gallery gallery for save.
	 */
	public boolean save(Gallery gallery) {
		boolean isSaved;
		try {
			// createOrUpdate inserts a gallery whose id is not yet stored and updates the existing
			// row otherwise.
			this.createOrUpdate(gallery);
			isSaved = true;
		} catch (SQLException e) {
			App.handle( e );
			isSaved = false;
		}
		return isSaved;
	}

	public List<Gallery> getAllGalleries() {
		List<Gallery> galleries;
		try {
			galleries = this.queryForAll();
		} catch (SQLException e) {
			App.handle( e );
			galleries = new ArrayList<>();
		}
		return galleries;
	}

	public List<Gallery> getWallpaperGalleries() {
		List<Gallery> galleries;
		try {
			QueryBuilder<Gallery, Integer> qb = queryBuilder();
			// Only galleries with sourceType WALLPAPERS match; getPadsGalleries runs the same
			// query with BACKGROUNDS.
			qb.where().eq("sourceType", Photo.SourceType.WALLPAPERS );

			PreparedQuery<Gallery> query = qb.prepare();
			galleries = query(query);

		} catch (SQLException sqle) {
			App.handle( sqle );
			galleries = new ArrayList<>();
		}
		return galleries;
	}

	public List<Gallery> getPadsGalleries() {
		List<Gallery> galleries;
		try {
			QueryBuilder<Gallery, Integer> qb = queryBuilder();
			qb.where().eq("sourceType", Photo.SourceType.BACKGROUNDS );

			PreparedQuery<Gallery> query = qb.prepare();
			galleries = query(query);

		} catch (SQLException sqle) {
			App.handle( sqle );
			galleries = new ArrayList<>();
		}
		return galleries;
	}
}
