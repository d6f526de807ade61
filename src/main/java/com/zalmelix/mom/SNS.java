/*
 * Base SNS class whose constructors and methods all have empty bodies, so using it directly does
 * nothing. SNSListener declares callbacks for login results, cancellation, exit, logout and friend
 * lists.
 */
package com.zalmelix.mom;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SNS class. (base)
 */
public class SNS
{
    public interface SNSListener
    {
        void onSuccess(boolean bURL);
        void onUserValuesRetrieved();
        void onFail(int error_code, String msg);
        void onCancel();
        void onExit();
        void logout();
        void onFriends(String type, JSONArray jsonFriends);
    }

    public SNS() {}

    /**
     * Ignores both arguments; no listener is stored.
     */
    public SNS(Activity act, SNSListener listener) {}

    public void init(Activity activity) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void Login(String retriveMsg, String serial) {}

    public void GetUser(String retriveMsg, String serial) {}

    public void Logout() {}

    public void loginStatus(JSONObject root) {}

    public void showNotice() {}

    public void showBanner(int nGroupCode) {}

    public void showCoupon() {}

    public void showCustomerService() {}

    public void requestCpq() {}

    public void installCpq() {}

    public void showEndingBanner() {}

    public void unregisterService() {}
}
