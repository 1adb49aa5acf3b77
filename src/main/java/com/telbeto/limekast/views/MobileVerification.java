/*
 * Drives the phone-number verification form. bindListeners must be called after construction: it
 * wires the verify button, the code-submit button and a resend button that resets the form, fills
 * the country dial-code spinner, and pre-fills the name from the stored profile. The selected
 * country's dial code is kept in dialCode and passed to PhoneVerifier, which validates the input,
 * sends the verification and later submits the code. verificationSent records that a verification
 * went out, so the SMS code field stays visible when the country is changed.
 */
package com.telbeto.limekast.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.PhoneVerifier;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the phone verification view component.
 * 
 * The class uses PhoneVerifier to handle app business logic
 * 
 */
public class MobileVerification {

	public PhoneVerifier verifyHelper;
	public Activity activity;
	public View rootView;
	public Spinner countrySpinner;
	public String dialCode = "";
	/**
	 * Set only after a verify click whose input passes validation; the resend button does not
	 * clear it.
	 */
	public boolean verificationSent = false;
	
    public MobileVerification(BaseActivity activity, View rootView, ProfileCallback context)
    {
    	this.activity = activity;
    	this.rootView = rootView;
        this.verifyHelper = new PhoneVerifier(activity, rootView, context);
    }
    
    /**
     * Attach click listeners to the form buttons and set up the country list.
     */
    public void bindListeners() {
    	rootView.findViewById(R.id.a_set_verifymobbutton).setOnClickListener(new VerifyClickListener());
    	rootView.findViewById(R.id.a_set_sendcodetoserver).setOnClickListener(new SendCodeClickListener());
    	setupCountrySpinner();
    	// button for user who experience SMS delivery issues
    	rootView.findViewById(R.id.a_set_waitprocess_resend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// reset the form
				// enable editing
				rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
				rootView.findViewById(R.id.a_set_name).setEnabled(true);
				rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
				// reset the layout
				rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
				rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.GONE);
				rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
				
			}
    		
    	});
    	
    	// The name field is filled only when a non-empty profile name is stored.
    	if (LKApp.instance.settings.getProfileName()!=null && !LKApp.instance.settings.getProfileName().isEmpty())
    	(((EditText) rootView.findViewById(R.id.a_set_name))).
    		setText(LKApp.instance.settings.getProfileName());
    	
    }
    
    /**
     * Fetch a list countries with recognized dial codes organized by ISO code
     */
    public void setupCountrySpinner()
    {
		// reference the spinner
		countrySpinner = (Spinner) rootView.findViewById(R.id.a_set_countrycode);
		// fetch list
		List<String> dialCodes=Arrays.asList(activity.getResources().getStringArray(R.array.countrycode));
		// One CountryCode per resource entry, so the array is sized to the entry count.
		CountryCode[] ccArray = new CountryCode[dialCodes.size()];
		int i = 0;
		for (String entry: dialCodes) {
			// Entries look like "code=de phoneCode=49 name=Germany"; stripping the keys leaves "de
			// 49 Germany", whose first two space-separated words are the ISO code and the dial
			// code.
			String s = entry.replace("code=","").trim();
			s = s.replace("phoneCode=","").trim();
			s = s.replace("name=","").trim();
			String code = s.split(" ")[0];
			String phoneCode = s.split(" ")[1];
			// the country name is taken from the original entry
			String countryName = entry.replace("code=" + code, "");
			countryName = countryName.replace("phoneCode=" + phoneCode, "").trim();
			countryName = countryName.replace("name=","").trim();
			ccArray[i] = new CountryCode(code, phoneCode, countryName);
			i++;
		}
		// create an adapter to describe how the items are displayed
		CountryAdapter spinnerArrayAdapter = new CountryAdapter(activity, android.R.layout.simple_spinner_item, ccArray);
		// set the spinners adapter to the previously created one.
		countrySpinner.setAdapter(spinnerArrayAdapter);
		String iso = "";
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // CDMA phones get no preselection, so the spinner keeps its first entry.
        if (!(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
            String countryIso = manager.getNetworkCountryIso();
            // Only a two-letter value is used, lowercased so that it can match the isoCode values
            // parsed from the resource.
            if (countryIso != null && countryIso.length() == 2) {
                iso = countryIso.toLowerCase();
            }
        }
		if (!iso.isEmpty()) {
			i = 0;
			// Selects the first entry whose ISO code matches; with no match the selection is left
			// unchanged.
			for (CountryCode e: spinnerArrayAdapter.countries) {
				if (e.isoCode.equals(iso)) {
					countrySpinner.setSelection(i);
					break;
				}
				i++;
			}
		}
		// now attach listener event to the countries drop down list
		countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{    
		    public void onItemSelected(AdapterView<?> parent, View view, int pos,
		               long id)
		    {
		    	CountryCode selectedCode = ((CountryCode) parent.getItemAtPosition(pos));
		    	// Each selection replaces dialCode and resets the verify button text; the SMS code
		    	// field is shown only if a verification was already sent.
		    	dialCode = selectedCode.phoneCode;
				((Button) rootView.findViewById(R.id.a_set_verifymobbutton)).setText(activity.getString(R.string.title_btn_getverification));
				if (verificationSent) {
					rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
				}
		    }
		    public void onNothingSelected(AdapterView<?> parent) { return; }     
		});
	}

	/**
	 * Verify mobile number button click listener.
	 */
	public class VerifyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The verification is sent and the flag set only when PhoneVerifier accepts the number
			// with this dial code.
			if (verifyHelper.validateInput(dialCode)) {
				verifyHelper.onVerifyClicked(v, dialCode);
				verificationSent = true;

			}
		}
	}

	/**
	 * Send verification code to server button click listener.
	 */
	public class SendCodeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			verifyHelper.onSubmitCode();
		}
	}
	
	/**
	 * Adapter over the parsed countries; the closed spinner shows just the dial code, e.g. "+49",
	 * and the drop-down list shows the code and name, e.g. "+49  Germany".
	 */
	class CountryAdapter extends ArrayAdapter
	{
			public CountryCode[] countries; 
			
			private Context context;

			public CountryAdapter(Context context, int textViewResourceId, CountryCode[] objects) {
			    super(context, textViewResourceId, objects);
			    this.context = context;
			    this.countries = objects;
			}

			public CountryCode getCountryAt(int position) {
			    return countries[position];
			}

			@Override
			public int getCount() {
			    // Counts and items come from the countries array passed to the constructor.
			    return countries.length; // total number of elements in the list
			}
			@Override
			public Object getItem(int i) {
			    return getCountryAt(i);
			}

			@Override
			public long getItemId(int i) {
			    return i;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new TextView is built on every call; convertView is not reused.
				TextView txtView = new TextView(context);
			    txtView.setTextColor(Color.BLACK);
			    txtView.setTextSize(17);
			    txtView.setText(countries[position].getDialCode());
			    return txtView;
			}
			
			// the drop-down view shows the dial code and the country name
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    TextView txtView = new TextView(context);
			    txtView.setTextColor(Color.BLACK);
			    txtView.setText(countries[position].getDisplayLabel());
			    txtView.setTextSize(16);
			    txtView.setPadding(10, 10, 0, 10);
			    return txtView;
			}

		}

		
		/**
		 * Holds the three parts parsed from one resource entry, with the dial code stored without
		 * the "+" that getDialCode and getDisplayLabel add.
		 */
		class CountryCode
		{
			String isoCode;
			String phoneCode;
			String countryName;
			
			public CountryCode(String isoCode, String phoneCode, String countryName)
			{
				this.isoCode = isoCode;
				this.phoneCode = phoneCode;
				this.countryName = countryName;
			}
			
			public String getDialCode()
			{
				return "+" + this.phoneCode;
			}
			
			public String getDisplayLabel()
			{
				return "+" + phoneCode + "  " + countryName;
			}
		}
    
}
