/*
 * Watches activity lifecycle callbacks for the whole app, keeping counters and the last two
 * callback kinds in static state. Register the shared instance from get() with
 * Application.registerActivityLifecycleCallbacks. started and stopped back isApplicationVisible,
 * while resumed and paused back isApplicationInForeground. On each resume and each stop,
 * updateLastAndCurrentStatus decides whether the app crossed the foreground/background boundary
 * and notifies every registered listener. Start and pause callbacks update the state but notify no
 * one.
 */
package cn.xiaoneng.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 前后台切换监听类.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks{

    /**
     * The single callback object to register. All state is static, so it would be shared by any
     * number of instances.
     */
    private static final Application.ActivityLifecycleCallbacks INSTANCE = new LifecycleHandler();

    /**
     * CopyOnWriteArraySet ignores duplicate registrations, and notification iterates a snapshot,
     * so listeners may register or remove themselves while being notified.
     */
    private static final Set<OnAppForeBackAlterListener> sListeners =
        new CopyOnWriteArraySet<OnAppForeBackAlterListener>();

    enum LifeCycleMethod {
        NO_VALUE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP
    }

    /**前后台切换监听器定义.
     */
    public interface OnAppForeBackAlterListener {
        void onForeBackAlter(boolean isAlter, boolean isForeground, String activityName);
    }


    /**
     * Callback recorded before sLastCalledMethod. Only start, resume, pause and stop update these
     * two fields; create, destroy and save-state do not.
     */
    private static LifeCycleMethod sPenultimateCalledMethod =
        LifeCycleMethod.NO_VALUE;

    private static LifeCycleMethod sLastCalledMethod =
        LifeCycleMethod.NO_VALUE;

    /**
     * These counters are never reset, so only differences matter. For example, two starts and one
     * stop give started 2 and stopped 1, which counts as visible. Increments happen under the
     * class lock, but the reads in the is* methods do not take it.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    private static boolean chatWindowOpen = false;

    public static Application.ActivityLifecycleCallbacks get() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (LifecycleHandler.class){
            ++started;
        }

        updateLastAndCurrentStatus(LifeCycleMethod.ON_START,
            activity.getClass().getName());

        if(activity != null) {
            String msg = activity.getClass().getSimpleName()
                + ".onActivityStarted, application is in foreground: "
                + (started > stopped);
            Log.w("test", msg);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (LifecycleHandler.class){
            ++stopped;
        }

        updateLastAndCurrentStatus(LifeCycleMethod.ON_STOP,
            activity.getClass().getName());

        if(activity != null) {
            String msg = activity.getClass().getSimpleName()
                + ".onActivityStopped, application is in foreground: "
                + (started > stopped);
            Log.w("test", msg);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (LifecycleHandler.class){
            ++resumed;
        }

        updateLastAndCurrentStatus(LifeCycleMethod.ON_RESUME,
            activity.getClass().getName());

        if(activity != null) {
            String msg = activity.getClass().getSimpleName()
                + ".onActivityResumed, application is visible: "
                + (resumed > paused);
            Log.w("test", msg);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (LifecycleHandler.class){
            ++paused;
        }

        updateLastAndCurrentStatus(LifeCycleMethod.ON_PAUSE,
            activity.getClass().getName());

        if(activity != null) {
            String msg = activity.getClass().getSimpleName()
                + ".onActivityPaused, application is visible: "
                + (resumed > paused);
            Log.w("test", msg);
        }
    }

    public static void registerListener(OnAppForeBackAlterListener listener){
        sListeners.add(listener);
    }

    public static void removeListener(OnAppForeBackAlterListener listener){
        sListeners.remove(listener);
    }

    public static boolean isApplicationInForeground(){
        return resumed > paused;
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }


    private void updateLastAndCurrentStatus(LifeCycleMethod lifeCycleMethodCalled,
                                            String activityName){

        // On resume the alter flag is true unless the callback before the previous one was
        // ON_PAUSE. For A paused, then B started, then B resumed, the penultimate callback is
        // ON_PAUSE, so the flag is false. For A paused, A stopped, A started, A resumed, the
        // penultimate callback is ON_STOP, so the flag is true.
        if(LifeCycleMethod.ON_RESUME.equals(lifeCycleMethodCalled)){

            if(!LifeCycleMethod.ON_PAUSE.equals(
                    sPenultimateCalledMethod)){

                notifyForeBackAlter(true, activityName);
            }else{

                notifyForeBackAlter(false, activityName);
            }
        }else if(LifeCycleMethod.ON_STOP.equals(
                lifeCycleMethodCalled)){

            // On stop the flag is true only when the previous callback was ON_PAUSE. A paused then
            // A stopped gives true. A paused, B started, B resumed, A stopped ends with ON_RESUME
            // before the stop, so it gives false.
            if(LifeCycleMethod.ON_PAUSE.equals(sLastCalledMethod)){
                notifyForeBackAlter(true, activityName);
            }else{
                notifyForeBackAlter(false, activityName);

            }
        }
        // The record is shifted only after notifying, so the checks above compare against the
        // callbacks that came before this one.
        synchronized (LifecycleHandler.class) {
            sPenultimateCalledMethod = sLastCalledMethod;
            sLastCalledMethod = lifeCycleMethodCalled;
        }
    }

    private void notifyForeBackAlter(boolean isBackAlter, String activityName) {
        for(OnAppForeBackAlterListener listener : sListeners){
            if(listener != null){
                // isForeground is read at notification time, after this callback's counter has
                // already been incremented.
                listener.onForeBackAlter(isBackAlter, isApplicationInForeground(),
                    activityName);
            }
        }
    }
}
