/*
 * Article request parameters: query and type can be changed, while order is fixed at construction.
 */
package com.jallara.news.common.data;

public class ArticleRequest {
    public String query;
    public ArticleType type;
    final public ArticleOrder order;

    public ArticleRequest(ArticleOrder order) {
        this.order = order;
    }
}
