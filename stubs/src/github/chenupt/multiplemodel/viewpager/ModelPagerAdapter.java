/*
 * Stand-in for the multiplemodel library's ModelPagerAdapter (github.chenupt.multiplemodel
 * .viewpager), which is not served here. Written from its caller ViewProfileActivity:
 * new ModelPagerAdapter(getSupportFragmentManager(), pages) set on the profile's ViewPager, whose
 * PagerSlidingTabStrip reads the tab titles through getPageTitle.
 * It is a state pager adapter, so when the activity refreshes the profile and sets a new adapter
 * with new fragments, the old fragments are removed and the new ones shown.
 */
package github.chenupt.multiplemodel.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ModelPagerAdapter extends FragmentStatePagerAdapter {

    private final PagerModelManager pagerModelManager;

    public ModelPagerAdapter(FragmentManager fragmentManager, PagerModelManager pagerModelManager) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.pagerModelManager = pagerModelManager;
    }

    @Override
    public Fragment getItem(int position) {
        return pagerModelManager.getFragment(position);
    }

    @Override
    public int getCount() {
        return pagerModelManager.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pagerModelManager.getTitle(position);
    }
}
