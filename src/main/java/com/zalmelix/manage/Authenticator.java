/*
 * Wraps the Facebook SDK session for one Android activity and reports results through
 * AuthenticatorListener. Login opens the session, then fetches the user's profile; the name,
 * picture, email and token are cached in the activity's private preferences before onSuccess
 * fires. When the session changes state, the login status callback calls update(), which starts
 * the profile fetch once the session is OPENED. The friend and invite methods send asynchronous
 * Graph friend requests and filter the results on each friend's "installed" field. The activity
 * must forward onActivityResult so that the interactive login can finish.
 */
package com.zalmelix.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Authenticator
{
	private static final String	TAG					= Authenticator.class
															.getSimpleName();

	/**
	 * Network ids passed to the listener. In this class onSuccess always receives
	 * NETWORK_FACEBOOK, while onCancel and onFail receive NETWORK_ANONYMOUS.
	 */
	public static final int		NETWORK_ANONYMOUS	= 0;
	public static final int		NETWORK_FACEBOOK	= 1;

	/**
	 * Keys into the activity's private preferences; loginStatus reads the same entries through the
	 * literal strings "name", "email", "access_token" and "picture", so renaming a key here must
	 * be matched there.
	 */
	private static final String	FB_TOKEN			= "access_token";  //$NON-NLS-1$
	private static final String	FB_EXPIRE			= "access_expires"; //$NON-NLS-1$
	private static final String	SOCIAL_NETWORK		= "access_sns"; //$NON-NLS-1$
	private static final String	FB_NAME				= "name";			//$NON-NLS-1$
	private static final String	FB_PICTURE			= "picture";		//$NON-NLS-1$
	private static final String	FB_EMAIL			= "email";			//$NON-NLS-1$

	public interface AuthenticatorListener{
		public void onCancel( int network );
		public void onFail( int network, String message );
		public void onSuccess( int network );
		public void onUserValuesRetrieved(JSONObject userValues);
		public void onFriends(String retriveMsg, JSONArray userFriendsList);	
	};

	/**
	 * The init callback does nothing; the login callback runs update() on every state change of
	 * any session it is registered on.
	 */
	private Session.StatusCallback	statusCallbackWithInit	= new SessionStatusCallbackWithInit();
	private Session.StatusCallback	statusCallbackWithLogin	= new SessionStatusCallbackWithLogin();

	private AuthenticatorListener	_listener;				// 리스너
	private Activity				_activity;

	private String[]				_authPerms		= {};
	/**
	 * Dismissed by authFacebook after each successful profile fetch.
	 */
	private ProgressDialog			_loadingDialog;
	
	/**
	 * Holds the invite dialog while it is open; the dialog's completion listener resets it to
	 * null.
	 */
	private WebDialog dialog = null;

	/**
	 * Only creates and registers a session when none is active; if one already exists, Start() is
	 * not called here, and the caller must call it for state changes to reach update().
	 */
	public Authenticator( Activity activity, String facebookAppId, AuthenticatorListener listener ) {
		_loadingDialog = new ProgressDialog( activity );
		_activity = activity;
		_listener = listener;

		Session session = Session.getActiveSession();
		if( session == null )
		{
			Session newSession = new Session(activity);
			Session.setActiveSession(newSession);
			// A token was loaded from the cache, so the session is reopened from it with the init
			// callback, which reports nothing.
			if( newSession.getState().equals( SessionState.CREATED_TOKEN_LOADED ) )
			{
				newSession.openForRead( new Session.OpenRequest( activity ).setCallback( statusCallbackWithInit ) );
			}
			Start();
		}
	}

	/**
	 * Returns a status code: 3 if the session is open, else 2 if a nonzero expiry is stored, else
	 * 1 if a token is stored, else 0. The expiry is checked before the token, so with no open
	 * session, a stored token and a zero expiry the result is 1.
	 */
	public int checkfacebookToken() {
		SharedPreferences prefs = _activity.getPreferences( Context.MODE_PRIVATE );
		String access_token = prefs.getString(FB_TOKEN, null );
		long expires = prefs.getLong(FB_EXPIRE, 0 );

		int ret = 0;

		Session session = Session.getActiveSession();

		if( session != null && session.isOpened() ) {
			ret = 3;
		}
		else {
			if( expires != 0 ) {
				ret = 2;
			}
			else if( access_token != null ) {
				ret = 1;
			}
			else {
				ret = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Adds fields to result only while the session is open. Each put has its own try block, so one
	 * failure drops only that key.
	 */
	public void loginStatus(JSONObject result) {
		SharedPreferences prefs = _activity.getPreferences( Context.MODE_PRIVATE );

		Session session = Session.getActiveSession();

		if( session != null && session.isOpened() ) {
			try {
				result.put("name", prefs.getString("name", ""));
			} catch (Exception e) {
			}
			try {
				result.put("email", prefs.getString("email", ""));
			} catch (Exception e) {
			}
			try {
				result.put("access_token", prefs.getString("access_token", ""));
			} catch (Exception e) {
			}
			try {
				// The picture is cached as JSON text by getMeRequest and parsed back here; if the
				// text is not a JSON object, the picture key is left out.
				result.put("picture", new JSONObject(prefs.getString("picture", "")));
			} catch (Exception e) {
			}
		}
	}

	public void setPerm( String[] permList ) {
		_authPerms = permList;
	}

	/**
	 * Chooses a login path from the active session's state. An open session fetches the profile
	 * with the requested fields. A session that is neither open nor closed is opened for reading.
	 * Otherwise a new session is opened, allowing the login UI. On the two opening paths, update()
	 * later calls getMeRequest(null), so userValues only takes effect when the session is already
	 * open.
	 */
	public void facebookLogin(final String [] userValues) {
		Session session = Session.getActiveSession();
		if( session != null && session.isOpened() )
			getMeRequest(userValues);
		else if( !session.isOpened() && !session.isClosed() ) {
			session.openForRead( new Session.OpenRequest( _activity ).setCallback( statusCallbackWithLogin ) );
		}
		else {
			Session.openActiveSession( _activity, true, statusCallbackWithLogin );
		}
	}

	private void getMeRequest(final String [] userValues) {
		final Session session = Session.getActiveSession();
		_activity.getPreferences( Context.MODE_PRIVATE );

		// If user is null, nothing is stored and no listener method is called. On success, the
		// profile is committed, then onUserValuesRetrieved fires, then onSuccess fires through
		// authFacebook.
		Request r = Request.newMeRequest( session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted( GraphUser user, Response response ) {
				if( user != null ) {
					JSONObject jsonObject = user.getInnerJSONObject();

					SharedPreferences prefs = _activity.getPreferences( Context.MODE_PRIVATE );
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(FB_NAME, user.getName());
					editor.putString(FB_PICTURE, jsonObject.optString(FB_PICTURE));
					editor.putString(FB_EMAIL, jsonObject.optString(FB_EMAIL));
					// The token comes from the session that was captured when the request was
					// built.
					editor.putString(FB_TOKEN, session.getAccessToken());
					editor.commit();
					_listener.onUserValuesRetrieved(jsonObject);

					authFacebook();
				}
			}
		} );
		Bundle params = new Bundle();
		StringBuilder sb = new StringBuilder();
		// Joins the requested fields with ", "; for example, {"id","name"} becomes "id, name". A
		// null or empty array falls back to the default field list.
		if ( userValues != null && userValues.length != 0) {
			sb.append(userValues[0]);
			for (int i = 1; i < userValues.length; i++)
				sb.append(", ").append(userValues[i]);
		}
		else {
			sb.append("id,name,picture.type(square),email");
		}
		params.putString( "fields", sb.toString());
		r.setParameters( params );
		r.executeAsync();
	}

	// list Get FaceBookFriends
	public void AppFriends(final String retriveMsg, final JSONArray appfriends) {
		final Session session = Session.getActiveSession();
		
		Request rFriend = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		{    			
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{

				FacebookRequestError error = response.getError(); 
				if (error ==null) {
					// Drops responses that arrive after the active session has been replaced.
					if ( session == Session.getActiveSession())  {
						GraphObject graphObject = response.getGraphObject();

						JSONObject innerJSONObject = graphObject.getInnerJSONObject();						
						try {
							JSONArray array = innerJSONObject.getJSONArray("data"); 
							for (int i = 0; i < array.length(); i++) {
								JSONObject appFriend = array.getJSONObject(i);
								if( "true".equals(appFriend.optString("installed"))){
									appfriends.put(appFriend);
								}
							}
							_listener.onFriends(retriveMsg, appfriends);
						} catch(Exception e) {
						}
					}
				}
			}
		});    			
		Bundle params = new Bundle();
		params.putString("fields", "installed");
		rFriend.setParameters(params);
		rFriend.executeAsync();

	}

	// list Get NoApp FaceBookFriends
	public void getNoAppFriends(final String retriveMsg, final JSONArray no_app_friends) {
		final Session session = Session.getActiveSession();

		Request rFriend = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		{    			
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{

				FacebookRequestError error = response.getError(); 
				if (error ==null) {
					if ( session == Session.getActiveSession())  {
						GraphObject graphObject = response.getGraphObject();

						JSONObject innerJSONObject = graphObject.getInnerJSONObject();						
						try {
							JSONArray array = innerJSONObject.getJSONArray("data"); 
							for (int i = 0; i < array.length(); i++) {
								JSONObject appFriend = array.getJSONObject(i);
								if( !"true".equals(appFriend.optString("installed"))){
									no_app_friends.put(appFriend.optString("id"));
								}
							}
							_listener.onFriends(retriveMsg, no_app_friends);
						} catch(Exception e) {
						}
					}
				}
			}
		});    			
		Bundle params = new Bundle();
		params.putString("fields", "name,installed");
		rFriend.setParameters(params);
		rFriend.executeAsync();

	}

	// Get friends list
	public void getFriends() {
		final Session session = Session.getActiveSession();

		Request rFriend = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		{    			
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{
				FacebookRequestError error = response.getError(); 
				if (error ==null) {
					if ( session == Session.getActiveSession())  {
						GraphObject graphObject = response.getGraphObject();

						graphObject.getInnerJSONObject();
					}
				}
			}
		});    			
		Bundle params = new Bundle();
		params.putString("fields", "name,id,picture");
		rFriend.setParameters(params);
		rFriend.executeAsync();

	}
	

	/**
	 * OPENED leads to the profile fetch and then onSuccess. CLOSED_LOGIN_FAILED reports
	 * onCancel(NETWORK_ANONYMOUS). Other states are ignored.
	 */
	private void update()
	{
		Session session = Session.getActiveSession();
		if( session.getState() == SessionState.OPENED )
			getMeRequest(null);
		else if( session.getState() == SessionState.CLOSED_LOGIN_FAILED ) {
			if( session.isOpened() ) {
				session.closeAndClearTokenInformation();
			}
			_listener.onCancel(NETWORK_ANONYMOUS);
		}
	}

	/**
	 * Reports failure at once with the message "guest"; no request is sent.
	 */
	public void anonymousLogin() {
		_listener.onFail(NETWORK_ANONYMOUS, "guest");
	}
	
	/**
	 * Collects the ids of friends without the app, then opens the full-screen "apprequests"
	 * dialog. The ids are passed as suggestions, joined by commas, so "a" and "b" become "a,b".
	 * Any exception inside the callback is swallowed, and then the dialog simply does not appear.
	 */
	public void invite(final String inviteMsg){
		final Session session = Session.getActiveSession();
		Request rFriend = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
		{    			
			@Override
			public void onCompleted(List<GraphUser> users, Response response)
			{

				ArrayList<String> no_app_friends = new ArrayList<String>();
				
				FacebookRequestError error = response.getError(); 
				if (error ==null) {
					if ( session == Session.getActiveSession())  {
						GraphObject graphObject = response.getGraphObject();

						JSONObject innerJSONObject = graphObject.getInnerJSONObject();						
						try {
							JSONArray array = innerJSONObject.getJSONArray("data"); 
							for (int i = 0; i < array.length(); i++) {
								JSONObject appFriend = array.getJSONObject(i);
								if( !"true".equals(appFriend.optString("installed"))){
									no_app_friends.add(appFriend.optString("id"));
								}
							}
							
							Bundle params = new Bundle();
							params.putString("message", inviteMsg);
							params.putString("suggestions", TextUtils.join(",", no_app_friends.toArray(new String[no_app_friends.size()])));
							
							String action = "apprequests";
							
							// Given the identity check above, this is the same session the request
							// was made with.
							Session session = Session.getActiveSession();

							dialog = new WebDialog.Builder(_activity, session, action, params)
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {

								@Override
								public void onComplete(Bundle values, FacebookException error) {
									if( error != null && !(error instanceof FacebookOperationCanceledException) ) {
									}

									dialog = null;
								}
							}).build();
							// The full-screen flag is set before show().
							dialog.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN, 
									WindowManager.LayoutParams.FLAG_FULLSCREEN );
							dialog.show();
						} catch(Exception e) {
						}
					}
				}
			}
		});    			
		Bundle params = new Bundle();
		params.putString("fields", "installed");
		rFriend.setParameters(params);
		rFriend.executeAsync();
		
	}

	private void authFbWithZynga( String userId, String auth_token, long expires ) {
		if( _listener != null ) {
			_listener.onSuccess(NETWORK_FACEBOOK);
		}
		_loadingDialog.dismiss();
	}

	/**
	 * The listener may be null; the loading dialog is dismissed in either case.
	 */
	private void authFacebook() {
		if( _listener != null ) {
			_listener.onSuccess(NETWORK_FACEBOOK);
		}
		_loadingDialog.dismiss();
	}

	/**
	 * Removes the four cached profile keys but not the expiry, so afterwards checkfacebookToken
	 * returns 2 if a nonzero expiry is stored and 0 otherwise.
	 */
	public void logout() {
		SharedPreferences prefs = _activity.getPreferences( Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( FB_NAME );
		editor.remove( FB_PICTURE );
		editor.remove( FB_EMAIL );
		editor.remove( FB_TOKEN );

		editor.commit();
		
		Session session = Session.getActiveSession();
		if( session.isOpened() )
		    session.closeAndClearTokenInformation();
	}

	/**
	 * The activity must forward its results here, or the interactive login never completes.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Session.getActiveSession().onActivityResult( _activity, requestCode, resultCode, data );
	}

	/**
	 * Stores the active session in the bundle so it can be restored when the activity is
	 * recreated.
	 */
	public void SaveInstanceState( Bundle outState ) {
		Session session = Session.getActiveSession();
		Session.saveSession( session, outState );
	}

	/**
	 * Registers both callbacks on the current active session; Stop removes the same two, so calls
	 * should come in pairs.
	 */
	public void Start()
	{
		Session.getActiveSession().addCallback( statusCallbackWithInit );
		Session.getActiveSession().addCallback( statusCallbackWithLogin );
	}

	public void Stop()
	{
		Session.getActiveSession().removeCallback( statusCallbackWithInit );
		Session.getActiveSession().removeCallback( statusCallbackWithLogin );
	}

	/**
	 * Has an empty body, so opening a session with this callback triggers nothing by itself;
	 * update() still runs if the login callback is registered.
	 */
	private class SessionStatusCallbackWithInit implements Session.StatusCallback
	{

		@Override
		public void call( Session session, SessionState state, Exception exception ) {
			
		}

	}

	private class SessionStatusCallbackWithLogin implements Session.StatusCallback
	{

		@Override
		public void call( Session session, SessionState state, Exception exception ) {
			update();
		}

	}
}
