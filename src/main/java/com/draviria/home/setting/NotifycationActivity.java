/*
 * Reminder-settings screen that toggles a vibrate flag and picks a notification sound from the
 * device's internal audio media. Choices are kept in preferences through IOUtils under
 * "whether_vibrate", "default_bell_name" and "default_bell_uri". While the sound dialog is open,
 * the static bellName1 and mUri hold the pending pick, and choosing a row previews it on
 * mMediaPlayer. Confirm writes the pending pick to preferences and cancel reloads it from them;
 * both then stop and release the player. Dismissing the dialog closes the media cursor.
 */
package com.draviria.home.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teltelix.calendar.R;

import com.draviria.adapter.MusicListAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;

import java.io.IOException;

public class NotifycationActivity extends BaseActivity {
	private ImageView shake, back;
	private RelativeLayout bell_chose, shake_chose;
	private MediaPlayer mMediaPlayer;
	private TextView bellTitle;
	/**
	 * Pending sound choice. It is static, so every instance shares it; onCreate loads it from
	 * preferences and the dialog's cancel button reloads it.
	 */
	private static Uri mUri = null;
	private static String bellName1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeding the pending name from preferences means confirming without picking a row keeps
		// the saved sound.
		bellName1 = IOUtils.getPreferenceValue("default_bell_name");
		String uri = IOUtils.getPreferenceValue("default_bell_uri");
		if (LangUtils.isNotEmpty(uri)) {
			mUri = Uri.parse(uri);
		}
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.reminder_setting);

		shake = (ImageView) findViewById(R.id.vibrate);

		bell_chose = (RelativeLayout) findViewById(R.id.bell_relative);
		shake_chose = (RelativeLayout) findViewById(R.id.relative_shake);
		bellTitle = (TextView) findViewById(R.id.bell_tile);

		back = (ImageView) findViewById(R.id.imageView_back);

		// The vibrate flag defaults to "dontvibrate" on first run, so the equals calls below and
		// in the toggle handler never see null.
		if (IOUtils.getPreferenceValue("whether_vibrate") == null)
			IOUtils.savePreferenceValue("whether_vibrate", "dontvibrate");

		if (IOUtils.getPreferenceValue("whether_vibrate").equals("vibrate"))
			shake.setImageResource(R.drawable.ic_reminder_pressed);
		else
			shake.setImageResource(R.drawable.ic_reminder_normal);

		// The title shows the no-bell string unless a non-empty sound name has been saved.
		bellTitle.setText(getResources().getString(R.string.reminder_no_bell));
		String bellName = IOUtils.getPreferenceValue("default_bell_name");
		if (bellName != null && !bellName.equals("")) {
			bellTitle.setText(bellName);
		}
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// Each tap flips the stored flag between "vibrate" and "dontvibrate" and swaps the icon to
		// match.
		shake_chose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IOUtils.getPreferenceValue("whether_vibrate").equals(
						"dontvibrate")) {
					shake.setImageResource(R.drawable.ic_reminder_pressed);
					IOUtils.savePreferenceValue("whether_vibrate",
							"vibrate");

					IOUtils.savePreferenceValue("whether_vibrate",
							"vibrate");

				} else {
					shake.setImageResource(R.drawable.ic_reminder_normal);
					IOUtils.savePreferenceValue("whether_vibrate",
							"dontvibrate");
				}
			}
		});

		bell_chose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRingDialog(bellTitle.getText().toString());
			}
		});
	}

	/**
	 * Lists internal audio in a custom dialog and previews the chosen row; nothing reaches
	 * preferences until confirm.
	 */
	private void showRingDialog(String title) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();

		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		int screenHeight = SysUtils.HEIGHT;
		// The dialog is sized to 5/6 of the screen width and 3/4 of its height, e.g. 1080x1920
		// gives 900x1440. If SysUtils.WIDTH is not positive, the default size is kept.
		if (screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth * 5 / 6, screenHeight * 3 / 4);
		}

		Window window = dlg.getWindow();
		dlg.setCanceledOnTouchOutside(false);
		window.setContentView(R.layout.ring_choice);
		window.setGravity(Gravity.CENTER);
		ListView ringList = (ListView) window.findViewById(R.id.ring_list);
		final TextView mTextConfirm = (TextView) window
				.findViewById(R.id.confirm);
		TextView mTextCancel = (TextView) window.findViewById(R.id.cancel);
		// Projection order fixes the column indexes read below: 0 is TITLE, 3 is _ID and 5 is
		// DATA.
		final Cursor cursor = this.getContentResolver().query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.DISPLAY_NAME,
						MediaStore.Audio.Media.DATA }, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();
		// A new player is made each time the dialog opens, because stopMedia releases the one from
		// the last opening.
		mMediaPlayer = new MediaPlayer();

		// A null query result gives a count of 0, so the three arrays are empty.
		final int count = cursor == null ? 0 : cursor.getCount();
		final int mIds[] = new int[count];
		final String mTitles[] = new String[count];
		final String mPath[] = new String[count];

		mTextConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The URI is saved only when one is set; a blank name or the no-bell string then
				// overwrites the saved URI with "".
				IOUtils.savePreferenceValue("default_bell_name",
						bellName1);
				if (mUri != null)
					IOUtils.savePreferenceValue("default_bell_uri", mUri
							.toString());

				if (bellName1 == null || bellName1.length() == 0) {
					bellTitle.setText(getResources().getString(
							R.string.reminder_no_bell));
					IOUtils.savePreferenceValue("default_bell_uri", "");
				} else if (bellName1.equals(getResources().getString(
						R.string.reminder_no_bell))) {
					IOUtils.savePreferenceValue("default_bell_uri", "");
				}
				if (bellName1 != null && bellName1.length() > 0)
					bellTitle.setText(bellName1);
				stopMedia();
				dlg.dismiss();

			}
		});
		mTextCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel throws away the pending pick by reloading both values from preferences.
				bellName1 = IOUtils.getPreferenceValue("default_bell_name");
				String uri = IOUtils.getPreferenceValue("default_bell_uri");
				mUri = LangUtils.isNotEmpty(uri) ? Uri.parse(uri) : null;
				stopMedia();
				dlg.dismiss();
			}
		});
		// Copies each row's id, title and path into the arrays in cursor order, leaving the cursor
		// past its last row.
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
				mIds[i] = cursor.getInt(3);
				mTitles[i] = cursor.getString(0);
				mPath[i] = cursor.getString(5);
				cursor.moveToNext();
			}

			final MusicListAdapter adapter = new MusicListAdapter(this, cursor);
			// The row whose title matches the current title is marked as selected.
			adapter.setSelectedPosition(bellTitle.getText().toString());
			ringList.setAdapter(adapter);
			ringList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The pending name is the text shown on the tapped row, not a value read from
					// the cursor.
					TextView tv = (TextView) view.findViewById(R.id.musictitle);
					String tempStr = tv.getText().toString();
					bellName1 = tempStr;

					adapter.setSelectedPosition(bellName1);

					try {
						// Position 0 only stops the preview and leaves mUri unchanged. On confirm,
						// the URI is cleared only if that row's text is empty or equals the
						// no-bell string.
						if (position == 0)
							mMediaPlayer.stop();
						else
							for (int j = 0; j < mTitles.length; j++) {
								// Matching is by title. With duplicate titles, each match restarts
								// the player, and mUri ends at the last match.
								if (tempStr.equals(mTitles[j])) {

									Uri uri = Uri.parse(mPath[j]);
									mUri = uri;
									// Reset returns the player to its idle state, so a new data
									// source can follow an earlier preview.
									mMediaPlayer.reset();
									mMediaPlayer
											.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

									try {
										mMediaPlayer.setDataSource(
												NotifycationActivity.this, uri);
									} catch (IllegalStateException
											| IOException
											| IllegalArgumentException
											| SecurityException e) {
									}

									try {
										mMediaPlayer.prepare();
									} catch (IOException e) {

									}
									mMediaPlayer.start();

								}

							}
					} catch (Exception e) {
						LogUtils.e(e.toString());
					}

				}
			});
		}
		// The cursor is closed on every dismiss, because the adapter reads from it while the
		// dialog is open.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cursor != null)
					cursor.close();
			}
		});
		// Back and Home run the cancel handler. Returning false still lets the dialog handle the
		// key itself.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 此处可以加入逻辑判断，这里不判断事件类型，全都响应
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_HOME) {
					// 模拟点击cancel
					mTextCancel.performClick();
				}
				return false;
			}
		});
	}

	/**
	 * Stops and releases the preview player, logging any exception instead of throwing it. After
	 * this the player cannot be reused until showRingDialog makes a new one.
	 */
	private void stopMedia() {

		try {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		} catch (Exception e) {
			LogUtils.e(e.toString());
		}

	}
}
