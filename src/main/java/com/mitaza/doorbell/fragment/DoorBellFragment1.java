/*
 * Shows the shared device list in a vertical RecyclerView, with buttons to add a device and to
 * refresh every camera, and an options menu that toggles MainActivity.isEditStatus. The fragment
 * registers itself with BaseActivity as a CamStatusInfo listener from attach through resume and
 * unregisters on pause. While registered, each statusInfo callback rebinds the adapter to
 * BaseActivity.deviceInfoList and may raise a password-safety dialog for the reporting device. The
 * inflated view is kept in a field and reused across onCreateView calls, so onDestroyView must
 * detach it from its old parent first. Adding and refreshing are ignored while edit mode is on.
 */
package com.mitaza.doorbell.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mitaza.doorbell.AddDeviceWayActivity;
import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.DoorBellApp;
import com.mitaza.doorbell.MainActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.WhiteListSetActivity;
import com.mitaza.doorbell.adpater.DoorBellListAdapter;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.modle.RefreshAllRunable;

public class DoorBellFragment1 extends Fragment implements BaseActivity.CamStatusInfo {

	private final String TAG = "AA";
	private DoorBellListAdapter mAdapter;
	private RecyclerView listView;
	private boolean isReConn = false;
	private View view;
	private DoorBellApp app;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering at attach lets statusInfo arrive before onCreateView has built the adapter,
		// which is why statusInfo checks mAdapter for null.
		BaseActivity.registerIOTCListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu, onPrepareOptionsMenu or
		// onOptionsItemSelected on this fragment.
		setHasOptionsMenu(true);
		app = (DoorBellApp) getActivity().getApplication();
	}

	@Override
	@Nullable
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflation and listener wiring run once per fragment instance; later calls return the
		// same cached view.
		if (view == null) {
			view = inflater.inflate(R.layout.doorbell_fragment, container, false);
			Button addBell = (Button) view.findViewById(R.id.add_btn);
			Button refresh = (Button) view.findViewById(R.id.btnRefresh);
			listView = (RecyclerView) view.findViewById(R.id.list_item);
			listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
			// The adapter gets BaseActivity.deviceInfoList, the same list the refresh thread and
			// statusInfo work from.
			mAdapter = new DoorBellListAdapter(getActivity(), BaseActivity.deviceInfoList);
			listView.setAdapter(mAdapter);
			addBell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MainActivity.isEditStatus) {
						Bundle b = new Bundle();
						b.putBoolean("isEdit", false);
						Intent intent = new Intent(getActivity(), AddDeviceWayActivity.class);
						getActivity().startActivity(intent);
					}
				}
			});
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MainActivity.isEditStatus) {
						// Each click starts a new thread over the shared camera and device lists;
						// nothing here waits for it or stops repeated clicks from overlapping.
						new Thread(new RefreshAllRunable(BaseActivity.cameraList, BaseActivity.deviceInfoList)).start();
					}
				}
			});
		}
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseActivity.registerIOTCListener(this);
	}

	@Override
	public void onResume() {
		// Redraws from the shared list before the listener is registered again, so changes made
		// while paused show up.
		mAdapter.notifyDataSetChanged();
		super.onResume();
		BaseActivity.registerIOTCListener(this);
		// Every device with isShowSafeTips set gets its own dialog. Showing it clears the flag, so
		// the same device does not prompt again on the next resume or status callback.
		for (DeviceInfo deviceInfo : BaseActivity.deviceInfoList) {
			if (deviceInfo.isShowSafeTips) {
				showChangePwDialog(getActivity(), deviceInfo);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops statusInfo callbacks, and therefore dialogs, while the fragment is not in the
		// foreground.
		BaseActivity.unregisterIOTCListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached view is returned again by onCreateView, and Android throws
		// IllegalStateException when a view that still has a parent is added to another.
		if (view != null) {
			ViewGroup parent=(ViewGroup)view.getParent();
			parent.removeView(view);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// onPrepareOptionsMenu clears this menu and inflates its own, so the added item only lasts
		// until the first prepare.
		getActivity().getMenuInflater().inflate(R.menu.main, menu);
		MenuItem action = menu.add(getResources().getString(R.string.edit));
		MenuItemCompat.setShowAsAction(action,  MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item selection toggles edit mode, whichever item it was. With no cameras, the toggle
		// is skipped and invalidation makes onPrepareOptionsMenu force isEditStatus to false.
		if (MainActivity.cameraList.size() <= 0) {
			getActivity().invalidateOptionsMenu();
			return super.onOptionsItemSelected(item);
		}
		// The adapter is redrawn in the new mode, and invalidation calls onPrepareOptionsMenu to
		// swap the menu resource.
		MainActivity.isEditStatus = !MainActivity.isEditStatus;
		mAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Example: edit on with 3 cameras takes the else branch and inflates R.menu.main; edit on
		// with 0 cameras takes this branch, resets edit to false and inflates R.menu.edit.
		if (!MainActivity.isEditStatus || MainActivity.cameraList.size() <= 0) {
			if (MainActivity.cameraList.size() <= 0) {
				MainActivity.isEditStatus = false;
			}
			getActivity().getMenuInflater().inflate(R.menu.edit, menu);
			// Outside edit mode the adapter is rebound to the current shared list.
			mAdapter.setData(BaseActivity.deviceInfoList);
		} else {
			getActivity().getMenuInflater().inflate(R.menu.main, menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}

	@Override
	public void statusInfo(DeviceInfo deviceInfo) {
		// A null deviceInfo skips the dialog but still rebinds the adapter.
		if (deviceInfo != null && deviceInfo.isShowSafeTips) {
			showChangePwDialog(getActivity(), deviceInfo);
		}
		if(mAdapter != null)
			mAdapter.setData(BaseActivity.deviceInfoList);
	}

	/**
	 * Showing the dialog clears mDev.isShowSafeTips, and so does every way out of it: a key
	 * press, Ignore, OK, cancel and dismiss.
	 */
	public void showChangePwDialog(Activity activity, final DeviceInfo mDev)
	{
		// Clearing the flag before showing means a second statusInfo for the same device while
		// this dialog is up does not stack another one.
		mDev.isShowSafeTips = false;
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(activity);
		builder.setTitle("UID : " + mDev.UID);
		builder.setMessage(R.string.tips_pw_safe);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				mDev.isShowSafeTips = false;
				dialog.dismiss();
				// Any key press dismisses the dialog; returning false still lets the key go on to
				// default handling.
				return false;
			}
		});
		builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				mDev.isShowSafeTips = false;
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				mDev.isShowSafeTips = false;
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				bundle.putString("uid", mDev.UID);
				bundle.putString("uuid", mDev.UUID);
				intent.putExtras(bundle);
				intent.setClass(activity, WhiteListSetActivity.class);
				// This is called on the activity, so the result for request code 2 goes to the
				// activity's onActivityResult, not to this fragment.
				activity.startActivityForResult(intent, 2);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mDev.isShowSafeTips = false;
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mDev.isShowSafeTips = false;
			}
		});    	builder.show();
	}
}
