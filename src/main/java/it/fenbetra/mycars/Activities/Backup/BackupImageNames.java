package it.fenbetra.mycars.Activities.Backup;

import java.util.Map;

/**
 * Original image name -> name inside the backup, filled by the database dump and read by the
 * export. Starts null.
 */
public class BackupImageNames {
    private static BackupImageNames instance;

    public Map<String, String> names;

    public static synchronized BackupImageNames getInstance() {
        if (instance == null) instance = new BackupImageNames();
        return instance;
    }
}
