/*
 * Wraps a DeleteArticleTask so that its refreshFragment call can be passed around as a Runnable.
 */
package com.jallara.news.common.ui;

class TaskRunnable implements Runnable {
    final ContentListHelper.DeleteArticleTask task;

    TaskRunnable(ContentListHelper.DeleteArticleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.refreshFragment();
    }
}
