/*
 * A plain ArrayList of Podcast items with no added behavior.
 */
package com.jallara.news.common.data;

import java.util.ArrayList;

public class PodcastList extends ArrayList<Podcast> {
}
