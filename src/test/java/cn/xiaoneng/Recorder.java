/*
 * Turns any listener interface into a JDK dynamic proxy that logs each interface call as an array
 * of the method name followed by its arguments, in one list shared by all proxies made from this
 * recorder. invoke appends to that list under its lock and wakes waiters. calls filters the list
 * by name. await rescans under the same lock and sleeps on its monitor until a match turns up or
 * 20 s pass.
 */
package cn.xiaoneng;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays an app's listener: implements any listener interface and records each call with its
 * arguments, so a test can wait for one.
 */
public class Recorder implements InvocationHandler {

    private final List<Object[]> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object's own methods are answered here and not recorded. equals is identity, hashCode is
        // the identity hash, and any other Object method, such as toString, gives the text
        // "Recorder".
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                    ? System.identityHashCode(proxy) : "Recorder";
        }
        // A call without arguments arrives with null args, so its record is just the name in a
        // one-element array.
        Object[] call = new Object[(args == null ? 0 : args.length) + 1];
        call[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        synchronized (calls) {
            calls.add(call);
            // Wakes any await blocked on this monitor so it rescans the list with the new call.
            calls.notifyAll();
        }
        // An int method answers 0, a boolean one false, and any other return type null.
        return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
    }

    /** The arguments of every call to method so far. */
    public List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    // The copy drops the name, so callers find the first argument at index 0.
                    found.add(Arrays.copyOfRange(call, 1, call.length));
                }
            }
        }
        return found;
    }

    /** Waits up to 20 s for a call to method whose first argument's text contains part. */
    public Object[] await(String method, String part) {
        long end = System.currentTimeMillis() + 20000;
        // calls() takes the same monitor again, which Java allows to its holder, and wait releases
        // it so proxy calls on other threads can add records.
        synchronized (calls) {
            while (true) {
                for (Object[] args : calls(method)) {
                    // A null part accepts the first call of that method. Otherwise the first
                    // argument is turned into text, so the int 13 becomes "13" and matches the
                    // part "13".
                    if (part == null || (args.length > 0 && String.valueOf(args[0]).contains(part))) {
                        return args;
                    }
                }
                // Wakeups by other calls recompute what is left of the deadline, so the total wait
                // stays near 20 s.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + method + "(" + part + ") in time; calls: " + describe());
                }
                try {
                    calls.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Reads the list without taking its lock; its only caller is await, which already holds that
     * lock.
     */
    private String describe() {
        StringBuilder text = new StringBuilder();
        for (Object[] call : calls) {
            text.append(Arrays.toString(call)).append('\n');
        }
        return text.toString();
    }
}
