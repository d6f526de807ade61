package com.zalmelix.mom;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileDownloaderService extends DownloaderService {

	// You must use the public key belonging to your publisher account

	private static final String PUBLIC_KEY = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
	// You should also modify this salt
	private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public String getPublicKey() {
		// A null key from the activity falls back to the placeholder constant.
		String key = MOMActivity.mSelf.getPackagePublicKeyData();
		if(key == null){
			key = PUBLIC_KEY;
		}
		return key;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ExpansionFileAlarmReceiver.class.getName();
	}

}
