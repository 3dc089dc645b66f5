package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Stand-in for J2V8's V8Object (J2V8's jars carry no Arm build): a JavaScript value of a V8
 * runtime, here held by Mozilla Rhino.
 */
public class V8Object {

    final V8 mRuntime;
    Object mValue;

    V8Object(V8 runtime, Object value) {
        mRuntime = runtime;
        mValue = value;
    }

    public boolean isUndefined() {
        return mValue == null || Undefined.isUndefined(mValue);
    }

    public void release() {
        mValue = null;
    }

    public String executeStringFunction(String name, V8Array parameters) {
        Context context = mRuntime.enter();
        try {
            Scriptable object = (Scriptable) mValue;
            Function function = (Function) ScriptableObject.getProperty(object, name);
            Object result = function.call(context, mRuntime.mScope, object, parameters.arguments());
            // Any result becomes a string, where J2V8 throws for a non-string result.
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }
}
