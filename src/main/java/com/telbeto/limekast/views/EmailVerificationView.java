/*
 * Confirms an e-mail address in two server round trips. requestCode checks the typed address and
 * posts it with the device id; when the server accepts, it keeps the address in pendingEmail and
 * reveals the code entry. verifyCode then posts that kept address with the typed code, and when
 * the server accepts, it marks the settings verified and tells the listener. Both requests go
 * through post, which shows the progress view while waiting and runs the success step only for an
 * accepted reply. verifyCode relies on an earlier successful requestCode, because it sends
 * pendingEmail rather than whatever the e-mail field holds now.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Verifies the user's e-mail address: the server mails a code to the address entered, and the
 * code typed back confirms it (settings emailVerified / emailId). Optionally the step can be
 * skipped. The listener hears the outcome.
 */
public class EmailVerificationView extends LinearLayout {

    /**
     * Told true once the address is verified, false when the user skips.
     */
    public interface EmailVerificationListener {
        void onEmailVerified(boolean verified);
    }

    EmailVerificationListener listener;
    /**
     * Read from the app singleton when the view is built, so LKApp.instance must already exist
     * before this view is inflated or constructed.
     */
    RegistrationClient settings = LKApp.instance.settings;
    EditText emailField;
    EditText codeField;
    View progress;
    /**
     * The address the last code was sent to.
     */
    String pendingEmail = "";

    public EmailVerificationView(Context context) {
        this(context, null);
    }

    public EmailVerificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.vw_padding);
        // Padding is twice the vw_padding dimension on every side.
        setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        // attachToRoot true makes the layout's children children of this LinearLayout, so the
        // findViewById calls below resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.view_email_verification, this, true);
        emailField = (EditText) findViewById(R.id.ev_email);
        codeField = (EditText) findViewById(R.id.ev_code);
        progress = findViewById(R.id.ev_progress);
        // Prefills the address saved by an earlier verification; with none saved the field stays
        // empty.
        if (settings.emailId != null) {
            emailField.setText(settings.emailId);
        }

        findViewById(R.id.ev_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        findViewById(R.id.ev_verify).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        findViewById(R.id.ev_skip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping reports false and leaves emailVerified and emailId unchanged.
                if (listener != null) {
                    listener.onEmailVerified(false);
                }
            }
        });
    }

    public void setCanskip(boolean canSkip) {
        // GONE rather than INVISIBLE, so a hidden skip button takes no room in the layout.
        findViewById(R.id.ev_skip).setVisibility(canSkip ? View.VISIBLE : View.GONE);
    }

    public void setCallBack(EmailVerificationListener listener) {
        this.listener = listener;
    }

    // asks the server to mail a code to the address entered
    void requestCode() {
        final String email = emailField.getText().toString().trim();
        // Trimmed text must match Android's e-mail pattern; otherwise only a toast appears and no
        // request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            settings.showToast(getContext().getString(R.string.vw_email_invalid), Toast.LENGTH_SHORT);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("deviceid", settings.deviceId);
        params.put("email", email);
        post(settings.emailCodeUrl, params, new Runnable() {
            @Override
            public void run() {
                // Set only after the server accepts, so editing the field afterwards does not
                // change the address that verifyCode sends.
                pendingEmail = email;
                findViewById(R.id.ev_codelayout).setVisibility(View.VISIBLE);
                settings.showToast(getContext().getString(R.string.vw_code_sent, email), Toast.LENGTH_LONG);
            }
        }, R.string.vw_email_failed);
    }

    // sends the code back; a match verifies the address
    void verifyCode() {
        String code = codeField.getText().toString().trim();
        // An empty code is refused locally with the same message as a wrong code, without
        // contacting the server.
        if (code.isEmpty()) {
            settings.showToast(getContext().getString(R.string.vw_code_wrong), Toast.LENGTH_SHORT);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("deviceid", settings.deviceId);
        params.put("email", pendingEmail);
        params.put("code", code);
        post(settings.emailVerifyUrl, params, new Runnable() {
            @Override
            public void run() {
                // Both settings fields are set before settings.update() is called, and the
                // listener hears true only after that.
                settings.emailVerified = true;
                settings.emailId = pendingEmail;
                settings.update();
                settings.showToast(getContext().getString(R.string.vw_email_verified), Toast.LENGTH_SHORT);
                if (listener != null) {
                    listener.onEmailVerified(true);
                }
            }
        }, R.string.vw_code_wrong);
    }

    /**
     * Posts to the server; onAccepted runs when the reply's StatusValue is 1, otherwise the
     * refusal message is shown.
     */
    void post(String url, RequestParams params, final Runnable onAccepted, final int refusedMessage) {
        AsyncHttpClient client = new AsyncHttpClient();
        // A new client is built for each request, and it sends the settings' basic-auth
        // credentials.
        client.setBasicAuth(settings.authUser, settings.authPassword);
        client.post(getContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progress.setVisibility(View.GONE);
                try {
                    // A body that is not JSON or has no integer StatusValue throws, and falls
                    // through to the refusal toast below.
                    JSONObject reply = new JSONObject(new String(response, "UTF-8"));
                    if (reply.getInt("StatusValue") == 1) {
                        onAccepted.run();
                        return;
                    }
                } catch (Exception e) {
                    // an unreadable reply counts as a refusal
                }
                // Shown for any StatusValue other than 1, with the message the caller chose (e.g.
                // a wrong code).
                settings.showToast(getContext().getString(refusedMessage), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                progress.setVisibility(View.GONE);
                // Transport and HTTP errors always show the send-failure message, even when a code
                // was being verified.
                settings.showToast(getContext().getString(R.string.vw_email_failed), Toast.LENGTH_SHORT);
            }
        });
    }
}
