/*
 * Previews one RSS feed from a search result. The dialog shows the feed's image, or a coloured
 * tile with its initials, together with its title. A FeedlyRssTask fetches the feed's articles
 * into the list, and the progress bar is hidden once they arrive. The approve and cancel buttons
 * record a result code, which callers read back through getResult after the dialog closes.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.newsflashapp.usnews.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ArticleListAdapter;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class RssFeedPreviewDialog extends BaseAlertDialog {

    /**
     * 0 while neither button has been clicked, 1 after approve, 2 after cancel.
     */
    private int resultCode = 0;
    private ApplicationContext context = getContext();
    /**
     * Field initializers run after the super constructor, so the rss_preview_dlg layout passed
     * there is already set when this lookup runs.
     */
    private ListView listView = (ListView) findViewById(R.id.listView);

    public RssFeedPreviewDialog(final Activity activity, SearchResult result) {
        super(activity, R.layout.rss_preview_dlg);
        // Starts with an empty adapter so that onPostExecute can cast the list's adapter back to
        // ArticleListAdapter and append to it.
        listView.setAdapter(new ArticleListAdapter(new ArrayList(), null, getContextThemeWrapper()));
        ImageView imageView = (ImageView) findViewById(R.id.image);
        if (result.imageUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            RequestCreator rc = Picasso.with(context).load(result.imageUrl).fit().centerCrop();
            rc.placeholder(new ColorDrawable(Color.LTGRAY));
            // Drops any Picasso request still pending on this view before starting the new load.
            Picasso.with(context).cancelRequest(imageView);
            rc.into(imageView);
        } else {
            // With no image URL, the tile's background colour is picked from the feed title by
            // Colors.generator.
            int defaultColor = Colors.generator.getColor(result.title);
            // The swatch's body text colour gives initials that stay readable against the
            // generated background.
            int textColor = new Palette.Swatch(defaultColor, 10).getBodyTextColor();
            // The tile is sized to the ImageView's layout width and height and shows the
            // uppercased result of Utils.getInitials(title, 4).
            TextDrawable textDrawable = TextDrawable.builder()
                    .beginConfig()
                    .fontSize((int) Utils.convertDpToPx(15, context))
                    .width(imageView.getLayoutParams().width)
                    .height(imageView.getLayoutParams().height)
                    .textColor(textColor)
                    .endConfig()
                    .rect()
                    .build(Utils.getInitials(result.title, 4).toUpperCase(), defaultColor);
            imageView.setImageDrawable(textDrawable);
        }
        ((TextView) findViewById(R.id.name)).setText(result.title);
        ProviderData pd = new ProviderData();
        // A ProviderData is built only for this fetch, with its id taken from the feedId's
        // hashCode, so the same feed always gets the same id.
        pd.id = String.valueOf(result.feedId.hashCode());
        pd.feedId = result.feedId;
        pd.setProviderName(result.title);
        FeedlyRssTask task = new FeedlyRssTask(pd, null, context, true, new FeedlyRssTask.IOnPostExecute() {
            @Override
            public void onPostExecute(List<FeedlyArticle> articles) {
                ArticleListAdapter adapter = (ArticleListAdapter) listView.getAdapter();
                // The image setting is read when articles arrive, not when the dialog is built.
                adapter.setShouldShowImages(Api.getInstance(context).getShouldShowArticleImages());
                for (Article article : articles) {
                    // Each fetched article is flagged as a preview before it is added to the list.
                    article.isPreview = true;
                    adapter.add(article);
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        // Force-fetch-all is set before run, so it applies to this fetch.
        task.setForceFetchAll(true);
        task.run(result.feedId);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        final AlertDialog.Builder builder = super.buildDialog();
        builder.setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultCode = 1;
            }
        }).setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultCode = 2;
            }
        });
        return builder;
    }

    /**
     * Returns 0 unless a button was clicked, so callers should read it after the dialog is
     * dismissed.
     */
    public int getResult() {
        return resultCode;
    }
}
