package com.rentavan.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportChartFragment extends Fragment {

	private ShinobiChartView shinobiChart;
	
	public final ShinobiChart getShinobiChart() {
	    return shinobiChart;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so onCreate runs once and the same chart view is returned
		// again after a configuration change.
		setRetainInstance(true);
		shinobiChart = new ShinobiChartView(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return shinobiChart;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		final ViewGroup viewGroup = (ViewGroup) shinobiChart.getParent();
		// A view that still has a parent cannot be added elsewhere. Detaching it lets onCreateView
		// hand it to the new container. A fragment without a container leaves it with none.
		if (viewGroup != null) {
			viewGroup.removeView(shinobiChart);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guards against resume or pause arriving before onCreate has built the chart.
		if (shinobiChart != null) {
			shinobiChart.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (shinobiChart != null) {
			shinobiChart.onPause();
		}
	}
}
