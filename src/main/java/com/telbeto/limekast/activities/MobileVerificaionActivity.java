/*
 * Collects the user's name, country dial code, mobile number and any configured extra profile
 * fields, then verifies the number with the server or, if already verified, only saves the extra
 * fields. onCreate builds the form and prefills and locks it when verificationStatus is 1. A click
 * runs validateInputs, whose collectExtraFields call fills extraFieldsJson, and then
 * submitVerification. A server StatusValue of 1 starts a ProfileVerifier, and a successful
 * onVerificationResult sends extraFieldsJson, so that JSON must be collected before verification
 * succeeds. Success either resumes a pending action when launched with "FromPending", or moves on
 * to search or home depending on appType.
 */
package com.telbeto.limekast.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.models.CountryCode;
import com.telbeto.limekast.models.ExtraField;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;
import com.telbeto.limekast.tasks.ProfileVerifier;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileVerificaionActivity extends BaseActivity implements View.OnClickListener, ProfileVerifier.VerificationListener {

    /**
     * With nameFormat 0, only nameInput is used as a single full-name field; otherwise it holds
     * the first name and lastNameInput holds the last name.
     */
    EditText mobileInput, nameInput, lastNameInput;
    /**
     * Built in the same order as extraProfileFields, so index i in one list matches index i in the
     * other; collectExtraFields relies on this.
     */
    ArrayList<EditText> extraFieldInputs;
    ProgressDialog progressDialog;
    /**
     * JSON array of {field_id, field_value} objects; set to null whenever collectExtraFields finds
     * an invalid field.
     */
    JSONArray extraFieldsJson = null;
    /**
     * Assigned only by the spinner's selection listener, from the selected entry's dialCode;
     * validateInputs treats the literal "Code" as no country chosen.
     */
    public String countryCode;
    String fullName = "", firstName = "", lastName = "";
    Spinner countrySpinner;
    ArrayList<ExtraField> extraProfileFields;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle(R.string.title_activity_setting_profile);

        }
    }

    /**
     * Wraps the field JSON in a message-type 64 envelope with the device id, and saves the extra
     * fields locally before sending. The JSON is HTML-encoded so its quotes and angle brackets
     * cannot break the surrounding markup.
     */
    void sendExtraInfo(String fieldJson) {
        String payload = "<lkkast><mtype>64</mtype><deviceid>" + LKApp.instance.settings.deviceId + "</deviceid><fields>" + android.text.TextUtils.htmlEncode(fieldJson) + "</fields></lkkast>";
        ConfigLoader configLoader = new ConfigLoader(LKApp.instance);
        // extraProfileFields carries the values copied in by collectExtraFields, so this must run
        // after that method succeeds.
        configLoader.saveExtraFields(extraProfileFields);
        LKApp.instance.settings.sendMessage(payload, 64, "Profile_ExtraInfo", false, "");
    }

    @Override
    public void onVerificationResult(boolean status, String message) {
        if (status) {
            // extraFieldsJson was filled by collectExtraFields during validateInputs, before
            // submitVerification ran.
            sendExtraInfo(extraFieldsJson.toString());
            if (getIntent().getBooleanExtra("FromPending", false)) {
                // Marks the verification prompt as handled before resuming, so the pending flow
                // continues past it.
                LKApp.instance.settings.verificationHandled = true;

                LKApp.instance.settings.resumePendingAction();
                finish();
            } else {
                // Only the "LIMEKAST" app type goes to search; every other type opens home on the
                // subscribed-channel fragment.
                if (LKApp.instance.settings.appType.equals("LIMEKAST")) {
                    openSearchActivity();
                } else {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "SubscribedChannel");
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            Snackbar.make(findViewById(R.id.activity_mobile_verificaion), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Creates one label row and one input row per extra field returned by getProfileExtraInfos(1).
     * If the config returns null or an empty list, extraFieldInputs stays empty and the table is
     * not touched.
     */
    void buildExtraFields() {
        extraFieldInputs = new ArrayList<>();
        ConfigLoader configLoader = new ConfigLoader(LKApp.instance);
        extraProfileFields = configLoader.getProfileExtraInfos(1);

        if (extraProfileFields != null && extraProfileFields.size() > 0) {
            TableLayout tableLayout = (TableLayout) findViewById(R.id.extraProfileInfo);
            // Clears rows from any earlier build so fields are not duplicated.
            tableLayout.removeAllViews();
            tableLayout.setVisibility(View.VISIBLE);
            TableLayout.LayoutParams tableRowParams =
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            if (extraProfileFields != null) {
                for (ExtraField field : extraProfileFields) {
                    EditText editText = new EditText(this);


                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    // The tag carries the field id, which collectExtraFields reads back as
                    // "field_id".
                    editText.setTag(field.id);

                    TextView label = new TextView(this);
                    label.setText(field.label);
                    // The same params object is shared by the label and the input, so both take
                    // column 0 with weight 1.
                    TableRow.LayoutParams textcolmparam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                    textcolmparam.weight = 1;
                    textcolmparam.column = 0;


                    TableRow row = new TableRow(this);
                    row.setGravity(Gravity.LEFT);
                    row.addView(label, textcolmparam);

                    TableRow row2 = new TableRow(this);
                    row2.setGravity(Gravity.LEFT);
                    row2.addView(editText, textcolmparam);


                    extraFieldInputs.add(editText);
                    tableLayout.addView(row, tableRowParams);
                    tableLayout.addView(row2, tableRowParams);


                }
            }

        }


    }

    /**
     * Returns false at once when offline, without marking any field. Online, it checks every field
     * before returning so that all errors show together instead of stopping at the first one.
     */
    boolean validateInputs() {
        boolean status = true;
        if (LKApp.instance.settings.isConnected()) {

            if (AppComponent.nameFormat == 0) {
                String fullname = nameInput.getText().toString().trim();
                if (fullname.isEmpty()) {
                    nameInput.setError(getString(R.string.mandotory));
                    status = false;
                }
            } else {
                if (nameInput.getText().toString().trim().isEmpty()) {
                    nameInput.setError(getString(R.string.mandotory));
                    status = false;
                }
                if (lastNameInput.getText().toString().trim().isEmpty()) {
                    lastNameInput.setError(getString(R.string.mandotory));
                    status = false;
                }
            }
            // Also rebuilds extraFieldsJson as a side effect, so a later successful verification
            // sends the values checked here.
            boolean canGoNext = collectExtraFields();
            if (!canGoNext)
                status = false;

            // setError("") on the spinner's selected TextView shows the error marker with no
            // message text.
            if (countryCode.equals("Code")) {
                if (countrySpinner.getSelectedView() != null)
                    ((TextView) countrySpinner.getSelectedView()).setError("");
                status = false;
            }


            if (mobileInput.getText().toString().trim().isEmpty()) {
                mobileInput.setError(getString(R.string.mandotory));
                status = false;
            }

            return status;
        }

        return false;
    }

    /**
     * Walks the inputs in order, writing trimmed values back into the matching extraProfileFields
     * entry and into the JSON array. A blank input gets an error and is left out. For example,
     * with two fields where the second is blank, the first is added, the second is flagged, and
     * the method returns false with extraFieldsJson nulled. Any exception, such as a failed tag
     * cast or JSON error, also returns false.
     */
    boolean collectExtraFields() {
        boolean valid = true;
        if (extraFieldInputs != null) {
            try {
                int i = 0;
                extraFieldsJson = new JSONArray();
                for (EditText input : extraFieldInputs) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("field_id", (long) input.getTag());
                    if (input.getText().toString().trim().isEmpty()) {
                        input.setError(getString(R.string.mandotory));
                        valid = false;
                    } else {
                        // Index i walks in step with the input list because both lists were built
                        // in the same loop in buildExtraFields.
                        extraProfileFields.get(i).value = input.getText().toString().trim();
                        jsonObject.put("field_value", input.getText().toString().trim());
                        extraFieldsJson.put(jsonObject);
                    }
                    i++;
                }
            } catch (Exception e) {
                valid = false;
            }
        }
        if (!valid)
            extraFieldsJson = null;

        return valid;
    }

    /**
     * Holds the parsed CountryCode array directly. The collapsed spinner shows each entry's dial
     * text and the dropdown shows its display text, and a new TextView is created on every call.
     */
    class CountryAdapter extends ArrayAdapter {
        private Context context;
        public CountryCode[] countries;

        // Constructor
        public CountryAdapter(Context context, int textViewResourceId, CountryCode[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.countries = objects;
        }

        // Returns country at position
        public CountryCode getCountry(int position) {
            return countries[position];
        }

        // Returns number of countries in the list.
        @Override
        public int getCount() {
            return countries.length;
        }

        // View shown in the dropdown list
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.BLACK);
            tv.setText(countries[position].getDisplayText());
            tv.setTextSize(16);
            tv.setPadding(10, 10, 0, 10);

            return tv;
        }

        // Return item for a specific position
        @Override
        public Object getItem(int position) {
            // Returning the CountryCode itself lets the selection listener cast getItemAtPosition
            // to CountryCode.
            return getCountry(position);
        }

        // Return the position as the id
        @Override
        public long getItemId(int position) {
            return position;

        }

        // Handles the item layout
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(17);
            tv.setText(countries[position].getDialText());
            return tv;
        }

    }

    /**
     * Parses the countrycode string array into CountryCode items, binds them to the spinner, and
     * preselects either the saved profile country (if verified) or the network country.
     */
    public void setupCountrySpinner() {

        List<String> countries = Arrays.asList(getResources().getStringArray(R.array.countrycode));
        int idx = 0;
        CountryCode[] items = new CountryCode[countries.size()];
        String code, phonecode, country;
        // Entries hold "code=", "phoneCode=" and "name=" parts
        for (String each : countries) {
            // Example: "code=in phoneCode=91 name=India" loses its three prefixes and becomes "in
            // 91 India", so token 0 is the code and token 1 the phone code.
            String fields = each.replace("code=", "").trim();
            fields = fields.replace("phoneCode=", "").trim();
            fields = fields.replace("name=", "").trim();
            code = fields.split(" ")[0];
            phonecode = fields.split(" ")[1];
            // The name is cut from the original entry rather than split on spaces, so multi-word
            // names survive. In the example, removing "code=in" and "phoneCode=91" and trimming
            // leaves "name=India", and the last step leaves "India".
            country = each.replace("code=" + code, "");
            country = country.replace("phoneCode=" + phonecode, "").trim();
            country = country.replace("name=", "").trim();


            items[idx++] = new CountryCode(code, phonecode, country);
        }
        countrySpinner = (Spinner) findViewById(R.id.newk_moreoptioncallbackCC);
        CountryAdapter adapter = new CountryAdapter(this, android.R.layout.simple_spinner_item, items);
        countrySpinner.setAdapter(adapter);
        if (LKApp.instance.settings.verificationStatus == 1) {
            int ix = 0;
            for (CountryCode entry : adapter.countries) {
                // Stops at the first entry whose isoCode matches; if none matches, the spinner
                // keeps its default selection.
                if (entry.isoCode.equals(LKApp.instance.settings.profile.countryIso)) {
                    countrySpinner.setSelection(ix);
                    break;
                }
                ix++;
            }
        } else {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            String networkIso = "";
            // The network ISO is skipped on CDMA phones, and only a two-letter value is used,
            // lowercased so it can match the entries' isoCode.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2)
                    networkIso = networkCountryIso.toLowerCase();
            }

            if (!networkIso.isEmpty()) {
                int ind = 0;
                for (CountryCode entry : adapter.countries) {
                    if (entry.isoCode.equals(networkIso)) {
                        countrySpinner.setSelection(ind);
                        break;
                    }
                    ind++;
                }
            }
        }

        // The listener is attached after the preselection above, and it is the only place in this
        // class that sets countryCode.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                countryCode = ((CountryCode) parent.getItemAtPosition(position)).dialCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a progress dialog and hides the keyboard, then builds the name fields. With nameFormat
     * 0, first name equals the full name; otherwise "Ana" and "Lee" give fullName "Ana Lee". It
     * then posts the device id, dial code, mobile number and names to verifyMobileUrl.
     */
    void submitVerification() {
        if (progressDialog != null)
            progressDialog = null;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.verifing_mobile_number));
        progressDialog.show();
        hideKeyboard();
        if (AppComponent.nameFormat == 0) {
            fullName = nameInput.getText().toString().trim();
            firstName = fullName;
        } else {
            firstName = nameInput.getText().toString().trim();
            lastName = lastNameInput.getText().toString().trim();
            fullName = firstName + " " + lastName;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("deviceid", LKApp.instance.settings.deviceId);
        requestParams.put("ccode", countryCode);
        requestParams.put("mobile", mobileInput.getText().toString().trim());
        requestParams.put("name", fullName);
        requestParams.put("first_name", firstName);
        // With nameFormat 0, lastName keeps its previous value, which starts as "".
        requestParams.put("last_name", lastName);

        ApiRequest apiRequest = new ApiRequest(this, requestParams, LKApp.instance.settings.verifyMobileUrl, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject json, String raw) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {

                    // A missing StatusValue throws and falls into the catch below, which shows the
                    // same retry snackbar as a non-1 status.
                    if (json.getInt("StatusValue") == 1) {
                        // Passes this activity, which implements
                        // ProfileVerifier.VerificationListener, so onVerificationResult continues
                        // the flow.
                        new ProfileVerifier(fullName, firstName, lastName, countryCode, mobileInput.getText().toString().trim(), MobileVerificaionActivity.this).start(MobileVerificaionActivity.this);
                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry resends using the current field values without running
                                // validateInputs again.
                                submitVerification();
                            }
                        });
                        snackbar.show();
                    }

                } catch (Exception ex) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitVerification();
                        }
                    });
                    snackbar.show();
                }

            }

            @Override
            public void onProgress(String url, long bytesWritten, long totalSize) {

            }

            @Override
            public void onError(String url, int statusCode, String statusText, String error) {
                // A network or HTTP failure dismisses the dialog and offers the same retry action
                // as a rejected response.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                snackbar.setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitVerification();
                    }
                });
                snackbar.show();
            }

            @Override
            public void onFile(String url, File file) {

            }
        });
        apiRequest.execute();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back also marks the verification prompt as done; opened by the start-up
        // routing, the routing then goes on.
        LKApp.instance.settings.verificationHandled = true;
        if (getIntent().getBooleanExtra("FromPending", false)) {
            LKApp.instance.settings.resumePendingAction();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {

        // With verificationStatus 1 the name, mobile and country are already locked, so only the
        // extra fields are validated and sent; otherwise the full form is validated and submitted
        // for verification.
        if (LKApp.instance.settings.verificationStatus == 1) {
            boolean canGoNext = collectExtraFields();

            if (canGoNext) {
                // canGoNext guarantees extraFieldsJson is non-null here.
                sendExtraInfo(extraFieldsJson.toString());
                if (getIntent().getBooleanExtra("FromPending", false)) {
                    LKApp.instance.settings.verificationHandled = true;

                    LKApp.instance.settings.resumePendingAction();
                    finish();
                } else {

                    if (LKApp.instance.settings.appType.equals("LIMEKAST")) {
                        openSearchActivity();
                    } else {
                        Intent intent = new Intent(this, HomeActivity.class);
                        intent.putExtra("FragmentToPlace", "SubscribedChannel");
                        startActivity(intent);
                        finish();
                    }
                }

            }

        } else {
            if (validateInputs()) {
                submitVerification();

            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification_new);
        setupToolbar();
        nameInput = (EditText) findViewById(R.id.name);
        lastNameInput = (EditText) findViewById(R.id.lname);
        mobileInput = (EditText) findViewById(R.id.a_set_mobnumber);
        // nameFormat 0 relabels the first field as the full name and hides both last-name views.
        if (AppComponent.nameFormat == 0) {
            TextView nameTxtView = (TextView) findViewById(R.id.nameLayout);
            nameTxtView.setText(getString(R.string.hintname));
            TextView lastNameTxtView = (TextView) findViewById(R.id.lastnameLayout);
            lastNameTxtView.setVisibility(View.GONE);
            lastNameInput.setVisibility(View.GONE);

            // For an already verified profile, stored values are shown and the inputs disabled so
            // they cannot be changed.
            if (LKApp.instance.settings.verificationStatus == 1) {
                nameInput.setText(LKApp.instance.settings.profile.fullName);
                nameInput.setFocusable(false);
                nameInput.setEnabled(false);
            }
        } else {
            TextView nameTxtView = (TextView) findViewById(R.id.nameLayout);
            nameTxtView.setText(getString(R.string.hintfname));
            TextView lastNameTxtView = (TextView) findViewById(R.id.lastnameLayout);
            lastNameTxtView.setText(getString(R.string.hintlname));
            lastNameTxtView.setVisibility(View.VISIBLE);

            if (LKApp.instance.settings.verificationStatus == 1) {
                nameInput.setText(LKApp.instance.settings.profile.firstName);
                nameInput.setFocusable(false);
                nameInput.setEnabled(false);
                lastNameInput.setText(LKApp.instance.settings.profile.lastName);
                lastNameInput.setFocusable(false);
                lastNameInput.setEnabled(false);
            }
        }


        // Runs before the verified-status block below, and setupCountrySpinner must run before it
        // too because that block disables countrySpinner, which is assigned there.
        buildExtraFields();

        setupCountrySpinner();

        if (LKApp.instance.settings.verificationStatus == 1) {
            mobileInput.setText(LKApp.instance.settings.profile.mobile);
            countrySpinner.setEnabled(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing the home button through onBackPressed sets the same handled flag and
                // pending resume as the back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the application context and finishes this screen so back does not return to
     * verification.
     */
    void openSearchActivity() {
        Intent intent = new Intent(this.getApplicationContext(), SearchActivity.class);
        intent.putExtra("isFromIntro", true);
        startActivity(intent);
        finish();
    }

}
