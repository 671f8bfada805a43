package com.welrovel.abcsdk.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovia.abcsdk.R;
import com.welrovel.abcsdk.ABCFormatters;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.models.AudioReportModel;

import java.util.Date;
import java.util.List;

/**
 * RecyclerView adapter for the bulletin list that highlights the bulletin whose id equals
 * playingId and shows a badge on bulletins not yet marked as played.
 */
public class BulletinsAdapter extends RecyclerView.Adapter<BulletinsAdapter.ViewHolder>
{
	private final Context context;
	private final LayoutInflater inflater;
	private final Listener listener;

	private List<AudioReportModel> bulletins; // List of bulletins shown in this adapter
	/**
	 * Starts at 0, so before changePlayingId is first called a bulletin with id 0 is drawn as
	 * playing; -1 is passed to mean nothing plays.
	 */
	private long playingId;

	private final ViewHolder.Listener vhListener = new ViewHolder.Listener()
	{
		@Override
		public void onClicked(int position)
		{
			AudioReportModel bulletin = bulletins.get(position);
			// notify listener (fragment/activity) about tapping on a bulletin
			listener.onBulletinTapped(bulletin, position);

			// mark this bulletin as being played
			ABCPreferences.addPlayedBulletinId(context, bulletin.id);
		}
	};

	public BulletinsAdapter(Context context, Listener listener)
	{
		this.context = context;
		this.inflater =
		  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	/**
	 * Compares by reference, so an in-place re-sort of the same list object is not picked up here
	 * and needs a separate notifyDataSetChanged.
	 */
	public void changeBulletins(List<AudioReportModel> bulletins)
	{
		// If we have same list of bulletins, then we don't need to update the views
		if (this.bulletins != bulletins)
		{
			this.bulletins = bulletins;
			notifyDataSetChanged();
		}
	}

	/**
	 * Redraws only the rows for the old and new playing ids rather than the whole list. A negative
	 * id clears the highlight without marking anything played.
	 */
	public void changePlayingId(long id)
	{
		int previousPlayingPosition = -1;
		int currentPlayingPosition = -1;

		// Mark bulletin that started playing
		if (id >= 0)
		{
			ABCPreferences.addPlayedBulletinId(context, id);
		}

		// Loop through bulletins to find the two that are playing (old playing or new playing)
		for (int i = 0; i < getItemCount(); i++)
		{
			AudioReportModel bulletin = bulletins.get(i);
			// The else-if means that when id equals the current playingId only the previous
			// position is found, which still redraws that one row.
			if (bulletin.id == playingId)
			{
				previousPlayingPosition = i;
			}
			else if (bulletin.id == id)
			{
				currentPlayingPosition = i;
			}
		}

		// update new playing id
		playingId = id;

		// If the bulletins have been found in the view we need to redraw them
		if (previousPlayingPosition >= 0)
		{
			notifyItemChanged(previousPlayingPosition);
		}
		if (currentPlayingPosition >= 0)
		{
			notifyItemChanged(currentPlayingPosition);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = inflater.inflate(R.layout.list_item_bulletin, parent, false);
		return new ViewHolder(itemView, vhListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioReportModel bulletin = bulletins.get(position);
		holder.textView.setText(bulletin.title);
		// The holder keeps the bound position for click handling; it is only refreshed on rebind,
		// so a tap after an unnotified list change can resolve to a different bulletin.
		holder.position = position;

		// Show badge if bulletin is new
		if (ABCPreferences.isBulletinPlayed(context, bulletin.id))
		{
			holder.newView.setVisibility(View.GONE);
		}
		else
		{
			holder.newView.setVisibility(View.VISIBLE);
		}

		holder.dateTextView
		  .setText(ABCFormatters.DATE_TIME_FORMAT.format(new Date(bulletin.dateMillis)));

		// If this bulletin is playing, then change color
		if (bulletin.id == playingId)
		{
			holder.playIndicator.setVisibility(View.VISIBLE);
			holder.textView.setTextColor(context.getResources().getColor(R.color.bulletin_playing));
			holder.itemView
			  .setBackgroundColor(context.getResources().getColor(R.color.bg_bulletin_playing));
		}
		else
		{
			holder.playIndicator.setVisibility(View.INVISIBLE);
			holder.textView.setTextColor(context.getResources().getColor(R.color.bulletin_default));
			holder.itemView
			  .setBackgroundColor(context.getResources().getColor(R.color.bg_bulletin_default));
		}
	}

	@Override
	public int getItemCount()
	{
		return bulletins == null ? 0 : bulletins.size();
	}

	/**
	 * Holds the row views and reports taps with the last bound position instead of a bulletin, so
	 * the adapter looks the bulletin up in its current list.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		TextView dateTextView;
		TextView textView;
		int position;
		final Listener listener;
		View playIndicator;
		View newView;

		public ViewHolder(View itemView, Listener listener)
		{
			super(itemView);
			itemView.setOnClickListener(this);
			this.listener = listener;
			playIndicator = itemView.findViewById(R.id.bulletin_play_indicator);
			textView = (TextView) itemView.findViewById(R.id.bulletin_title);
			dateTextView = (TextView) itemView.findViewById(R.id.bulletin_date);
			newView = itemView.findViewById(R.id.bulletin_new);
		}

		@Override
		public void onClick(View v)
		{
			listener.onClicked(position);
		}

		public interface Listener
		{
			void onClicked(int position);
		}
	}

	public interface Listener
	{
		void onBulletinTapped(AudioReportModel bulletin, int position);
	}
}
