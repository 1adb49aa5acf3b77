package com.telbeto.limekast.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;

import java.util.ArrayList;

/**
 * Before a new kast is sent, asks its author for the kast's classification in the channel and
 * the state it starts in. A channel without classifications passes on (0, 0) at once.
 */
public class ClassStateChooser {

    /**
     * Told the chosen classification and state; 0 stands for none.
     */
    public interface ClassStateListener {
        void onClassStateSelected(long classId, long stateId);
    }

    private final AppCompatActivity activity;
    private final long serverChannelId;
    private final ClassStateListener listener;

    public ClassStateChooser(AppCompatActivity activity, long serverChannelId, ClassStateListener listener) {
        this.activity = activity;
        this.serverChannelId = serverChannelId;
        this.listener = listener;
    }

    /**
     * Lists the channel's classifications, then the states of the one chosen. Cancelling either
     * list leaves the kast unsent.
     */
    public void show() {
        final ArrayList<Long> classIds = new ArrayList<>();
        ArrayList<String> classNames = new ArrayList<>();
        Cursor classes = new ConfigLoader(activity).getChannelClassifications(serverChannelId);
        while (classes.moveToNext()) {
            classIds.add(classes.getLong(classes.getColumnIndex("ClassificationID")));
            classNames.add(classes.getString(classes.getColumnIndex("Classification")));
        }
        classes.close();

        if (classIds.isEmpty()) {
            listener.onClassStateSelected(0, 0);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.class_choose_title)
                .setItems(classNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseState(classIds.get(which));
                    }
                })
                .setNegativeButton(R.string.pwd_cancel, null)
                .show();
    }

    /**
     * Lists the states of the chosen classification; one without states passes on state 0.
     */
    void chooseState(final long classId) {
        final ArrayList<Long> stateIds = new ArrayList<>();
        ArrayList<String> stateNames = new ArrayList<>();
        Cursor states = new ConfigLoader(activity).getClassificationStates(classId);
        while (states.moveToNext()) {
            stateIds.add(states.getLong(states.getColumnIndex("StateID")));
            stateNames.add(states.getString(states.getColumnIndex("StateName")));
        }
        states.close();

        if (stateIds.isEmpty()) {
            listener.onClassStateSelected(classId, 0);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.state_choose_title)
                .setItems(stateNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClassStateSelected(classId, stateIds.get(which));
                    }
                })
                .setNegativeButton(R.string.pwd_cancel, null)
                .show();
    }
}
