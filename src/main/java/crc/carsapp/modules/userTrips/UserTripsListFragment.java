package crc.carsapp.modules.userTrips;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.BaseFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTrip;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the trips saved by the logged in user.
 */
public class UserTripsListFragment extends BaseFragment implements UserTripsController.OnUserTripActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {
    private static final String LOG_TAG = "UserTripsListFragment";

    private static final String USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY = "loadUserTrips";
    
    /**
     * Callback ids for the error dialogs. onUserMessageDialogResult compares against these, so
     * they must stay distinct.
     */
    private static final int TRIP_RETRIEVAL_ERROR_DIALOG = 3;
    private static final int SESSION_EXPIRED_ERROR_DIALOG = 5;

    @Nullable
    ArrayList<UserTrip> m_userTrips;
    /** If TRUE we need to load the user's trips from the server */
    private boolean m_loadUserTrips;
    /** If TRUE then we are already in the middle of loading the user's trips */
    private boolean m_loadingUserTrips;

    @NotNull
    private UserTripsListAdapter m_userTripsListAdapter;
    @NotNull
    private ListView m_userTripsListView;
    @NotNull
    private SwipeRefreshLayout m_swipeRefreshLayout;

    /**
     *
     * @param loadUserTrips_ If TRUE the fragment will load the user's trips from the server. If FALSE
     *                      the fragment will attempt to retrieve the user's trips from local storage
     */
    public static UserTripsListFragment newInstance(boolean loadUserTrips_) {
        UserTripsListFragment fragment = new UserTripsListFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY, loadUserTrips_);
        
        // Retaining the instance keeps m_userTrips and m_loadingUserTrips across configuration
        // changes. onCreateView relies on this to reuse loaded trips, or to keep waiting on a
        // fetch already in progress instead of starting another.
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    public UserTripsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance. With the empty constructor
        // getArguments returns null and this line throws.
        m_loadUserTrips = getArguments().getBoolean(USER_TRIPS_LIST_LOAD_USER_TRIPS_FLAG_KEY);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Set the new title
        getActivity().setTitle(R.string.your511_user_trips_title);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.your511_user_trips_list_fragment, container, false);
        TextView titleTextView = (TextView) root.findViewById(R.id.your511_user_trip_list_header);

        //Get name of logged in user
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();
        // The header is the favorites string formatted with the logged in user's first name. The
        // account returned here is used without a null check, so a logged in account is required.
        titleTextView.setText(String.format(getResources().getString(R.string.your511_user_trips_favorites), account.getFirstName()));

        Button buttonView = (Button) root.findViewById(R.id.your511_close_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Close button passes the close request code with RESULT_CANCELED straight
                // into the activity's onActivityResult. The error dialogs use the same path.
                UserTripsActivity parentActivity = (UserTripsActivity) getActivity();
                parentActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), Activity.RESULT_CANCELED, null);
            }
        });

        m_swipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.your511_user_trips_swipe_refresh_layout);
        m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the user's trips from the server
                loadUserTrips();
            }
        });

        // Get our user trips
        m_userTripsListView = (ListView) root.findViewById(R.id.your511_user_trips_list_view);
        // Trips already held by this instance take priority. Otherwise, when no server load was
        // requested, the trips the controller holds locally are used. When a server load is
        // requested the adapter starts on an empty list, so it shows the placeholder row.
        ArrayList<UserTrip> userTripsForListAdapter = new ArrayList<>();
        if(m_userTrips != null) {
            userTripsForListAdapter = m_userTrips;
        } else if(!m_loadUserTrips) {
            // If we're not loading the user's saved trips from the server, attempt
            // to retrieve them from local storage
            m_userTrips =  AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).getUserTrips();
            userTripsForListAdapter = m_userTrips;
        }
        m_userTripsListAdapter = new UserTripsListAdapter(userTripsForListAdapter);
        m_userTripsListView.setAdapter(m_userTripsListAdapter);

        // Is the user trips data still being loaded?
        if(m_loadingUserTrips) {
            // Yes. Show the progress dialog and wait
            showProgressDialog();
        } else if(m_userTrips == null || m_loadUserTrips) {
            // We have not already loaded them in this instance, or we've been told to reload them
            loadUserTrips();
        }

        m_userTripsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Show the trip details in the trip planner
                UserTrip userTrip = m_userTripsListAdapter.getItem(i);
                // A tap on the placeholder row gets null here and is ignored.
                if(userTrip != null) {
                    int tripId = userTrip.getTripId();
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to view trip with name " + userTrip.getName());

                    // Get the hosting activity
                    UserTripsActivity hostingActivity = (UserTripsActivity) getActivity();
                    hostingActivity.onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.VIEW_TRIP_DETAILS, tripId);
                }

            }
        });

        // Multiple modal choice lets a long press start an action mode in which several trips can
        // be checked and deleted together.
        m_userTripsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        m_userTripsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.your_511_user_trip_list_item_context, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false reports the menu as unchanged; it is built once in
                // onCreateActionMode.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled = false;

                // Find out which menu item the user has selected
                switch(menuItem.getItemId()) {
                    // Checked positions are walked from the last one down. If a deletion shrinks
                    // the list behind the adapter, the positions still to be visited keep pointing
                    // at the same trips.
                    case R.id.menu_item_delete_trip:
                        handled = true;
                        // The user wants to delete the selected trip(s)
                        // Figure out which trips are selected
                        for(int i = m_userTripsListAdapter.getCount() - 1; i >= 0; i--) {
                            if(m_userTripsListView.isItemChecked(i)) {
                                UserTrip userTrip = m_userTripsListAdapter.getItem(i);
                                // The placeholder row shown for an empty list has no trip
                                if(userTrip != null) {
                                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete trip " + userTrip.getName());

                                    // Delete the trip
                                    deleteUserTrip(userTrip);
                                }
                            }
                        }

                        // Ending the action mode clears the checked rows once every selected trip
                        // has been handed to the controller. The deletes themselves finish later,
                        // in onUserTripActionComplete.
                        actionMode.finish();
                }

                // Any other menu item is reported as not handled.
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        return root;
    }
    
    private void deleteUserTrip(@NotNull UserTrip userTrip_) {
        // Start the process of removing this trip from the server
        AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).deleteUserTrip(userTrip_, AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount(), this);
    }

    private void loadUserTrips() {
        // Set before the request starts, so a view recreated during the fetch shows the progress
        // dialog again rather than issuing a second request.
        m_loadingUserTrips = true;
        showProgressDialog();
        CrcLogger.LOG_INFO(LOG_TAG, "Loading saved trips for user");
        AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).fetchUserTrips(AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount(), UserTripsListFragment.this, getActivity());
    }

    @Override
    public void onUserTripActionComplete(@NotNull final UserTripsController.UserTripsControllerAction action_, final boolean success_, final int requestCode_, @Nullable final String errorDetails_, final int httpResponseCode_) {
        UserTripsActivity userTripsActivity = (UserTripsActivity) getActivity();
        // The result can arrive after the fragment has been detached. With no activity, or when
        // not added, there is nothing to update and the result is dropped. The views are only
        // touched inside runOnUiThread below.
        if((userTripsActivity != null) && isAdded()) {

            final UserTripsListFragment fragment = this;
            //Run on UI thread
            userTripsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both flags are cleared even when retrieval fails. If m_userTrips is still
                    // null afterwards, the next onCreateView starts a new fetch.
                    if (action_ == UserTripsController.UserTripsControllerAction.RETRIEVE_TRIPS) {
                        // Stop the refresh spinner now that the request has completed.
                        m_swipeRefreshLayout.setRefreshing(false);

                        // The user trips controller has completed trying to retrieve the user's trips
                        // from the server
                        m_loadingUserTrips = false;

                        // We don't need to load the trips from the server anymore
                        // since we have them now
                        m_loadUserTrips = false;

                        // Get rid of any progress dialog
                        closeProgressDialog();

                        // Did everything work?
                        if (success_) {
                            // Yes. Tell our data adapter that the data set changed
                            CrcLogger.LOG_INFO(LOG_TAG, "Tell our data adapter the data set has changed");
                            UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());

                            // Save a reference to our user trips
                            m_userTrips = userTripsController.getUserTrips();

                            m_userTripsListAdapter.setDataFields(m_userTrips);
                            m_userTripsListAdapter.notifyDataSetChanged();
                        } else {
                            // There was an error retrieving the user trips
                            CrcLogger.LOG_ERROR(LOG_TAG, "Error retrieving user trips. Reason is " + errorDetails_);
                            String errorMessageTitle = getString(R.string.your511_unable_to_retrieve_trips_title);
                            String errorMessage = (errorDetails_ != null ? errorDetails_ : getString(R.string.your511_unknown_error_message));
                            int dialogIdentifier = TRIP_RETRIEVAL_ERROR_DIALOG;

                            // Has the session expired?
                            if ((httpResponseCode_ == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                                // A 401 response replaces the generic retrieval error with the
                                // session expired message and its own dialog id.
                                // onUserMessageDialogResult uses that id to invalidate the auth
                                // token before closing.
                                dialogIdentifier = SESSION_EXPIRED_ERROR_DIALOG;
                                errorMessageTitle = getString(R.string.your511_session_expired_title);
                                errorMessage = getString(R.string.your511_session_expired_details);
                            }

                            // Build the user message which will alert the user of the error
                            DialogMessageData dialogMessageData = new DialogMessageData();
                            // The callback id comes back as identifier_ in
                            // onUserMessageDialogResult, so it must be one of the two dialog
                            // constants for dismissing the dialog to have any effect.
                            dialogMessageData.setCallbackId(dialogIdentifier);
                            dialogMessageData.setTitle(errorMessageTitle);
                            dialogMessageData.setDetailMessage(errorMessage);

                            // Show the error to the user
                            UserMessageDialogFragment errorMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
                            errorMessageDialogFragment.setListener(fragment);
                            errorMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
                        }

                    } else if (action_ == UserTripsController.UserTripsControllerAction.DELETE_TRIP) {
                        // Did we successfully delete the trip?
                        if (success_) {
                            // Yes. Tell our list view data adapter the data set has changed which will
                            // really just refresh the display
                            m_userTripsListAdapter.notifyDataSetChanged();
                        } else {
                            // No. Display an error to the user
                            CrcLogger.LOG_INFO(LOG_TAG, "Deleting user trip failed. Reason is " + errorDetails_);
                            // This dialog gets no callback id or listener, so dismissing it leaves
                            // the list open, unlike a retrieval error.
                            DialogMessageData errorMessage = new DialogMessageData();
                            errorMessage.setDetailMessage((errorDetails_ != null ? errorDetails_ : "Unknown error"));

                            UserMessageDialogFragment errorMessageDialogFragment = UserMessageDialogFragment.newInstance(errorMessage);
                            errorMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "UserMessageDialogFragment");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onUserMessageDialogResult(int identifier_, boolean positiveResponse_) {
        // Both error dialogs close the activity the same way the Close button does, whichever
        // button the user picks, since positiveResponse_ is not read.
        if (identifier_ == TRIP_RETRIEVAL_ERROR_DIALOG) {
            // The error dialog has been dismissed.
            // Handle it as if the user pressed the Close button on the UI.
            UserTripsActivity parentActivity = (UserTripsActivity) getActivity();
            parentActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), Activity.RESULT_CANCELED, null);
        } else if (identifier_ == SESSION_EXPIRED_ERROR_DIALOG) {
            // Invalidate the auth token for the account
            PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount();
            publicAccount.getAuthToken().invalidate(getContext());

            // The session to the account has expired.
            // Handle it as if the user pressed the Close button on the UI.
            UserTripsActivity parentActivity = (UserTripsActivity) getActivity();
            parentActivity.onActivityResult(UserTripsController.UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue(), Activity.RESULT_CANCELED, null);
        }
    }
    
    private class UserTripsListAdapter extends ArrayAdapter<UserTrip> {
        
        @NotNull
        private ArrayList<UserTrip> m_dataFields;

        public UserTripsListAdapter(@NotNull ArrayList<UserTrip> dataFields_) {
            super(getActivity(), 0, dataFields_);
            m_dataFields = dataFields_;
        }

        @Override
        public View getView(int position_, View convertView_, ViewGroup parent_) {
            // Get a reference to the user trips controller. We will use this in a couple of places below
            UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            if(convertView_ == null) {
                convertView_ = getActivity().getLayoutInflater().inflate(R.layout.your511_user_trips_list_item, parent_, false);
            }

            TextView userTripName = (TextView) convertView_.findViewById(R.id.your_511_user_trip_name);
            ImageView modalIcon = (ImageView) convertView_.findViewById(R.id.your511_user_trip_modal_icon);
            ImageView alertButtonIcon = (ImageView) convertView_.findViewById(R.id.your511_user_trip_alert_icon);

            // With no trips, only the placeholder row at position 0 gets text. m_loadingUserTrips
            // picks between the loading text and the empty text, so the adapter has to be notified
            // when loading ends for that text to change.
            if(m_dataFields.size() > 0) {
                UserTrip userTrip = getItem(position_);

                // Set the trip name
                userTripName.setText(userTrip.getName());

                //If we have a multi-modal system we'll want to show the modality of this trip
                if(userTripsController.multiModal()) {
                    modalIcon.setImageResource(userTripsController.getResourceIconIdForTravelMode(userTrip.getTravelMode()));
                    modalIcon.setVisibility(View.VISIBLE);
                }
                else {
                    modalIcon.setVisibility(View.GONE);
                }
                
                //Only display the alert bell if we have at least 1 alert
                if(userTrip.hasAlerts()) {
                    alertButtonIcon.setImageResource(R.drawable.alert_bell_with_caret);
                }
                else {
                    alertButtonIcon.setImageResource(R.drawable.caret);
                }
            }
            else {
                // No data fields were set
                modalIcon.setVisibility(View.GONE);
                alertButtonIcon.setImageDrawable(null);
                // Was this the first row in the view?
                if(position_ == 0) {
                    //This means we probably couldn't load any user trips
                    if(!m_loadingUserTrips) {
                        userTripName.setText(getString(R.string.your511_user_trip_no_saved_trips));
                    }
                    else {
                        userTripName.setText(getString(R.string.your511_user_trip_loading_message));
                    }
                }
            }

            return convertView_;
        }
        
        /**
         * Only swaps the list used by getCount, getItem and getView. The list given to the
         * ArrayAdapter constructor is left as it was, and callers must call notifyDataSetChanged
         * afterwards for the rows to redraw.
         */
        public void setDataFields(@NotNull ArrayList<UserTrip> dataFields_) {
            m_dataFields = dataFields_;
        }

        /**
         * Reports one row when there are no trips, so the list shows a placeholder row carrying
         * the loading or "no saved trips" text. With two trips this returns 2; with none it
         * returns 1.
         */
        @Override
        public int getCount() {
            // If we don't have anything in our list we need to just return 1
            int numItems = m_dataFields.size();
            if(numItems == 0) {
                numItems = numItems + 1;
            }
            
            return numItems;
        }

        @Override
        public UserTrip getItem(int index_) {
            UserTrip returnValue = null;
            
            // A position past the end of m_dataFields comes only from the placeholder row of an
            // empty list, and it yields null. That is why every caller of getItem checks for null.
            if(index_ < m_dataFields.size()) {
                returnValue = m_dataFields.get(index_);
            }

            return returnValue;
        }
        
    }
}
