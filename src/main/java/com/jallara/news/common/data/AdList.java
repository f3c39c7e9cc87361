/*
 * Serializable list of Ad entries with a lookup by theme name.
 */
package com.jallara.news.common.data;

import java.util.ArrayList;

public class AdList extends ArrayList<Ad> {
    private static final long serialVersionUID = 6161324188736051747L;

    private AdList() {
        super();
    }

    /**
     * Returns the first ad whose theme equals the argument. If none matches it falls back to the
     * first entry, and it returns null when the list is empty. A null theme throws unless the list
     * is empty.
     */
    public Ad find(String theme) {
        for (Ad ad : this) {
            if (theme.equals(ad.theme)) {
                return ad;
            }
        }

        if (size() > 0) {
            return get(0);
        }

        return null;
    }
}
