/*
 * Routes actions on news content: opening articles in a custom tab, an in-app web view or the
 * external browser, playing podcasts, sharing, copying, and saving to or deleting from the
 * favorites and read-later stores. A failed custom tab launch falls back to openInBrowser, and a
 * browser that cannot be found or started ends in a toast. Links starting with "//" get an "http:"
 * prefix first. Store writes and deletes run on their own threads and post back to the main
 * looper. Every launch that checks the static newTaskFlag shares it.
 */
package com.jallara.news.common.ui;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import android.support.customtabs.CustomTabsIntent;

import app.web.ChromeTabPreloader;
import app.store.ArticleDatabase;
import app.store.FavoritesStore;
import app.store.ReadLaterStore;

import com.jallara.news.R;
import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.common.data.Podcast;
import com.jallara.news.podcasts.MediaHelper;
import com.jallara.news.podcasts.PlayerCommands;
import com.jallara.news.podcasts.PodcastFiles;
import com.jallara.news.settings.AppSettings;

import java.io.File;
import java.lang.ref.WeakReference;

public class ContentListHelper {
  private static final String TAG = "ContentListHelper";

  /**
   * Whether activities started from here are launched with {@link Intent#FLAG_ACTIVITY_NEW_TASK}.
   */
  static boolean newTaskFlag = false;

  /**
   * A handler is resolved first; if none exists or startActivity throws, control falls through to
   * the missing-browser toast instead of failing silently.
   */
  static void openInBrowser(Context context, final Article article) {
    final Uri uri = linkToUri(article);
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    if (newTaskFlag) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      try {
        context.startActivity(intent);
        return;
      } catch (Exception exception) {
        Log.e(TAG, "Failed to open " + uri, exception);
      }
    }
    showBrowserMissingToast(context);
  }

  public static void copyToClipboard(Context context, GenericContent content) {
    final ClipboardManager clipboardManager =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboardManager != null) {
      final String link = content.getLink();
      final String effectiveLink = link.startsWith("//") ? "http:" + link : link;
      final String text =
          content.getTitle() + "\n\n" + effectiveLink + "\n\n" + context.getString(R.string.text_article_share);

      clipboardManager.setPrimaryClip(ClipData.newPlainText("GenericContent", text));
      Toast.makeText(context, R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The internal-player setting short-circuits the rest. Otherwise a downloaded file wins, as its
   * media store URI or else a plain file URI, and without one the remote link is used. Launch
   * errors are only logged.
   */
  public static void playPodcast(final Context context, final Podcast podcast) {
    Uri uri;

    if (AppSettings.isInternalPodcastPlayer(context)) {
      PlayerCommands.play(context, podcast);
      return;
    } else {
      final File file = PodcastFiles.getFileForPodcast(podcast);
      if (file.exists()) {
        uri = MediaHelper.findTrackUri(context, file.toString());
        if (uri == null) {
          uri = Uri.fromFile(file);
        }
      } else {
        uri = linkToUri(podcast);
      }
    }

    final Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
    // This replaces the action given to the constructor, so the intent is a view request for
    // audio/mp3 data.
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "audio/mp3");

    if (newTaskFlag) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    try {
      context.startActivity(intent);
    } catch (Exception exception) {
      Log.e(TAG, "Failed to play " + uri, exception);
    }
  }

  private static Uri linkToUri(GenericContent content) {
    final String link = content.getLink();
    String effectiveLink = link;
    if (link.startsWith("//")) {
      effectiveLink = "http:" + link;
    }
    return Uri.parse(effectiveLink);
  }

  /**
   * Toast errors are caught and logged so a failed open cannot turn into a crash here.
   */
  private static void showBrowserMissingToast(Context context) {
    try {
      Toast.makeText(context, R.string.toast_no_browser, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Log.e(TAG, "Failed to show missing browser message");
    }
  }

  /**
   * Only Article content can be stored; anything else is logged and ignored. The toast text is
   * read from the fragment here, because the worker keeps only a weak reference to it.
   */
  public static void addToReadLater(Fragment fragment, GenericContent content) {
    if (!(content instanceof Article)) {
      Log.e(TAG, content + " is not an article");
      return;
    }
    final Article article = (Article) content;
    final ArticleDatabase.ArticleTable readLater = new ReadLaterStore(fragment.getContext());
    new StoreArticleTask(fragment, readLater, article, fragment.getString(R.string.toast_added_to_read_later)).start();
  }

  public static void addToFavorites(Fragment fragment, GenericContent content) {
    if (!(content instanceof Article)) {
      Log.e(TAG, content + " is not an article");
      return;
    }
    final Article article = (Article) content;
    final ArticleDatabase.ArticleTable favorites = new FavoritesStore(fragment.getContext());
    new StoreArticleTask(fragment, favorites, article, fragment.getString(R.string.toast_added_to_favorites)).start();
  }

  /**
   * Non-articles are logged and ignored; the delete goes through confirmAndDeleteArticle, which
   * may ask first.
   */
  public static void removeFromFavorites(Fragment fragment, GenericContent content) {
    if (!(content instanceof Article)) {
      Log.e(TAG, content + " is not an article");
      return;
    }
    final Article article = (Article) content;
    final ArticleDatabase.ArticleTable favorites = new FavoritesStore(fragment.getContext());
    confirmAndDeleteArticle(fragment, favorites, article);
  }

  public static void removeFromReadLater(Fragment fragment, GenericContent content) {
    if (!(content instanceof Article)) {
      Log.e(TAG, content + " is not an article");
      return;
    }
    final Article article = (Article) content;
    final ArticleDatabase.ArticleTable readLater = new ReadLaterStore(fragment.getContext());
    confirmAndDeleteArticle(fragment, readLater, article);
  }

  /**
   * A detached fragment (null context) makes this a no-op. With prompt-on-delete on, only the
   * dialog's positive button, handled by OpenArticleDialogListener with the same fragment, store
   * and article, leads on; the negative button just dismisses. Otherwise the delete thread starts
   * at once.
   */
  private static void confirmAndDeleteArticle(Fragment fragment, ArticleDatabase.ArticleTable storage, Article article) {
    final Context context = fragment.getContext();
    if (context == null) return;

    if (AppSettings.isPromptOnDelete(context)) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(R.string.prompt_confirm_delete_article);
      builder.setPositiveButton(android.R.string.yes, new OpenArticleDialogListener(fragment, storage, article));
      builder.setNegativeButton(android.R.string.no, null);
      builder.create().show();
    } else {
      new DeleteArticleTask(fragment, storage, article).start();
    }
  }

  public static void openContent(final Context context, final GenericContent content) {
    if (content instanceof Podcast) {
      playPodcast(context, (Podcast) content);
    } else if (content instanceof Article) {
      openArticle(context, (Article) content);
    }
  }

  /**
   * Video articles honour only the custom-tab renderer, and the web-view setting is never checked
   * for them. Every other case, including an unknown renderer value, ends in the external browser;
   * a video article with the web-view renderer selected goes to openInBrowser.
   */
  public static void openArticle(final Context context, final Article article) {
    final String renderer = AppSettings.getArticleRenderer(context);
    final String customTabRenderer = context.getString(R.string.ARTICLE_RENDERER_CUSTOM_TAB);
    final String webViewRenderer = context.getString(R.string.ARTICLE_RENDERER_WEB_VIEW);

    if (article.isVideo) {
      if (customTabRenderer.equals(renderer)) {
        openInCustomTab(context, article);
        return;
      }
    } else {
      if (customTabRenderer.equals(renderer)) {
        openInCustomTab(context, article);
        return;
      }

      if (webViewRenderer.equals(renderer)) {
        openWebView(context, article);
        return;
      }
    }

    openInBrowser(context, article);
  }

  private static void openWebView(final Context context, final Article article) {
    final Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("article", article);
    context.startActivity(intent);
  }

  private static void openInCustomTab(final Context context, final Article article) {
    final Uri uri = linkToUri(article);
    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

    // A failure reading the theme or colours is logged and the tab keeps its default toolbar
    // colour.
    try {
      final String theme = AppSettings.getUiTheme(context);
      final String darkTheme = context.getString(R.string.UI_THEME_DARK);
      final Resources resources = context.getResources();

      /* set the toolbar color to match the current theme */
      builder.setToolbarColor((darkTheme.equals(theme)) ?
          resources.getColor(R.color.accent_dark) : resources.getColor(R.color.accent));
    } catch (Exception exception) {
      Log.w(TAG, "Cannot set browser bar color", exception);
    }

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras,
    // so the share button carries the article opened now.
    final PendingIntent pendingShareIntent = PendingIntent.getActivity(
        context,
        0,
        createShareIntent(context, article),
        PendingIntent.FLAG_UPDATE_CURRENT
    );

    // The share button is added only once the preloader holds an icon.
    final Bitmap icon = ChromeTabPreloader.getInstance().getIcon();
    if (icon != null) {
      builder.setActionButton(icon, context.getString(R.string.action_share), pendingShareIntent, true);
    }

    final CustomTabsIntent customTabsIntent = builder.build();
    if (newTaskFlag) {
      customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    try {
      customTabsIntent.launchUrl(context, uri);
    } catch (Exception exception) {
      Log.e(TAG, "Failed to open URI: " + uri, exception);
      // Falls back to the external browser, which shows a toast if it cannot start either.
      openInBrowser(context, article);
    }
  }

  static void shareContent(Context context, GenericContent content) {
    context.startActivity(Intent.createChooser(
        createShareIntent(context, content),
        context.getResources().getText(R.string.title_article_share_chooser)
    ));
  }

  /**
   * Like shareContent but started through the fragment, which must be attached to supply a context
   * and resources.
   */
  static void shareFromFragment(Fragment fragment, GenericContent content) {
    fragment.startActivity(Intent.createChooser(
        createShareIntent(fragment.getContext(), content),
        fragment.getResources().getText(R.string.title_article_share_chooser)
    ));
  }

  /**
   * The text is a newline, the normalized link, a blank line and the share footer; the title goes
   * in the subject.
   */
  private static Intent createShareIntent(Context context, GenericContent content) {
    final String link = content.getLink();
    final String effectiveLink = link.startsWith("//") ? "http:" + link : link;
    final Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
    shareIntent.putExtra(Intent.EXTRA_TEXT,
        "\n" + effectiveLink + "\n\n" + context.getString(R.string.text_article_share));
    shareIntent.setType("text/plain");
    return shareIntent;
  }

  /**
   * Saves one article on its own thread, then posts a StoreArticleTaskNotifier so the result toast
   * appears on the main thread.
   */
  static class StoreArticleTask extends Thread {
    private final Article article;
    private final ArticleDatabase.ArticleTable storage;
    private final WeakReference<Fragment> fragmentRef;
    private final String message;
    private final Context appContext;

    /**
     * Set only when saving throws; showResult reads it to choose the failure toast.
     */
    private Exception error;

    StoreArticleTask(Fragment fragment, ArticleDatabase.ArticleTable storage, Article article, String message) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.storage = storage;
      this.article = article;
      this.message = message;
      // Needs an attached fragment, since getContext() must be non-null here; the application
      // context outlives the fragment for the later toast.
      this.appContext = fragment.getContext().getApplicationContext();
    }

    @Override
    public void run() {
      try {
        storage.saveArticle(article);
      } catch (Exception error) {
        this.error = error;
        Log.e(TAG, "Failed to store article", error);
      }

      // Posted whether or not saving failed, so the user sees either result unless the fragment is
      // gone.
      new Handler(Looper.getMainLooper()).post(new StoreArticleTaskNotifier(this));
    }

    final void showResult() {
      // Skips the toast once the fragment is collected or no longer added.
      if ((fragmentRef == null) || (fragmentRef.get() == null) || !fragmentRef.get().isAdded()) {
        return;
      }
      // Success shows the caller's message briefly; failure shows a fixed storage-failure text for
      // longer.
      final Toast toast = (error == null) ?
          Toast.makeText(appContext, message, Toast.LENGTH_SHORT) :
          Toast.makeText(appContext, R.string.toast_article_storage_failure, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Deletes one article on its own thread; errors are only logged and a TaskRunnable for this task
   * is posted to the main looper either way.
   */
  static class DeleteArticleTask extends Thread {
    private final Article article;
    private final ArticleDatabase.ArticleTable storage;
    private final WeakReference<Fragment> fragmentRef;

    DeleteArticleTask(Fragment fragment, ArticleDatabase.ArticleTable storage, Article article) {
      this.fragmentRef = new WeakReference<>(fragment);
      this.storage = storage;
      this.article = article;
    }

    @Override
    public void run() {
      try {
        storage.deleteArticle(article);
      } catch (Exception error) {
        Log.e(TAG, "Failed to delete article", error);
      }

      new Handler(Looper.getMainLooper()).post(new TaskRunnable(this));
    }

    /**
     * An attached Loadable fragment is set to loading, any other attached fragment type is only
     * logged, and a detached or collected one is skipped.
     */
    final void refreshFragment() {
      if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
        if (fragmentRef.get() instanceof Loadable) {
          ((Loadable) (fragmentRef.get())).setLoading(true);
        } else {
          Log.e(TAG, fragmentRef.get().getClass() + " does not implement Loadable");
        }
      }
    }
  }
}
