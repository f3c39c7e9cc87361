/*
 * The orders an ArticleRequest can name: publication date or score.
 */
package com.jallara.news.common.data;

public enum ArticleOrder {
    PUB_DATE,
    SCORE
}
