/*
 * Keeps the HashMap<String, Boolean> type available at runtime for Gson.
 */
package com.jallara.news.settings;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class BooleanMapTypeToken extends TypeToken<HashMap<String, Boolean>> {
}
