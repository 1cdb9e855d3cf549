/*
 * Holds the MyAsyncTask instances tied to one Activity. When a new Activity builds its helper from
 * the previous one, each task is re-pointed at the new Activity through swapActivity and the list
 * carries over.
 */
package de.greenrobot;

import android.app.Activity;

import java.util.ArrayList;

public class MyAsyncTaskActivityHelper {

    final private ArrayList<MyAsyncTask<?, ?, ?>> asyncTasks = new ArrayList<MyAsyncTask<?, ?, ?>>();

    public MyAsyncTaskActivityHelper(Activity activity, MyAsyncTaskActivityHelper old) {
        if (old != null) {
            ArrayList<MyAsyncTask<?, ?, ?>> savedAsyncTasks = old.getAsyncTasks();
            for (MyAsyncTask<?, ?, ?> task : savedAsyncTasks) {
                task.swapActivity(activity);
            }
            asyncTasks.addAll(savedAsyncTasks);
        }
    }

    /**
     * Only dismisses the dialogs each task shows on this Activity; tasks are neither canceled nor
     * removed, so a later helper can adopt them.
     */
    public void onDestroy() {
        for (MyAsyncTask<?, ?, ?> task : asyncTasks) {
            task.handleActivityOnDestroy();
        }
    }

    public ArrayList<MyAsyncTask<?, ?, ?>> getAsyncTasks() {
        return asyncTasks;
    }

    public void addTask(MyAsyncTask<?, ?, ?> task) {
        asyncTasks.add(task);
    }

    public void removeTask(MyAsyncTask<?, ?, ?> task) {
        asyncTasks.remove(task);
    }

}
