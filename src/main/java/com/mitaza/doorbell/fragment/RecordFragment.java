/*
 * Shows the shared device list as rows with each device's Snapshot bitmap, nickname, status text
 * and UID. The record_fragment layout is inflated and cast straight to a RecyclerView, which is
 * cached and reused across onCreateView calls and detached from its parent in onDestroyView. The
 * adapter keeps a reference to BaseActivity.deviceInfoList, so onResume only needs
 * notifyDataSetChanged to show changes made elsewhere.
 */
package com.mitaza.doorbell.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;

import java.util.List;

public class RecordFragment extends Fragment {

    private RecyclerView recyclerViewRecord;
	private RecordAdapter recordAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The root of record_fragment must itself be a RecyclerView, or this cast throws
		// ClassCastException.
		if (recyclerViewRecord == null) {
			recyclerViewRecord = (RecyclerView) inflater.inflate(R.layout.record_fragment, container, false);
			recyclerViewRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
			// The adapter is handed the shared list itself, so later changes to it show up on the
			// next notify.
			recordAdapter = new RecordAdapter(getActivity(), BaseActivity.deviceInfoList);
			recyclerViewRecord.setAdapter(recordAdapter);
		}
		return recyclerViewRecord;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Redraws on each resume because the shared list may have changed while the fragment was
        // away.
        recordAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached RecyclerView is returned again by onCreateView, so it must leave its old
		// parent first.
		if (recyclerViewRecord != null) {
			ViewGroup parent = (ViewGroup)recyclerViewRecord.getParent();
			parent.removeView(recyclerViewRecord);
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

	public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<DeviceInfo> mList = null;
		private Context mContext = null;
		private LayoutInflater mInflater = null;

		public RecordAdapter(Context context, List<DeviceInfo> list) {
			mContext = context;
			mList = list;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getItemCount() {
			// A null list gives 0 rows rather than an exception.
			return mList != null ? mList.size() : 0;
		}

		/**
		 * Each row's image comes straight from the device's Snapshot bitmap; passing null to
		 * setImageBitmap clears the image.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position){
			((ItemViewHolder) viewHolder).lastFrame.setImageBitmap(mList.get(position).Snapshot);
			((ItemViewHolder) viewHolder).devName.setText(mList.get(position).NickName);
			((ItemViewHolder) viewHolder).devStutas.setText(mList.get(position).Status);
			((ItemViewHolder) viewHolder).uid.setText(mList.get(position).UID);
			((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeviceInfo mDev = BaseActivity.deviceInfoList.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("uuid", mDev.UUID);
					bundle.putString("uid", mDev.UID);
					Intent intent = new Intent();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// The view lookups happen here because this adapter's ItemViewHolder constructor does
			// not do them.
			View rowView = mInflater.inflate(R.layout.record_item, viewGroup, false);
			ItemViewHolder item = new ItemViewHolder(rowView);
			item.lastFrame = (ImageView) rowView.findViewById(R.id.img);
			item.devName = (TextView) rowView.findViewById(R.id.devname);
			item.devStutas = (TextView)rowView.findViewById(R.id.devstatus);
			item.uid = (TextView)rowView.findViewById(R.id.uid);
			return item;
		}

		/**
		 * Inner holder class, separate from the one in PictureFragment; its fields stay null until
		 * onCreateViewHolder fills them.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private ImageView lastFrame;//最新一帧图像
			private TextView devName;//设备昵称
			private TextView devStutas;//设备状态
			private TextView uid;

			public ItemViewHolder(View itemView) {
				super(itemView);
			}
		}

	}

}
