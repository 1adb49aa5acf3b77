package com.telbeto.limekast.listeners;

import java.util.Date;

/**
 * Told when the author has chosen to kast now or at a scheduled date and time; dateTime is null
 * when kastNow is true.
 */
public interface ScheduleListener {
    void onScheduleSet(boolean kastNow, Date dateTime);
}
