/*
 * Lists every device with how many snapshot images it has and a thumbnail of the first one. Each
 * resume runs loadData, which hands PhotoUpAlbumHelper a callback and executes it. The callback
 * passes a map of image buckets keyed by device UID, together with BaseActivity.deviceInfoList, to
 * the adapter, which redraws. Tapping a row opens GridViewGalleryActivity with that device's
 * images, or shows a toast when it has none. As in the other fragments, the inflated view is
 * cached and detached from its parent in onDestroyView so it can be returned again.
 */
package com.mitaza.doorbell.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.GridViewGalleryActivity;
import com.mitaza.doorbell.MainActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.PhotoUpImageBucket;
import com.mitaza.doorbell.bean.PhotoUpImageItem;
import com.mitaza.doorbell.modle.PhotoUpAlbumHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureFragment extends Fragment {

	private final String TAG = "PictureFragment";
	private RecyclerView recyclerView;
	private PhotoAdapter mAdapter;
	private View view;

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once per fragment instance; later calls return the cached view.
		if (view == null) {
			view = getActivity().getLayoutInflater().inflate(R.layout.record_fragment, container, false);
			recyclerView = (RecyclerView) view.findViewById(R.id.record_list);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			// Starts from MainActivity.deviceInfoList with an empty bucket map, so rows show a
			// count of 0 and no thumbnail until loadData's callback fires.
			mAdapter = new PhotoAdapter(getActivity(), MainActivity.deviceInfoList);
			recyclerView.setAdapter(mAdapter);
		}
		return view;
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
		// Reloads on every resume so snapshots saved while the fragment was away are counted.
		loadData();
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
		// Required because onCreateView hands back this same view, and a view cannot be added to a
		// second parent.
		if (view != null) {
			ViewGroup parent = (ViewGroup)view.getParent();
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

	private void loadData() {
		// The helper comes from a shared getter, and setGetAlbumList replaces its callback on
		// every load with one bound to this fragment's adapter.
		PhotoUpAlbumHelper helper = PhotoUpAlbumHelper.getHelper();
		helper.init(getActivity());
		helper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
			@Override
			public void getAlbumList(Map<String, PhotoUpImageBucket> placesMap) {
				// Replaces both the device list and the bucket map, then redraws all rows.
				mAdapter.setmList(BaseActivity.deviceInfoList, placesMap);
			}
		});
		helper.execute(true);
	}

	/**
	 * Static holder that looks up all four row views from the record_item layout in its
	 * constructor.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		private ImageView lastFrame;//最新一帧图像
		private TextView devName;//设备昵称
		private TextView devStutas;//设备状态
		private TextView uid;

		public ItemViewHolder(View itemView) {
			super(itemView);
			lastFrame = (ImageView) itemView.findViewById(R.id.img);
			devName = (TextView) itemView.findViewById(R.id.devname);
			devStutas = (TextView) itemView.findViewById(R.id.devstatus);
			uid = (TextView) itemView.findViewById(R.id.uid);
		}
	}

	public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<DeviceInfo> mList = null;
		/**
		 * Keyed by device UID; before the first load it is empty, so every lookup returns null.
		 */
		private Map<String, PhotoUpImageBucket> mImageBucketMap = new HashMap<>();
		private Context mContext = null;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater mInflater = null;
		private DisplayImageOptions options;

		public PhotoAdapter(Context context, List<DeviceInfo> list) {
			mContext = context;
			mList = list;
			mInflater = LayoutInflater.from(mContext);

			// Runs each time an adapter is built, which is once per cached view. LIFO order loads
			// the most recently requested image first, memory-cached bitmaps are capped at 96 by
			// 120 pixels, and only one size per image is kept in memory.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.memoryCacheExtraOptions(96, 120)
					.build();
			// Initialize ImageLoader with configuration.
			imageLoader.init(config);

			// The same placeholder shows while loading, for an empty URI and on failure. RGB_565
			// uses 2 bytes per pixel against 4 for ARGB_8888, and IN_SAMPLE_INT downsamples by a
			// whole-number factor.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.mipmap.album_default_loading_pic)
					.showImageForEmptyUri(R.mipmap.album_default_loading_pic)
					.showImageOnFail(R.mipmap.album_default_loading_pic)
					.cacheInMemory(true)
					.cacheOnDisc(true )
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
		}

		@Override
		public int getItemCount() {
			// A null list gives 0 rows rather than an exception.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position){
			((ItemViewHolder) viewHolder).devName.setText(mList.get(position).NickName);
			// A device with no bucket shows 0; for example, a bucket of 5 images renders as "5("
			// followed by the image_unit string and ")".
			PhotoUpImageBucket bucket = mImageBucketMap.get(mList.get(position).UID);
			((ItemViewHolder) viewHolder).devStutas.setText((bucket != null ? bucket.getCount() : 0) + "("
					+ getResources().getString(R.string.image_unit) + ")");
			((ItemViewHolder) viewHolder).uid.setText(mList.get(position).UID);
			((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The device is taken from BaseActivity.deviceInfoList at the position
					// captured when the row was bound.
					DeviceInfo mDev = BaseActivity.deviceInfoList.get(position);
					String dev = mDev.UID;
					PhotoUpImageBucket bucket = mImageBucketMap.get(dev);
					List<PhotoUpImageItem> mList = null;
					if (bucket != null) {
						mList = bucket.getImageList();
					}
					// A toast is shown for each of the three empty cases: no bucket, no image
					// list, or a list of size zero.
					if (bucket == null || mList == null || mList.size() <= 0) {
						String msg = getActivity().getText(R.string.tips_no_snapshot_found).toString();
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					} else {
						// The device UID is passed as "uid" and the bucket's images as "imagelist".
						Intent intent = new Intent(getActivity(), GridViewGalleryActivity.class);
						intent.putExtra("uid", dev);
						intent.putParcelableArrayListExtra("imagelist", bucket.getImageList());
						startActivity(intent);
					}
				}
			});
			if (bucket != null) {
				imageLoader.displayImage("file://"+bucket.getImageList().get(0).getImagePath(), ((ItemViewHolder) viewHolder).lastFrame, options);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View rowView = mInflater.inflate(R.layout.record_item, viewGroup, false);
			ItemViewHolder item = new ItemViewHolder(rowView);
			return item;
		}

		/**
		 * Replaces both sources together so counts and thumbnails stay matched to the same device
		 * list.
		 */
		public void setmList(List<DeviceInfo> mList, Map<String, PhotoUpImageBucket> bucketList) {
			this.mList = mList;
			this.mImageBucketMap = bucketList;
			notifyDataSetChanged();
		}

		/**
		 * Swaps only the device list and keeps the current bucket map.
		 */
		public void notifyData(List<DeviceInfo> mList) {
			this.mList = mList;
			notifyDataSetChanged();
		}

	}

}
