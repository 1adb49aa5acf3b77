/*
 * Verifies a phone number by SMS on a profile screen. onVerifyClicked reads the number and name
 * fields, records number and country code in static fields and calls retryVerification, whose
 * requestSmsCode posts them to settings.smsUrl; when that request starts, codeReceiver is handed
 * to the activity with an SMS_RECEIVED filter and fills the code field from a matching message.
 * onSubmitCode then sends the code to settings.verifyUrl off the main thread and, on success,
 * saves the profile, calls settings.onRegistered and reports to the callback. smsReceiver is a
 * second path that registers the number directly through registerNumber. The attempt count, last
 * number and received code are static and shared by every instance in the process.
 */
package com.telbeto.limekast.media;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerifier {
	
	BaseActivity activity;
	public View rootView;
	public AlertDialog dialog;
	public RegistrationClient settings = LKApp.instance.settings;
	public ProfileCallback callback;
	String mobileNumber;
	String name;
	String firstName;
	String lastName;
	String countryCode;
	
	public final int maxAttempts = 5;
	/**
	 * Each click in onVerifyClicked adds one and each failed or rejected request in requestSmsCode
	 * takes one back, so 3 clicks with one failed request leave 2.
	 */
	public static int attemptCount = 0;
	public static String lastNumber;
	public static String lastCountryCode;
	/**
	 * Starts as an empty string so onVerifyClicked can trim and test it before any SMS arrives;
	 * codeReceiver stores the extracted code here.
	 */
	public static String receivedCode = "";
	
	/**
	 * smsReceiver acts only on a message whose whole body equals this string.
	 */
	public String expectedSmsBody = "";
	public String pendingMessage = "";
	String sentAction="sent";
	String deliveredAction="delivered";
	/**
	 * Set to true by requestSmsCode, registerNumber and verifySmsCode; smsReceiver skips
	 * registration while it is true.
	 */
	boolean verifying=false;
	/**
	 * 0 after a verification round trip with a parsable answer, 1 when verifySmsCode hit an
	 * exception; onSubmitCode uses it to choose between the server-error and wrong-code toasts.
	 */
	int serverError = 0;
	
	/**
	 * AppComponent.nameFormat 0 shows the single name field; any other value shows separate first
	 * and last name fields. validateInput and requestSmsCode apply the same switch.
	 */
	public PhoneVerifier(BaseActivity activity,View rootView, ProfileCallback callback) {
		this.activity = activity;
		this.rootView = rootView;
		this.callback = callback;
		if (AppComponent.nameFormat == 0) {
			rootView.findViewById(R.id.a_set_name).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.a_set_fname).setVisibility(View.GONE);
        	rootView.findViewById(R.id.a_set_lname).setVisibility(View.GONE);
        } else {
        	rootView.findViewById(R.id.a_set_name).setVisibility(View.GONE);
        	rootView.findViewById(R.id.a_set_fname).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.a_set_lname).setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Returns the country calling code libphonenumber finds, or 0 when parsing fails. With an
	 * empty default region only numbers written with a leading + and country code parse, so "+44"
	 * followed by a national number gives 44, while a number without + gives 0.
	 */
	public int parseCountryCode(String mobileNo) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumber numberProto;
		int countryCode = 0;
		try {
		  numberProto = phoneUtil.parse(mobileNo, "");
		  countryCode = numberProto.getCountryCode();
		} catch (NumberParseException e) {
		  System.err.println("NumberParseException was thrown: " + e.toString());
		}
		return countryCode;
	}

	
	/**
	 * Hides the verify button, the code entry layout and the wait layout; onSubmitCode and
	 * smsReceiver call it after a successful verification.
	 */
	public void hideVerifyControls() {
		// Hide whole add number panel
		rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
		rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Reads the fields, counts the attempt, then either requests a new SMS or, when the same
	 * number and country code were used before and a code has already arrived, refills the code
	 * field instead of requesting again. A change of either number or country counts as a new
	 * number.
	 */
	public void onVerifyClicked(View v,String cc) {
		hideKeyboard();
		EditText input = rootView.findViewById(R.id.a_set_mobnumber);
		mobileNumber = input.getText().toString().trim();
		input = rootView.findViewById(R.id.a_set_name);
		name = input.getText().toString().trim();
		input = rootView.findViewById(R.id.a_set_fname);
		firstName = input.getText().toString().trim();
		input = rootView.findViewById(R.id.a_set_lname);
		lastName = input.getText().toString().trim();
		countryCode = cc;
		attemptCount++;
		// A new number or country is stored as the last one and a new SMS is requested whether or
		// not attemptCount has passed maxAttempts.
		if(!mobileNumber.equals(lastNumber)|| !countryCode.equals(lastCountryCode)) {
			if(attemptCount>maxAttempts) {
				lastNumber = mobileNumber;
				lastCountryCode = countryCode;
				retryVerification();
				return;
			}
			lastNumber = mobileNumber;
			lastCountryCode = countryCode;
			retryVerification();
		} else {
			// If we already have SMS received, abort further attempts with same number
				if (!receivedCode.trim().isEmpty()) {
					settings.showToast(activity.getString(R.string.toast_smsrcvdsubmit), Toast.LENGTH_LONG);
					// The inputs are locked and the wait and code layouts shown with the stored
					// code, so the user can submit it without another SMS.
					rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
					rootView.findViewById(R.id.a_set_name).setEnabled(false);
					rootView.findViewById(R.id.a_set_countrycode).setEnabled(false);
					rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
					rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
					rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
					((EditText)rootView.findViewById(R.id.a_set_smscode)).setText(receivedCode);
					return;
				} else {
					// If SMS not received in more than max limit, retry
					if(attemptCount>maxAttempts) {
						// Both branches request a new SMS; below the limit the last number and
						// country are rewritten with the same values.
						retryVerification();
					} else {
						lastNumber = mobileNumber;
						lastCountryCode = countryCode;
						retryVerification();
					}
				}
		}
	}
	
	/**
	 * Each PDU in the "pdus" extra is decoded separately; a body containing both fixed sentences
	 * built from settings.appName is reduced to the code, shown in the code field and kept in
	 * receivedCode, and the receiver is handed back to the activity. Any exception, such as a
	 * missing "pdus" extra, shows the reading-error toast and does the same.
	 */
	private BroadcastReceiver codeReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
	        if (extras != null) {
	        	try {
		            Object[] pdus = (Object[]) extras.get("pdus");
		            for (int i = 0; i < pdus.length; i++) {
		            	SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
		            	String body = sms.getDisplayMessageBody();
		            	if(body.contains("Your "+settings.appName+" verification code is") && body.contains("Enter this in the "+settings.appName+" app to enable all of its features.")) {
		            		// The prefix is removed with its trailing space and the suffix with
		            		// its leading ". ": with A as settings.appName, "Your A verification
		            		// code is 4821. Enter this in the A app to enable all of its
		            		// features." leaves "4821".
		            		body = body.replace("Your "+settings.appName+" verification code is ","");
		            		body = body.replace(". Enter this in the "+settings.appName+" app to enable all of its features.","");
		            		body = body.trim();
		            		rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
		    	        	rootView.findViewById(R.id.a_set_name).setEnabled(false);
		    	        	rootView.findViewById(R.id.a_set_fname).setEnabled(false);
		    	        	rootView.findViewById(R.id.a_set_lname).setEnabled(false);
		    	        	rootView.findViewById(R.id.a_set_countrycode).setEnabled(false);
		    	            rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
		            		((EditText)rootView.findViewById(R.id.a_set_smscode)).setText(body);
		            		receivedCode = body;
		            		settings.showToast(activity.getString(R.string.toast_vcodercvdsubmit), Toast.LENGTH_LONG);
		            		activity.toggleReceiver(codeReceiver, false);
		            	}
		            }
	        	} catch(Exception e) {
	        		settings.showToast(activity.getString(R.string.toast_errsmsreading), Toast.LENGTH_LONG);
	        		activity.toggleReceiver(codeReceiver, false);
	        	}
	        }
	    }
	};
	
	/**
	 * A message counts only when its originating address contains mobileNumber and its body equals
	 * expectedSmsBody; exceptions show the reading-error toast and hand the receiver back to the
	 * activity.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			try {
		        if (extras != null) {
		            Object[] pdus = (Object[]) extras.get("pdus");
		            for (int i = 0; i < pdus.length; i++) {
		            	SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
		            	String fromAddr = sms.getDisplayOriginatingAddress();
		            	String nameToVerify = name;
		            	String firstNameToVerify = firstName;
		            	String lastNameToVerify = lastName;
		            	if (fromAddr.contains(mobileNumber) && sms.getDisplayMessageBody().equals(expectedSmsBody) ){
		            		rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
		            		rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
		            		// The country code comes from the sender address and the national
		            		// number is that address with "+" and the code removed: "+441234567"
		            		// gives "44" and "1234567".
		            		String countryCode = Integer.toString(parseCountryCode(fromAddr));
		            		String nationalAddr = fromAddr.replace("+"+countryCode,"").trim();
		            		// Returning here skips the toggleReceiver call below, so the receiver
		            		// stays in place and the message is left unhandled.
		            		if(verifying) {
		            			return;
		            		}
		            		settings.showToast(activity.getString(R.string.toast_smsrcvd), Toast.LENGTH_LONG);
		            		// registerNumber blocks until the server answers; only StatusValue 1
		            		// leads to saving the profile locally and marking the app registered.
		            		// Either way the receiver is then handed back.
		            		if(registerNumber(nationalAddr, countryCode,nameToVerify,firstNameToVerify,lastNameToVerify)) {
		            			new ConfigLoader(context).saveMobileProfile(nameToVerify,nationalAddr, countryCode,firstNameToVerify,lastNameToVerify);
		            			settings.onRegistered();
		            			settings.showToast(activity.getString(R.string.toast_numbervfied), Toast.LENGTH_LONG);
		            			if(dialog!=null) {
		            				if(dialog.isShowing()) {
		            					dialog.dismiss();
		            				}
		            			}
		            			hideVerifyControls();
		            		} else {
		            			settings.showToast(activity.getString(R.string.toast_noserver), Toast.LENGTH_LONG);
		            		}
		            		activity.toggleReceiver(smsReceiver, false);
		            	}	
		            }
		        }
	        } catch(Exception e) {
	        	settings.showToast(activity.getString(R.string.toast_errsmsreading), Toast.LENGTH_LONG);
        		activity.toggleReceiver(smsReceiver, false);
	        }
	    }
	};
	
	/**
	 * Posts device id, national number, country code and the three name fields as a UTF-8 form
	 * with Basic authentication to settings.registerUrl; returns true only when the JSON reply has
	 * StatusValue 1. Protocol, I/O and JSON errors are printed and give false. The call is
	 * synchronous on the caller's thread.
	 */
	public boolean registerNumber(String numbertoverify, String countrycode,String name,String fname,String lname) {
		verifying = true;
		// Replaces the calling thread's StrictMode policy with one permitting network access so
		// the blocking post below is allowed; the policy stays in effect after the method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		String deviceId = settings.deviceId;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(settings.registerUrl);
		httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
		httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
		// NO_WRAP keeps the Base64 output on one line, since a line break would end the header
		// value.
		String base64EncodedCredentials = "Basic " + Base64.encodeToString((settings.authUser + ":" + settings.authPassword).getBytes(), Base64.NO_WRAP);
		httppost.addHeader("Authorization",base64EncodedCredentials);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("mobile", numbertoverify));
		nameValuePairs.add(new BasicNameValuePair("ccode", countrycode));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("first_name", fname));
		nameValuePairs.add(new BasicNameValuePair("last_name", lname));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();
		    InputStreamReader isr = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = br.readLine()) != null) {
		        sb.append(line);
		    }
		    String results =  sb.toString(); // --> Contains your JSON Response / Data
		    JSONObject jObject = new JSONObject(results);
		    // The body must be a JSON object with an integer StatusValue; a missing field throws
		    // JSONException and falls through to false.
		    int statusVal = jObject.getInt("StatusValue");
		    if(statusVal==1) {
		    	return true;
		    } else {
		    	return false;
		    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Does nothing when no view has focus; otherwise closes the soft keyboard using that view's
	 * window token.
	 */
	public void hideKeyboard() {
		View view = activity.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	/**
	 * Sends the request asynchronously with AsyncHttpClient. With nameFormat other than 0, "name"
	 * carries first and last name joined by a space and "first_name" the first name, so "Ana" and
	 * "Ruiz" give "Ana Ruiz" and "Ana"; with nameFormat 0 both carry the single name.
	 */
	public void requestSmsCode(String numbertoverify, String cCode,String name,String fname,String lname) {
		String nameCombined = name;
		if (AppComponent.nameFormat != 0) {
			nameCombined = fname + " " + lname;
			name = fname;
		}
		verifying = true;
		String deviceId = settings.deviceId;
		String url = settings.smsUrl;
		RequestParams params = new RequestParams();
		params.put("deviceid", deviceId);
		params.put("ccode", cCode);
		params.put("mobile", numbertoverify);
		params.put("name", nameCombined);
		params.put("first_name", name);
		params.put("last_name", lname);
		AsyncHttpClient smsClient = new AsyncHttpClient();
		smsClient.setBasicAuth(settings.authUser, settings.authPassword);
		smsClient.post(activity, url.toString(), params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onStart() {
		    	// Runs before the request is sent: inputs are locked, the progress layout shown
		    	// and codeReceiver handed to the activity with an SMS_RECEIVED filter at the
		    	// highest system priority.
		    	rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
		    	rootView.findViewById(R.id.a_set_name).setEnabled(false);
		    	rootView.findViewById(R.id.a_set_countrycode).setEnabled(false);
		        rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
		        rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.VISIBLE);
		        IntentFilter filter = new IntentFilter();
		        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);// Set Priority to highest lvl
		        activity.toggleReceiver(codeReceiver, filter, false);
		    }
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	try {
		    		String res = new String(response, "UTF-8");
		    		
		    		JSONObject jObject = new JSONObject(res);
		    		int statusVal = jObject.getInt("StatusValue");
		    		
		    		// StatusValue 1 means the server accepted the request: the progress layout
		    		// gives way to the wait layout and the code entry field.
		    		if(statusVal==1) {
		    			rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
		    			rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.VISIBLE);
		    			rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
		    			settings.showToast(LKApp.instance.getString(R.string.toast_smssent), Toast.LENGTH_LONG);
		    		} else {
		    			// A rejected request restores the inputs and button, hands codeReceiver
		    			// back and returns the attempt by decrementing attemptCount; the catch
		    			// block and onFailure below do the same.
		    			settings.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);
		    			rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
		    			rootView.findViewById(R.id.a_set_name).setEnabled(true);
		    			rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
		    	        rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
		    	        rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
		    	        activity.toggleReceiver(codeReceiver, false);
		    	        attemptCount--;
		    		}
		    		
		    	} catch(Exception e) {
		    		settings.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);
			    	rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
			    	rootView.findViewById(R.id.a_set_name).setEnabled(true);
			    	rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
			    	rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
			    	rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
			    	activity.toggleReceiver(codeReceiver, false);
			    	attemptCount--;
		    	}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	settings.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);
		    	rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
		    	rootView.findViewById(R.id.a_set_name).setEnabled(true);
		    	rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
		        rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
		        rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
		        activity.toggleReceiver(codeReceiver, false);
		        attemptCount--;
		    }
		    
		    @Override
		    public void onProgress(long bytesWritten, long totalSize) {
		        super.onProgress(bytesWritten, totalSize);
		    }
		});
	}
	
	/**
	 * Shows a toast for the first problem and returns false when settings.isReady() is false, the
	 * name required by nameFormat is blank, cCode is the literal "Code" (treated as no country
	 * chosen) or the mobile number is blank; the number's format is not checked.
	 */
	public boolean validateInput(String cCode) {
		hideKeyboard();
		if(!settings.isReady()) {
			return false;
		}
		String name;
		if (AppComponent.nameFormat == 0) {
			name = ((EditText)rootView.findViewById(R.id.a_set_name)).getText().toString().trim();
			if(name.isEmpty()) {
				settings.showToast(activity.getString(R.string.toast_entername), Toast.LENGTH_LONG);
	    		return false;
			}
		} else {
			name = ((EditText)rootView.findViewById(R.id.a_set_fname)).getText().toString().trim();
			String Lname;
			if(name.isEmpty()) {
				settings.showToast(activity.getString(R.string.toast_first_entername), Toast.LENGTH_LONG);
	    		return false;
			}
			Lname = ((EditText)rootView.findViewById(R.id.a_set_lname)).getText().toString().trim();
			if(Lname.isEmpty()) {
				settings.showToast(activity.getString(R.string.toast_last_entername), Toast.LENGTH_LONG);
	    		return false;
			}
		}
		if (cCode.equals("Code")) {
			settings.showToast(activity.getString(R.string.toast_selectccode), Toast.LENGTH_LONG);
    		return false;
		}
		String mobilenumber = ((EditText)rootView.findViewById(R.id.a_set_mobnumber)).getText().toString().trim();
		if(mobilenumber.isEmpty()) {
			settings.showToast(activity.getString(R.string.toast_entermobileno), Toast.LENGTH_LONG);
    		return false;
		}
		return true;
	}
	
	/**
	 * Captures the names from this instance and number and country from the static last values of
	 * the latest onVerifyClicked before the background check; a blank code stops with a toast and
	 * no request.
	 */
	public void onSubmitCode() {
		String uName = name;
		String mobilenumber = lastNumber;
		String selectedCountry = lastCountryCode;
		String fname = firstName;
		String lname = lastName;
		String smsCode = ((EditText)rootView.findViewById(R.id.a_set_smscode)).getText().toString().trim();
		if(smsCode.isEmpty()) {
			settings.showToast(activity.getString(R.string.toast_entervcode), Toast.LENGTH_LONG);
			return;
		}
		// The code is checked with the server off the main thread; its answer is handled back on it.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return verifySmsCode(smsCode);
			}

			@Override
			protected void onPostExecute(Boolean verified) {
				// On success the profile is saved with the captured values and the callback hears
				// true; on failure it hears false after a toast chosen by serverError.
				if(verified) {
					new ConfigLoader(activity).saveMobileProfile(uName,mobilenumber, selectedCountry,fname,lname);
					LKApp.instance.settings.onRegistered();
					settings.showToast(activity.getString(R.string.toast_numbervfied), Toast.LENGTH_LONG);
					callback.onVerificationResult(true);
					hideVerifyControls();
			
					// Resend mandatory subscriptions in the background unless the app code is LIMEKAST
					if(!activity.getString(R.string.config_appcode).equals("LIMEKAST")) {
						Thread thrd = new Thread(new Runnable() {
							@Override
							public void run(){
								new ConfigLoader(activity).resendMandatorySubscriptions();
							}
						});
						thrd.start();
					}
				} else {
					// serverError is written by verifySmsCode on the background thread; AsyncTask
					// makes writes in doInBackground visible to onPostExecute.
					if(serverError!=0){
						settings.showToast(activity.getString(R.string.toast_noserver), Toast.LENGTH_LONG);
					} else {
						settings.showToast(activity.getString(R.string.toast_vcodenotmatch), Toast.LENGTH_LONG);
					}
					callback.onVerificationResult(false);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Posts device id and code to settings.verifyUrl with the same headers and StrictMode change
	 * as registerNumber, returning true only for StatusValue 1. serverError is reset first, so a
	 * reply with another StatusValue (a wrong code) leaves it 0, while any exception sets it to 1.
	 */
	public boolean verifySmsCode(String code) {
		verifying = true;
		serverError = 0;
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		String deviceId = settings.deviceId;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(settings.verifyUrl);
		httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
		httppost.addHeader("Content-type", "application/x-www-form-urlencoded");
		String base64EncodedCredentials = "Basic " + Base64.encodeToString((settings.authUser + ":" + settings.authPassword).getBytes(), Base64.NO_WRAP);
		httppost.addHeader("Authorization",base64EncodedCredentials);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("vcode", code));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    InputStream is = entity.getContent();
		    InputStreamReader isr = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = br.readLine()) != null) {
		        sb.append(line);
		    }
		    String results =  sb.toString(); // --> Contains your JSON Response / Data
		    JSONObject jObject = new JSONObject(results);
		    int statusVal = jObject.getInt("StatusValue");
		    if(statusVal==1) {
		    	return true;
		    } else {
		    	return false;
		    }
		} catch(Exception e) {
			serverError = 1;
		}
		return false;
	}
	
	/**
	 * Uses the fields set by the latest onVerifyClicked; before its first call they are still
	 * null.
	 */
	public void retryVerification() {
    	// Request a new verification SMS for the current input
        hideKeyboard();
        requestSmsCode(mobileNumber, countryCode,name,firstName,lastName);
    }
	

}
