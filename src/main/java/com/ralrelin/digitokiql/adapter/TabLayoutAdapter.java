/*
 * Serves a set of fragments and their tab titles to a ViewPager. addFragment appends to two
 * parallel lists at once, so a fragment and its title share the same index for getItem and
 * getPageTitle.
 */
package com.ralrelin.digitokiql.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabLayoutAdapter extends FragmentStatePagerAdapter {

    public final List<Fragment> mFragmentList = new ArrayList<>();
    public final List<String> mFragmentTitle = new ArrayList<>();

    public TabLayoutAdapter(FragmentManager fm) {
        super(fm);
    }


    /**
     * This method does not notify the pager, so pages added after the adapter is attached need a
     * notifyDataSetChanged call.
     */
    public void addFragment(Fragment fragment,String title){
        mFragmentList.add(fragment);
        mFragmentTitle.add(title);
    }
    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {

        return mFragmentTitle.get(position);
    }
}
