/*
 * Declares one lookup that takes an alarm id and returns a Long id.
 */
package it.fenbetra.mycars.Database;

public interface AlarmAdapterInterface {
	
	Long getIdByAlarmId(Long alarmId);

}
