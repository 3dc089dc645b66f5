/*
 * Runs scripts on Rhino, interpreted, in one shared global scope; executeStringScript turns any
 * result into text, where J2V8 throws for a non-string result.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for J2V8's V8 runtime (J2V8's jars carry no Arm build): runs the scripts for real on
 * Mozilla Rhino, interpreted, in one global scope.
 */
public class V8 {

    final ScriptableObject mScope;
    private boolean mReleased;

    private V8() {
        Context context = enter();
        try {
            mScope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    public void executeVoidScript(String script) {
        execute(script);
    }

    public String executeStringScript(String script) {
        return Context.toString(execute(script));
    }

    public V8Array executeArrayScript(String script) {
        return new V8Array(this, execute(script));
    }

    public V8Object executeObjectScript(String script) {
        return new V8Object(this, execute(script));
    }

    public V8Object getObject(String key) {
        return new V8Object(this, ScriptableObject.getProperty(mScope, key));
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void release() {
        mReleased = true;
    }

    private Object execute(String script) {
        if (mReleased) {
            throw new IllegalStateException("Runtime disposed");
        }
        Context context = enter();
        try {
            return context.evaluateString(mScope, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }
}
