/*
 * Builds an ArticleInfo for a given list position.
 */
package com.qualeto.android.controller.fragment;

import com.qualeto.android.model.domain.ArticleInfo;

public interface ArticleInfoCreator {
    public ArticleInfo createArticleInfo(int position);
}
