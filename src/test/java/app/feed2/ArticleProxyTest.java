/*
 * Checks the cache file path that ArticleProxy builds under its cache directory. The path is made
 * of the kind, then the order, then a name, and that name is "_.json" when there is no query or
 * the query's hashCode otherwise.
 */
package app.feed2;

import com.jallara.news.common.data.ArticleOrder;
import com.jallara.news.common.data.ArticleRequest;
import com.jallara.news.common.data.ArticleType;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The cache file of a live list: one per kind, order and query. */
public class ArticleProxyTest {

    @Test
    public void cacheFileIsNamedByKindOrderAndQuery() {
        File dir = new File("api");
        ArticleProxy proxy = ArticleProxy.getInstance();
        // The path depends on this directory, so it is set on the shared instance before building.
        proxy.setCacheDirectory(dir);

        // No type is set here, so the kind segment comes out as ALL.
        ArticleRequest trending = new ArticleRequest(ArticleOrder.SCORE);
        assertEquals(new File(dir, "articles/ALL/SCORE/_.json").toString(),
                proxy.buildCacheFile(trending));

        ArticleRequest search = new ArticleRequest(ArticleOrder.PUB_DATE);
        search.type = ArticleType.VIDEO;
        // A query with a space still makes a plain file name, because only its hashCode appears.
        search.query = "harbour fireworks";
        assertEquals(new File(dir, "articles/VIDEO/PUB_DATE/"
                + "harbour fireworks".hashCode() + ".json").toString(),
                proxy.buildCacheFile(search));
    }
}
