/*
 * Main-thread callback posted by StoreArticleTask; running it shows that task's result toast.
 */
package com.jallara.news.common.ui;

class StoreArticleTaskNotifier implements Runnable {
  final ContentListHelper.StoreArticleTask task;

  StoreArticleTaskNotifier(ContentListHelper.StoreArticleTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.showResult();
  }
}
