/*
 * Serializable holder for a usdToBtc float and an address string.
 */
package com.jallara.news.common.data;

import java.io.Serializable;

public class BitcoinInfo implements Serializable {
    private static final long serialVersionUID = -9005843369965881944L;

    public float usdToBtc;
    public String address;
}
