package com.telbeto.limekast.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONObject;

/**
 * The SMS-code step of the profile screen: once the server has accepted the mobile number and
 * sent its code, asks for the code, has the server check it and stores the verified profile.
 */
public class ProfileVerifier {

    /**
     * Told whether the number was verified; message is the text to show the user.
     */
    public interface VerificationListener {
        void onVerificationResult(boolean status, String message);
    }

    private final String fullName, firstName, lastName, countryCode, mobile;
    private final VerificationListener listener;
    private final RegistrationClient settings = LKApp.instance.settings;

    /**
     * countryCode is the dial code without "+", mobile the national number.
     */
    public ProfileVerifier(String fullName, String firstName, String lastName, String countryCode, String mobile,
                           VerificationListener listener) {
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.listener = listener;
    }

    /**
     * Shows the code dialog. It stays open after a wrong code so the user can try again; cancel
     * closes it without a result.
     */
    public void start(final Activity activity) {
        final EditText codeInput = new EditText(activity);
        codeInput.setHint(R.string.hint_smscode);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.waiting_sms)
                .setView(codeInput)
                .setPositiveButton(R.string.send_code, null)
                .setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
        // Set after show() so that a wrong or empty code does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                if (code.isEmpty()) {
                    settings.showToast(activity.getString(R.string.toast_entervcode), Toast.LENGTH_LONG);
                } else {
                    verifyCode(activity, dialog, code);
                }
            }
        });
    }

    /**
     * Sends the code to the verification endpoint; StatusValue 1 means it matched.
     */
    void verifyCode(final Activity activity, final AlertDialog dialog, String code) {
        RequestParams params = new RequestParams();
        params.put("deviceid", settings.deviceId);
        params.put("vcode", code);
        new ApiRequest(activity, params, settings.verifyUrl, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject json, String raw) {
                if (json.optInt("StatusValue") == 1) {
                    dialog.dismiss();
                    onVerified(activity);
                } else {
                    listener.onVerificationResult(false, activity.getString(R.string.toast_vcodenotmatch));
                }
            }

            @Override
            public void onProgress(String url, long bytesWritten, long totalSize) {
            }

            @Override
            public void onError(String url, int statusCode, String statusText, String error) {
                listener.onVerificationResult(false, activity.getString(R.string.toast_noserver));
            }

            @Override
            public void onFile(String url, File file) {
            }
        }).execute();
    }

    /**
     * Stores the verified profile as PhoneVerifier does after a matching code, then tells the
     * listener.
     */
    void onVerified(final Activity activity) {
        new ConfigLoader(activity).saveMobileProfile(fullName, mobile, countryCode, firstName, lastName);
        settings.onRegistered();

        // Mandatory subscriptions are sent again unless the app code is LIMEKAST.
        if (!activity.getString(R.string.config_appcode).equals("LIMEKAST")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ConfigLoader(activity).resendMandatorySubscriptions();
                }
            }).start();
        }
        listener.onVerificationResult(true, activity.getString(R.string.toast_numbervfied));
    }
}
