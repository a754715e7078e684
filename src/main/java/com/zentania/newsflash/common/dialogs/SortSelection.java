/*
 * The stored sort type minus one picks the checked row. Approving stores the checked row plus one,
 * and cancel stores nothing.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

/**
 * Picks the article order. Row i of R.array.sort_types is sort type i + 1: 1 newest published
 * first, 2 oldest published first, 3 newest received first.
 */
public class SortSelection extends BaseAlertDialog {

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);

    public SortSelection(Activity activity) {
        super(activity);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.sort_articles)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: with the third row checked, the position is 2 and the stored
                        // type is 3, newest received first.
                        int sortType = getDialog().getListView().getCheckedItemPosition() + 1;
                        api.setArticlesSortType(sortType);
                        d("selected: " + sortType);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)
                .setSingleChoiceItems(R.array.sort_types, api.getArticlesSortType() - 1, null);
    }
}
