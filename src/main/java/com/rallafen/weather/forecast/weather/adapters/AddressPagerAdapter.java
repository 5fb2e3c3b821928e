package com.rallafen.weather.forecast.weather.adapters;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rallafen.weather.forecast.weather.fragments.WeatherHomeFragment;
import com.rallafen.weather.forecast.weather.models.location.Address;

import java.util.ArrayList;

/**
 * This class is used to hold the page fragments and provide page detail.
 *
 */

public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    private boolean loopEnabled = true;

    /**
     * Fragments are kept per pager page, not per address.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public AddressPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;

        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        resetFragmentSlots();
    }

    /**
     * Empties the slots and makes one per page; with more than one address there are size + 2
     * pages.
     */
    private void resetFragmentSlots() {
        fragments.clear();
        int loopCount = addresses.size();
        if (loopCount > 1) {
            // For 3 addresses this makes 5 slots, pages 0 to 4.
            loopCount += 2; //two extra pages for looping (first and last)
        }
        for (int i = 0; i < loopCount; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int realPosition = getRealPosition(position);

        // A fragment is built once per page; the second argument is false only for page 1, the
        // first real page.
        if (fragments.get(position) == null) {
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(realPosition),
                    position != 1, realPosition));
        }
        return fragments.get(position);
    }

    /* With more than one address there is an extra page at the start and at the end.
     * Page 0 shows the last address and the page after the last address shows the first one.
     */
    public int getRealPosition(int position) {
        int loopPadding = addresses.size();
        if (position == 0) {
            return loopPadding - 1;
        } else if (position == ++loopPadding) {
            return 0;
        } else {
            return position - 1;
        }
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no page state is kept across recreation.
        return null;
    }

    @Override
    public int getCount() {
        int loopCount = addresses.size();
        if (loopCount > 1) {
            loopCount += 2; //two extra pages for looping (first and last)
        }
        return loopCount;
    }

    /**
     * Only real pages are updated; the two loop pages are left as they are. With one address
     * page 0 is its only, real page.
     */
    public void updateFragmentAt(int position) {
        int realPosition;
        int loopPadding = addresses.size();
        boolean isValid = true;
        int currentPosition = position;
        if (currentPosition == 0) {
            realPosition = loopPadding - 1;
            isValid = getCount() == 1;
        } else if (currentPosition == ++loopPadding) {
            realPosition = 0;
            isValid = false;
        } else {
            realPosition = --currentPosition;
        }
        // The fragment is only updated if it has been created on this page before.
        if (fragments.get(position) != null &&
                isValid) {


            WeatherHomeFragment fragment = ((WeatherHomeFragment) fragments.get(position));

            fragment.updateAddress(addresses.get(realPosition), realPosition == 0);
            fragment.showAdsOrRadar();
        }
    }

    /**
     * Unlike updateFragmentAt, this also updates the loop pages and does not call showAdsOrRadar.
     */
    public void refreshFragmentAt(int position) {
        int realPosition;
        int loopPadding = addresses.size();
        int currentPosition = position;
        if (currentPosition == 0) {
            realPosition = loopPadding - 1;
        } else if (currentPosition == ++loopPadding) {
            realPosition = 0;
        } else {
            realPosition = --currentPosition;
        }

        if (fragments.get(position) != null) {

            ((WeatherHomeFragment) fragments.get(position)).updateAddress(addresses.get(realPosition),
                    realPosition == 0);
        }
    }

    /**
     * Number of addresses, without the two loop pages.
     */
    public int getRealCount() {
        if (addresses == null) {
            return 0;
        }
        return addresses.size();
    }

    /**
     * Resumes content only on real pages, not on the loop pages 0 and size + 1.
     */
    public void resumeFragmentAt(int position) {
        int loopPadding = addresses.size();
        boolean isValid = true;
        if ((position == 0 && getCount() > 1) || position == ++loopPadding) {
            isValid = false;
        }
        if (fragments.get(position) != null &&
                isValid) {

            ((WeatherHomeFragment) fragments.get(position)).showAdsOrRadar();
        }
    }

}
