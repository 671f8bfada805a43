/*
 * Shows the bulletin list, a player bar and a banner, and keeps them in step with two bound
 * services. onStart starts and binds the application service and binds the player service, and
 * onStop releases both. Each connection callback sets a bound flag that every update method checks
 * before touching its service, then refreshes the views it affects. The application listener
 * pushes data changes into the list and banner, and the player listener pushes playback state into
 * the controls and the adapter. A bulletin id passed in the activity intent is played once, but
 * only after both services are connected.
 */
package com.welrovel.abcsdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renvovia.abcsdk.R;
import com.welrovel.abcsdk.ABCFormatters;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.welrovel.abcsdk.FlurryAnalyticsWrapper;
import com.welrovel.abcsdk.adapters.BulletinsAdapter;
import com.welrovel.abcsdk.models.AudioReportModel;
import com.welrovel.abcsdk.models.BannerModel;
import com.welrovel.abcsdk.services.ApplicationService;
import com.welrovel.abcsdk.services.PlayerService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ABCBulletinsFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Intent extra key read as a long by tryPlayBulletinFromIntent and removed once used, so the
	 * bulletin is played only once.
	 */
	public final static String BULLETIN_ID = "bulletinId";

	private BulletinsAdapter adapter;
	private RecyclerView recyclerView;

	private TextView reportTitle;
	private TextView reportDate;
	private View reportLatestUpdate;
	private ProgressBar progressBar;
	private Button playBtn;
	private ABCSDKManagerImpl abcsdkManagerImpl;
	private ImageButton nextBtn;
	private ImageButton previousBtn;
	private RadioGroup sortingRadioGroup;
	private ImageView bannerImage;
	private View bulletinsEmptyMessage;

	/**
	 * Sorts the service's list in place, then redraws the whole adapter. Nothing happens while the
	 * service is unbound, so updateView calls this again after connecting to apply the checked
	 * criterion.
	 */
	private final RadioGroup.OnCheckedChangeListener sortingOnCheckedChangeListener =
	  new RadioGroup.OnCheckedChangeListener()
	  {
		  @Override
		  public void onCheckedChanged(RadioGroup group, int checkedId)
		  {
			  // sort bulletins by the selected criterion
			  if (applicationServiceBound)
			  {
				  List<AudioReportModel> bulletins = applicationService.getBulletins();

				  // If neither radio id matches, for example -1 when nothing is checked, the list
				  // is left unsorted but the adapter is still redrawn.
				  if (checkedId == R.id.list_by_time_radio)
				  {
					  Collections.sort(bulletins, AudioReportModel.TIME_REVERSE_COMPARATOR);
				  }
				  else if (checkedId == R.id.list_by_distance_radio)
				  {
					  Collections.sort(bulletins, AudioReportModel.DISTANCE_COMPARATOR);
				  }

				  adapter.notifyDataSetChanged();
			  }
		  }
	  };

	protected ApplicationService applicationService;
	private boolean applicationServiceBound;
	private PlayerService playerService;
	private boolean playerServiceBound;

	/**
	 * Runs when a row is tapped. The adapter has already recorded the bulletin as played by the
	 * time this is called.
	 */
	private final BulletinsAdapter.Listener adapterListener = new BulletinsAdapter.Listener()
	{
		@Override
		public void onBulletinTapped(AudioReportModel bulletin, int position)
		{
			FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.CELL_SELECTED);
			if (playerServiceBound)
			{
				// The check uses reference equality, so a tap stops playback only when it hits the
				// exact object the player holds and that object is playing.
				if (playerService.getPlayingBulletin() == bulletin &&
				  playerService
					.isBulletinPlaying())
				{ // stop
					playerService.stopBulletin();
				}
				else
				{ // play
					// The current bulletin is stopped first, then playback starts by adapter
					// position. This assumes the player indexes the same list the adapter shows.
					playerService.stopBulletin();
					playerService.playBulletin(position);
				}
			}
		}
	};

	/**
	 * Every callback here reaches into the views, so events are only useful between onStart and
	 * onStop, when the listener is registered.
	 */
	private final ApplicationService.Listener applicationListener =
	  new ApplicationService.Listener()
	  {
		  @Override
		  public void onBulletinsChanged()
		  {
			  updateView();
			  updatePlayerControls();
			  tryPlayBulletinFromIntent();
		  }

		  @Override
		  public void onBannerChanged()
		  {
			  updateBanner();
		  }

		  @Override
		  public void onNetworkError()
		  {
			  Dialog alertDlg = new AlertDialog.Builder(getActivity()).setTitle("Network error")
				.setMessage("Please check your network.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();
			  alertDlg.show();
		  }

		  @Override
		  public void onLocationEnabledChanged()
		  {
			  updateBulletinsVisibility();
		  }
	  };

	/**
	 * The listener is registered before the flag is set, and the refresh methods run only after
	 * the flag is true, because each of them checks applicationServiceBound.
	 */
	private ServiceConnection applicationServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			applicationService = ((ApplicationService.ApplicationServiceBinder) service).getService();
			applicationService.addListener(applicationListener);
			applicationServiceBound = true;
			updateView();
			updateBulletinsVisibility();
			tryPlayBulletinFromIntent();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			applicationService = null;
			applicationServiceBound = false;
		}
	};

	/**
	 * This mirrors the application connection. Whichever service connects last lets
	 * tryPlayBulletinFromIntent go ahead.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			playerService = ((PlayerService.PlayerServiceBinder) service).getService();
			playerService.addListener(playerListener);
			playerServiceBound = true;
			updatePlayerControls();
			tryPlayBulletinFromIntent();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			playerService = null;
			playerServiceBound = false;
		}
	};

	/**
	 * Playback start also updates the adapter, so the old playing row and the new one are redrawn
	 * with their highlight swapped.
	 */
	private final PlayerService.Listener playerListener = new PlayerService.Listener()
	{
		@Override
		public void onProgressUpdated(int percents)
		{
			progressBar.setProgress(percents);
		}

		@Override
		public void onBulletinPlaybackStarted(long id)
		{
			updatePlayerControls();
			adapter.changePlayingId(id);
		}

		@Override
		public void onBulletinPlaybackStopped()
		{
			updatePlayerControls();
		}

		@Override
		public void onBulletinPlaybackPaused()
		{
			updatePlayerControls();
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The manager singleton is kept for its Volley ImageLoader, which updateBanner uses.
		abcsdkManagerImpl = ABCSDKManagerImpl.getInstance(getActivity().getApplication());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_abc, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		sortingRadioGroup = (RadioGroup) view.findViewById(R.id.sorting_radio_group);
		sortingRadioGroup.setOnCheckedChangeListener(sortingOnCheckedChangeListener);
		// Checking a radio button fires the sorting listener. That listener only acts while the
		// application service is bound.
		sortingRadioGroup.check(R.id.list_by_time_radio);

		bannerImage = (ImageView) view.findViewById(R.id.banner_image);
		bannerImage.setOnClickListener(this);

		adapter = new BulletinsAdapter(getActivity(), adapterListener);
		LinearLayoutManager layoutManager =
		  new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.bulletins);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		reportTitle = (TextView) view.findViewById(R.id.report_title);
		reportDate = (TextView) view.findViewById(R.id.report_date);
		reportLatestUpdate = view.findViewById(R.id.report_latest_update);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		playBtn = (Button) view.findViewById(R.id.play);
		playBtn.setOnClickListener(this);

		nextBtn = (ImageButton) view.findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		previousBtn = (ImageButton) view.findViewById(R.id.previous);
		previousBtn.setOnClickListener(this);

		bulletinsEmptyMessage = view.findViewById(R.id.no_location_message);

		view.findViewById(R.id.btn_settings).setOnClickListener(this);
	}

	/**
	 * Binding here and unbinding in onStop limits service callbacks to the time the fragment is
	 * visible.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		doBindApplicationService();
		doBindPlayerService();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		doUnbindApplicationService();
		doUnbindPlayerService();
	}

	/**
	 * Dispatches by view id. Play toggles: it pauses when a bulletin is playing, resumes the
	 * current position when one is held but stopped or paused, and otherwise starts at position 0.
	 */
	@SuppressLint("RtlHardcoded")
	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		if (id == R.id.play)
		{
			FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.START);
			if (playerServiceBound)
			{
				if (playerService.isBulletinPlaying())
				{
					playerService.pauseBulletin();
				}
				else
				{
					if (playerService.getPlayingBulletin() != null)
					{
						playerService.playBulletin(playerService.getPlayingPosition());
					}
					else
					{
						playerService.playBulletin(0);
					}
				}
			}
		}
		else if (id == R.id.previous)
		{
			if (playerServiceBound)
			{
				playerService.playPrevious();
			}
		}
		else if (id == R.id.next)
		{
			if (playerServiceBound)
			{
				playerService.playNext();
			}
		}
		else if (id == R.id.banner_image)
		{
			// Opens the banner's link in whatever activity handles ACTION_VIEW for that URI.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(applicationService.getBannerModel().bannerLink));
			startActivity(intent);
		}
		else if (id == R.id.btn_settings)
		{
			// The settings tap is forwarded only if the host activity implements Listener.
			// Otherwise it is ignored.
			Activity activity = getActivity();
			if (activity != null && activity instanceof Listener)
			{
				((Listener) activity).onSettingsClicked();
			}
		}
	}

	/**
	 * The current sort is applied again before the list reaches the adapter. changeBulletins
	 * redraws only when the list object changes, so re-sorting the same list relies on the sorting
	 * listener's own notifyDataSetChanged.
	 */
	private void updateView()
	{
		if (applicationServiceBound)
		{
			sortingOnCheckedChangeListener.onCheckedChanged(sortingRadioGroup,
			                                                sortingRadioGroup
				                                                .getCheckedRadioButtonId());
			adapter.changeBulletins(applicationService.getBulletins());
			tryPlayBulletinFromIntent();
		}
		// This runs even when unbound, because updateBanner checks the flag itself.
		updateBanner();
	}

	private void updateBanner()
	{
		if (applicationServiceBound)
		{
			BannerModel bannerModel = applicationService.getBannerModel();

			// With no banner model the image is hidden. Otherwise it keeps its current visibility
			// until a bitmap arrives.
			if (bannerModel == null)
			{
				bannerImage.setVisibility(View.GONE);
			}
			else
			{
				abcsdkManagerImpl.getImageLoader()
					.get(bannerModel.bannerUrl, new ImageLoader.ImageListener()
					{
						@Override
						public void onResponse(ImageLoader.ImageContainer response,
						                       boolean isImmediate)
						{
							// Volley's ImageLoader can call onResponse with no bitmap while a
							// request is still in flight, so that call is skipped.
							if (response.getBitmap() != null)
							{
								// scale the banner to the screen width, keeping its aspect ratio
								Bitmap bitmap = response.getBitmap();
								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								int scaledWidth = getResources().getDisplayMetrics().widthPixels;
								// For example, a 600x200 bitmap on a 1080-pixel-wide screen gives
								// a ratio of 1.8 and a scaled height of 360.
								float scaleRatio = (float) scaledWidth / width;
								int scaledHeight = (int) (height * scaleRatio);
								bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight,
								                                   true);
								bannerImage.setImageBitmap(bitmap);
								bannerImage.setVisibility(View.VISIBLE);
							}
						}

						// Load errors are ignored, so the image keeps whatever it showed before.
						@Override
						public void onErrorResponse(VolleyError error)
						{
						}
					});
			}
		}
	}

	/**
	 * The list is hidden behind the message only when the service reports location disabled. While
	 * unbound, the list is shown by default.
	 */
	private void updateBulletinsVisibility()
	{
		if (applicationServiceBound)
		{
			if (applicationService.isLocationEnabled())
			{
				recyclerView.setVisibility(View.VISIBLE);
				bulletinsEmptyMessage.setVisibility(View.GONE);
			}
			else
			{
				recyclerView.setVisibility(View.GONE);
				bulletinsEmptyMessage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			recyclerView.setVisibility(View.VISIBLE);
			bulletinsEmptyMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Covers three states: a bulletin held by the player, which fills in its title and date and
	 * toggles Play/Pause; no bulletin held, which shows a prompt; and the player unbound, which
	 * disables the button.
	 */
	private void updatePlayerControls()
	{
		if (playerServiceBound)
		{
			if (playerService.getPlayingBulletin() != null)
			{
				AudioReportModel bulletin = playerService.getPlayingBulletin();
				reportTitle.setVisibility(View.VISIBLE);
				reportDate.setVisibility(View.VISIBLE);
				reportLatestUpdate.setVisibility(View.VISIBLE);
				reportTitle.setText(bulletin.title);
				reportDate.setText(
				  ABCFormatters.DATE_TIME_FORMAT.format(new Date(bulletin.dateMillis)));
				playBtn.setEnabled(true);
				// This is called on every refresh. The adapter records the id as played and
				// redraws both the previous and the current playing rows.
				adapter.changePlayingId(playerService.getPlayingBulletin().id);

				if (playerService.isBulletinPlaying())
				{
					playBtn.setText("Pause");
					// Only the left drawable is set, and the zeros clear the other three sides.
					playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_disabled, 0,
					                                                0, 0);
				}
				else
				{
					playBtn.setText("Play");
					playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_disabled, 0,
					                                                0, 0);
				}
			}
			else
			{
				reportTitle.setVisibility(View.VISIBLE);
				reportTitle.setText("Please select one of the reports below");
				reportDate.setVisibility(View.INVISIBLE);
				reportLatestUpdate.setVisibility(View.INVISIBLE);
				playBtn.setEnabled(true);
				playBtn.setText("Play");
				playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_disabled, 0, 0, 0);
				// -1 matches no bulletin id, so nothing is highlighted. The adapter also skips
				// recording played ids for negative values.
				adapter.changePlayingId(-1);
			}
		}
		else
		{
			playBtn.setEnabled(false);
			adapter.changePlayingId(-1);
		}

	}

	private void doBindApplicationService()
	{
		// Starting the service before binding keeps it running after onStop unbinds, because a
		// started service lasts until it is stopped.
		getActivity().startService(new Intent(getActivity(), ApplicationService.class));
		getActivity().bindService(new Intent(getActivity(), ApplicationService.class),
		                          applicationServiceConnection,
		                          Context.BIND_AUTO_CREATE);
	}

	/**
	 * The bound flag only changes in the connection callbacks, so it stays true after unbinding
	 * until a disconnect callback arrives. The binding made in onStart is released even when the
	 * connection has not arrived yet.
	 */
	private void doUnbindApplicationService()
	{
		if (applicationServiceBound)
		{
			// This is skipped when no connection has arrived, because applicationService is still
			// null then.
			applicationService.removeListener(applicationListener);
		}
		getActivity().unbindService(applicationServiceConnection);
	}

	private void doBindPlayerService()
	{
		// The player service is only bound, never started, so BIND_AUTO_CREATE creates it when
		// needed.
		getActivity().bindService(new Intent(getActivity(), PlayerService.class),
		                          playerServiceConnection,
		                          Context.BIND_AUTO_CREATE);
	}

	private void doUnbindPlayerService()
	{
		if (playerServiceBound)
		{
			// As with the application service, the listener is removed only when a service object
			// exists.
			playerService.removeListener(playerListener);
		}
		getActivity().unbindService(playerServiceConnection);
	}

	private void tryPlayBulletinFromIntent()
	{
		// This is called from both connections and from onBulletinsChanged, so it fires on
		// whichever call first finds the extra present and both services bound.
		if (getActivity().getIntent().hasExtra(BULLETIN_ID) && applicationServiceBound &&
		  playerServiceBound)
		{
			playerService.playBulletin(getActivity().getIntent().getLongExtra(BULLETIN_ID, -1));
			// Removing the extra stops later bulletin changes or reconnections from replaying the
			// same bulletin.
			getActivity().getIntent().removeExtra(BULLETIN_ID);
		}
	}

	/**
	 * Callback that an activity hosting this fragment may implement
	 */
	public interface Listener
	{
		/**
		 * Called when Settings button is clicked
		 */
		void onSettingsClicked();
	}
}
