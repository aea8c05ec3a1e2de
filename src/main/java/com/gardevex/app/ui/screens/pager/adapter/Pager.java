/*
 * Feeds a ViewPager from a list of profiles that only grows: each batch is appended in arrival
 * order, and each page is built on demand as an InfoFragment for the profile at its position.
 */
package com.gardevex.app.ui.screens.pager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.gardevex.app.data.model.Girl;
import com.gardevex.app.ui.screens.pager.InfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One InfoFragment page per profile, in the order the pages arrived.
 */
public class Pager extends FragmentStatePagerAdapter {

    private final List<Girl> girls = new ArrayList<>();

    public Pager(FragmentManager fm) {
        super(fm);
    }

    public void addGirls(List<Girl> list) {
        girls.addAll(list);
        // ViewPager throws if it finds the count changed without this call, so it must follow
        // every append.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return InfoFragment.newInstance(girls.get(position));
    }

    @Override
    public int getCount() {
        return girls.size();
    }
}
