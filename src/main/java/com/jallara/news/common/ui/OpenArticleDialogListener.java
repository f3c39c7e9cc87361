package com.jallara.news.common.ui;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import app.store.ArticleDatabase;
import com.jallara.news.common.data.Article;

/**
 * which is not inspected, so every click reaching this listener starts a DeleteArticleTask for the
 * article and adSlot.
 */
final class OpenArticleDialogListener implements DialogInterface.OnClickListener {
    final Fragment fragment;
    final ArticleDatabase.ArticleTable adSlot;
    final Article article;

    OpenArticleDialogListener(Fragment fragment, ArticleDatabase.ArticleTable adSlot, Article article) {
        this.fragment = fragment;
        this.adSlot = adSlot;
        this.article = article;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new ContentListHelper.DeleteArticleTask(fragment, adSlot, article).start();
    }
}
