/*
 * Pages two comment lists, one for each CommentListType (QUALETO and WEIBO), both for the same
 * item id. The fragment list starts with new fragments and, as its comment says, takes the
 * restored ones as the pager creates them. The count and the titles come from the CommentListType
 * enum, so its order and size must match the fragment list.
 */
package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.domain.CommentListType;

import java.util.Arrays;
import java.util.List;

public class CommentFragmentAdapter extends FragmentPagerAdapter {
    private List<CommentListFragment> fragments;

    public CommentFragmentAdapter(FragmentManager fragmentManager, String itemId) {
        super(fragmentManager);
        // Arrays.asList gives a fixed-size list that still allows set, which instantiateItem
        // needs; the order must follow the enum's order because titles come from
        // values()[position].
        fragments = Arrays.asList(new CommentListFragment(CommentListType.QUALETO, itemId),
                new CommentListFragment(CommentListType.WEIBO, itemId));
    }

    @Override
    public CommentListFragment getItem(int position) {
        return fragments.get(position);
    }

    /** After a restore the pager shows the fragments the system made again: the list keeps those. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments.set(position, (CommentListFragment) super.instantiateItem(container, position));
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // This must equal the fragment list's size of 2; a larger enum would make getItem go past
        // the list.
        return CommentListType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CommentListType.values()[position].getTitle();
    }
}
