/*
 * Hosts the verification-code and password login forms in a ViewPager, with a RadioGroup as the
 * tab bar and an image sliding under the checked tab. onCreate inflates the layout, and initViews
 * wires the title bar, looks up the tab and pager views, binds listeners and then builds the
 * pages. Page 0 is a placeholder, so the two forms sit at pages 1 and 2. Selecting a page clicks
 * the matching tab, and checking a tab animates the indicator and moves the pager, so each
 * listener keeps the other in step. indicatorOffset carries the indicator's resting x position
 * from one tab change to the next.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.view.PasswordView;
import com.weltabex.doctorapp.view.VerificationCodeView;

import java.util.ArrayList;

/**
 * 验证码登录和密码登录两个界面，通过tab切换
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	// 验证码和密码界面
	private VerificationCodeView verificationCodeView;
	private PasswordView passwordView;
	// 界面切换Tab
	private RadioGroup tabRadioGroup;
	private RadioButton codeTabRadio;
	private RadioButton passwordTabRadio;
	private ImageView indicatorImage;
	private HorizontalScrollView tabScrollView;
	/**
	 * Pixel x position, from getDimension, where the indicator currently rests; each
	 * TranslateAnimation starts here, so it must be refreshed after every tab change.
	 */
	private float indicatorOffset;
	// 界面切换器
	private ViewPager viewPager;
	/**
	 * Pages in adapter order: placeholder, code form, password form; the list index is the pager
	 * position.
	 */
	private ArrayList<View> pageViews = new ArrayList<>();
	// 标题栏
	private TextView titleText;
	private LinearLayout titleLeftLayout; // 点击返回
	private Button titleRightButton; // 点击去注册

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
		titleRightButton = (Button) findViewById(R.id.title_right_btn);
		titleLeftLayout.setOnClickListener(this);
		titleRightButton.setOnClickListener(this);
		titleText.setText(R.string.action_sign_in);
		titleRightButton.setText(R.string.register_text);

		// 界面切换器初始函数
		findViews();
		// Listeners are bound before setupPages, so its setChecked(true) already runs
		// onCheckedChanged, sliding the indicator from the initial offset of 0 to rdo1.
		bindListeners();
		setupPages();
	}

	private void setupPages() {
		verificationCodeView = new VerificationCodeView(this);
		passwordView = new PasswordView(this);
		LayoutInflater inflater = getLayoutInflater();
		// 第0页为占位页，滑到时跳回第1页
		pageViews.add(inflater.inflate(R.layout.layout_0, null));
		pageViews.add(verificationCodeView);
		pageViews.add(passwordView);
		// The adapter must be set before the tab is checked, since onCheckedChanged calls
		// setCurrentItem on the pager.
		viewPager.setAdapter(new LoginPagerAdapter());
		codeTabRadio.setChecked(true);
		viewPager.setCurrentItem(1);
		indicatorOffset = getIndicatorOffset();
	}

	/**
	 * Maps the checked tab to its dimension, rdo1 for the code tab or rdo2 for the password tab,
	 * and gives 0 when neither is checked.
	 */
	private float getIndicatorOffset() {
		if (codeTabRadio.isChecked()) {
			return getResources().getDimension(R.dimen.rdo1);
		} else if (passwordTabRadio.isChecked()) {
			return getResources().getDimension(R.dimen.rdo2);
		}
		return 0;
	}

	private void bindListeners() {
		tabRadioGroup.setOnCheckedChangeListener(this);
		// 界面切换页面转换时的监听器
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	// 界面切换tab
	private void findViews() {
		tabRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		codeTabRadio = (RadioButton) findViewById(R.id.btn1);
		passwordTabRadio = (RadioButton) findViewById(R.id.btn2);
		indicatorImage = (ImageView) findViewById(R.id.img1);
		tabScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		viewPager = (ViewPager) findViewById(R.id.vp_content);
	}

	// tab切换监听
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked id picks the target. For example, moving from the code tab to the password
		// tab animates from rdo1 to rdo2 over 100 ms, and fill-after holds the image at the end
		// because a TranslateAnimation does not move the view's real position.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation;
		Log.i("zj", "checkedid=" + checkedId);
		if (checkedId == R.id.btn1) {
			translateAnimation = new TranslateAnimation(indicatorOffset,
					getResources().getDimension(R.dimen.rdo1), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(100);
			indicatorImage.startAnimation(animationSet);
			viewPager.setCurrentItem(1);
		} else if (checkedId == R.id.btn2) {
			translateAnimation = new TranslateAnimation(indicatorOffset,
					getResources().getDimension(R.dimen.rdo2), 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(100);
			indicatorImage.startAnimation(animationSet);
			viewPager.setCurrentItem(2);
		}
		// Stores the new resting position so the next animation starts where this one ended.
		indicatorOffset = getIndicatorOffset();
		Log.i("zj", "getCurrentCheckedRadioLeft=" + getIndicatorOffset());
		Log.i("zj",
				"getDimension=" + getResources().getDimension(R.dimen.rdo2));
		// Scrolls the tab strip to the indicator position minus rdo2: with the password tab
		// checked that is rdo2 minus rdo2, so 0, and with the code tab it is rdo1 minus rdo2.
		tabScrollView.smoothScrollTo((int) indicatorOffset
				- (int) getResources().getDimension(R.dimen.rdo2), 0);
	}

	// 点击事件
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_lout:
			// 返回事件
			finish();
			break;
		case R.id.title_right_btn:
			// 注册事件
			startActivity(new Intent(this, RegisterActivity.class));
			// Finishing here takes the login screen off the back stack once registration opens.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
		App.putActivity(this,"loginActivity");
	}

	// 页面转换管理器
	private class LoginPagerAdapter extends PagerAdapter {
		/**
		 * Pages are the prebuilt views in pageViews and are never recreated: instantiateItem
		 * attaches the view and returns it as its own key, and destroyItem only detaches it.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Identity check works because instantiateItem returns the page view itself as the
			// key.
			return view == obj;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	// 界面切换监听器
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * A swipe onto the placeholder snaps back to the code form. Reaching page 1 or 2 clicks
		 * the matching tab, which checks it and runs onCheckedChanged to move the indicator.
		 */
		public void onPageSelected(int page) {
			if (page == 0) {
				viewPager.setCurrentItem(1);
			}else if(page == 1){
				codeTabRadio.performClick();
			}else if(page == 2){
				passwordTabRadio.performClick();
			}else if(page == 3){
				viewPager.setCurrentItem(2);
			}
		}
	}
}
