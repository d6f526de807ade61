/*
 * Connects a host Activity to Facebook login through Authenticator and shows small text-input
 * dialogs, sending every outcome as a JSONObject to MOMExtInterface.retriveQuery under the
 * caller's retriveMsg key. The singleton must get init(activity) before any dialog or login call,
 * since all of them use _activity. Login, status and invite calls each replace _authenticator with
 * a new one, and the lifecycle, logout and friend methods then act on whichever was made last. The
 * static bSoftInput flag records whether a dialog forced the soft keyboard open, so that closing
 * paths toggle it off at most once.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.Session;
import com.zalmelix.manage.Authenticator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOMSNS {

	/**
	 * Created on the first getInstance call and then reused, so its _activity and _authenticator
	 * are shared by every caller.
	 */
	private static MOMSNS s_self = null;
    private final String TAG = "com.zalmelix.mom";
    private Activity _activity;
    /**
     * Stays null until loginStatus, facebookInvite, facebookLogin or guestLogin runs; each of
     * those overwrites it.
     */
    private Authenticator _authenticator = null;
    /**
     * Shortest name or coupon accepted on submit: with 2, "A" is refused and "Al" passes. Only
     * enterName and enterCoupon check it.
     */
    private static int MinNameLength = 2;
    /**
     * Caps what can be typed in findfriend and enterName through an InputFilter.LengthFilter.
     */
    private static int MaxNameLength = 12;
    /**
     * Set true when a name dialog forces the keyboard open. It is cleared when the IME done action
     * is left to its default handling. Close paths call toggleSoftInput only while it is set.
     */
    private static boolean bSoftInput = false;    
    
    public static MOMSNS getInstance() {    
    	
    	if (s_self == null) {
    		s_self = new MOMSNS();
        }
        
        return s_self;
    }
    
    public void init(Activity activity) {
        _activity = activity;
    }
    
    /**
     * Builds a new Authenticator using the Facebook app id from MOMLib, whose listener reports to
     * retriveMsg and adds serial as "_serial" so the caller can match the reply. The listener's
     * callbacks share _result: onUserValuesRetrieved fills profile fields and onSuccess later adds
     * its flags and sends the same object. The returned Authenticator is not stored here.
     */
    public Authenticator getAuthenticator(final String retriveMsg, final String serial ) {    	

    	String facebookAppId = MOMLib.get("app.facebook.appid", "YOUR_FACEBOOK_APP_ID");
        
        Authenticator authenticator = new Authenticator(_activity, facebookAppId, new Authenticator.AuthenticatorListener() {
            // Lives across callbacks, so profile fields from a retrieval also go out with a later
            // cancel or failure reply.
            private JSONObject _result = null;
            private String _serial = serial;

            @Override
            public void onUserValuesRetrieved(JSONObject root) {

                // Starts a fresh object, so only the latest retrieval's fields are kept.
                _result = new JSONObject();
                String name = root.optString("name", "");

                try {
                    Session session = Session.getActiveSession();
				
                    // uid and sid both carry the Facebook id.
                    _result.put("uid", root.opt("id"));
                    _result.put("sid", root.opt("id"));
                    _result.put("name", root.opt("name"));
                    _result.put("email", root.opt("email"));
                    _result.put("access_token", session.getAccessToken());
                    
                    try { // not available, occasionally.
                    // Reads picture.data.url. Any exception from a missing level leaves "picture"
                    // out of the reply.
                    _result.put("picture", root.getJSONObject("picture").getJSONObject("data").optString("url"));
                       } catch (Exception ex) {
                    }
                    Log.d(TAG, "user: " + name );
				
                }
                catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
            // Uses its own retriveMsg argument, which shadows the one given to getAuthenticator.
            // It sends the array under "fb_uid_list", or an empty object if putOpt throws.
            @Override
            public void onFriends(String retriveMsg, JSONArray appfriend)
            {
            	
            	JSONObject result = new JSONObject();
            	try
                {
            		result.putOpt("fb_uid_list", appfriend);
                	
                }
                catch (Exception ex)
                {
                }
            	
            	MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
            	
            }

            // Keeps any profile fields already in _result and adds type "fb", the serial and
            // result true. With no earlier retrieval only these three keys are sent.
            @Override
            public void onSuccess(int network) {

                if(_result == null) {
                    _result = new JSONObject();
                }
                try {
                    _result.put("type", "fb");
                    _result.put("_serial", _serial);
                    _result.put("result", true);
                }
                catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }

            	MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
            }

            // Sends result false with cancel true and the serial, plus any fields left from an
            // earlier retrieval.
            @Override
            public void onCancel(int network) {
                if (_result == null) {
                    _result = new JSONObject();
                }
                try {
                    _result.put("result", false);
                    _result.put("_serial", _serial);
                    _result.put("cancel", true);
                }
                catch (JSONException ex) {
                }

            	MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
            }

            // Like onCancel, but carries errorDesc instead of the cancel flag.
            @Override
            public void onFail(int network, String errorDesc) {

                if (_result == null) {
                    _result = new JSONObject();
                }
                try {
                    _result.put("result", false);
                    _result.put("error_desc",errorDesc);
                    _result.put("_serial", _serial);
                }
                catch (JSONException ex) {
                }

            	MOMExtInterface.getInstance().retriveQuery(retriveMsg, _result);
            }
        });
        
        return authenticator;
    }

    /**
     * Each lifecycle hook does nothing until some call has created an authenticator, and then
     * forwards to the latest one.
     */
    public void onStart() {
        if (_authenticator != null)
            _authenticator.Start();
    }

    public void onStop() {
        if (_authenticator != null)
            _authenticator.Stop();
    }

    /**
     * Lets the current authenticator receive results of activities it started, such as a login
     * screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (_authenticator != null)
            _authenticator.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {

        if (_authenticator != null)
            _authenticator.SaveInstanceState(outState);
    }
    
    public void inbox(){
    	Log.d(TAG, "Inbox Clicked");
    }
            	
    
    /**
     * Makes a new authenticator, lets it fill root, and reads root right after the call returns.
     * _serial and result true are put first. A missing name skips both name and email; a missing
     * email skips only email, so the reply can say true without profile data. Always returns 1.
     */
    public int loginStatus(String retriveMsg, String serial ) {
    	
    	_authenticator = getAuthenticator(retriveMsg, serial);
    	
    	JSONObject root = new JSONObject();
    	
    	_authenticator.loginStatus(root);

    	JSONObject result = new JSONObject();
    	try
        {        	
    		result.put("_serial", serial);
    		result.put("result", true);
    		result.put("name", root.getString("name"));
    		result.put("email", root.getString("email"));
        }
        catch (JSONException ex)
        {
        }
    	
    	
    	// Kept in its own try so a missing picture is only logged and the fields above stay in the
    	// reply.
    	try { 			
    		result.put("picture", root.getJSONObject("picture").getJSONObject("data").optString("url"));
    	} 
        catch (JSONException ex) {
        	Log.e(TAG, ex.toString());
        }
    	
        
    	MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
    	    
        return 1;
    	
    }
    
    /**
     * Returns 1 at once. Any outcome reaches retriveMsg through the listener built by
     * getAuthenticator.
     */
    public int facebookInvite(String retriveMsg, String serial, String inviteMsg ) {
    	
    	_authenticator = getAuthenticator(retriveMsg, serial);    	
    	_authenticator.invite(inviteMsg);
    	
        return 1;    	
    }
    
    public void msgbox(String message ) {
    	
    	//create message box      
        Resources resources = _activity.getResources();
        // Looks up the string resource named "Yes" at runtime. The app must define it, or
        // getString receives id 0 and throws Resources.NotFoundException.
        String str_yes = resources.getString(resources.getIdentifier("Yes", "string", _activity.getPackageName()));       
        
		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);

		alert.setMessage(message);
		// With no listener, the button only closes the dialog.
		alert.setPositiveButton(str_yes, null);
		 
		alert.show();	    	
    	
    }
    
    

    /**
     * Asks for a name with no minimum length. Yes sends result true and the text, even when it is
     * empty. No cancels the dialog, which hides the keyboard through the cancel listener. Back and
     * outside touches can't close it because of setCancelable(false).
     */
    public void findfriend(final String retriveMsg, String hint ) {
    	
    	//createing edit text msg box       
  		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
        final EditText input = new EditText(_activity);
        final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        Resources resources = _activity.getResources();
        String str_yes = resources.getString(resources.getIdentifier("Yes", "string", _activity.getPackageName()));        
        String str_no = resources.getString(resources.getIdentifier("No", "string", _activity.getPackageName()));
        
        input.setHint(hint);
		InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(MaxNameLength);
        input.setFilters(filterArray);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        alert.setView(input);
                 
        input.setOnEditorActionListener(
        		new OnEditorActionListener() {
        		    @Override
        		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		    boolean handled = false;
        		    	// Returning false for done lets the default action run, and the flag is
        		    	// cleared so the close paths don't toggle the keyboard again. Every other
        		    	// action is consumed.
        		    	if (actionId == EditorInfo.IME_ACTION_DONE) {
            		    	bSoftInput=false;
        		    	}
        		    	else {
        		    		handled = true;
        		    	}
        		    	return handled;
        		}
        	});

		
      	alert.setNegativeButton(str_no, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
        		// cancel() runs the OnCancelListener set below, which is where the keyboard is
        		// hidden.
        		dialog.cancel();        		
        	}
		});
 
		alert.setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
		    	String name = input.getText().toString();
				//sendmessage 
				
				JSONObject result = new JSONObject();
				try
	            {        	
					result.put("result", true);
					result.put("name", name);
	            }
	            catch (JSONException ex)
	            {
	            }
	        	
	        	MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
	        	
	        	// toggleSoftInput flips the keyboard, so it is called only while this dialog's
	        	// forced keyboard may still be showing.
	        	if(bSoftInput)
                {
	                imm.toggleSoftInput(0, 0);
                }
			}
		});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {     
		     @Override
		     public void onCancel(DialogInterface dialog) {
		    	 if(bSoftInput)
                 {
		    		imm.toggleSoftInput(0, 0);
                 }    	 
		     }
		 });

        alert.setCancelable(false);
		// The keyboard is forced open before the dialog appears, and the flag records it for the
		// close paths.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        bSoftInput = true;

		alert.show();
    }    
    
      
    
    /**
     * Holds the dialog shown by the last enterCoupon call so its IME handler can close it. A later
     * call replaces it.
     */
    DialogInterface mPopupDlg = null;
    
    /**
     * The dialog has no buttons; entry is submitted only through the IME done action, and text is
     * capped at 16 characters. Too-short text shows tooshort and keeps the dialog open. Otherwise
     * it reports the coupon, dismisses the dialog and toggles the keyboard. bSoftInput is never
     * read or changed here.
     */
    public void enterCoupon(final String retriveMsg, String hint, int MaxLength, final String tooshort)
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
        final EditText input = new EditText(_activity);
        final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        Resources resources = _activity.getResources();
        final String str_yes = resources.getString(resources.getIdentifier("Yes", "string", _activity.getPackageName()));  

        input.setHint(hint);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(16);
        input.setFilters(filterArray);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        alert.setView(input);

        input.setOnEditorActionListener(
                       new OnEditorActionListener() {
                           @Override
                           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           boolean handled = false;
                               if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String coupon = input.getText().toString();
                                // E.g. with MinNameLength 2, "X" (length 1) brings up the alert,
                                // and true is returned so the done action is consumed.
                                if( coupon.length() < MinNameLength ) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                                    alert.setMessage(tooshort);
                                    alert.setPositiveButton(str_yes, null);
                                    alert.show();
                                    handled = true;
                                }
                                else
                                {
                                    JSONObject result = new JSONObject();
                                    try
                                    {
                                        result.put("result", true);
                                        result.put("coupon", coupon);
                                    }
                                    catch (JSONException ex)
                                    {
                                    }

                                    MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
                                    // mPopupDlg is assigned when alert.show() returns, before the
                                    // user can press done.
                                    mPopupDlg.dismiss();

                                    // Flips the keyboard this method forced open at its end.
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                               }
                               else {
                                   handled = true;
                               }
                               return handled;
                       }
                   });
        mPopupDlg = alert.show();

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }
    
    
    
    /**
     * Like findfriend, but the button labels come from the caller and MinNameLength is enforced on
     * both the IME done action and Yes. The dialog stays cancelable, so back also reaches the
     * cancel listener.
     */
    public void enterName(final String retriveMsg, String hint, final String tooshort, final String str_yes, String str_no)
    {
    	//createing edit text msg box 
    	
    	final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
   		    	
  		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
        final EditText input = new EditText(_activity);
        input.setHint(hint);
		InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(MaxNameLength);
        input.setFilters(filterArray);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        alert.setView(input);
        
        input.setOnEditorActionListener(
        		new OnEditorActionListener() {
        		    @Override
        		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		    boolean handled = false;
        		    	if (actionId == EditorInfo.IME_ACTION_DONE) {
            		    	String name = input.getText().toString();            		    	
            		    	// A short name shows tooshort and consumes the action, so the dialog
            		    	// stays open and bSoftInput stays set.
            		    	if( name.length() < MinNameLength ) {                        	
                        		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                        		alert.setMessage(tooshort);
                        		alert.setPositiveButton(str_yes, null);
                        		 
                        		alert.show();                        
                        		handled = true;
                        	}
            		    	else {
            		    		// Leaves handled false so the default done action runs.
            		    		bSoftInput=false;
            		    	}
        		    		
        		    	}
        		    	else {
        		    		handled = true;
        		    	}        		    	
        		    	return handled;
        		    }
        		});
		
      	alert.setNegativeButton(str_no, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
		});
 
		alert.setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
		    	String name = input.getText().toString();
		    	
		    	// The button closes the dialog even when the name is too short, so a failed
		    	// result is reported then.
		    	if( name.length() < MinNameLength ) {
            		AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
            		alert.setMessage(tooshort);
            		alert.setPositiveButton(str_yes, null);
            		 
            		alert.show();

            		JSONObject result = new JSONObject();
            		try
            		{
            			result.put("result", false);
            		}
            		catch (JSONException ex)
            		{
            		}
            		MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
            	}
		    	else {
		    	 	JSONObject result = new JSONObject();
    				
					try
		            {        	
						result.put("result", true);
						result.put("name", name);
		            }
		            catch (JSONException ex)
		            {
		            }
		        	
		        	MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);
		    	}

		    	// Runs after either reply, hiding the keyboard unless the done action already
		    	// cleared the flag.
		    	if(bSoftInput)
                {
		    		imm.toggleSoftInput(0, 0);
                }
			}
		});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {     
		     @Override
		     public void onCancel(DialogInterface dialog) {

		    	 if(bSoftInput)
                 {
		    		imm.toggleSoftInput(0, 0);
                 }
		     }
		 });

        // Forced open before show, and flagged, in the same way as findfriend.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		bSoftInput = true;
		
		alert.show();
    }
    
    /**
     * Toggles the keyboard while the flag is set but leaves the flag set, so each further call
     * toggles it again.
     */
    public void takeoffSoftInput()
    {
    	final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(bSoftInput)
		{
    		imm.toggleSoftInput(0, 0);
		}    
    }

    
    
    /**
     * Replaces the authenticator, sets the requested permissions, then logs in asking for id,
     * name, square picture and email, the fields onUserValuesRetrieved reads. Returns 1 before any
     * outcome arrives.
     */
    public int facebookLogin(String retriveMsg, String serial, String[] permList) {
    	   	
    	_authenticator = getAuthenticator(retriveMsg, serial); 
    	_authenticator.setPerm(permList);
    	_authenticator.facebookLogin(new String [] { "id", "name", "picture.type(square)", "email"} );
    	
        return 1;
    }    
    
    /**
     * The outcome still goes through the same listener, whose onSuccess always labels the type
     * "fb".
     */
    public int guestLogin(String retriveMsg, String serial) {

    	_authenticator = getAuthenticator( retriveMsg,serial);
    	_authenticator.anonymousLogin();
    	return 1;

    }         
    
    /**
     * Always sends a reply carrying _serial. "result" is true only when an authenticator exists
     * and its logout returns without throwing; otherwise the key is missing. _authenticator is
     * kept after logout.
     */
    public void logout(String retriveMsg, String serial) {

    	JSONObject result = new JSONObject();
    	
    	try
    	{ 
    		result.put("_serial", serial);		
        	if (_authenticator != null) {

        			_authenticator.logout();
                	result.put("result", true);
        	}
    	}
        catch (Exception ex)
        {
        }
    	
    	MOMExtInterface.getInstance().retriveQuery(retriveMsg, result);

    }

    /**
     * Returns 0 when no authenticator has been created yet.
     */
    public int checkFacebookToken() {

    	if (_authenticator != null)
    		return _authenticator.checkfacebookToken();

        return 0;
    }

    public void sendGCMToken(String strToken) 
    {
    	JSONObject result = new JSONObject();
    	try
    	{        	
            	result.put("token", strToken);           	
        }
        catch (Exception ex)
        {
        }
    	
    	// Sent under the fixed key "notification.device_token" instead of a caller-supplied one.
    	MOMExtInterface.getInstance().retriveQuery("notification.device_token", result);
    }

    public void appfriends(String retriveMsg) {

    	// An empty array is handed over together with retriveMsg. A prior login or status call
    	// must have set _authenticator.
    	JSONArray appfriends = new JSONArray();
    	_authenticator.AppFriends(retriveMsg, appfriends);
    }
    
    /**
     * Has the same precondition as appfriends, passing an empty array for the non-app-friend list.
     */
    public void getNoAppFriends(String retriveMsg) {
    	JSONArray no_app_friends = new JSONArray();
    	_authenticator.getNoAppFriends(retriveMsg, no_app_friends);
    	
    }

    public void getFriends()
    {
    	// Needs _authenticator to be set already, like the other friend calls.
    	_authenticator.getFriends();
    }


    
    public void request(String type, String title, String message) {
    }
}
