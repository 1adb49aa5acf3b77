package com.telbeto.limekast.views;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;

/**
 * Shows the approval state of a kast on its page (the view_approval_status panel): waiting for
 * this user's decision, sent for approval, approved or rejected. An approver decides with the
 * Approve / Reject buttons; the decision is sent to the server and stored with the kast.
 */
public class ApprovalStatusView {

    /**
     * Message type of an approver's decision: &lt;kastid&gt;, &lt;channelid&gt; (server ids) and
     * &lt;status&gt; 3 approved or 4 rejected.
     */
    static final int MTYPE_KAST_DECISION = 72;

    /**
     * ApprovalStatus of a kast: 1 waiting for this user's decision (KAST_APPROVAL), 2 this
     * user's kast sent for approval (KAST_APPROVAL_RECEIPT), 3 approved, 4 rejected.
     */
    public static final int STATUS_DECISION_PENDING = 1;
    public static final int STATUS_AWAITING_APPROVAL = 2;
    public static final int STATUS_APPROVED = 3;
    public static final int STATUS_REJECTED = 4;

    Context context;
    View panel;
    long localKastId;
    long kastServerId;
    long channelServerId;
    RegistrationClient settings = LKApp.instance.settings;

    public ApprovalStatusView(Context context, View rootView, long localKastId) {
        this.context = context;
        this.localKastId = localKastId;
        this.panel = rootView.findViewById(R.id.as_panel);

        Cursor kast = new ConfigLoader(context).getKast(localKastId);
        int status = kast.getInt(kast.getColumnIndexOrThrow("ApprovalStatus"));
        kastServerId = kast.getLong(kast.getColumnIndexOrThrow("KastServerID"));
        channelServerId = kast.getLong(kast.getColumnIndexOrThrow("KastsChannelServerID"));
        kast.close();

        panel.findViewById(R.id.as_approve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDecision(STATUS_APPROVED);
            }
        });
        panel.findViewById(R.id.as_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDecision(STATUS_REJECTED);
            }
        });
        showStatus(status);
    }

    void showStatus(int status) {
        switch (status) {
            case STATUS_DECISION_PENDING:
                showStatusText("{fa-clock-o} ", R.string.vw_approval_pending, R.color.vw_approval_pending);
                break;
            case STATUS_AWAITING_APPROVAL:
                showStatusText("{fa-hourglass-half} ", R.string.vw_approval_waiting, R.color.vw_approval_pending);
                break;
            case STATUS_APPROVED:
                showStatusText("{fa-check-circle} ", R.string.vw_approval_approved, R.color.vw_approval_approved);
                break;
            case STATUS_REJECTED:
                showStatusText("{fa-times-circle} ", R.string.vw_approval_rejected, R.color.vw_approval_rejected);
                break;
            default:
                panel.setVisibility(View.GONE);
                return;
        }
        panel.findViewById(R.id.as_actions).setVisibility(status == STATUS_DECISION_PENDING ? View.VISIBLE : View.GONE);
        panel.setVisibility(View.VISIBLE);
    }

    void showStatusText(String icon, int textId, int colorId) {
        TextView statusView = (TextView) panel.findViewById(R.id.as_status);
        statusView.setText(icon + context.getString(textId));
        statusView.setTextColor(context.getResources().getColor(colorId));
    }

    // sends the approver's decision (queued until the connection is up) and keeps it with the kast
    void sendDecision(int status) {
        String body = "<lkkast><mtype>" + MTYPE_KAST_DECISION + "</mtype><deviceid>" + settings.deviceId
                + "</deviceid><kastid>" + kastServerId + "</kastid><channelid>" + channelServerId
                + "</channelid><status>" + status + "</status></lkkast>";
        settings.sendMessage(body, MTYPE_KAST_DECISION, "KAST_DECISION" + kastServerId, true, "");
        new ConfigLoader(context).updateApprovalStatus(localKastId, status);
        settings.showToast(context.getString(R.string.vw_approval_sent), Toast.LENGTH_SHORT);
        showStatus(status);
    }
}
