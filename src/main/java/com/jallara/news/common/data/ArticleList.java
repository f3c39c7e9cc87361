/*
 * A plain ArrayList of Article items with no added behavior.
 */
package com.jallara.news.common.data;

import java.util.ArrayList;

public class ArticleList extends ArrayList<Article> {
}
