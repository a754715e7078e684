/*
 * Binds articles to recycled article_list_item rows. Each getView fills in the title, the provider
 * name looked up through Api and the relative published time. It then loads or cancels the image
 * with Picasso according to shouldShowImages, and sets a click handler that opens the article
 * through Api. Calling setShouldShowImages redraws every row.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.newsflashapp.usnews.R;
import com.squareup.picasso.Picasso;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;

import java.util.List;

/**
 * A list of articles: title, provider name, time, and the image when images are shown. Tapping a
 * row opens the article, after an interstitial when the ads provider has one loaded.
 */
public class ArticleListAdapter extends ArrayAdapter<Article> {

    private final AdsProvider adsProvider;
    /**
     * Off by default, so rows show no image until setShouldShowImages(true) is called.
     */
    private boolean shouldShowImages = false;

    public ArticleListAdapter(List<Article> articles, AdsProvider adsProvider, Context context) {
        super(context, R.layout.article_list_item, articles);
        this.adsProvider = adsProvider;
    }

    public void setShouldShowImages(boolean shouldShowImages) {
        this.shouldShowImages = shouldShowImages;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
        final Article article = getItem(position);
        final Api api = Api.getInstance(ApplicationContext.get(getContext()));

        ((TextView) view.findViewById(R.id.articleTitle)).setText(article.title);
        // A null channel name leaves the provider text empty.
        String providerName = api.getChannelName(article.providerId);
        ((TextView) view.findViewById(R.id.articleProvider)).setText(providerName != null ? providerName : "");
        ((TextView) view.findViewById(R.id.articleTime)).setText(article.publishedTime > 0
                ? DateUtils.getRelativeTimeSpanString(article.publishedTime) : "");

        ImageView image = (ImageView) view.findViewById(R.id.articleImage);
        if (shouldShowImages && !TextUtils.isEmpty(article.imageUrl)) {
            image.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(article.imageUrl).fit().centerCrop().into(image);
        } else {
            // Rows are recycled, so cancelling stops a pending load for the article that last used
            // this view from filling an image that is now hidden.
            Picasso.with(getContext()).cancelRequest(image);
            image.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a recycled view opens its current article and
        // not the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The article's toString form is parsed with ArticleLink.fromJson. Whether an
                // interstitial is shown, and whether the internal browser is used, are decided
                // inside Api.openLinkWithInterstitial.
                api.openLinkWithInterstitial(getContext(), ArticleLink.fromJson(article.toString()),
                        adsProvider, api.getShouldUseInternalBrowser());
            }
        });
        return view;
    }
}
