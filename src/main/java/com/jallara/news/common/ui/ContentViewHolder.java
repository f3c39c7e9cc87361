/*
 * Abstract RecyclerView holder for content rows; subclasses fill their view from one
 * GenericContent on each bind call.
 */
package com.jallara.news.common.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallara.news.common.data.GenericContent;

/**
 * Base view-holder for {@link GenericContent} types.
 */
public abstract class ContentViewHolder extends RecyclerView.ViewHolder {
  protected ContentViewHolder(View view) {
    super(view);
  }

  public abstract void bind(GenericContent content);
}
