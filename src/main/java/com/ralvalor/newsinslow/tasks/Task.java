/*
 * Schedules runnables on one shared Handler and keeps each under an increasing integer key in a
 * SparseArray, so callers can cancel them later by key. A plain Handler() binds to the looper of
 * the thread that first loads this class, so that thread needs a looper. add wraps a task in a
 * runnable that reposts itself until its count runs out.
 */
package com.ralvalor.newsinslow.tasks;

import android.os.Handler;
import android.util.SparseArray;

public class Task {
    private static int key = 1;
    private final static SparseArray<Runnable> list = new SparseArray<>();
    private final static Handler handler = new Handler();

    // Runs the task `times` times, pausing `time` ms between runs; a non-positive count keeps repeating.
    public static int add(final Runnable task, final int time, final int times, boolean now) {
        Runnable wrapper = new Runnable() {
            private int timesExecute = times;
            private final int timePause = time;

            public void run() {
                task.run();
                // Pre-decrement: with times 3 the count goes 2, 1, 0, so the task runs three
                // times; reposting the same wrapper keeps its original key valid for remove.
                if (--timesExecute != 0) {
                    addTaskNoKey(this, timePause);
                } else {
                    removeTask(this);
                    // The finished task also leaves the list, unless its own run removed it.
                    int index = list.indexOfValue(this);
                    if (index >= 0) list.removeAt(index);
                }
            }
        };
        // When now is true only the first run skips the delay.
        return addTask(wrapper, now ? 0 : time);
    }

    public static int addTask(Runnable runnable, int time) {
        list.put(key, runnable);
        handler.postDelayed(runnable, time);
        // Keys start at 1 and only grow, so a finished or removed key is not handed out again.
        return key++;
    }

    public static void remove(int key) {
        // Unknown keys, negative keys and keys already removed or finished are ignored.
        if (key < 0)
            return;
        if (list.get(key) == null)
            return;
        removeTask(list.get(key));
        list.delete(key);
    }

    private static void addTaskNoKey(Runnable task, int time) {
        handler.postDelayed(task, time);
    }

    private static void removeTask(Runnable task) {
        handler.removeCallbacks(task);
    }
}
