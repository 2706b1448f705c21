package se.talromex.util;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a growing list of titled fragments. It binds itself to the pager and the tab
 * indicator, and tabs are keyed by fragment class name (fragment.getClass().toString()).
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    /**
     * Told about a fragment the fragment manager already held (restored after recreation) when the
     * pager shows it in place of the one added to the list, so the host can re-link its fields.
     */
    public interface ExistingFragmentHandler {
        void addFragment(Fragment fragment);
    }

    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();
    private final ViewPager viewPager;
    private final TabPageIndicator indicator;
    private final ExistingFragmentHandler existingFragmentHandler;

    public FragmentListPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, TabPageIndicator indicator,
                                    ExistingFragmentHandler existingFragmentHandler) {
        super(fragmentManager);
        this.viewPager = viewPager;
        this.indicator = indicator;
        this.existingFragmentHandler = existingFragmentHandler;
        viewPager.setAdapter(this);
        indicator.setViewPager(viewPager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    public void removeFragment(String key) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (key(fragments.get(i)).equals(key)) {
                fragments.remove(i);
                titles.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public boolean contains(String key) {
        for (Fragment fragment : fragments) {
            if (key(fragment).equals(key))
                return true;
        }
        return false;
    }

    /**
     * The fragment of the page the pager shows, or null while there are no pages.
     */
    public Fragment getCurrentFragment() {
        int position = viewPager.getCurrentItem();
        return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    // Page ids follow the key, so a tab removed and added again finds its own fragment.
    @Override
    public long getItemId(int position) {
        return key(fragments.get(position)).hashCode();
    }

    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The fragment manager hands back a fragment it already holds instead of calling getItem;
        // that one is what the page shows, so it replaces the listed one.
        if (fragment != fragments.get(position)) {
            fragments.set(position, fragment);
            existingFragmentHandler.addFragment(fragment);
        }
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    private static String key(Fragment fragment) {
        return fragment.getClass().toString();
    }
}
