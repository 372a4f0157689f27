/*
 * Declares the contract each model adapter meets: filtered and full reads, create, update and
 * delete with force flags, enabling by id, a SQL dump, the REST endpoint, and applying a received
 * sync log entry.
 */
package it.fenbetra.mycars.Database;

import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.DbLog;

import java.util.List;

interface DBAdapter<M extends BaseModel> {
	List<M> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

	M get(Long id);

	List<M> getAll();

	List<M> getAll(String orderBy);

	Long create(M item);

	Long create(M model, boolean force);

	Long update(Long id, M model);

	Long update(Long id, M model, boolean force);

	boolean delete(Long id);

	boolean delete(Long id, boolean force);

	boolean enable(final Long id, final boolean enabled);

	String dump();

	String getRestUrl();

	// Facciamo il parsing di quello che ci viene dal REST
	void syncReceivedEvent(DbLog event);
}
