/*
 * Keeps the home pager's loop going: AddressPagerAdapter puts the last place on page 0 and the
 * first place on page size + 1, so when a swipe comes to rest on one of those pages the pager
 * jumps, without animation, to the real page of the same place.
 */
package com.rallafen.weather.forecast.weather.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.adapters.AddressPagerAdapter;
import com.rallafen.weather.forecast.weather.models.location.Address;

import java.util.ArrayList;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private AddressPagerAdapter adapter;
    private ArrayList<Address> addresses;
    private int currentPage;

    public PageChangeListener(ViewPager pager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
        this.currentPage = pager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        adapter.updateFragmentAt(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Loop pages exist only with more than one place.
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses.size() < 2) {
            return;
        }
        if (currentPage == 0) {
            pager.setCurrentItem(adapter.getRealCount(), false);
        } else if (currentPage == adapter.getRealCount() + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
