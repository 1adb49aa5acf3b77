package com.telbeto.limekast.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;

import java.util.ArrayList;

/**
 * Lets the reader of a classified kast choose a new status among the states of its
 * classification, and sends the choice to the server, which answers with a KAST_STATE_UPDATE.
 */
public class StatusUpdater {

    /**
     * mtype of the status change message (the server replies with the kast's new state).
     */
    static final int MTYPE_KAST_STATE = 53;

    private final Context context;
    private final long classificationId;
    private final long kastServerId;

    public StatusUpdater(Context context, long classificationId, long kastServerId) {
        this.context = context;
        this.classificationId = classificationId;
        this.kastServerId = kastServerId;
    }

    /**
     * Shows the classification's states with the current one checked; choosing another state
     * sends it.
     */
    public void updateStatus(final long currentStatusId) {
        final ArrayList<Long> stateIds = new ArrayList<>();
        ArrayList<String> stateNames = new ArrayList<>();
        int checked = -1;
        Cursor states = new ConfigLoader(context).getClassificationStates(classificationId);
        while (states.moveToNext()) {
            long stateId = states.getLong(states.getColumnIndex("StateID"));
            if (stateId == currentStatusId) {
                checked = stateIds.size();
            }
            stateIds.add(stateId);
            stateNames.add(states.getString(states.getColumnIndex("StateName")));
        }
        states.close();

        new AlertDialog.Builder(context)
                .setTitle(R.string.status_update_title)
                .setSingleChoiceItems(stateNames.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (stateIds.get(which) != currentStatusId) {
                            sendStatus(stateIds.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.pwd_cancel, null)
                .show();
    }

    void sendStatus(long stateId) {
        RegistrationClient settings = LKApp.instance.settings;
        String xml = "<lkkast><mtype>" + MTYPE_KAST_STATE + "</mtype><deviceid>" + settings.deviceId + "</deviceid>"
                + "<kastid>" + kastServerId + "</kastid><clsid>" + classificationId + "</clsid>"
                + "<stateid>" + stateId + "</stateid></lkkast>";
        settings.sendMessage(xml, MTYPE_KAST_STATE, "KAST_STATE" + kastServerId, false, "");
    }
}
