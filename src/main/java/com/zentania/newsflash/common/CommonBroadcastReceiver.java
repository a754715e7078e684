/*
 * Dispatches broadcasts by action. The polling action starts an asynchronous fetch of custom
 * providers, and goAsync keeps the broadcast open until every fetch has reported back. The offer
 * action may recommend one catalogue channel with an alert. ACTION_OPEN_ARTICLE opens the article
 * carried in the intent. Each polling round schedules the next one through
 * Api.startCustomProvidersPolling. Other actions do nothing.
 */
package com.zentania.newsflash.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the alarms Api schedules (custom-provider polling, provider offer) and taps on alerts.
 */
public class CommonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Api api = Api.getInstance(ApplicationContext.get(context));
        Utils.d("onReceive " + action, "CommonBroadcastReceiver");

        if ("com.newsflashapp.usnews.evt1".equals(action)) {
            // goAsync hands the broadcast to pollCustomProviders, which calls finish once after
            // the last provider reports back, or at once when there are none.
            pollCustomProviders(context, api, goAsync());
        } else if ("com.zentania.newsflash.common.evt6".equals(action)) {
            offerProvider(context, api);
        } else if (Common.ACTION_OPEN_ARTICLE.equals(action)) {
            ArticleLink link = ArticleLink.fromJson(intent.getStringExtra("article"));
            if (link != null) {
                api.openLink(ApplicationContext.get(context), link, api.getShouldUseInternalBrowser());
            }
        }
    }

    /**
     * Fetches the new articles of each Feedly custom provider, saves and alerts them, then
     * schedules the next poll and finishes the broadcast.
     */
    private void pollCustomProviders(final Context context, final Api api, final PendingResult result) {
        final List<ProviderData> providers = new ArrayList<>();
        for (ProviderData provider : api.getCustomProviders().values()) {
            // Only type-0 providers are polled, and only while Feedly is supported.
            if (provider.type == 0 && Common.isFeedlySupported()) {
                providers.add(provider);
            }
        }
        // A one-element array lets the anonymous callbacks count down a shared total of
        // outstanding fetches.
        final int[] pending = {providers.size()};
        // With no providers no callback would ever run, so the next poll is scheduled and the
        // broadcast is finished here.
        if (providers.isEmpty()) {
            api.startCustomProvidersPolling();
            result.finish();
        }
        for (ProviderData provider : providers) {
            // An empty feedId falls back to the provider's sourceId.
            String feedId = TextUtils.isEmpty(provider.feedId) ? provider.sourceId : provider.feedId;
            new FeedlyRssTask(provider, null, context, true, new FeedlyRssTask.IOnPostExecute() {
                @Override
                public void onPostExecute(List<FeedlyArticle> articles) {
                    // An empty result saves and alerts nothing but still counts down below.
                    if (!articles.isEmpty()) {
                        api.saveArticles(new ArrayList<>(articles));
                        api.setLatestProviderCrawledTime(articles, true);
                        // Only the newest article by publishedTime is alerted, so a batch of five
                        // new articles gives one alert. On a tie, the earlier article in list
                        // order is kept.
                        FeedlyArticle newest = articles.get(0);
                        for (FeedlyArticle article : articles) {
                            // Each article's time is passed with false, and
                            // commitLatestArticleTime is called once after the loop.
                            api.setLatestArticleTime(article, false);
                            if (article.publishedTime > newest.publishedTime) {
                                newest = article;
                            }
                        }
                        api.commitLatestArticleTime();
                        Common.alertArticle(context, newest);
                    }
                    // The last callback, whichever provider it belongs to, brings the count to 0
                    // and schedules the next poll and finishes the broadcast.
                    if (--pending[0] == 0) {
                        api.startCustomProvidersPolling();
                        result.finish();
                    }
                }
            }).run(feedId);
        }
    }

    /**
     * Recommends the first channel of the catalogue that the device suggests and that is not
     * enabled yet.
     */
    private void offerProvider(Context context, Api api) {
        if (!api.getShouldOfferProviders()) {
            return;
        }
        // AppUtils decides whether the catalogue comes from the channels database or from the
        // fixed providers.
        List<ProviderData> catalogue = AppUtils.get().shouldLoadChannelsFromDB()
                ? api.readChannelsDB(false) : api.readFixedProviders(false);
        // Stops at the first suggested channel that is not enabled. When all of them are enabled,
        // nothing is recommended or alerted.
        for (ProviderData provider : api.getDefaultEnabledChannels(catalogue)) {
            if (!api.getIsProviderEnabled(provider.id)) {
                // Stored before alert, so the recommendation is kept even when alert shows nothing
                // because of the settings or the frequency limit.
                api.setRecommendedProvider(provider);
                String name = provider.getProviderName(context);
                Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The fixed request code 17001 makes every offer reuse one PendingIntent, which
                // FLAG_UPDATE_CURRENT refreshes.
                Common.alert(context, context.getString(R.string.offer_title, name),
                        context.getString(R.string.offer_message, name),
                        PendingIntent.getActivity(context, 17001, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            }
        }
    }
}
