/*
 * Serializable description of one ad slot: its network source, unit id, theme name and ad size
 * string.
 */
package com.jallara.news.common.data;

import java.io.Serializable;

public class Ad implements Serializable {
    private static final long serialVersionUID = -2234664537374169213L;

    public AdSource source;
    public String unitId;
    public String theme;
    public String adSize;
}
