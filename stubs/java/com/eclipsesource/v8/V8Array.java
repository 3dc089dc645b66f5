package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for J2V8's V8Array: a JavaScript array of a V8 runtime, or the arguments of a
 * function call, held by Mozilla Rhino.
 */
public class V8Array extends V8Object {

    private final List<Object> mArguments = new ArrayList<>();

    public V8Array(V8 runtime) {
        // This holds no JavaScript array, unlike J2V8, which makes an empty one.
        super(runtime, null);
    }

    V8Array(V8 runtime, Object value) {
        super(runtime, value);
    }

    public V8Array push(V8Object value) {
        mArguments.add(value.mValue);
        return this;
    }

    Object[] arguments() {
        return mArguments.toArray();
    }
}
