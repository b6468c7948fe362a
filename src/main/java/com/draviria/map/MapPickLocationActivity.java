/*
 * Lets the user choose an event location and returns it to the caller as the "event_location"
 * string and the "event_geo" coordinate extras. Text typed into the edit field runs a Baidu POI
 * keyword search in the selected city, and onGetPoiResult fills the list. Tapping a result copies
 * its name and point and confirms at once. A device location fix, received through
 * MyBDLocationListener, offers the current address as a shortcut. The city can be changed through
 * MapCityChooseActivity, and the choice is kept in preferences.
 */
package com.draviria.map;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.draviria.base.BaseActivity;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MapPickLocationActivity extends BaseActivity implements View.OnClickListener,OnGetPoiSearchResultListener {

	private TextView ivBack;
	private EditText etSelectedLocation;
	private TextView tvCurrentLocationTip;
	private TextView tvCurrentLocation;
	
	private ListView lvPositions;

	/**
	 * Results of the last successful search, shared with the adapter; null until the first result
	 * arrives, then replaced by each successful result's own list.
	 */
	private List<PoiInfo> mListLocations;

	private MapPickLocationAdapter mAdapter;
	
	private String mStrSelectedLocation;
	private String mStrSelectedCity;
	private String mStrCurrentLocation ;
	private String mStrCurrentCity ;
	/**
	 * Point of the chosen place; null when the text was typed without picking a result. It is sent
	 * back as it is on confirm.
	 */
	private LocationCoordinate2D mSelectedGeo;
	/**
	 * Point of the latest location fix; later fixes update the same object instead of creating a
	 * new one.
	 */
	private LocationCoordinate2D mCurrentGeo;
	private TextView tvSelectedCity;
	
	private MapLocationUtil mMapLocationUtil;
	private BDLocationListener mMyListener = new MyBDLocationListener();
	
	private static final int REQUEST_CODE_CHOOSE_CITY = 20;

	private static final String SELECTED_CITY_KEY = "selected_city_key";
	private PoiSearch mPoiSearch;
	/**
	 * When false, the next onTextChanged skips the search and sets this back to true, so text set
	 * by code does not start a search.
	 */
	private volatile boolean bTryGetPoi = true;

	public MapPickLocationActivity() {
		this.mStrSelectedLocation = "";
		this.mStrSelectedCity = "";
		mStrCurrentLocation = "";
		mStrCurrentCity = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_pick_location_activity);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.mStrSelectedLocation = bundle.getString("event_location", "");
			this.mSelectedGeo = (LocationCoordinate2D) bundle.getSerializable("event_geo");
			LogUtils.d("mapppp onCreate mSelectedGeo=%s", mSelectedGeo);
		}

		this.init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPoiSearch.destroy();
		this.mMapLocationUtil.stop();
		this.mMapLocationUtil.destory();
	}

	/**
	 * The search and location clients are created before the views. The starting text is set only
	 * after the TextWatcher is attached, so bTryGetPoi is cleared first to keep that setText from
	 * searching.
	 */
	private void init() {
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		
		this.mMapLocationUtil =  new MapLocationUtil(this,mMyListener); 
		this.mMapLocationUtil.start();

		this.lvPositions = (ListView) this.findViewById(R.id.listview_positions);
		this.mAdapter = new MapPickLocationAdapter(this);
		this.lvPositions.setAdapter(mAdapter);
		
		this.lvPositions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes mListLocations directly; this matches the rows because
				// onGetPoiResult gives the adapter this same list.
				PoiInfo poiInfo = mListLocations.get(position);
				mStrSelectedLocation = poiInfo.name;
				
				if(mSelectedGeo==null){
					mSelectedGeo = new LocationCoordinate2D(poiInfo.location.latitude,poiInfo.location.longitude);
				}
				else{
					mSelectedGeo.setLatitude(poiInfo.location.latitude);
					mSelectedGeo.setLongitude(poiInfo.location.longitude);
				}
				// Suppress the search the following setText would start, then confirm through the
				// tv_confirm branch of onClick so the result is returned.
				bTryGetPoi =false;
				etSelectedLocation.setText(mStrSelectedLocation);
				etSelectedLocation.setSelection(mStrSelectedLocation.length());
				ivBack.performClick();
			}
		});
		
		this.ivBack = (TextView)this.findViewById(R.id.tv_confirm);
		ivBack.setOnClickListener(this);
		
		this.etSelectedLocation = (EditText)this.findViewById(R.id.et_selected_location);
		this.etSelectedLocation.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtils.d("mapppp onTextChanged = %s",s);
				if(bTryGetPoi){
					// The typed text no longer matches any picked point, so the point is dropped
					// before searching.
					mSelectedGeo = null;
					getPoiData(s.toString());
				}
				else{
					bTryGetPoi = true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// A fixed default city is used when none is saved, so searches can run before a city is
		// chosen.
		this.mStrSelectedCity = IOUtils.getPreferenceValue(SELECTED_CITY_KEY);
		if(mStrSelectedCity == null || mStrSelectedCity.length() == 0){
			mStrSelectedCity ="北京";
		}
		bTryGetPoi = false;
		this.etSelectedLocation.setText(mStrSelectedLocation);	
		etSelectedLocation.setSelection(mStrSelectedLocation.length());
		
		this.tvCurrentLocationTip = (TextView)this.findViewById(R.id.tv_current_location_tip);
		this.tvCurrentLocation = (TextView)this.findViewById(R.id.tv_current_location);
		this.tvCurrentLocation.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.tvCurrentLocation.setOnClickListener(this);
		
		this.tvSelectedCity = (TextView)this.findViewById(R.id.tv_selected_city);
		this.tvSelectedCity.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.tvSelectedCity.getPaint().setFakeBoldText(true);
		this.tvSelectedCity.getPaint().setAntiAlias(true);
		this.tvSelectedCity.setOnClickListener(this);
		this.tvSelectedCity.setText(mStrSelectedCity);
		
		// A location passed in by the caller is searched at once so its matches are listed, even
		// though the setText above was kept from searching.
		if(this.mStrSelectedLocation!=null && this.mStrSelectedLocation.trim().length() > 0){
			this.getPoiData(this.mStrSelectedLocation);
		}
	}

	/**
	 * Stores the text as the selected location and asks for up to 50 matches, first page, in the
	 * selected city; the answer arrives later in onGetPoiResult. Blank text, e.g. "  ", becomes ""
	 * and sends no request, so bRes stays false and the list is emptied. The keyword sent is the
	 * untrimmed text.
	 */
	private void getPoiData(String strPlace) {
		if(this.mStrSelectedCity==null ||this.mStrSelectedCity.length() ==0){
			return;
		}
		
		if(strPlace == null || strPlace.trim().length()  < 1){
			this.mStrSelectedLocation = "";
		}
		else{
			this.mStrSelectedLocation = strPlace;
		}
		
		boolean bRes = false;
		if(this.mStrSelectedLocation!=null && this.mStrSelectedLocation.length() >= 1){
			 bRes = this.mPoiSearch.searchInCity(
					(new PoiCitySearchOption()).keyword(strPlace)
					.city(this.mStrSelectedCity)
					.pageCapacity(50).pageNum(0));
			 
		}
		LogUtils.d("mapppppp searchInCity strPlace = %s, city=%s; bRes=%s",strPlace,this.mStrSelectedCity,bRes);
		
		// Also covers a request the search client refused.
		if(!bRes && this.mListLocations!=null){
			this.mListLocations.clear();
			this.mAdapter.clearData();
			this.lvPositions.setSelectionAfterHeaderView();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_confirm:{
				Intent intent = new Intent();

				Bundle bd = new Bundle();
				bd.putString("event_location", this.mStrSelectedLocation);
				
				// If the chosen text is still the current address in the current city, the fix
				// point is returned. This restores the point that the search after tapping the
				// current address cleared.
				if(mStrSelectedLocation.equals(mStrCurrentLocation) && mStrSelectedCity.equals(mStrCurrentCity)){
					mSelectedGeo = mCurrentGeo!=null?mCurrentGeo:null;
				}

				bd.putSerializable("event_geo", mSelectedGeo);
				
				intent.putExtras(bd);
				
				this.setResult(RESULT_OK, intent);
				this.finish();
				}
				break;
				
			case R.id.tv_current_location:{
				if(mStrCurrentLocation == null || mStrCurrentLocation.trim().length()==0){
					break;
				}
				
				// The fix's city replaces the selected one and is saved; an empty fix city keeps
				// the old one.
				if(mStrCurrentCity!=null && mStrCurrentCity.trim().length()>0){
					this.mStrSelectedCity = mStrCurrentCity;
					IOUtils.savePreferenceValue(SELECTED_CITY_KEY,this.mStrSelectedCity);
				}
				if(this.mCurrentGeo!=null){
					this.mSelectedGeo = this.mCurrentGeo;
				}
				else{
					this.mSelectedGeo = null;
				}
				
				this.mStrSelectedLocation = mStrCurrentLocation;
				// bTryGetPoi is not cleared here, so this setText starts a search, and
				// onTextChanged sets mSelectedGeo back to null; the tv_confirm branch restores it.
				this.etSelectedLocation.setText(mStrSelectedLocation);
				etSelectedLocation.setSelection(mStrSelectedLocation.length());
				
				this.tvSelectedCity.setText(this.mStrSelectedCity);
				}
				break;
				
			case R.id.tv_selected_city:{
				Bundle bundle = new Bundle();
				// The current city is passed so the chooser can show it; its answer comes back in
				// onActivityResult under REQUEST_CODE_CHOOSE_CITY.
				bundle.putString("map_choose_city", this.mStrSelectedCity);
				JumpCenter.Jump2Activity(this, MapCityChooseActivity.class, REQUEST_CODE_CHOOSE_CITY,bundle);
				}
				
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_CHOOSE_CITY:{
				if(data!=null){
					String strSelectedCity =  data.getExtras().getString("map_choose_city");
					// Only a different city is saved and searched again with the current text;
					// picking the same city changes nothing.
					if(strSelectedCity!=null && !strSelectedCity.equals(mStrSelectedCity)){
						mStrSelectedCity = strSelectedCity;
						IOUtils.savePreferenceValue(SELECTED_CITY_KEY,this.mStrSelectedCity);
						this.tvSelectedCity.setText(mStrSelectedCity);
						this.getPoiData(mStrSelectedLocation);
					}
				}
				}
				break;
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult res) {
		LogUtils.d("mapppppp onGetPoiDetailResult");
	}

	@Override
	public void onGetPoiResult(PoiResult res) {
		// An error or a blank selected text empties the list and drops the chosen point; the
		// adapter gets the same list object, which may be null.
		if (res.error != SearchResult.ERRORNO.NO_ERROR || res == null || this.mStrSelectedLocation==null || this.mStrSelectedLocation.trim().length()  < 1) {
			LogUtils.e("mapppppp onGetPoiResult res.error = %s",res.error);
			this.mSelectedGeo = null;

			if(this.mListLocations!=null){
				this.mListLocations.clear();
			}
			this.mAdapter.setData(this.mListLocations);

			return;
		}
		
		if(mListLocations==null){
			mListLocations = new ArrayList<PoiInfo>();
		}
		
		mListLocations.clear();
		lvPositions.setSelectionAfterHeaderView();
		
		mListLocations = res.getAllPoi();

		this.mAdapter.setData(mListLocations);
	}
	
	
	/**
	 * Reports failure on a null location. On the first fix with a non-empty address it stops
	 * updates and shows that address, while a fix with no address keeps updates running. Views are
	 * changed only inside runnables passed to ViewUtils.post.
	 */
	public class MyBDLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if(location == null){
				ViewUtils.post(new Runnable() {
					@Override
					public void run() {
						tvCurrentLocationTip.setText("定位失败...");
						tvCurrentLocation.setText("");
					}
				});
				return ;
			}
			
			mStrCurrentLocation = location.getAddrStr();
			mStrCurrentCity = location.getCity();
			
			if (mStrCurrentLocation != null && mStrCurrentLocation.length() > 0) {
				mMapLocationUtil.stop();

				if(mCurrentGeo==null){
					mCurrentGeo = new LocationCoordinate2D(location.getLatitude(),
							location.getLongitude());
				}
				else{
					mCurrentGeo.setLatitude(location.getLatitude());
					mCurrentGeo.setLongitude(location.getLongitude());
				}
				
			    ViewUtils.post(new Runnable() {
					@Override
					public void run() {
							tvCurrentLocationTip.setText("当前定位：");
							tvCurrentLocation.setText(mStrCurrentLocation);
					}
				});
			}
		}
	}

}
