/*
 * Adapter that turns each Record into one row of the main list. Each row shows the time, teams,
 * score, half-time score and power, plus a flag found by looking up the record's region as a
 * drawable name. The row background depends on the power: one of three colours for values in the
 * 70s, the 80s, or 90 and above, and a plain background for lower values and "U/N".
 */
package com.example.nextgoal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.model.Record;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
	/**
	 * Keeps the list it was given rather than a copy, so changes the caller makes to that list
	 * appear on later binds.
	 */
	private List<Record> records;
	private Context mContext;
	public static final String TAG = "RecyclerViewAdapter";
	
    /**
     * Finds each row's child views once, when the row is inflated, so binding only sets their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTime;
        private TextView mHome;
        private TextView mAway;
        private TextView mPower;
        private TextView mScore;
        private TextView mHT;
        private ImageView mFlag;
        private RelativeLayout mRelativeLayout;

        public ViewHolder(View v) {
            super(v);
            mTime = v.findViewById(R.id.match_time);
            mHome = v.findViewById(R.id.home_team);
            mAway = v.findViewById(R.id.away_team);
            mPower = v.findViewById(R.id.power);
            mScore = v.findViewById(R.id.score);
            mHT = v.findViewById(R.id.halftime);
            mFlag = v.findViewById(R.id.flag);
            mRelativeLayout = v.findViewById(R.id.my_recycler_item);
        }
    }

    public RecyclerViewAdapter(List<Record> recs, Context context) {
    	records = recs;
		mContext = context;
	}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
    	Record record =  records.get(position);
    	viewHolder.mTime.setText(record.getTime());
    	viewHolder.mHome.setText(record.getHome());
    	viewHolder.mAway.setText(record.getAway());
    	viewHolder.mScore.setText(record.getScore());
    	viewHolder.mHT.setText("HT " + record.getHT());
    	// The region string is used directly as a drawable name in this app's package;
    	// getIdentifier returns 0 when there is no such drawable, which selects the "none" flag.
    	int flagID = mContext.getResources().getIdentifier(record.getRegion(), "drawable", mContext.getPackageName());
    	if(flagID == 0) {
    		Log.d(TAG, "Не найден флаг для " + record.getRegion());
    		viewHolder.mFlag.setImageResource(R.drawable.none);
    	} else {
    		viewHolder.mFlag.setImageResource(flagID);
    	}
    	String power = record.getPower();
    	// A numeric power gets a "%" suffix and a background from its band; "U/N" is shown as it
    	// is, on the plain background.
    	if(!(power.equals("U/N"))) {
    		viewHolder.mPower.setText(power + "%");
    		if(getColorBand(power) == 1) viewHolder.mRelativeLayout.setBackgroundResource(R.color.power90);
    		else if(getColorBand(power) == 2) viewHolder.mRelativeLayout.setBackgroundResource(R.color.power80);
    		else if(getColorBand(power) == 3) viewHolder.mRelativeLayout.setBackgroundResource(R.color.power70);
    		else if(getColorBand(power) == 0) viewHolder.mRelativeLayout.setBackgroundResource(R.color.background_floating_material_light);
    	} else {
    		viewHolder.mPower.setText(power);
    		viewHolder.mRelativeLayout.setBackgroundResource(R.color.background_floating_material_light);
    	}
    	
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
    
    
    /**
     * Maps a numeric power string to a band: 90 or more gives 1, 80 to 89 gives 2, 70 to 79 gives
     * 3, and anything lower gives 0; for example "85" gives 2. Integer.valueOf throws
     * NumberFormatException for text that is not a number, which is why onBindViewHolder filters
     * out "U/N" first.
     */
    private int getColorBand(String power) {
    	int color = 0;
    	Integer values = Integer.valueOf(power);
    	if(values >= 90) {
    		color = 1;
    	} else if(80 <= values && values < 90) {
    		color = 2;
    	} else if (70 <= values && values < 80) {
    		color = 3;
    	}
		return color;
    	
    }
    
}
