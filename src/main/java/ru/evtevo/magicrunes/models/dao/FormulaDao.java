/*
 * Reads and writes Formula rows through ORMLite's BaseDaoImpl, wrapping each query, insert, update
 * and delete so that a SQLException goes to App.handle instead of being thrown. After a failure,
 * list queries return a new empty list, single lookups and copies return null, and writes return
 * false, so callers check the return value rather than catch. The filtered list queries all start
 * from copy = false and add an AND clause only for a type or category other than ANY.
 */
package ru.evtevo.magicrunes.models.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.models.Formula;

/**
 * Database access object for table Formula
 */
public class FormulaDao extends BaseDaoImpl<Formula, Integer> {


	public FormulaDao(ConnectionSource connectionSource, Class<Formula> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public List<Formula> getAllNotCopiedFormulas() {
		List<Formula> formulas;
		try {
			QueryBuilder<Formula, Integer> qb = queryBuilder();
			qb.where().eq("copy", false);

			PreparedQuery<Formula> query = qb.prepare();
			formulas = query( query );
		} catch (SQLException sqle) {
			App.handle( sqle );
			formulas = new ArrayList<>();
		}
		return formulas;
	}

	public List<Formula> getAllNotCopiedFormulas(Formula.Type type, Formula.Category category) {
		List<Formula> formulas;
		try {
			QueryBuilder<Formula, Integer> qb = queryBuilder();
			Where<Formula, Integer> where = qb.where();
			where.eq("copy", false);

			// ANY means no filter on this column, so the clause is left out rather than compared.
			if( type != Formula.Type.ANY ) {
				where.and().eq("type", type);
			}

			if( category != Formula.Category.ANY ) {
				where.and().eq("category", category);
			}

			PreparedQuery<Formula> query = qb.prepare();
			formulas = query( query );
		} catch (SQLException sqle) {
			App.handle( sqle );
			formulas = new ArrayList<>();
		}
		return formulas;
	}

	public List<Formula> getAllNotCopiedFormulasFreeFirst(Formula.Type type, Formula.Category category) {
		List<Formula> formulas;
		try {
			QueryBuilder<Formula, Integer> qb = queryBuilder();
			Where<Formula, Integer> where = qb.where();
			where.eq("copy", false);

			if( type != Formula.Type.ANY ) {
				where.and().eq("type", type);
			}

			if( category != Formula.Category.ANY ) {
				where.and().eq("category", category);
			}
			// Ascending price order puts the lowest-priced formulas first; the filters match
			// getAllNotCopiedFormulas(type, category).
			qb.orderBy("price", true);

			PreparedQuery<Formula> query = qb.prepare();
			formulas = query( query );
		} catch (SQLException sqle) {
			App.handle( sqle );
			formulas = new ArrayList<>();
		}
		return formulas;
	}

	/**
	 * Copies formula and puts it to the database.
	 * @param formula base formula
	 * @return new cloned formula
	 */
	public Formula copy(Formula formula) {
		Formula clone;
		try {
			// The clone is built in memory first and create then inserts it; if the insert throws,
			// the method returns null instead of the unsaved clone.
			clone = formula.cloneFormula();
			this.create( clone );
		} catch (SQLException e) {
			App.handle( e );
			clone = null;
		}
		return clone;
	}

	/**
	 * Saves the formula in the database without any copy processing.
	 * @param formula formula for save.
	 */
	public boolean save(Formula formula) {
		boolean isSaved;
		try {
			// createOrUpdate inserts a formula whose id is not yet in the table and updates the
			// existing row otherwise.
			this.createOrUpdate( formula );
			isSaved = true;
		} catch (SQLException e) {
			App.handle( e );
			isSaved = false;
		}
		return isSaved;
	}

	public List<Formula> getFormulasByIds(List<Integer> ids) {
		List<Formula> formulas;
		// A null or empty id list returns an empty list without touching the database, so no IN
		// clause with zero values is ever built.
		if( ids == null || ids.size() == 0) {
			formulas = new ArrayList<>();
		} else {
			try {
				QueryBuilder<Formula, Integer> qb = queryBuilder();
				Where<Formula, Integer> where = qb.where();
				where.in("id", ids );

				PreparedQuery<Formula> query = qb.prepare();
				formulas = query( query );
			} catch (SQLException sqle) {
				App.handle( sqle );
				formulas = new ArrayList<>();
			}
		}
		return formulas;
	}


	/**
	 * Returns formula by id
	 *
	 * @param id id of the formula in the database
	 * @return formula instance
	 */
	public Formula getById(int id) {
		Formula formula;
		try {
			// queryForId returns null when no row has this id, the same result as a failed query,
			// so null does not tell the two cases apart.
			formula = this.queryForId( id );
		} catch (SQLException e) {
			App.handle( e );
			formula = null;
		}
		return formula;
	}

	public boolean remove(Formula formula) {
		boolean isRemoved;
		try {
			this.delete( formula );
			isRemoved = true;
		} catch (SQLException e) {
			App.handle( e );
			isRemoved = false;
		}
		return isRemoved;
	}

	public boolean removeById(int formulaId) {
		boolean isRemoved;
		try {
			// true means only that no SQLException was thrown; the number of rows deleted is not
			// checked.
			this.deleteById( formulaId );
			isRemoved = true;
		} catch (SQLException e) {
			App.handle( e );
			isRemoved = false;
		}
		return isRemoved;
	}
}
