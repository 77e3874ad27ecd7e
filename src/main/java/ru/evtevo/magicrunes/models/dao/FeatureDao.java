/*
 * ORMLite DAO for Feature rows keyed by Integer that turns each SQLException into an App.handle
 * call plus a fallback result. getAllFeatures returns every feature row, or an empty list on
 * error. save and remove return true whenever the call completes without throwing, even when
 * nothing changed or no row matched.
 */
package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Feature;

public class FeatureDao extends BaseDaoImpl<Feature, Integer> {

    public FeatureDao(ConnectionSource connectionSource, Class<Feature> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Feature> getAllFeatures() {
        List<Feature> result;
        try {
            result = queryForAll();
        } catch (SQLException ex) {
            App.handle(ex);
            result = new ArrayList<Feature>();
        }
        return result;
    }

    public boolean save(Feature feature) {
        boolean result = false;
        try {
            this.createOrUpdate(feature);
            result = true;
        } catch (SQLException ex) {
            App.handle(ex);
        }
        return result;
    }

    public boolean remove(Feature feature) {
        boolean result = false;
        try {
            this.delete(feature);
            result = true;
        } catch (SQLException ex) {
            App.handle(ex);
        }
        return result;
    }
}
