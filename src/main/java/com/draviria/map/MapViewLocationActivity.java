/*
 * Shows one saved place on a Baidu map with a marker and a text label, and can hand the same place
 * to another map app. The name and point come from the saved instance state when the activity is
 * recreated, else from the "event_location" and "event_geo" intent extras, and are saved again in
 * onSaveInstanceState. The activity forwards its resume, pause and destroy to the map view.
 */
package com.draviria.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teltelix.calendar.R;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.draviria.base.BaseActivity;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;

public class MapViewLocationActivity extends BaseActivity {
	
	private MapView mMapView;
	private UiSettings mUiSettings;
	private BaiduMap mBaiduMap;
	private LocationCoordinate2D mSelectedGeo;
	private String mStrSelectedLocation;
	
	/**
	 * Bundle keys for the state that must survive recreation.
	 */
	static final String STATE_LOCATION = "location";
	static final String STATE_GEO = "geo";
	
	private ImageView ivBack;
	private TextView btnOtherApp;

	public MapViewLocationActivity() {
		this.mSelectedGeo =null;
		this.mStrSelectedLocation ="";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_location_activity);
		
		// Saved state wins over the intent, so a recreated activity shows what it showed before.
		if(savedInstanceState!=null){
			this.mStrSelectedLocation = savedInstanceState.getString(STATE_LOCATION);
			
			this.mSelectedGeo = (LocationCoordinate2D) savedInstanceState.getSerializable(STATE_GEO);
			LogUtils.d("mapppp onCreate savedInstanceState mSelectedGeo=%s", mSelectedGeo);
		}
		else{
			Bundle bundle = this.getIntent().getExtras();
			if ( bundle != null) {
				this.mStrSelectedLocation = bundle.getString("event_location");
				this.mSelectedGeo = (LocationCoordinate2D) bundle.getSerializable("event_geo");
				LogUtils.d("mapppp onCreate mSelectedGeo=%s", mSelectedGeo);
			}
		}
		
		// initUI must run first, since updateBaiduMap uses the mBaiduMap that initUI sets.
		this.initUI();
		this.updateBaiduMap();
	}
	
	
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}


	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mMapView=null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The point is stored as a Serializable, and the same holds for the intent extra read in
		// onCreate.
		outState.putString(STATE_LOCATION, this.mStrSelectedLocation);
		outState.putSerializable(STATE_GEO, this.mSelectedGeo);
		super.onSaveInstanceState(outState);
	}	
	
	private void initUI(){
		this.ivBack = (ImageView)this.findViewById(R.id.iv_back);
		this.ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapViewLocationActivity.this.finish();
				}
		});
		
		this.mMapView = (MapView) findViewById(R.id.baidu_map_view);
		mBaiduMap = mMapView.getMap();
		this.mUiSettings = mBaiduMap.getUiSettings();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		
		
		this.mMapView.showZoomControls(false);
		
		this.btnOtherApp = (TextView)this.findViewById(R.id.btn_other_app);
		this.btnOtherApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a geo URI that queries by point and label; e.g. point 39.9,116.4 and name
				// "A B" give geo:0,0?q=39.9,116.4(A%20B). Uri.encode keeps spaces and other
				// reserved characters in the name from breaking the query.
				StringBuilder geoLocation = new StringBuilder();
				geoLocation.append("geo:");
				geoLocation.append("0,0?q=");
				// A location typed without picking a place has no point: only the label is sent.
				if (mSelectedGeo != null) {
					geoLocation.append(Double.toString(mSelectedGeo.getLatitude()));
					geoLocation.append(",");
					geoLocation.append(Double.toString(mSelectedGeo.getLongitude()));
				}
				geoLocation.append("(");
				geoLocation.append(Uri.encode(mStrSelectedLocation!=null?mStrSelectedLocation:""));
				geoLocation.append(")");

				LogUtils.d("mapppp geoLocation=%s",geoLocation.toString());
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(geoLocation.toString()));
				// Checks first that some app can open the URI, because starting an intent with no
				// handler throws; with no handler a toast is shown instead.
				if (intent.resolveActivity(MapViewLocationActivity.this.getPackageManager()) != null) {
	                startActivity(intent);
	            } else {
	                ViewUtils.showToast("未安装任何地图应用！",Toast.LENGTH_LONG);
	            }
			}
		});
	}
	
	/**
	 * Draws nothing unless there is both a point and a non-blank name, so a location typed without
	 * picking a place leaves the default map. clear() removes earlier overlays so repeated calls
	 * do not stack markers. The camera is then centred on the point at zoom 15, and a marker and a
	 * label with the name are added at that same point.
	 */
	private void updateBaiduMap(){
		if(this.mSelectedGeo==null ||
		   this.mStrSelectedLocation ==null||
		   this.mStrSelectedLocation.trim().equals("")){
			return;
		}
	
		mBaiduMap.clear();
		//定义地图状态
		 LatLng cenpt = new LatLng(this.mSelectedGeo.getLatitude(),
				 				   this.mSelectedGeo.getLongitude());

		MapStatus mapStatus = new MapStatus.Builder()
		.target(cenpt)
		.zoom(15)
		.build();
		//定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
		//改变地图状态
		mBaiduMap.setMapStatus(mapStatusUpdate);
		
		// add marker overlay  
		LatLng point = new LatLng(this.mSelectedGeo.getLatitude(),this.mSelectedGeo.getLongitude());  
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker); 
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);  
		mBaiduMap.addOverlay(option); 
		
		LatLng llText = new LatLng(this.mSelectedGeo.getLatitude(),this.mSelectedGeo.getLongitude()); 
		OverlayOptions textOption = new TextOptions()  
		    .align(4, 8)  
		    .bgColor(0x88FFFFFF)  
		    .fontSize(ViewUtils.rp(12))  
		    .fontColor(0xFF660000)  
		    .text(this.mStrSelectedLocation)  
		    .position(llText);  
		mBaiduMap.addOverlay(textOption); 
		
	}
}
