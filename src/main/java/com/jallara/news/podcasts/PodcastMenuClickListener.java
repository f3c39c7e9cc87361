/*
 * Popup menu handler that passes the chosen item id and the content the menu was built for to the
 * fragment's onItemAction. It returns that result, which tells the menu whether the click was
 * handled.
 */
package com.jallara.news.podcasts;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.jallara.news.common.data.GenericContent;

class PodcastMenuClickListener implements PopupMenu.OnMenuItemClickListener {
  final PodcastFragment fragment;
  final GenericContent content;

  PodcastMenuClickListener(PodcastFragment fragment, GenericContent content) {
    this.fragment = fragment;
    this.content = content;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return fragment.onItemAction(item.getItemId(), content);
  }
}
