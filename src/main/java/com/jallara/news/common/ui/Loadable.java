package com.jallara.news.common.ui;

/**
 * Interface to define loading/ready states.
 */
interface Loadable {
  /**
   * DeleteArticleTask calls this with true after a deletion to reload the fragment.
   */
  void setLoading(boolean value);
}
