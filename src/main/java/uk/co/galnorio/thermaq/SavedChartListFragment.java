/*
 * Shows the saved charts as a scrolling list, one row per chart with its name, duration, save
 * time, final reading and a drawn chart, and passes a tapped chart to the host activity. onCreate
 * opens the data persistor and onDestroy closes it. onCreateView builds the RecyclerView and its
 * adapter, and onResume reloads the chart list and refreshes the adapter. The adapter reads the
 * fragment's chart list and shared calendar directly. Chart drawing is switched off while the list
 * moves, and each chart view asks the fragment, as its delegate, whether to draw.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

public class SavedChartListFragment extends Fragment implements ThermaQChartView.Delegate {

    /**
     * Formats each row's save time as a short date plus a short time in the default locale; it is
     * static, so every row and fragment shares it.
     */
    private static final DateFormat DateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final DateFormat ElapsedTimeFormatter = new SimpleDateFormat("HH'h' mm'm' ss's'");

    /**
     * Set in onAttach and cleared in onDetach, so row clicks must check it for null.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * One calendar is reused by every bind to turn the saved millis into a Date, instead of
     * allocating one per row.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();
    private SavedChartRecyclerViewAdapter mAdapter;
    private DataPersistor mDataPersistor;
    /**
     * Filled from the persistor in onResume; the adapter indexes into this list directly for
     * counts and rows.
     */
    private List<SavedChart> mSavedCharts;
    private View mNoSavedCharts;
    /**
     * Starts true, goes false while the list is dragged or settling, and is read by the chart
     * views through isChartDrawingEnabled.
     */
    private boolean mChartDrawingEnabled = true;

    RecyclerView mRecyclerView;

    /**
     * Any state other than idle, such as dragging or settling, turns drawing off; reaching idle
     * turns it back on and invalidates the list.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) { }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                setChartDrawingEnabled(true);
                mRecyclerView.invalidate();
            } else {
                setChartDrawingEnabled(false);
            }
        }
    };

    /**
     * Only a change from off to on schedules a redraw, 500 ms later; turning drawing off redraws
     * nothing. For example, the first idle after a drag goes from false to true and posts one
     * redraw, while a second idle, true to true, posts none.
     */
    void setChartDrawingEnabled(boolean shouldDraw) {
        boolean oldState = mChartDrawingEnabled;
        mChartDrawingEnabled = shouldDraw;
        // The null check covers calls made before the view exists or after it is gone.
        if (oldState != mChartDrawingEnabled && mChartDrawingEnabled && mRecyclerView != null) {
            mRecyclerView.postDelayed(new Runnable() {
                @Override public void run() { redrawCharts(); }
            }, 500);
        }
    }

    private void redrawCharts() {
        invalidateChartChildren(mRecyclerView);
    }

    /**
     * Walks the view tree depth first, descending into every ViewGroup and invalidating each
     * ThermaQChartView it reaches, so every visible row's chart redraws.
     */
    private void invalidateChartChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View view = parent.getChildAt(i);
            if (view instanceof ViewGroup) {
                invalidateChartChildren((ViewGroup) view);
            } else if (view instanceof ThermaQChartView) {
                view.invalidate();
            }
        }
    }

    public static SavedChartListFragment newInstance() {
        SavedChartListFragment fragment = new SavedChartListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout may itself be the RecyclerView or may hold one with the id
        // recyclerView; if neither, no adapter or scroll listener is set up.
        View view = inflater.inflate(R.layout.fragment_saved_chart_list, container, false);

        // Set the adapter
        mRecyclerView = view instanceof RecyclerView ? (RecyclerView) view : (RecyclerView) view.findViewById(R.id.recyclerView);
        if (mRecyclerView != null) {
            Context context = view.getContext();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mAdapter = new SavedChartRecyclerViewAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
        // The empty-list view may be absent, which setNoChartsIndicator allows for.
        mNoSavedCharts = view.findViewById(R.id.noSavedCharts);
        
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so the same instance is not added twice when a new view is created.
        mRecyclerView.removeOnScrollListener(mScrollListener);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Closes the persistor opened in onCreate and clears the field, so onResume skips the
        // reload after this.
        if (mDataPersistor != null) {
            mDataPersistor.close();
            mDataPersistor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataPersistor = DataPersistor.instance(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDataPersistor != null) {
            // The list is reloaded on every resume, so charts saved while this screen was hidden
            // appear, and all rows rebind.
            mSavedCharts = mDataPersistor.getSavedCharts();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the empty-list view when true and removes it from layout, using GONE, when false.
     */
    private void setNoChartsIndicator(boolean show) {
        if (mNoSavedCharts != null) {
            mNoSavedCharts.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chart views call this before drawing, so charts stay blank while the list scrolls.
     */
    @Override
    public boolean isChartDrawingEnabled() {
        return mChartDrawingEnabled;
    }

    /**
     * Chart views call this when they cannot allocate enough to draw; the user sees a long toast.
     */
    @Override
    public void outOfMemory() {
        Toast.makeText(getContext(), R.string.insufficient_memory_to_draw_all_graphs, Toast.LENGTH_LONG).show();
    }


    /**
     * The host activity implements this and gets the chart from a tapped row.
     */
    public interface OnListFragmentInteractionListener {
        void onSavedChartSelected(SavedChart chart);
    }

    /**
     * {@link RecyclerView.Adapter} that can display a {@link SavedChart} and makes a call to the
     * specified {@link OnListFragmentInteractionListener}.
     */
    public class SavedChartRecyclerViewAdapter
            extends RecyclerView.Adapter<SavedChartRecyclerViewAdapter.ViewHolder> {

        /**
         * Each row is inflated without attaching it to the parent; RecyclerView attaches it.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_saved_chart_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Binding fills the row from the chart at this position: name, elapsed time as end
            // minus start, save time, final reading, drawn chart, then the sensor name.
            final SavedChart savedChart = mSavedCharts.get(position);
            holder.mChartNameView.setText(savedChart.getName());
            holder.mChartElapsedTime.setText(Util.makeElapsedTimeHHMMSS(savedChart.getEndMillis() - savedChart.getStartMillis()));
            // Each bind overwrites the shared calendar's time before formatting.
            mCalendar.setTimeInMillis(savedChart.getSavedAtMillis());
            holder.mSaveTime.setText(SavedChartListFragment.DateFormatter.format(mCalendar.getTime()));
            // Final-reading text is set only when the chart has at least one reading, and cleared
            // otherwise, since the row may have shown another chart.
            if (savedChart.getReadings().size() > 0) {
                float finalTemperature = Util.getFinalReading(savedChart.getReadings());
                Device.Unit unit = Util.unitFromOrdinal(savedChart.getUnitOrdinal());
                Util.setOptionalTextView(holder.mFinalTemperature, makeFinalReadingText(finalTemperature, unit));
            } else {
                Util.setOptionalTextView(holder.mFinalTemperature, "");
            }
            // The stored unit ordinal turns back into a unit, so the chart is drawn in the unit it
            // was saved with.
            holder.mChartView.drawSaved(savedChart.getReadings(), Util.unitFromOrdinal(savedChart.getUnitOrdinal()));

            String userChartName = savedChart.getName();
            String userSensorName = savedChart.getSensorNickname();
            // The chart's own name wins over the sensor nickname only when non-null; an empty name
            // "" is still chosen, so the row hides the name even if a nickname exists. This
            // overrides the name text set at the start of binding.
            String chartName = userChartName != null ? userChartName : userSensorName;
            if (chartName != null && chartName.length() > 0 && holder.mChartNameView != null) {
                holder.mChartNameView.setVisibility(View.VISIBLE);
                holder.mChartNameView.setText(chartName);
            } else {
                holder.mChartNameView.setVisibility(View.GONE);
            }
            // The sensor name goes through the optional-text helper, which also handles a row
            // without that view.
            Util.setOptionalTextView(holder.mSensorNameView, savedChart.getSensorName());

            // The click captures this row's chart, so a recycled row sends the chart it was last
            // bound to.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onSavedChartSelected(savedChart);
                    }
                }
            });
        }

        /**
         * A final value of NO_VALUE shows the no-readings text. Otherwise the value is
         * converted to the unit and given one decimal, e.g. 21.37 becomes "21.4" plus the unit
         * symbol.
         */
        private String makeFinalReadingText(float finalTemperature, Device.Unit unit) {
            return finalTemperature == Sensor.NO_VALUE ? getString(R.string.no_readings) :
                    String.format("%.1f%s", Util.convertToUnit(finalTemperature, unit), Util.symbolForUnit(unit));
        }

        @Override
        public int getItemCount() {
            // RecyclerView asks for the count whenever it lays out, so the empty-list view is
            // shown or hidden here as a side effect.
            int itemCount = mSavedCharts.size();
            setNoChartsIndicator(itemCount == 0);
            return mSavedCharts.size();
        }

        /**
         * Looks up each row view once, so binding does not search the view tree again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final TextView mChartNameView;
            final TextView mChartElapsedTime;
            final ThermaQChartView mChartView;
            final TextView mSensorNameView;
            final TextView mSaveTime;
            final TextView mFinalTemperature;

            ViewHolder(View view) {
                super(view);
                mView = view;
                mChartNameView = (TextView) view.findViewById(R.id.chartName);
                mChartElapsedTime = (TextView) view.findViewById(R.id.chartElapsedTime);
                mChartView = (ThermaQChartView) view.findViewById(R.id.chart);
                // Every chart view uses the fragment as its delegate, so all rows share one
                // drawing switch and one out-of-memory message.
                mChartView.setDelegate(SavedChartListFragment.this);
                mSensorNameView = (TextView) view.findViewById(R.id.sensorName);
                mSaveTime = (TextView) view.findViewById(R.id.savedTime);
                mFinalTemperature = (TextView) view.findViewById(R.id.finalReading);
            }

            @Override
            public String toString() {
                // Adds the elapsed-time text to the default description, which helps tell rows
                // apart in logs.
                return super.toString() + " '" + mChartElapsedTime.getText() + "'";
            }
        }
    }
}
