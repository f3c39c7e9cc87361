/*
 * Base list screen for articles. It inflates one row layout per item, chosen once in onCreate by
 * isCompact, and binds each row to an Article. A row opens its article when tapped, and its more
 * button shows the item menu. The favorite and read-later menu actions are handled here through
 * ContentListHelper. Images load through the shared ImageLoader with disk and memory caching.
 */
package app.articles;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jallara.news.R;
import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.common.ui.ContentListFragment;
import com.jallara.news.common.ui.ContentListHelper;
import com.jallara.news.common.ui.ContentViewHolder;

public abstract class ArticleListBaseFragment extends ContentListFragment {

    /**
     * Shared by every row; EXACTLY decodes each image scaled to the size of its target view.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();

    /**
     * Row layout id, small or large; it is set in onCreate, so rows must not be created before
     * that.
     */
    private int layoutResId;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private LayoutInflater mLayoutInflater;

    /**
     * Relies on mLayoutInflater and layoutResId, which onCreate sets.
     */
    @Override
    protected ContentViewHolder createViewHolder(ViewGroup parent) {
        View view = mLayoutInflater.inflate(layoutResId, parent, false);
        return new ArticleViewHolder(view);
    }

    /**
     * Returns true for the four favorite and read-later ids after updating the item; any other id
     * goes to the superclass, and its answer is returned.
     */
    @Override
    protected boolean onItemAction(int itemId, GenericContent item) {
        boolean result;
        switch (itemId) {
            case R.id.action_add_favorite:
                ContentListHelper.addToFavorites(this, item);
                result = true;
                break;
            case R.id.action_remove_favorite:
                ContentListHelper.removeFromFavorites(this, item);
                result = true;
                break;
            case R.id.action_read_later:
                ContentListHelper.addToReadLater(this, item);
                result = true;
                break;
            case R.id.action_remove_read_later:
                ContentListHelper.removeFromReadLater(this, item);
                result = true;
                break;
            default:
                result = super.onItemAction(itemId, item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(getContext());

        layoutResId = isCompact() ? R.layout.article_view_small : R.layout.article_view_large;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article_list, menu);
        setupSearch(menu);
    }

    class ArticleViewHolder extends ContentViewHolder implements View.OnClickListener {

        /**
         * Item last bound to this holder; the click and menu handlers act on it, so they follow
         * the holder as it is recycled.
         */
        Article article;
        TextView titleView;
        TextView sourceView;
        ImageView imageView;
        AppCompatImageView sourceIconView;
        View moreButton;

        /**
         * The whole row opens the article, and the more button opens the item menu anchored to the
         * button through ArticleMoreClickListener.
         */
        ArticleViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.title);
            sourceView = (TextView) view.findViewById(R.id.source);
            imageView = (ImageView) view.findViewById(R.id.image);
            sourceIconView = (AppCompatImageView) view.findViewById(R.id.source_icon);
            moreButton = view.findViewById(R.id.action_more);
            moreButton.setOnClickListener(new ArticleMoreClickListener(this,
                    ArticleListBaseFragment.this));
        }

        void onMoreClicked(View view) {
            ArticleListBaseFragment.this.showItemMenu(view, article);
        }

        /**
         * The cast assumes that every item in this list is an Article.
         */
        @Override
        public void bind(GenericContent item) {
            this.article = (Article) item;
            titleView.setText(item.getTitle());

            // Relative time at minute resolution; in English, an item from source X published five
            // minutes ago shows as "X - 5 minutes ago".
            CharSequence date = DateUtils.getRelativeTimeSpanString(item
                    .getPubDate(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            sourceView.setText(String.format("%s - %s", item.getSource(), date));
            // Clears the old bitmap first, so a recycled row does not show its previous article's
            // image while the new one loads.
            imageView.setImageBitmap(null);
            // Rows without an image URL hide the image view. VISIBLE is set again in the other
            // branch because holders are reused.
            if (item.getImageUrl() == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // If loading fails to start, the failure is logged and the row is still shown,
                // without an image.
                try {
                    imageLoader.displayImage(item.getImageUrl(), imageView, displayOptions);
                } catch (Exception ex) {
                    Log.w("ArticleListFragment", "Failed to display image", ex);
                }
            }

            // The flags are checked in the order news, commentary, video, and the first one set
            // wins; if none is set, resource 0 clears the icon.
            if (article.isNews) {
                sourceIconView.setImageResource(R.drawable.ic_source_news);
            } else if (article.isCommentary) {
                sourceIconView.setImageResource(R.drawable.ic_source_commentary);
            } else if (article.isVideo) {
                sourceIconView.setImageResource(R.drawable.ic_source_video);
            } else {
                sourceIconView.setImageResource(0);
            }
        }

        @Override
        public void onClick(View v) {
            ContentListHelper.openArticle(getContext(), article);
        }
    }
}
