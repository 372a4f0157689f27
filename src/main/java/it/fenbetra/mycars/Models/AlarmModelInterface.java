/*
 * Lets a model build an Alarm from a Context and keep that alarm's id and an end date.
 */
package it.fenbetra.mycars.Models;

import android.content.Context;

public interface AlarmModelInterface {
    Alarm calcAlarm(Context context);

    Long getAlarmId();

    void setAlarmId(Long alarmId);

    Long getEndDate();

    void setEndDate(Long endDate);
}
