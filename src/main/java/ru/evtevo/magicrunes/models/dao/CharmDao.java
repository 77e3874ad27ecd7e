/*
 * ORMLite DAO for Charm rows keyed by Integer that keeps SQLException from reaching callers. Every
 * method passes the exception to App.handle and returns a fallback instead: an empty list, 0, a
 * new Charm, false or null. The "enchanted" column splits the rows: listing and counting see only
 * enchanted charms, and removeUnEnchanted deletes all the others.
 */
package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Charm;

public class CharmDao extends BaseDaoImpl<Charm, Integer> {

    public CharmDao(ConnectionSource connectionSource, Class<Charm> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Charm> getAllCharms() {
        List<Charm> result;
        try {
            result = queryBuilder().where().eq("enchanted", true).query();
        } catch (SQLException ex) {
            App.handle(ex);
            result = new ArrayList<Charm>();
        }
        return result;
    }

    public long getAllCharmsCount() {
        long result;
        try {
            result = queryBuilder().where().eq("enchanted", true).countOf();
        } catch (SQLException ex) {
            App.handle(ex);
            result = 0;
        }
        return result;
    }

    /**
     * A storage error gives a blank new Charm rather than null.
     */
    public Charm getById(int id) {
        Charm result;
        try {
            result = queryForId(id);
        } catch (SQLException ex) {
            App.handle(ex);
            result = new Charm();
        }
        return result;
    }

    /**
     * True only when exactly one row was inserted or updated; an error or any other row count
     * gives false.
     */
    public boolean createOrSave(Charm data) {
        boolean result = true;
        try {
            Dao.CreateOrUpdateStatus status = super.createOrUpdate(data);
            if (status.getNumLinesChanged() != 1) {
                result = false;
            }
        } catch (SQLException ex) {
            App.handle(ex);
            result = false;
        }
        return result;
    }

    /**
     * Unlike createOrSave, any call that completes returns true, whatever row count it reported.
     */
    public boolean save(Charm charm) {
        boolean result = false;
        try {
            this.createOrUpdate(charm);
            result = true;
        } catch (SQLException ex) {
            App.handle(ex);
        }
        return result;
    }

    /**
     * refresh reloads the fields into the same object; any count other than 1, as when the row is
     * gone, gives null.
     */
    public Charm refreshCharm(Charm charm) {
        int linesChanged;
        try {
            linesChanged = refresh(charm);
            if (linesChanged == 1) {
                return charm;
            } else {
                return null;
            }
        } catch (SQLException ex) {
            App.handle(ex);
            return null;
        }
    }

    public void removeUnEnchanted() {
        try {
            var qBuilder = deleteBuilder();
            qBuilder.where().eq("enchanted", false);
            delete(qBuilder.prepare());
        } catch (SQLException ex) {
            App.handle(ex);
        }
    }

    /**
     * True after any call that does not throw, even when no row matched.
     */
    public boolean remove(Charm charm) {
        boolean result = false;
        try {
            this.delete(charm);
            result = true;
        } catch (SQLException ex) {
            App.handle(ex);
        }
        return result;
    }
}
