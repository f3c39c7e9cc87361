package com.jallara.news.common.data;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The search rule of the lists: words split on non-word characters and underscores. */
public class ContentQueryTest {

    @Test
    public void anyWordMatchesAsASubstringIgnoringCase() {
        ContentQuery query = new ContentQuery("Bitcoin_price, TODAY");
        assertTrue(query.matches("The bitcoin record"));
        assertTrue(query.matches("Priceless"));
        assertTrue(query.matches("Today's papers"));
        assertFalse(query.matches("Rail strike"));
        assertFalse(query.matches(null));
        // Only separators: no words, nothing matches.
        assertFalse(new ContentQuery(" ,_- ").matches(" ,_- "));
    }
}
