/*
 * Pairs an integer response code with a message that SKHelper looks up from it when the object is
 * built; code 0 is success and every other value is failure.
 */
package com.zalmelix.billing;

public class SKResult {
	   int mResponse;
	   String mMessage;

	   public SKResult(int response) {
	      mResponse = response;
	      mMessage = SKHelper.getResponseDesc(response);
	   }
	   public int getResponse() {
	      return mResponse;
	   }
	   public String getMessage() {
	      return mMessage;
	   }
	   public boolean isSuccess() {
	      return mResponse == 0;
	   }
	   public boolean isFailure() {
	      return !isSuccess();
	   }
	   @Override
	   public String toString() {
	      return "IabResult: " + getMessage();
	   }
}
