/*
 * Records one create, update or delete of a row in a named table, with remote and sent flags. It
 * has no Sync annotation, so getRestUrl returns null. Only operation, table_name, row_id and id
 * carry FieldName, so JSON import and export skip remote, sent and remoteId. getTable is
 * overridden, so it returns the logged table rather than "db_log".
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "db_log")
public class DbLog extends BaseModel {
    /**
     * Declared first but sorted third, because getColumns orders by order (10, 11, 12), not by
     * declaration.
     */
    @Column(description = "Row ID", name = "row_id", nullable = false, order = 12)
    @FieldName(name = "row_id")
    private Long rowId;

    @Column(description = "Operation", name = "operation", nullable = false, order = 10)
    @FieldName(name = "operation")
    private String operation;

    @Column(description = "Table", name = "table_name", nullable = false, order = 11)
    @FieldName(name = "table_name")
    private String table;

    /**
     * Has no FieldName, so it never travels in JSON; the constructors set it to false.
     */
    @Column(description = "Remote", name = "remote", order = 13, nullable = false, default_value = "0")
    private Boolean remote;

    @Column(description = "Sent", name = "sent", order = 14, nullable = false, default_value = "0")
    private Boolean sent;

    /**
     * Has no annotations at all, so it is neither a column nor a JSON key.
     */
    private Long remoteId;

    /**
     * The operation strings allowed for a log entry.
     */
    public @interface DbLogType {
        String CREATE = "create";
        String UPDATE = "update";
        String DELETE = "delete";
    }

    public DbLog() {
        // Sets remote and sent to false, while super(id) marks the entry enabled.
        this(null, null, null, null, false, false);
    }

    public DbLog(Long id, @DbLogType String operation, String table, Long rowId, Boolean remote, Boolean sent) {
        super(id);
        this.setOperation(operation);
        this.setTable(table);
        this.setRowId(rowId);
        this.setRemote(remote);
        this.setSent(sent);
    }

    @Override
    public boolean isValid() {
        // The operation, table and row id are required; remote and sent are not checked.
        return operation != null && table != null && rowId != null;
    }

    @Override
    public boolean isNullable() {
        // Always false.
        return false;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(@DbLogType String operation) {
        // An empty operation is stored as null, which makes the entry invalid.
        this.operation = operation == null || operation.isEmpty() ? null : operation;
    }

    @Override
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        // An empty table name is stored as null.
        this.table = table == null || table.isEmpty() ? null : table;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Boolean isRemote() {
        return remote;
    }

    public void setRemote(Boolean remote) {
        this.remote = remote;
    }

    public Boolean isSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }
}
