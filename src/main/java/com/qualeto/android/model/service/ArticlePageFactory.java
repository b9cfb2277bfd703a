/*
 * Recycles inflated ArticlePage views, treating a page as free while it has no parent view. get
 * returns the newest page if it is free and inflates a new one otherwise. reset destroys free
 * pages but keeps at least one ready, and destroy tears down every page. Inflation uses the root
 * activity from ActivityService as the context.
 */
package com.qualeto.android.model.service;

import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.view.ArticlePage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ArticlePageFactory {
    private ActivityService activityService;
    private LinkedList<ArticlePage> pages;

    public ArticlePageFactory(ActivityService activityService) {
        this.activityService = activityService;
        this.pages = new LinkedList<ArticlePage>();
    }

    /**
     * When there is no root activity, prepare adds nothing and returns null, so get can return
     * null too.
     */
    public ArticlePage get() {
        ArticlePage page;

        // last page is still in the page container, then create another one;
        // otherwise, use the last one
        try {
            page = pages.getLast();
            if (page.getParent() != null) {
                page = prepare();
            }
        } catch (NoSuchElementException e) {
            page = prepare();
        }

        return page;
    }

    public void reset() {
        // Walking backwards keeps the indices of unvisited pages stable while pages are removed by
        // index.
        for (int i = pages.size() - 1; i >= 0; i--) {
            ArticlePage page = pages.get(i);
            if (page.getParent() == null) {
                page.destroy();
                pages.remove(i);
            }
        }

        // make sure that at least one page is prepared
        if (pages.isEmpty()) {
            prepare();
        }
    }

    public void destroy() {
        for (ArticlePage page : pages) {
            page.destroy();
        }
        pages.clear();
    }

    public ArticlePage prepare() {
        ArticlePage page = null;
        if (activityService.getRootActivity() != null) {
            page = (ArticlePage) View.inflate(activityService.getRootActivity(), R.layout.article_page, null);
            pages.add(page);
        }
        return page;
    }
}
