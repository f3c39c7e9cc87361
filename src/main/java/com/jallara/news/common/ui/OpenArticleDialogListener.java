package com.jallara.news.common.ui;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import app.store.ArticleDatabase;
import com.jallara.news.common.data.Article;

/**
 * Confirms a deletion. The clicked button is not inspected, so every click reaching this listener
 * starts a DeleteArticleTask for the article and storage.
 */
final class OpenArticleDialogListener implements DialogInterface.OnClickListener {
    final Fragment fragment;
    final ArticleDatabase.ArticleTable storage;
    final Article article;

    OpenArticleDialogListener(Fragment fragment, ArticleDatabase.ArticleTable storage, Article article) {
        this.fragment = fragment;
        this.storage = storage;
        this.article = article;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new ContentListHelper.DeleteArticleTask(fragment, storage, article).start();
    }
}
