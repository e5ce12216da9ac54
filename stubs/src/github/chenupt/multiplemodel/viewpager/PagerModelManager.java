/*
 * Stand-in for the multiplemodel library's PagerModelManager (github.chenupt.multiplemodel
 * .viewpager), which is not served here. Written from its caller ViewProfileActivity:
 * new PagerModelManager(), then addFragment(fragment, title) for each tab in tab order; a
 * ModelPagerAdapter shows the pages it holds.
 */
package github.chenupt.multiplemodel.viewpager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PagerModelManager {

    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();

    /** Adds a page at the end: its fragment and its tab title. */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    int size() {
        return fragments.size();
    }

    Fragment getFragment(int position) {
        return fragments.get(position);
    }

    String getTitle(int position) {
        return titles.get(position);
    }
}
