package com.telbeto.limekast.helpers;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.listeners.ScheduleListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Checks that the user may kast to the channel, then lets a channel author choose between
 * kasting now and a scheduled date and time; the choice goes to the ScheduleListener.
 */
public class KastAuthorCheck {

    private final Context appContext;
    private final boolean offerSchedule;
    private final AppCompatActivity activity;
    private final int authorType;
    private final int subscriberAuthType;
    private final ScheduleListener listener;
    private final Date scheduledAt;
    private final int channelType;

    /**
     * authorType is the user's author role in the channel (0 = subscriber only) and
     * subscriberAuthType whether the channel lets subscribers kast (0 = no). offerSchedule lets
     * authors schedule; scheduledAt presets the pickers (null = now).
     */
    public KastAuthorCheck(Context appContext, boolean offerSchedule, AppCompatActivity activity, int authorType,
                           int subscriberAuthType, ScheduleListener listener, Date scheduledAt, int channelType) {
        this.appContext = appContext;
        this.offerSchedule = offerSchedule;
        this.activity = activity;
        this.authorType = authorType;
        this.subscriberAuthType = subscriberAuthType;
        this.listener = listener;
        this.scheduledAt = scheduledAt;
        this.channelType = channelType;
    }

    /**
     * Authors may kast to any channel; subscribers only where the channel lets them and it is not
     * a broadcast channel (type 1). Subscribers kast at once; authors get the schedule choice.
     */
    public void check() {
        if (authorType == 0 && (subscriberAuthType == 0 || channelType == 1)) {
            LKApp.instance.settings.showToast(appContext.getString(R.string.toast_kastnotallowed), Toast.LENGTH_LONG);
            return;
        }

        if (!offerSchedule || authorType == 0) {
            listener.onScheduleSet(true, null);
            return;
        }

        String[] choices = {appContext.getString(R.string.kast_now), appContext.getString(R.string.kast_schedule)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.kast_when_title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            listener.onScheduleSet(true, null);
                        } else {
                            pickDate();
                        }
                    }
                })
                .setNegativeButton(R.string.pwd_cancel, null)
                .show();
    }

    void pickDate() {
        final Calendar schedule = Calendar.getInstance();
        if (scheduledAt != null) {
            schedule.setTime(scheduledAt);
        }
        DatePickerDialog datePicker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                schedule.set(year, month, dayOfMonth);
                pickTime(schedule);
            }
        }, schedule.get(Calendar.YEAR), schedule.get(Calendar.MONTH), schedule.get(Calendar.DAY_OF_MONTH));
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePicker.show();
    }

    /**
     * A time that is not in the future is refused with a notice and nothing is sent.
     */
    void pickTime(final Calendar schedule) {
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                schedule.set(Calendar.HOUR_OF_DAY, hourOfDay);
                schedule.set(Calendar.MINUTE, minute);
                schedule.set(Calendar.SECOND, 0);
                if (schedule.getTimeInMillis() <= System.currentTimeMillis()) {
                    LKApp.instance.settings.showToast(appContext.getString(R.string.toast_scheduleearlier), Toast.LENGTH_LONG);
                } else {
                    listener.onScheduleSet(false, schedule.getTime());
                }
            }
        }, schedule.get(Calendar.HOUR_OF_DAY), schedule.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show();
    }
}
