/*
 * Keeps a registry of live activities, grouped by runtime class in two maps, one for regular and
 * one for temporary activities, plus a single root activity. Callers register each activity with
 * add and unregister it with remove. The root is set on add, cleared on remove or stack clear, and
 * refilled lazily by getRootActivity. Activities are finished in bulk, either all of them or only
 * the temporary ones, and processAfterLogin chooses between the two.
 */
package com.qualeto.android.model.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class ActivityService {
    private static final String MAIN_ACTIVITY_CLASS_NAME = "com.qualeto.android.controller.activity.MainActivity";

    private Map<Class<? extends Activity>, List<Activity>> activities = new HashMap<Class<? extends Activity>, List<Activity>>();
    /**
     * Activities added with isTemporary true; getCount ignores them and getRootActivity never
     * picks them.
     */
    private Map<Class<? extends Activity>, List<Activity>> temporaryActivities = new HashMap<Class<? extends Activity>, List<Activity>>();
    private Activity rootActivity;

    public void add(final Activity activity, boolean isTemporary) {
        // MainActivity always becomes the root, even when added as temporary;
        // otherwise the first non-temporary activity becomes the root.
        if (activity.getComponentName().getClassName().equals(MAIN_ACTIVITY_CLASS_NAME)
                || (!isTemporary && activities.isEmpty())) {
            rootActivity = activity;
        }
        addActivity(isTemporary ? temporaryActivities : activities, activity);
    }

    /**
     * Appends to the list for the activity's runtime class and creates the list on first use, so
     * subclasses are kept apart from their parent class.
     */
    private void addActivity(Map<Class<? extends Activity>, List<Activity>> activityContainer, final Activity activity) {
        List<Activity> as = activityContainer.get(activity.getClass());
        if (as == null) {
            as = new ArrayList<Activity>();
            activityContainer.put(activity.getClass(), as);
        }
        as.add(activity);
    }

    public Activity getRootActivity() {
        if (rootActivity != null) {
            return rootActivity;
        }
        //rootActivity有可能不是MainActivity
        for (Map.Entry<Class<? extends Activity>, List<Activity>> e : activities.entrySet()) {
            for (Activity activity : e.getValue()) {
                if (activity != null) {
                    rootActivity = activity;
                    break;
                }
            }
        }
        return rootActivity;
    }

    public Activity getMainActivity() {
        return (rootActivity != null && MAIN_ACTIVITY_CLASS_NAME.equals(rootActivity.getComponentName().getClassName())) ? rootActivity : null;
    }

    /**
     * Counts only regular activities registered under exactly this class; subclasses are not
     * included, and an unknown class gives 0.
     */
    public <T extends Activity> int getCount(Class<T> clazz) {
        List<Activity> as = activities.get(clazz);
        return (as == null) ? 0 : as.size();
    }

    /**
     * Clears the root if it is this activity, then removes one occurrence, trying the temporary
     * list before the regular one; returns false when it is in neither.
     */
    public boolean remove(final Activity activity) {
        if (activity.equals(rootActivity)) {
            rootActivity = null;
        }
        List<Activity> temporary = temporaryActivities.get(activity.getClass());
        if (temporary != null && temporary.remove(activity)) {
            return true;
        }
        List<Activity> as = activities.get(activity.getClass());
        return (as != null) ? as.remove(activity) : false;
    }

    public void clearActivityStack() {
        rootActivity = null;
        removeActivities(temporaryActivities);
        removeActivities(activities);
    }

    private void removeActivities(Map<Class<? extends Activity>, List<Activity>> activities) {
        for (Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activities.entrySet().iterator();
                iter.hasNext();) {
            Map.Entry<Class<? extends Activity>, List<Activity>> e = iter.next();
            for (Activity a : e.getValue()) {
                a.finish();
            }
        }
        activities.clear();
    }

    public void removeTemporaryActivities() {
        removeActivities(temporaryActivities);
    }

    /**
     * Leaving the current activity finishes every tracked activity before starting the main
     * component with the skip-cover flag; staying finishes only the temporary activities and keeps
     * the regular stack.
     */
    public void processAfterLogin(Context context,
            boolean remainInCurrentActivity) {
        if (!remainInCurrentActivity) {
            clearActivityStack();
            Bundle bundle = new Bundle();
            bundle.putBoolean(AppConstants.EXTRA_SKIP_COVER, true);
            Utils.startActivity(context, R.string.uri_main_component, bundle);
        } else {
            removeTemporaryActivities();
        }
    }
}
