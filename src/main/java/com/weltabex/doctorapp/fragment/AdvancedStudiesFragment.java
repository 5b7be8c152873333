/*
 * Shows two tabbed pages inside a ViewPager kept in step with a RadioGroup: a popular list at
 * index 0 and a personal list at index 1. The first onCreateView inflates the layout and wires
 * everything once, and later calls reuse the cached view. The two listeners mirror each other, so
 * a swipe checks the matching tab and a tab check moves the pager.
 */
package com.weltabex.doctorapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.FragmentListPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdvancedStudiesFragment extends Fragment {

    /**
     * Weak handle to the inflated view; rootView also points at it, so it stays reachable while
     * this fragment instance lives.
     */
    protected WeakReference<View> cachedView;
    View rootView;

    private RadioGroup tabGroup;    // tab选择
    private ViewPager viewPager;    // 内容切换控件
    private MyAdvancedStudiesFragment myFragment;
    private PopularAdvancedStudiesFragment popularFragment;
    private FragmentListPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();

    private void initViews() {
        tabGroup = (RadioGroup) rootView.findViewById(R.id.advanced_studies_group);
        viewPager = (ViewPager) rootView.findViewById(R.id.vp_content);

        myFragment = new MyAdvancedStudiesFragment();
        popularFragment = new PopularAdvancedStudiesFragment();

        // Order here fixes the page indices, popular at 0 and my at 1, which both listeners below
        // assume, so reordering needs matching changes there.
        fragments.add(popularFragment);
        fragments.add(myFragment);

        pagerAdapter = new FragmentListPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                if (arg0 == 0) {
                    tabGroup.check(R.id.popular_advanced_studies_btn);
                } else if (arg0 == 1) {
                    tabGroup.check(R.id.my_advanced_studies_btn);
                }
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.popular_advanced_studies_btn) {
                    viewPager.setCurrentItem(0);
                } else if (checkedId == R.id.my_advanced_studies_btn) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeat call the cached view is detached from any old parent first, since Android
        // refuses to add a view that already has one; initViews is then skipped, so listeners and
        // child fragments are not added twice.
        if (cachedView != null && cachedView.get() != null) {
            ViewGroup parent = (ViewGroup) cachedView.get().getParent();
            if (parent != null) {
                parent.removeView(cachedView.get());
            }
        } else {
            // Inflated with a null root, so the view is attached later by the container that
            // receives the returned view.
            rootView = inflater.inflate(R.layout.fragment_advanced_studies,null);
            cachedView = new WeakReference<View>(rootView);
            initViews();
        }

        return cachedView.get();
    }
}
