package com.telbeto.limekast.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.EmailVerificationActivity;
import com.telbeto.limekast.activities.SettingMapsActivity;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.fragments.SubscribeFragment;
import com.telbeto.limekast.views.MobileVerification;

/**
 * Collects the first detail a channel needs before the user may subscribe: the mobile number
 * (verified by SMS code in a dialog), the location or the e-mail address. The fragment continues
 * the subscription when that detail is in, and starts a new flow for any detail still missing.
 */
public class SubscriptionFlow {

    // request codes that SubscribeFragment.onActivityResult handles
    private static final int REQUEST_LOCATION = 10;
    private static final int REQUEST_EMAIL = 12;

    private final BaseActivity activity;
    private final boolean needsMobile, needsLocation, needsEmail;
    private final SubscribeFragment requester;
    private final ProfileCallback callback;

    /**
     * requester starts the location and e-mail screens, so their results come back to it;
     * callback is told when the mobile number has been verified.
     */
    public SubscriptionFlow(BaseActivity activity, boolean needsMobile, boolean needsLocation, boolean needsEmail,
                            SubscribeFragment requester, SubscribeFragment callback) {
        this.activity = activity;
        this.needsMobile = needsMobile;
        this.needsLocation = needsLocation;
        this.needsEmail = needsEmail;
        this.requester = requester;
        this.callback = callback;
    }

    /**
     * Asks for the first missing detail, in the order mobile number, location, e-mail.
     */
    public void start() {
        LKApp.instance.settings.setBusy(activity, false);
        if (needsMobile) {
            verifyMobile();
        } else if (needsLocation) {
            Intent intent = new Intent(activity, SettingMapsActivity.class);
            intent.putExtra("activityFrom", "Subscribe");
            requester.startActivityForResult(intent, REQUEST_LOCATION);
        } else if (needsEmail) {
            Intent intent = new Intent(activity, EmailVerificationActivity.class);
            intent.putExtra("fromSubscribe", true);
            requester.startActivityForResult(intent, REQUEST_EMAIL);
        }
    }

    /**
     * Shows the mobile verification form in a dialog. A verified code closes the dialog and is
     * passed on to the callback.
     */
    void verifyMobile() {
        View form = activity.getLayoutInflater().inflate(R.layout.dialog_mobile_verification, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.mobile_verification_required)
                .setView(form)
                .setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        MobileVerification verification = new MobileVerification(activity, form, new ProfileCallback() {
            @Override
            public void onVerificationResult(boolean verified) {
                if (verified) {
                    dialog.dismiss();
                }
                callback.onVerificationResult(verified);
            }
        });
        verification.verifyHelper.dialog = dialog;
        verification.bindListeners();
        dialog.show();
    }
}
