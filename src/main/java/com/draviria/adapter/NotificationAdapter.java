/*
 * Lists notification settings as rows with two toggles, an email icon and a phone (popup) icon,
 * and keeps each row's PPYNotificationType in step with them. mType holds the stored choice.
 * type_value holds the same choice as a sum in which email counts 1 and popup counts 2, so none is
 * 0 and both is 3. getView rebuilds type_value from mType for each row and sets the toggles from
 * it. A click notifies the hosting Context, flips one toggle, adds or subtracts its weight, and
 * writes the resulting type back into mType through setPPYType.
 */
package com.draviria.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.manager.KiwiSettingsManager.PPYNotificationType;
import com.draviria.utils.ViewUtils;
import com.draviria.view.CheckableImageView;

public class NotificationAdapter extends BaseAdapter {

	private String[] mData;
	private PPYNotificationType[] mType;
	/**
	 * Holds the numeric form of mType for rows 0 to 2, indexed by row position.
	 */
	private int[] type_value = new int[3];
	private Context mContext;
	public interface updateListener {
		public void onUpdateListener();
	}

	private String TAG = NotificationAdapter.class.getSimpleName();

	public NotificationAdapter(Context context) {
		mContext = context;

	}

	public void setData(String[] item) {
		if (item != null) {
			this.mData = item;
		}
		notifyDataSetChanged();
	}

	/**
	 * The array is kept by reference, so changes made by setPPYType land in the caller's array,
	 * which getType returns.
	 */
	public void setType(PPYNotificationType[] type) {
		this.mType = type;

	}

	public PPYNotificationType[] getType() {
		return mType;
	}

	@Override
	public int getCount() {
		return mData != null ? mData.length : 0;
	}

	@Override
	public String getItem(int position) {
		return mData != null ? mData[position] : "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return super.getItemViewType(position);

	}

	/**
	 * Translates one row's stored type into its weight: Email 1, Popup 2, Both 3, anything else 0.
	 * A missing or empty type array leaves type_value unchanged.
	 */
	public void type_init(int position) {
		if(mType==null||mType.length==0)
			return;
		PPYNotificationType curtype=mType[position];
		if (curtype == PPYNotificationType.PPYNotificationTypeEmail) {
			type_value[position] = 1;

		} else if (curtype== PPYNotificationType.PPYNotificationTypePopup) {
			type_value[position] = 2;

		} else if (curtype== PPYNotificationType.PPYNotificationTypeBoth) {
			type_value[position] = 3;
		
		} else {
			type_value[position] = 0;
		}
		
		
	}

	/**
	 * Maps the row's weight back to a type, stores it in mType at that row and returns it; a
	 * weight outside 0..3 stores and returns null.
	 */
	public PPYNotificationType setPPYType(int position) {
		PPYNotificationType MType = null;
		if (type_value[position] == 0) {
			MType = PPYNotificationType.PPYNotificationTypeNone;
		} else if (type_value[position] == 1) {
			MType = PPYNotificationType.PPYNotificationTypeEmail;

		} else if (type_value[position] == 2) {
			MType = PPYNotificationType.PPYNotificationTypePopup;
		} else if (type_value[position] == 3) {
			MType = PPYNotificationType.PPYNotificationTypeBoth;
		}

		mType[position] = MType;

		return MType;
	}
	public static class ViewHolder{
		private TextView mNotifiTextView ;
		private CheckableImageView mNotifi_email ;
		private CheckableImageView mNotifi_phone ;
		
	}
	
	@Override
	
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if(convertView==null){
			convertView = View.inflate(mContext,
					R.layout.notification_item, null);
			holder = new ViewHolder();
			holder.mNotifiTextView = (TextView) convertView
					.findViewById(R.id.notification_txt);
			holder.mNotifiTextView.setTypeface(ViewUtils.getLightTypeface());
			holder.mNotifi_email = (CheckableImageView) convertView
					.findViewById(R.id.notification_email);
			holder.mNotifi_email.setPosition(position);
			// The type tag, 1 for email and 0 for phone, is set once for each inflated row.
			holder.mNotifi_email.setType(1);
			holder.mNotifi_phone = (CheckableImageView) convertView
					.findViewById(R.id.notification_phone);
			holder.mNotifi_phone.setPosition(position);
			holder.mNotifi_phone.setType(0);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// A recycled row keeps the position from its first bind, so both toggles are pointed at
		// the current row again; the click handlers read it back with getPosition.
		holder.mNotifi_email.setPosition(position);
		holder.mNotifi_phone.setPosition(position);
		
				

		// Even rows get the green background and odd rows white, giving alternating stripes.
		if (position %2== 0) {
			convertView.setBackgroundColor(mContext.getResources()
					.getColor(R.color.item_green));
		} else {

			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
		}

		String text = (String) getItem(position);
		(holder.mNotifiTextView).setText(text);
		// The weight is derived again from mType on each bind, so the toggles show the stored
		// choice and not a value left over from an earlier bind.
		type_init(position);
		
		if(type_value[position]==3){
			holder.mNotifi_email.setChecked(true);
			holder.mNotifi_phone.setChecked(true);
			
		}else if(type_value[position]==1){
			holder.mNotifi_email.setChecked(true);
			holder.mNotifi_phone.setChecked(false);
			
		}else if(type_value[position]==2){
			holder.mNotifi_email.setChecked(false);
			holder.mNotifi_phone.setChecked(true);
			
		}else {
			holder.mNotifi_email.setChecked(false);
			holder.mNotifi_phone.setChecked(false);
		}
		
		holder.mNotifi_email.setOnClickListener(new View.OnClickListener() {
			
			// The hosting Context must implement updateListener or the cast fails; it is notified
			// before the value changes.
			@Override
			public void onClick(View v) {

				((updateListener)mContext).onUpdateListener();
				
				CheckableImageView email = (CheckableImageView)v;
				email.toggle();
				// Email carries weight 1: from popup-only (2), checking email gives 3 (Both), and
				// unchecking it from Both gives 2 (Popup).
				if(email.isChecked()){
					type_value[email.getPosition()]+=1;
				}else{
					type_value[email.getPosition()]-=1;
				}
				setPPYType(email.getPosition());
				
			}
		});

		holder.mNotifi_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((updateListener)mContext).onUpdateListener();
				
				CheckableImageView phone = (CheckableImageView)v;
				phone.toggle();
				// Phone carries weight 2: from email-only (1), checking phone gives 3 (Both), and
				// unchecking it from Both gives 1 (Email).
				if(phone.isChecked()){
					type_value[phone.getPosition()]+=2;
				}else{
					type_value[phone.getPosition()]-=2;
				}
				setPPYType(phone.getPosition());
		
			}
		});
		
		return convertView;
	}

}
