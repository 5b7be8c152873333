/*
 * Shows the case screen for the signed-in user: a ViewPager holding a consultant page, an
 * applicant page or both, chosen from the stored role text, plus statistics and notice entries
 * that open other activities. The first onCreateView inflates the layout, runs initViews and then
 * updateForRole, which needs the views found by initViews. updateForRole rebuilds the pages and
 * adapter and then calls loadStats. Each onResume calls loadTips to refresh the unread dot, and
 * onDestroy unregisters both page views.
 */
package com.weltabex.doctorapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultationStatisticsActivity;
import com.weltabex.doctorapp.activity.NoticeActivity;
import com.weltabex.doctorapp.entity.Stats;
import com.weltabex.doctorapp.entity.Tips;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.view.ApplicantView;
import com.weltabex.doctorapp.view.ConsultantView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class CaseFragment extends Fragment implements View.OnClickListener{

	protected WeakReference<View> cachedView;
	View rootView;

	private RadioButton consultantBtn, applicantBtn;
	private RadioGroup caseGroup;
	private TextView titleText;
	private ViewPager viewPager;
	private ImageView unreadPoint;
	private RelativeLayout statisticsLayout, noticeLayout;

	/**
	 * Rebuilt on every updateForRole call and read by the adapter for page count and content, so
	 * index 0 is whichever page was added first.
	 */
	private ArrayList<View> pageViews;

	/**
	 * Created once in initViews and reused by every role update; onDestroy calls unregister on
	 * both.
	 */
	private ConsultantView consultantView;
	private ApplicantView applicantView;

	private void initViews() {
		consultantBtn = (RadioButton) rootView.findViewById(R.id.consultant_btn);
		applicantBtn = (RadioButton) rootView.findViewById(R.id.applicant_btn);
		caseGroup = (RadioGroup) rootView.findViewById(R.id.case_group);
		titleText = (TextView) rootView.findViewById(R.id.title_text);
		viewPager = (ViewPager) rootView.findViewById(R.id.vp_content);
		unreadPoint = (ImageView) rootView.findViewById(R.id.point_unread_message);
		statisticsLayout = (RelativeLayout) rootView.findViewById(R.id.consultation_statistics_lout);
		noticeLayout = (RelativeLayout) rootView.findViewById(R.id.notice_lout);

		consultantView = new ConsultantView(getActivity());
		applicantView = new ApplicantView(getActivity());
		
		// Only the notice and statistics layouts have cases in onClick; clicks on the two radio
		// buttons reach the default branch, and page switching for them comes from the
		// checked-change listener set in updateForRole.
		consultantBtn.setOnClickListener(this);
		applicantBtn.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		statisticsLayout.setOnClickListener(this);

	}

	private void loadStats() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", AppUtils.getToken(getActivity()));
		// Paging values travel as request headers; since only total_count is read, one item per
		// page is all that is needed.
		headers.put("page", "1");
		headers.put("per_page", "1");

		HttpHelper.getInstance(getActivity()).get(
				"https://api.doctor-service.example/api/v4/remote_cases/stats_by_associate?", headers, new HttpHelper.ResponseCallback() {
					@Override
					public void onFailure(IOException e) {

					}
					@Override
					public void onSuccess(String response, Response responseHeaders) {
						// Only 200 and 201 are parsed, and any other code, like onFailure, leaves
						// the entry's visibility untouched. A total_count of 3 shows the entry and
						// 0 hides it.
						if(responseHeaders.code() == 200 || responseHeaders.code() == 201){
							Gson gson = new Gson();
							Stats stats = gson.fromJson(response, Stats.class);
							if(stats.getTotal_count() > 0){
								statisticsLayout.setVisibility(View.VISIBLE);
							}else {
								statisticsLayout.setVisibility(View.GONE);
							}
						}
					}
				}, this);
	}

	private void loadTips(){
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", AppUtils.getToken(getActivity()));

		HttpHelper.getInstance(getActivity()).get(
				"https://api.doctor-service.example/api/v4/tips?", headers, new HttpHelper.ResponseCallback() {
					@Override
					public void onFailure(IOException e) {

					}
					@Override
					public void onSuccess(String response, Response responseHeaders) {
						if(responseHeaders.code() == 200 || responseHeaders.code() == 201){
							Gson gson = new Gson();
							Tips tips = gson.fromJson(response, Tips.class);
							// The survey flag alone drives the unread dot; as with the stats call,
							// failures or other codes keep its last state.
							if(tips.isSurvey()){
								unreadPoint.setVisibility(View.VISIBLE);
							}else{
								unreadPoint.setVisibility(View.GONE);
							}
						}
					}
				}, this);
	}

	public void updateForRole(String role) {
		pageViews = new ArrayList<View>();
		
		// Roles are matched by substring. Text containing both words, such as
		// "applicant,consultant", gets two tabs with consultant at index 0 and applicant at 1.
		// Text with applicant only gets just the applicant page and hides the notice entry. Null
		// or anything else, such as "consultant", falls to the last branch with the consultant
		// page alone.
		if (role != null && role.contains("applicant") && role.contains("consultant")) {
			titleText.setVisibility(View.GONE);
			caseGroup.setVisibility(View.VISIBLE);
			noticeLayout.setVisibility(View.VISIBLE);
			pageViews.add(consultantView);
			pageViews.add(applicantView);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageSelected(int arg0) {

					viewPager.setCurrentItem(arg0);
					if (arg0 == 0) {
						caseGroup.check(R.id.consultant_btn);
					} else if (1 == arg0) {
						caseGroup.check(R.id.applicant_btn);
					}
				}
			});

			// Tab ids map to the same indices as the pageViews order above, so the two listeners
			// keep tab and page in step.
			caseGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup arg0, int arg1) {
							if (arg1 == R.id.consultant_btn) {
								viewPager.setCurrentItem(0);

							} else if (arg1 == R.id.applicant_btn) {
								viewPager.setCurrentItem(1);
							}
						}
					});

		} else if (role != null && role.contains("applicant") && !role.contains("consultant")) {
			titleText.setVisibility(View.VISIBLE);
			caseGroup.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.GONE);
			pageViews.add(applicantView);
		} else {
			titleText.setVisibility(View.VISIBLE);
			caseGroup.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.VISIBLE);
			pageViews.add(consultantView);
		}

		// A fresh adapter is set on each call so the pager picks up the new pageViews; each page
		// object is the view itself, which is why isViewFromObject compares identity.
		viewPager.setAdapter(new android.support.v4.view.PagerAdapter() {
			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				((ViewPager) arg0).removeView((View) arg2);
			}

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public Object instantiateItem(View arg0, int arg1) {
				((ViewPager) arg0).addView(pageViews.get(arg1));
				return pageViews.get(arg1);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		});

		// Statistics are fetched after every role update, not only on first creation, because
		// updateForRole is public and can run again.
		loadStats();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.notice_lout:
			intent = new Intent(getActivity(), NoticeActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.consultation_statistics_lout:
			intent = new Intent(getActivity(), ConsultationStatisticsActivity.class);
			getActivity().startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A repeat call detaches the cached view from any old parent, since Android refuses to add
		// a view that already has one, and skips both initViews and the role update.
		if (cachedView != null && cachedView.get() != null) {
			ViewGroup parent = (ViewGroup) cachedView.get().getParent();
			if (parent != null) {
				parent.removeView(cachedView.get());
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_case, null);
			cachedView = new WeakReference<View>(rootView);
			initViews();
			// The roles stored at sign-in; Home applies them again after each session refresh.
			updateForRole(AppUtils.getRoles(getActivity()));
		}

		return cachedView.get();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		consultantView.unregister();
		applicantView.unregister();
	}

	@Override
	public void onPause() {
		// Page end and page start use the same class name so the analytics library can pair them
		// into one visit.
		MobclickAgent.onPageEnd(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart(getClass().getName());
		// Runs on every resume, so the unread dot is refreshed after returning from NoticeActivity
		// or any other screen.
		loadTips();
		super.onResume();
	}
}
