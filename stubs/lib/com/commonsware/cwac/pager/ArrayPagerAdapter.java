// Stand-in for the unavailable cwac-pager library (com.commonsware.cwac.pager), written from its callers:
// a pager adapter over framework fragments, one page per PageDescriptor, each fragment kept by its tag.
package com.commonsware.cwac.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class ArrayPagerAdapter<T extends Fragment> extends PagerAdapter {

    private final FragmentManager fm;
    private final ArrayList<PageDescriptor> pages;
    private FragmentTransaction transaction = null;
    private Fragment primary = null;

    public ArrayPagerAdapter(FragmentManager fm, ArrayList<PageDescriptor> pages) {
        this.fm = fm;
        this.pages = new ArrayList<>(pages);
    }

    protected abstract T createFragment(PageDescriptor desc);

    public void add(PageDescriptor desc) {
        pages.add(desc);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        Fragment f = getExistingFragment(position);
        pages.remove(position);
        if (f != null) {
            fm.beginTransaction().remove(f).commitNowAllowingStateLoss();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public String getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    @SuppressWarnings("unchecked")
    public T getExistingFragment(int position) {
        return (T) fm.findFragmentByTag(pages.get(position).getFragmentTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        Fragment f = getExistingFragment(position);
        if (f != null) {
            transaction.attach(f);
        } else {
            f = createFragment(pages.get(position));
            transaction.add(container.getId(), f, pages.get(position).getFragmentTag());
        }
        if (f != primary) {
            f.setMenuVisibility(false);
            f.setUserVisibleHint(false);
        }
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fm.beginTransaction();
        }
        // A removed page's fragment is already gone from the manager.
        if (((Fragment) object).isAdded()) {
            transaction.detach((Fragment) object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            if (f != null) {
                f.setMenuVisibility(true);
                f.setUserVisibleHint(true);
            }
            primary = f;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        String tag = ((Fragment) object).getTag();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getFragmentTag().equals(tag)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

}
