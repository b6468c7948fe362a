/*
 * Wraps one MonthView for one pager position, built with the cell size and first weekday passed in
 * through setData and the constructor. These values are saved with the instance state, so a
 * fragment recreated by the system rebuilds its grid with the same position and sizes. The grid is
 * built once in onCreate and returned from every onCreateView call. Pause, resume and destroy are
 * forwarded to the grid to stop its timer, refresh its tips and tear it down.
 */
package com.draviria.home.month;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.home.month.self.MonthView;

import java.util.Calendar;

public class MonthNewFragment extends Fragment {
    
    public MonthView getGridView() {
        return mGridView;
    }
    
    public void setGridView(MonthView mGridView) {
        this.mGridView = mGridView;
    }

    /**
     * Built in onCreate, so getGridView returns null until that has run.
     */
    private MonthView mGridView;
    private MonthView.OnCellClickListener mOnCellClickListener;
    private int mCellWidth = 0;
    private int mCellHeight = 0;
    private int mStartDayOfWeek = Calendar.MONDAY;    //first day of week
    /**
     * Defaults to 1400, the page MonthNewPagerFragment ties to the month containing today.
     */
    private int mPosition = 1400;

    /**
     * The no-argument constructor is what Android uses to recreate the fragment, and the values
     * then come back through onCreate's saved state.
     */
    public MonthNewFragment(){
        super();
    }

    public MonthNewFragment(int iPosition){
        super();
        mPosition = iPosition;
    }

    /**
     * Must be called before onCreate, because the grid copies these values only when it is built.
     */
    public void setData(int currentCellWidth,int currentCellHeight,int currentStartDayOfWeek){
        mCellHeight = currentCellHeight;
        mCellWidth = currentCellWidth;
        mStartDayOfWeek = currentStartDayOfWeek;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each saved value falls back to the current field value when its key is missing.
            mPosition = savedInstanceState.getInt("month_position", mPosition);
            mCellWidth = savedInstanceState.getInt("month_cell_width", mCellWidth);
            mCellHeight = savedInstanceState.getInt("month_cell_height", mCellHeight);
            mStartDayOfWeek = savedInstanceState.getInt("month_start_day", mStartDayOfWeek);
        }
        mGridView = new MonthView(getActivity(), mPosition, mCellWidth, mCellHeight, mStartDayOfWeek);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("month_position", mPosition);
        outState.putInt("month_cell_width", mCellWidth);
        outState.putInt("month_cell_height", mCellHeight);
        outState.putInt("month_start_day", mStartDayOfWeek);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is applied on every view creation; if none is set, the grid keeps the
        // listener it already had.
        if (mOnCellClickListener != null) {
            mGridView.setOnCellClickListener(mOnCellClickListener);
        }
        // detach the reused view from its old parent before returning it
        View oldView = mGridView;
        // The same grid view is returned every time, and a view can have only one parent. This
        // removes only the grid from the old parent.
        ViewGroup par = (ViewGroup) oldView.getParent();
        if (par != null) {
            par.removeView(oldView);
        }
        return mGridView;
    }

    public MonthView.OnCellClickListener getOnCellClickListener() {
        return mOnCellClickListener;
    }

    public void setOnCellClickListener(MonthView.OnCellClickListener mOnCellClickListener) {
        this.mOnCellClickListener = mOnCellClickListener;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public void setCellWidth(int mCellWidth) {
        this.mCellWidth = mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    public void setCellHeight(int mCellHeight) {
        this.mCellHeight = mCellHeight;
    }
    
    @Override
    public void onPause() {
        /* stop the grid view's timer when paused */
        if(mGridView != null){
            mGridView.clearTimer();            
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        if(mGridView != null){
            // The tips are refreshed on every resume, so changes made while the page was hidden
            // appear on return.
            mGridView.refreshTip();            
        } 
        super.onResume();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mGridView != null){
            // The grid is torn down after the fragment's own destroy, and only if onCreate ever
            // built it.
            mGridView.doDestory();            
        } 
    }
}
