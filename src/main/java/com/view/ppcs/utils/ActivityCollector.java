/*
 * Keeps one shared list of activities in the order they were added; nothing here removes them, and
 * duplicates are kept.
 */
package com.view.ppcs.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that have been opened.
 */
public class ActivityCollector {

    private static final ActivityCollector instance = new ActivityCollector();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityCollector getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
