/*
 * The kinds of article an ArticleRequest can name in its type field.
 */
package com.jallara.news.common.data;

public enum ArticleType {
    NEWS,
    VIDEO,
    COMMENTARY
}
