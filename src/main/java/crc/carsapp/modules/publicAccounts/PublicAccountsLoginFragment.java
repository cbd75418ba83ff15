/*
 * A retained fragment lets a user either sign in to a public account or begin creating one,
 * switching between the two flows on one screen. Text typed into the username and password fields
 * is copied into the NewAccountData read from the arguments, and the button labels and enabled
 * states are recomputed from that data on each change. Login and forgot-password requests go to
 * the controller obtained from AppModuleConfigurator, with this fragment as the listener. The
 * result comes back through onPublicAccountActionComplete, which either notifies the hosting
 * PublicAccountsLoginActivity or shows an error dialog. A Timer started in onCreate rotates the
 * header image at a configured interval until onDestroy cancels it.
 */
package crc.carsapp.modules.publicAccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.NewAccountData;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DataEntryDialogData;
import crc.uikit.DataEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.OnTextChangedTextWatcher;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublicAccountsLoginFragment extends SaveableFragment implements PublicAccountsController.OnPublicAccountActionListener, DataEntryDialogFragment.DataEntryDialogFragmentListener {
    private static final String LOG_TAG = "PublicAccountsLoginFragment";

    private Button m_loginOrForgotButton;
    private Button m_newAccountNextButton;
    /**
     * Holds what the user typed. The click handler and the button-state methods read the email and
     * password from here rather than from the EditTexts, so the text watchers must keep it
     * current.
     */
    @NotNull
    private NewAccountData m_accountData;
    private EditText m_usernameTextView;
    private EditText m_passwordTextView;

    private ImageView m_loginImageView;
    private Button m_loginFlowButton;
    private Button m_signupFlowButton;
    /**
     * Null until startCycleTimer runs. A non-null value means a timer is already scheduled, and
     * startCycleTimer will not create a second one.
     */
    @Nullable private Timer m_cycleImageTimer;
    /**
     * Starts at 0. cycleImage increments it before use, so the first image shown is number 1, and
     * after that the value stays between 1 and LOGIN_IMAGE_COUNT.
     */
    private int m_currentImageIndex;
    private static final int LOGIN_IMAGE_COUNT = 3;

    public static PublicAccountsLoginFragment newInstance(@NotNull NewAccountData newAccountData) {
        PublicAccountsLoginFragment fragment = new PublicAccountsLoginFragment();
        // A retained instance keeps its account data and its running timer across configuration
        // changes, so onCreate and the timer start happen once per instance.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putParcelable("newAccountData", newAccountData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This assumes the arguments were set by newInstance. It must run before onCreateView,
        // which reads m_accountData straight away.
        m_accountData = getArguments().getParcelable("newAccountData");
        startCycleTimer();

    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.public_accounts_login_page, container, false);

        m_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_background_color));

        // title text
        setupFragment(getResources().getString(R.string.publicaccounts_login_header), false);

        m_loginImageView = (ImageView)m_view.findViewById(R.id.login_image_view);

        //login flow screen
        m_loginFlowButton = (Button)m_view.findViewById(R.id.login_flow_button);
        m_loginFlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               enableLoginFlow();
            }
        });
        //signUp flow screen

        m_signupFlowButton = (Button)m_view.findViewById(R.id.signup_flow_button);
        m_signupFlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               enableSignupFlow();
            }
        });

        m_newAccountNextButton = (Button)m_view.findViewById(R.id.new_public_account_next_button);
        m_newAccountNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewAccount();
            }
        });

        // Login buttons
        m_loginOrForgotButton = (Button)m_view.findViewById(R.id.public_account_login_or_forgot_button);
        m_loginOrForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password makes setLoginOrForgotButtonText label this button as
                // "forgot". This check therefore picks the action that matches the label currently
                // shown.
                if (m_accountData.getPassword().length()>0 ) {
                    login();
                } else {
                    forgotPassword();
                }
            }
        });

        m_usernameTextView = (EditText)m_view.findViewById(R.id.public_account_account_name_text_view);
        m_usernameTextView.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same text is stored as both the email and the user ID.
                m_accountData.setEmail(s.toString());
                m_accountData.setUserId(s.toString());
                setNewAccountButtonState();
            }
        });

        // An email already present in the passed data takes precedence. The saved preference is
        // read only when that email is empty.
        String accountName = m_accountData.getEmail();
        if (accountName.length()==0) {
            // Use the user's email cached from previous sessions
            SharedPreferences prefs = getActivity().getSharedPreferences("PublicAcctsPrefsKey", Context.MODE_PRIVATE);
            accountName = prefs.getString("PublicAcctsUsername", "");
        }
        if (accountName.length()>0) {
            // The watcher above is already attached, so setting this text also copies the cached
            // name into m_accountData.
            m_usernameTextView.setText(accountName);
        }

        m_passwordTextView = (EditText)m_view.findViewById(R.id.public_account_account_password_text_view);
        m_passwordTextView.addTextChangedListener(new OnTextChangedTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_accountData.setPassword(s.toString());
                setLoginOrForgotButtonText();
            }
        });

        addKeyboardListener();

        // Enable the login flow if the user email is cached
        if (accountName.length()>0) {
            enableLoginFlow();
        } else {
            enableSignupFlow();
        }

        return m_view;
    }

    /**
     * Highlights the login tab and shows the password field and the login/forgot button while
     * hiding Next. The keyboard goes to the password field when an email is already known, and
     * otherwise to the username field.
     */
    private void enableLoginFlow() {
        m_loginFlowButton.setTextColor(getResources().getColor(R.color.enabledColor));
        m_loginFlowButton.setBackgroundColor(Color.WHITE);
        m_signupFlowButton.setTextColor(getResources().getColor(R.color.disabledColor));
        m_signupFlowButton.setBackgroundColor(getResources().getColor(R.color.your511_button_color));
        m_newAccountNextButton.setVisibility(View.GONE);
        m_passwordTextView.setVisibility(View.VISIBLE);
        m_loginOrForgotButton.setVisibility(View.VISIBLE);
        setLoginOrForgotButtonText();
        if (m_accountData.getEmail().length()>0) {
            showKeyboard(m_passwordTextView);
        } else {
            showKeyboard(m_usernameTextView);
        }
        // This runs after the visibility changes above, so the scroll can target the password
        // field that has just been shown.
        scrollToBottom();
    }

    /**
     * Scrolls the view to the bottom of the lowest visible text field
     */
    private void scrollToBottom() {
        // Posting defers the scroll to a later message on this thread, so the visibility changes
        // made just before can be laid out first. The scroll then reaches the bottom of whichever
        // field is showing: the password field, or the username field when the password field is
        // gone.
        final Handler handler = new Handler();
        handler.post(new Runnable(){
            public void run(){
                EditText root = m_passwordTextView;
                if (m_passwordTextView.getVisibility()== View.GONE) {
                    root = m_usernameTextView;
                }
                m_view.scrollTo(0, root.getBottom());
            }
        });
    }

    /**
     * Hides the password field and the login/forgot button and shows Next. The password already
     * held in m_accountData is kept, not cleared.
     */
    private void enableSignupFlow() {
        m_signupFlowButton.setTextColor(getResources().getColor(R.color.enabledColor));
        m_signupFlowButton.setBackgroundColor(Color.WHITE);
        m_loginFlowButton.setTextColor(getResources().getColor(R.color.disabledColor));
        m_loginFlowButton.setBackgroundColor(getResources().getColor(R.color.your511_button_color));
        m_newAccountNextButton.setVisibility(View.VISIBLE);
        m_passwordTextView.setVisibility(View.GONE);
        m_loginOrForgotButton.setVisibility(View.GONE);
        setNewAccountButtonState();
    }
    /**
     * An empty password gives the "forgot" label and the button stays enabled. Any non-empty
     * password gives the login label, and the button is enabled only when the controller accepts
     * both the password and the email.
     */
    private void setLoginOrForgotButtonText() {
        if (m_accountData.getPassword().length()==0) {
            m_loginOrForgotButton.setText(R.string.publicaccounts_login_forgot_button);
            m_loginOrForgotButton.setEnabled(true);
       } else {
            m_loginOrForgotButton.setText(R.string.publicaccounts_login_flow_button);
           if (PublicAccountsController.isPasswordValid(m_accountData.getPassword()) && PublicAccountsController.isValidEmail(m_accountData.getEmail())) {
               m_loginOrForgotButton.setEnabled(true);
           } else {
               m_loginOrForgotButton.setEnabled(false);
           }
       }
    }

    /**
     * Any non-empty email enables Next. No format check is made here, unlike the login button.
     */
    private void setNewAccountButtonState() {
        if (m_accountData.getEmail().length()==0) {
            m_newAccountNextButton.setEnabled(false);
        } else {
            m_newAccountNextButton.setEnabled(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Update the image
        cycleImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel the image update
        if (m_cycleImageTimer != null) {
            // The timer is cancelled only here, so it keeps firing while the fragment is stopped.
            m_cycleImageTimer.cancel();
        }
    }

    @Override
    protected void cancel() {
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "Log in request cancelled");
        ((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue(), Activity.RESULT_CANCELED, null);
    }

    private void login() {
        dismissKeyboard();

        CrcLogger.LOG_INFO(LOG_TAG, "Log in is in progress");
        showProgressDialog();
        // This fragment is passed as the listener, so the outcome arrives in
        // onPublicAccountActionComplete.
        AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).login(m_accountData.getEmail(), m_accountData.getPassword(), this, getActivity());
    }

    @Override
    public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, final boolean success, @Nullable final String errorMessage) {
        final String message;
        // A null error message is replaced by generic text. The message is used only on the
        // failure path.
        if (errorMessage == null) {
            message = "Unknown error. Please try again later.";
        } else {
            message = errorMessage;
        }

        // If the activity is gone or finishing, the result is logged and dropped, and nothing
        // below runs.
        if (getActivity() == null || getActivity().isFinishing()) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Activity went away. Cannot inform user of login result.");
            return;
        }

        // The controller's callback thread is not assumed, so all dialog and activity work is
        // moved onto the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();

                // The action argument is not examined, so a forgot-password result passes through
                // the same success and failure handling as a login result.
                if (success) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User successfully logged into their account");
                    ((PublicAccountsLoginActivity)getActivity()).onActivityResult(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.LOGIN_TO_YOUR511_ACTION.getValue(), Activity.RESULT_OK, null);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error logging into account - " + message);

                    // Inform the user
                    DialogMessageData data = new DialogMessageData();
                    data.setDetailMessage(message);
                    UserMessageDialogFragment
                            .newInstance(data)
                            .show(getFragmentManager(), "UserMessageDialogFragment");
                }
            }
        });

    }

    /**
     * Hands the current account data, including the typed email, to the activity under
     * NEW_ACCOUNT_ACTION.
     */
    private void createNewAccount() {
        CrcLogger.LOG_INFO(LOG_TAG, "New account creation flow has been started");
        ((PublicAccountsLoginActivity) getActivity()).onPublicAccountsActivityAction(PublicAccountsLoginActivity.PublicAccountsLoginActivityRequestCode.NEW_ACCOUNT_ACTION, m_accountData);
    }


    private void forgotPassword() {
        dismissKeyboard();

        // Try to init the edit text with the existing email address, if available
        CrcLogger.LOG_INFO(LOG_TAG, "User trying to log in, but has forgotten their pswd");
        // The dialog is prefilled from the controller's stored account, not from the email typed
        // on this screen.
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();

        DataEntryDialogData data = new DataEntryDialogData();
        data.setTitle(getResources().getString(R.string.publicaccounts_forgot_password_title));
        data.setDetailMessage(getResources().getString(R.string.publicaccounts_forgot_password_message));
        data.setPositiveMessage(getResources().getString(R.string.publicaccounts_forgot_password_confirmation));
        data.setDefaultValue(account.getEmail());
        data.setShouldHaveCancelOption(true);
        data.setIsSecureText(false);

        DataEntryDialogFragment fragment = DataEntryDialogFragment.newInstance(data);
        // Setting this fragment as the listener routes the dialog's outcome to
        // onDataEntryDialogResult.
        fragment.setListener(this);
        fragment.show(getFragmentManager(), "DataEntryDialogFragment");

    }

    @Override
    public void onDataEntryDialogResult(boolean cancelled, @Nullable String enteredData, @Nullable Intent payload) {
        if (!cancelled) {
            // The progress dialog opened here is closed in onPublicAccountActionComplete, which
            // also receives the outcome of forgotPassword.
            showProgressDialog();

            if (enteredData == null) {
                // A null entry is sent to the controller as an empty string.
                enteredData = "";
            }
            CrcLogger.LOG_INFO(LOG_TAG, "User forgot pswd. Sending email to account - " + enteredData);

            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).forgotPassword(enteredData, this);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "User cancelled forgot pswd flow");
        }
    }

    /**
     * Each run is scheduled on the Timer's background thread. The Handler is created on the thread
     * calling this method, which is the UI thread when called from onCreate, so image changes
     * posted through it run there. The first change comes one cycleDuration after scheduling.
     */
    public void startCycleTimer() {
        if (m_cycleImageTimer == null) {
            // Start the timer

            int cycleDuration = getResources().getInteger(R.integer.camera_cycle_duration);

            // Initialize
            final Handler handler = new Handler();
            m_cycleImageTimer = new Timer();

            // Schedule a task for repeated fixed-delay execution after a specific delay has passed.
            m_cycleImageTimer.schedule(new CycleImageTimerTask(handler), cycleDuration, cycleDuration);
        }
    }
    /**
     * Advances the image index, wrapping back to 1. For example, an index of 3 becomes 4, which
     * exceeds LOGIN_IMAGE_COUNT, so it resets to 1 and the field login_image1 is looked up. The
     * drawable is found by reflection on R.drawable, and any lookup failure shows
     * default_login_image instead.
     */
    public void cycleImage() {
        m_currentImageIndex++;
        if (m_currentImageIndex>LOGIN_IMAGE_COUNT) {
            m_currentImageIndex = 1;
        }

        try {
            Field f = R.drawable.class.getField("login_image" + m_currentImageIndex);
            int resourceID = f.getInt(null);
            m_loginImageView.setImageResource(resourceID);

        } catch (Exception e) {
            m_loginImageView.setImageResource(R.drawable.default_login_image);
        }

    }

    /**
     * Runs on the Timer thread and only posts cycleImage to the handler, so the ImageView is
     * always changed on the handler's thread.
     */
    private class CycleImageTimerTask extends TimerTask {
        private final Handler m_handler;

        private CycleImageTimerTask(Handler handler) {
            m_handler = handler;
        }

        @Override
        public void run() {
            m_handler.post(new Runnable() {
                public void run() {
                    cycleImage();
                }
            });
        }
    }
}
