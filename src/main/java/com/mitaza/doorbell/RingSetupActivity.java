/*
 * Lets the user pick the doorbell ring tone from a fixed list of raw audio resources, previewing
 * each pick and saving its resource id in the "musicPath" preferences under "music". onCreate
 * turns the saved id back into a list index held in pos, and the inner RingAdapter draws the list
 * from ringNames and marks the row at pos. A click on another row plays that tone through the
 * single shared MediaPlayer, stores the new id and redraws the list; onDestroy releases the
 * player.
 */
package com.mitaza.doorbell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class RingSetupActivity extends AppCompatActivity {
    private final String TAG = "AddBellActivity";
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RingAdapter mAdapter;
    /**
     * Shown names, index-aligned with ringID: entry i of one must describe entry i of the other,
     * so both arrays need the same length and order. Index 0 is the silent choice.
     */
    private String ringNames[] = {
            "None", "alarmsos.wav",
            "china.wav",
            "dj.wav",
            "happy.wav",
            "notify.wav",
            "phone2.wav",
            "shix.mp3",
            "sound.mp3",
            "water.wav"
    };
    /**
     * Resource ids written to preferences; the -1 at index 0 marks no tone and is never passed to
     * playMusic.
     */
    private int ringID[] = {
            -1,
            R.raw.alarmsos,
            R.raw.china,
            R.raw.dj,
            R.raw.happy,
            R.raw.notify,
            R.raw.phone2,
            R.raw.shix,
            R.raw.sound,
            R.raw.water
    };
    private MediaPlayer player;
    private SharedPreferences musicPath;
    /**
     * List index of the chosen row, compared with the adapter position on every bind.
     */
    private int pos = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_setup);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.ring_set));
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        musicPath = getSharedPreferences("musicPath", Context.MODE_PRIVATE);
        // The stored value is a resource id; map it back to its list position
        pos = musicPath.getInt("music", 7);
        // Example: a stored -1 matches index 0, so the "None" row is marked. With nothing stored,
        // getInt yields 7; unless some ringID entry equals 7 the loop finds no match and pos keeps
        // 7, which marks the "shix.mp3" row.
        for (int i = 0; i < ringID.length; i++) {
            if (pos == ringID[i]) {
                pos = i;
                break;
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.ring_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new RingAdapter(this);
        recyclerView.setAdapter(mAdapter);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape attaches the finish listener to the toolbar again; portrait keeps the one
        // set in onCreate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    public class RingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public RingAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(this.mContext);
        }

        @Override
        public int getItemCount() {
            return ringNames == null ? 0:ringNames.length;
        }

        /**
         * Each bind first hides the check mark and then shows it only when position equals pos,
         * because a recycled view keeps the state of the row it showed before.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ((ItemViewHolder)viewHolder).ringName.setText(ringNames[position]);
            ((ItemViewHolder)viewHolder).choice.setVisibility(View.INVISIBLE);
            if (pos == position) {
                ((ItemViewHolder)viewHolder).choice.setVisibility(View.VISIBLE);
                ((ItemViewHolder) viewHolder).ringName.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                ((ItemViewHolder) viewHolder).ringName.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            ((ItemViewHolder)viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the row already chosen does nothing, so the tone is not replayed
                    // and nothing is rewritten.
                    if (pos != position) {
                        pos = position;
                        SharedPreferences.Editor edit = musicPath.edit();
                        // Choosing "None" at position 0 only stops any preview, since ringID[0] is
                        // -1 and has no audio.
                        if (position != 0)
                            playMusic(ringID[position]);
                        else
                            resetPlayer();
                        edit.putInt("music", ringID[position]);
                        // commit writes synchronously on the main thread; the value kept is the
                        // resource id, not the index, which is why onCreate maps it back.
                        edit.commit();
                        // Rebinds every row so the old row loses its mark and the new one gains
                        // it.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.ring_item, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.choice = (ImageView) view.findViewById(R.id.choice);
            holder.ringName = (TextView) view.findViewById(R.id.ring_name);
            return holder;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private ImageView choice;
            private TextView ringName;

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Stops and frees any earlier preview first, so at most one player exists; the tone plays once
     * without looping.
     */
    private void playMusic(int resid) {
        resetPlayer();
        player = MediaPlayer.create(this, resid);
        player.setLooping(false);
        player.start();
    }

    private void resetPlayer() {
        // Null means no preview is active; setting player to null afterwards lets later calls skip
        // a player already released.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the preview player so its audio stops when the screen closes.
        resetPlayer();
        super.onDestroy();
    }
}
