package jp.appAdForce.android;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the F.O.X SDK's LTV conversions: they are recorded in AdManager.calls. */
public class LtvManager {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public LtvManager(AdManager adManager) {
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void sendLtvConversion(int conversionId) {
        AdManager.record("sendLtvConversion", conversionId, params);
    }
}
