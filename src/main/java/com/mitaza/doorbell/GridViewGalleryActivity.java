/*
 * Shows the snapshots passed in the intent's "imagelist" extra in a grid and lets the user select
 * and delete them. A toolbar icon opens a popup with three actions. Each action changes the
 * isSelected flag of the snapshots in the shared imagePaths list and then hands the list back to
 * the adapter. Delete first removes the selected snapshots from the list and refreshes the grid,
 * then deletes their files and MediaStore rows on a background thread.
 */
package com.mitaza.doorbell;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitaza.doorbell.adpater.LocalImageAdapter;
import com.mitaza.doorbell.bean.Snapshot;
import com.mitaza.doorbell.uitl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid gallery of local snapshots.
 */
public class GridViewGalleryActivity extends AppCompatActivity {

   
    private GridView gridview;
    private LocalImageAdapter imageAdapter;
    /**
     * Shared with the adapter; each action edits the list in place and calls setData so the grid
     * redraws from its current content.
     */
    private List<Snapshot> imagePaths;
    private Toolbar toolbar;
    private int Stutas=0;
    private boolean isDeleing = false;
    
    private String uuid = "" , uid="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridviewgalleryactivity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            uuid = bundle.getString("uuid");
            uid = bundle.getString("uid");
            imagePaths  = bundle.getParcelableArrayList("imagelist");
        }
        // Falls back to an empty list when no extras or no image list were passed, so the later
        // loops and the adapter get a list rather than null.
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
        }
        
        System.out.println("aaaaaaaaaaaaaaa  imagePaths = " +imagePaths.size());
        toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		TextView title = (TextView) findViewById(R.id.title);
		 ImageView fileOpr = (ImageView) findViewById(R.id.file_opr);
		 fileOpr.setVisibility(View.VISIBLE);
		 title.setText(getResources().getString(R.string.photo));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageAdapter = new LocalImageAdapter(this , imagePaths);
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(imageAdapter);
        
        fileOpr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (!isDeleing)
				controlPopDataRate();
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    /**
     * Deletes the snapshot's file, then the MediaStore row whose _data column equals its path; the
     * row is removed only when the file existed. Returns whether the file delete succeeded.
     */
    public final boolean deleteImageAtPosition(Snapshot snapshot) {

        File file = new File(snapshot.getImagePath());
        boolean result = false;
        if (file != null && file.exists()) {
            result = file.delete();

            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{snapshot.getImagePath()});
        }
        return result;
    }


	/**
	 * Builds a new popup each time it is called.
	 */
	private void controlPopDataRate() {
		
		if(!isDeleing){
	    
	        Rect frame = new Rect();
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	        // The 5 dp value is the horizontal inset from the right edge. yOffset puts the popup
	        // just below the status bar and action bar.
	        int yOffset = frame.top + getSupportActionBar().getHeight();
	        int xOffset = Utils.Dp2Px(this, 5f);
			View popv_stream = getLayoutInflater().inflate(R.layout.popup_file, null);
       
	        Button all = (Button)popv_stream.findViewById(R.id.all);
	        Button deselect = (Button)popv_stream.findViewById(R.id.deselect);
	        Button dele = (Button)popv_stream.findViewById(R.id.dele);
			
	        final PopupWindow popupWindow_st = new PopupWindow(popv_stream,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	        all.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					popupWindow_st.dismiss();
					Stutas=1;
					
					// Selects every snapshot, whatever its current state.
					for (Snapshot snapshot :imagePaths){
						snapshot.isSelected = true ;
					}
					imageAdapter.setData(imagePaths);
					System.out.println("aaaaaaaaaaaaaaaaa  all ----------------------------------------------------------------");
				}
			});
	        
	        
	        
	        deselect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					popupWindow_st.dismiss();
					Stutas=2;
					
					// Flips each flag, so this inverts the selection rather than clearing it.
					for (Snapshot snapshot :imagePaths){
						if (snapshot.isSelected)
						snapshot.isSelected = false ;
						else
						snapshot.isSelected = true ;
					}
					imageAdapter.setData(imagePaths);
					System.out.println("aaaaaaaaaaaaaaaaa  deselect ----------------------------------------------------------------");
				}
			});
	        

	        dele.setOnClickListener(new View.OnClickListener() {
				
				
				
				@Override
				public void onClick(View v) {
					
					popupWindow_st.dismiss();
					// Selected items are gathered first so that the list is not changed while it
					// is being walked.
					final List<Snapshot> removeLsit = new ArrayList<Snapshot>();
					for(int i = 0 ;i< imagePaths.size();i++){
						Snapshot snapshot = imagePaths.get(i);
						if(snapshot.isSelected){
							removeLsit.add(snapshot);
						}
					}
					
					
					// With nothing selected, neither the list nor any file is touched.
					if (removeLsit.size()>0){
						// The grid is updated before the files are removed; the background task
						// works only on removeLsit, which nothing else changes.
						imagePaths.removeAll(removeLsit);
						imageAdapter.setData(imagePaths);
						AsyncTask<Snapshot,Void,Void> deleTask = new AsyncTask<Snapshot,Void,Void>(){

							@Override
							protected Void doInBackground(Snapshot... params) {
								
								for (Snapshot snapshot : removeLsit){
									deleteImageAtPosition(snapshot);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								super.onPostExecute(aVoid);
							}
						};

						deleTask.execute();
					}
				}
			});
	        // Focusable, with outside touch enabled and a background set, so a tap outside the
	        // popup closes it.
	        popupWindow_st.setFocusable(true);
	        popupWindow_st.setOutsideTouchable(true);
	        popupWindow_st.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        popupWindow_st.showAtLocation(toolbar, Gravity.TOP | Gravity.RIGHT, xOffset,yOffset);

		}
	}
   }
