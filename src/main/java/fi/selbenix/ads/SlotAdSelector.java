/*
 * Hosts the ad selector script in its own V8 JavaScript runtime and exposes it through
 * ISlotAdSelector. The constructor runs the script and binds the global as to
 * adSelector.getInstance(); each other method builds a call on as, passing strings through
 * JSONObject.quote so they arrive as JavaScript string literals. Object and array results are
 * turned into JSON text by the runtime's JSON.stringify, and errors inside calls are logged and
 * surface as null returns.
 */
package fi.selbenix.ads;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

class SlotAdSelector implements ISlotAdSelector{
    private V8 mV8;

    /**
     * On a script error the runtime is released before the exception is rethrown, so a failed
     * constructor leaves no live runtime.
     */
    SlotAdSelector(String javascript) throws Exception {
        mV8 = V8.createV8Runtime();

        try {
            mV8.executeVoidScript(javascript);
            mV8.executeVoidScript("var as = adSelector.getInstance()");
        } catch (Exception e) {
            release();

            throw e;
        }
    }

    /**
     * Clearing the field makes later calls to release do nothing.
     */
    public void release() {
        if (mV8 != null && !mV8.isReleased()) {
            mV8.release();
            mV8 = null;
        }
    }

    public void setState(String state) {
        try {
            mV8.executeVoidScript("as.setState(" + JSONObject.quote(state) + ")");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void enableAd(String adIdentifier) {
        Log.debug("Enabling ad: " + adIdentifier);
        try {
            mV8.executeVoidScript("as.enableAd(" + JSONObject.quote(adIdentifier) + ")");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * The returned array handle is released in finally, so it is freed even when stringify throws.
     */
    public String getAdList() {
        String jsonString = null;
        V8Array v8Array = null;

        try {
            v8Array = mV8.executeArrayScript("as.getAdList()");
            jsonString = jsonStringFromV8Object(v8Array);
        } catch (Exception e) {
            Log.error(e);
        } finally {
            if (v8Array != null) {
                v8Array.release();
            }
        }

        return jsonString;
    }

    public String getAd(String slotName) {
        String jsonString = null;
        V8Object object = null;

        Log.debug("slot: " + slotName);
        // Example: slot top gives the call as.getAd({"slotName":"top"}).
        String parameters = "{\"slotName\":" + JSONObject.quote(slotName) + "}";

        try {
            object = mV8.executeObjectScript("as.getAd(" + parameters + ")");

            // An undefined result means the selector has no ad for the slot, and null is returned.
            if (object != null && !object.isUndefined()) {
                jsonString = jsonStringFromV8Object(object);
            }
        } catch (Exception e) {
            Log.info(e.toString());
        } finally {
            if (object != null) {
                object.release();
            }
        }

        return jsonString;
    }

    public void adDidDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);

        try {
            mV8.executeVoidScript("as.didShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " +
                    JSONObject.quote(slotName) + ")");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void adDidNotDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);

        try {
            mV8.executeVoidScript("as.didNotShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " +
                    JSONObject.quote(slotName) + ")");
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public String getState() {
        String jsonString = null;

        try {
            jsonString = mV8.executeStringScript("as.getState()");
        } catch (Exception e) {
            Log.error(e);
        }

        return jsonString;
    }

    /**
     * Both the JSON object handle and the argument array are runtime handles and are released
     * after the call.
     */
    private String jsonStringFromV8Object(V8Object v8Object) {
        V8Object json = mV8.getObject("JSON");
        V8Array parameters = new V8Array(mV8).push(v8Object);
        String jsonString = json.executeStringFunction("stringify", parameters);

        json.release();
        parameters.release();

        return jsonString;
    }
}
