/*
 * Treats the Profile table as holding one profile: getProfile takes the first row from
 * queryForAll, and save rewrites that row in place.
 */
package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Profile;

/**
 * Database access object for table Profile
 */
public class ProfileDao extends BaseDaoImpl<Profile, Integer> {

	public ProfileDao(ConnectionSource connectionSource, Class<Profile> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public Profile getProfile() {
		Profile profile;
		try {
			List<Profile> profiles = this.queryForAll();
			if (profiles != null && profiles.size() > 0) {
				profile = profiles.get( 0 );
			} else {
				// An empty table yields a new Profile that is not inserted here.
				profile = new Profile();
			}
		} catch (SQLException e) {
			App.handle( e );
			profile = new Profile();
		}
		return profile;
	}

	public boolean save(Profile profile) {
		boolean isSaved;
		try {
			// update only rewrites a row already matched by id and never inserts, so a profile
			// with no row yet is not stored by this call.
			this.update( profile );
			isSaved = true;
		} catch (SQLException e) {
			App.handle( e );
			isSaved = false;
		}
		return isSaved;
	}


}
