/*
 * Shows a grid of the authorized user's interests as meeting activities and lets the user pick
 * one, then reports the choice to the target fragment. The authorized user comes from
 * AuthorizationInformationProvider; if it is not cached there, a separate loader fetches it first.
 * The activities are sorted by keyword before they go to the grid adapter. Each grid cell's view
 * id is set to its activity id. Because of that, clicks, selection highlighting and icon delivery
 * all find a cell with findViewById. Icons load lazily: each visible cell gets its own loader,
 * keyed by the activity id, and that loader is destroyed once its icon is placed.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.primaryObject.MeetingActivity;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesIconsProvider;
import com.ralratra.provider.meeting.meta.meetingActivity.MeetingActivitiesProvider;
import com.ralratra.provider.user.UsersProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MeetingActivityChoosingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Pair<Integer, Bitmap>>, AbsListView.OnScrollListener, 
AdapterView.OnItemClickListener
{
	/**
	 * Loader id for fetching the user. Icon loaders use activity ids as their loader ids instead.
	 */
	private final int AUTHORIZED_USER_GETTING_LOADER_ID;
	
	private LoaderManager loaderManager;
	private Activity activity;

	private AuthorizationInformationProvider authorizationInformationProvider;
	private AuthorizedUserGettingLoaderListener authorizedUserGettingLoaderListener;

	private MeetingActivitiesProvider meetingActivitiesProvider;
	private MeetingActivitiesIconsProvider meetingActivitiesIconsProvider;

	private GridView meetingActivitiesHolder;
	private ProgressBar interestsAvailabilityProgress;
	
	private View contentDisplayImpossibleIndicator;
	private TextView contentDisplayImpossibleReasonLabel;
	
	private TextView chosenActivityHint;
	private TextView chosenActivityLabel;
	
	private int meetingActivityViewSelectionColor;
	/**
	 * Holds MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID until the user picks a cell. It is saved
	 * under "m_a_i" and restored when the fragment is recreated.
	 */
	private int choosenMeetingActivityId;

	/**
	 * The target fragment must implement this to receive the chosen activity id when Done is
	 * pressed.
	 */
	public interface OnMeetingActivityChosenListener
	{
		void onMeetingActivityChosen(int meetingActivityId);
	}
	
	public MeetingActivityChoosingFragment()
	{
		AUTHORIZED_USER_GETTING_LOADER_ID = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		choosenMeetingActivityId = MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_meeting_activity_choosing, container, false);

		interestsAvailabilityProgress = (ProgressBar) view.findViewById(R.id.interests_availability_progress);

		contentDisplayImpossibleIndicator = view.findViewById(R.id.content_display_impossible_indicator);
		contentDisplayImpossibleReasonLabel = (TextView) view.findViewById(R.id.content_display_impossible_reason_label);
		
		meetingActivitiesHolder = (GridView) view.findViewById(R.id.meeting_activities_holder);
		meetingActivitiesHolder.setOnItemClickListener(this);
		meetingActivitiesHolder.setOnScrollListener(this);
		
		chosenActivityHint = (TextView) view.findViewById(R.id.chosen_meeting_activity_hint);
		chosenActivityLabel = (TextView) view.findViewById(R.id.chosen_meeting_activity_label);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		
		loaderManager = getLoaderManager();

		authorizedUserGettingLoaderListener = new AuthorizedUserGettingLoaderListener();

		meetingActivitiesProvider = MeetingActivitiesProvider.getInstance(activity);
		meetingActivitiesIconsProvider = MeetingActivitiesIconsProvider.getInstance(activity);		
		authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);

		meetingActivityViewSelectionColor = getResources().getColor(R.color.light_green);

		// A restored choice must be in place before the adapter is built, so getView can highlight
		// its cell at once.
		if (savedInstanceState != null)
		{
			choosenMeetingActivityId = savedInstanceState.getInt("m_a_i");
		}
		
		User authorizedUser = authorizationInformationProvider.getAuthorizedUser();

		if (authorizedUser == null)
		{
			interestsAvailabilityProgress.setVisibility(View.VISIBLE);
			loaderManager.initLoader(AUTHORIZED_USER_GETTING_LOADER_ID, null, authorizedUserGettingLoaderListener);
		}
		else 
		{
			onAuthorizedUserAvailable(authorizedUser);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.fragment_meeting_activity_choosing, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean eventConsumed;

		switch (item.getItemId())
		{
		case R.id.done:
			// Done does nothing until an activity is chosen. After that it always pops the
			// fragment, even if the target is missing or does not implement the listener.
			if (choosenMeetingActivityId != MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID)
			{
				Fragment targetFragment = getTargetFragment();
				
				if (targetFragment != null)
				{
					try
					{
						OnMeetingActivityChosenListener onMeetingActivityChosenListener = (OnMeetingActivityChosenListener) targetFragment;
						onMeetingActivityChosenListener.onMeetingActivityChosen(choosenMeetingActivityId);
					}
					catch (ClassCastException exception)
					{
						exception.printStackTrace();
					}
				}
				
				getFragmentManager().popBackStack();
			}
			
			eventConsumed = true;
			break;
		default:
			eventConsumed = super.onOptionsItemSelected(item);
		}
		
		return eventConsumed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("m_a_i", choosenMeetingActivityId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The clicked id is the activity id, because getItemId returns it. Clicking the cell that
		// is already chosen changes nothing.
		if (choosenMeetingActivityId != id)
		{
			// Looked up before the chosen id changes: cells use their activity id as view id, so
			// this finds the cell that is highlighted now. It is null when nothing was chosen or
			// that cell has scrolled away.
			View previouslySelectedMeetingActivityView = parent.findViewById(choosenMeetingActivityId);
			
			choosenMeetingActivityId = (int) id;

			resolveMeetingActivityKeywordLabelText();
			
			if (previouslySelectedMeetingActivityView != null)
			{
				// The chosen id has already changed, so this call turns the old cell white and the
				// next one highlights the new cell.
				resolveMeetingActivityViewSelection(previouslySelectedMeetingActivityView);				
			}

			resolveMeetingActivityViewSelection(view);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// Called often while scrolling. initLoader reuses any loader that already has the same id,
		// so an icon that is already loading is not requested twice. For example, first item 4
		// with 6 visible requests positions 4 through 9.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i)
		{
			int meetingActivityId = (int) view.getItemIdAtPosition(i);

			Bundle arguments = new Bundle();
			arguments.putInt("m_a_i", meetingActivityId);
			loaderManager.initLoader(meetingActivityId, arguments, this);
		}
	}

	@Override
	public Loader<Pair<Integer, Bitmap>> onCreateLoader(int id, Bundle args) 
	{
		final int meetingActivityId = args.getInt("m_a_i");

		Loader<Pair<Integer, Bitmap>> loader = new BaseLoader<Pair<Integer, Bitmap>>(activity)
		{
			@Override
			public Pair<Integer, Bitmap> loadInBackground() 
			{
				Bitmap meetingActivityIcon = meetingActivitiesIconsProvider.get(meetingActivityId);

				return new Pair<Integer, Bitmap>(meetingActivityId, meetingActivityIcon);
			}
		};

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Pair<Integer, Bitmap>> loader, Pair<Integer, Bitmap> data) 
	{
		// Destroying the loader lets the icon load again later, after getView has cleared a
		// recycled cell.
		loaderManager.destroyLoader(loader.getId());

		// Looks up the cell by activity id. If that cell scrolled away or was reused for another
		// activity, the lookup fails and the icon is dropped.
		View meetingActivityIconView = meetingActivitiesHolder.findViewById(data.first);

		if (meetingActivityIconView != null)
		{
			ViewHolder viewHolder = (ViewHolder) meetingActivityIconView.getTag();
			viewHolder.activityIconLoadProgress.setVisibility(View.GONE);
			viewHolder.meetingActivityIcon.setImageBitmap(data.second);			
		}
	}

	@Override
	public void onLoaderReset(Loader<Pair<Integer, Bitmap>> loader) {}
	
	private void resolveMeetingActivityViewSelection(View meetingActivityView)
	{
		int backgroundColor;
		int meetingActivityId = meetingActivityView.getId();
		
		// The highlight comes from comparing the view id (the activity id) with the current
		// choice, so recycled views can be recoloured correctly.
		backgroundColor = (meetingActivityId == choosenMeetingActivityId) ? meetingActivityViewSelectionColor : Color.WHITE;
		meetingActivityView.setBackgroundColor(backgroundColor);
	}
	
	private void resolveMeetingActivityKeywordLabelText()
	{
		String meetingActivityKeyword;

		if (choosenMeetingActivityId == MeetingActivity.UNKNOWN_MEETING_ACTIVITY_ID)
		{
			meetingActivityKeyword = getString(R.string.none);
		}
		else 
		{
			MeetingActivity meetingActivity = meetingActivitiesProvider.get(choosenMeetingActivityId);
			meetingActivityKeyword = meetingActivity.getKeyword();
		}

		chosenActivityLabel.setText(meetingActivityKeyword);		
	}
	
	private void onAuthorizedUserAvailable(User authorizedUser)
	{
		List<Integer> interests = authorizedUser.getInterests();

		if (interests.isEmpty())
		{
			contentDisplayImpossibleIndicator.setVisibility(View.VISIBLE);
			contentDisplayImpossibleReasonLabel.setText(R.string.interests_list_is_empty);

			meetingActivitiesHolder.setVisibility(View.GONE);
		}
		else 
		{
			resolveMeetingActivityKeywordLabelText();
			
			chosenActivityHint.setVisibility(View.VISIBLE);
			meetingActivitiesHolder.setVisibility(View.VISIBLE);
		}
		
		// The TreeSet keeps only one activity per keyword, so repeated interest ids, or two
		// activities with the same keyword, show as a single cell. For example, interests [5, 2]
		// with keywords "tennis" and "chess" are shown in the order chess, tennis.
		Comparator<MeetingActivity> alphabetComparator = new Comparator<MeetingActivity>()
		{
			@Override
			public int compare(MeetingActivity lhs, MeetingActivity rhs) 
			{
				return lhs.getKeyword().compareTo(rhs.getKeyword());
			}
		};
		
		Set<MeetingActivity> sortedMeetingActivities = new TreeSet<MeetingActivity>(alphabetComparator);
		
		for (int interest : interests)
		{
			sortedMeetingActivities.add(meetingActivitiesProvider.get(interest));
		}

		List<MeetingActivity> meetingActivities = new ArrayList<MeetingActivity>();
		meetingActivities.addAll(sortedMeetingActivities);
		
		// The adapter is set even when the list is empty, in which case the grid is hidden and the
		// empty-interests message is shown.
		meetingActivitiesHolder.setAdapter(new MeetingActivitiesAdapter(meetingActivities));		
	}

	private static class ViewHolder
	{
		ImageView meetingActivityIcon;	
		ProgressBar activityIconLoadProgress;
	}

	/**
	 * Each item's id is its activity id, which is why hasStableIds returns true.
	 */
	private class MeetingActivitiesAdapter extends BaseAdapter
	{
		private List<MeetingActivity> meetingActivities;

		public MeetingActivitiesAdapter(List<MeetingActivity> meetingActivities) 
		{
			this.meetingActivities = meetingActivities;
		}

		@Override
		public int getCount() 
		{
			return meetingActivities.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return meetingActivities.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return meetingActivities.get(position).getId();
		}

		@Override
		public boolean hasStableIds() 
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;
			ViewHolder viewHolder;

			if (convertView == null)
			{
				view = LayoutInflater.from(activity).inflate(R.layout.activity_icon_grid_item, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.meetingActivityIcon = (ImageView) view.findViewById(R.id.meeting_activity_icon);
				viewHolder.activityIconLoadProgress = (ProgressBar) view.findViewById(R.id.icon_loading_progress);
				
				view.setTag(viewHolder);
			}
			else 
			{
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			int meetingActivityId = (int) getItemId(position);

			// The view id is set to the activity id on every bind, including recycled views. This
			// is what lets the other lookups find the cell.
			view.setId(meetingActivityId);
			
            resolveMeetingActivityViewSelection(view);

			// Clears whatever icon a recycled view held; onScroll starts loading the correct one.
			viewHolder.meetingActivityIcon.setImageBitmap(null);
			viewHolder.activityIconLoadProgress.setVisibility(View.VISIBLE);
			
			return view;
		}
	}

	/**
	 * A separate callbacks object, because the fragment itself implements the icon loader
	 * callbacks, whose result type differs.
	 */
	private class AuthorizedUserGettingLoaderListener implements LoaderManager.LoaderCallbacks<User>
	{
		@Override
		public Loader<User> onCreateLoader(int id, Bundle args) 
		{
			Loader<User> loader = new BaseLoader<User>(activity)
			{
				@Override
				public User loadInBackground() 
				{
					UsersProvider usersProvider = UsersProvider.getInstance(activity);

					// Runs off the main thread and fetches the user by the stored authorized user
					// id.
					return usersProvider.get(authorizationInformationProvider.getAuthorizedUserId());
				}
			};

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<User> loader, User authorizedUser) 
		{
			loaderManager.destroyLoader(AUTHORIZED_USER_GETTING_LOADER_ID);

			interestsAvailabilityProgress.setVisibility(View.GONE);
			
			// If no user is returned, only the progress bar is hidden and the grid stays
			// unpopulated. Otherwise the user is cached in the provider, so later visits skip this
			// loader.
			if (authorizedUser != null)
			{
				authorizationInformationProvider.setAuthorizedUser(authorizedUser);
				
				onAuthorizedUserAvailable(authorizedUser);
			}
		}

		@Override
		public void onLoaderReset(Loader<User> loader) {}
	}
}
