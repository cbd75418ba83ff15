package crc.carsapp.modules.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment showing a single onboarding step in the album
 */
public class OnboardingStepFragment extends Fragment
{
    private static final String LOG_TAG = "OnboardingStepFragment";

    /**
     * Argument keys
     */
    private static final String FRAG_ARGS_ONBOARDING_STEP = "onboardingStep";

    /**
     * Onboarding Step for this fragment
     */
    @NotNull
    private OnboardingStep m_onboardingStep;

    /**
     * Relative layout when we're showing animated gif
     */
    @NotNull
    private RelativeLayout m_animatedGifRelativeLayout;

    /**
     * Relative layout when press play to see animated gif
     */
    @NotNull
    private RelativeLayout m_pressPlayRelativeLayout;

    /**
     * Replay button
     */
    @NotNull
    private Button m_replayButton;

    /**
     * Gif drawable for animated gif
     */
    @NotNull
    private GifDrawable m_gifDrawable;

    /**
     * Get a new instance of this fragment for a particular step
     *
     * @param onboardingStep Onboarding Step for the fragment
     * @return new fragment for particular step
     */
    public static OnboardingStepFragment newInstance(@NotNull OnboardingStep onboardingStep)
    {
        // Retained instance: on a configuration change the fragment object and its fields survive.
        // onCreateView still runs again, rebuilding the views and the GifDrawable.
        OnboardingStepFragment fragment = new OnboardingStepFragment();
        fragment.setRetainInstance(true);
        // Sized for the single step argument.
        Bundle args = new Bundle(1);
        args.putParcelable(FRAG_ARGS_ONBOARDING_STEP, onboardingStep);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The step comes only from the arguments set in newInstance, so the fragment must be
        // created through newInstance.
        OnboardingStep onboardingStep = getArguments().getParcelable(FRAG_ARGS_ONBOARDING_STEP);
        if(onboardingStep != null)
        {
            m_onboardingStep = onboardingStep;
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "No onboarding step provided for fragment. This is an error. Exiting onboarding.");
            // Asks the hosting album activity to leave onboarding.
            exitScreen();
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.onboarding_step_fragment, container, false);

        // Exit button
        Button exitButton = (Button) rootView.findViewById(R.id.onboarding_step_exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exitScreen();
            }
        });

        // Setup replay button
        m_replayButton = (Button) rootView.findViewById(R.id.onboarding_step_replay_btn);
        m_replayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startReplay();
            }
        });
        // Stays hidden until the GIF finishes a loop. The animation listener then calls
        // showReplay.
        m_replayButton.setVisibility(View.INVISIBLE);

        // Set up title
        TextView onboardingTitleTextView = (TextView) rootView.findViewById(R.id.onboarding_step_title);
        // For example, step 2 gives the title "Step 2".
        onboardingTitleTextView.setText("Step " + m_onboardingStep.getStep());


        // Setup press play layout
        setupPressPlaySection(rootView);

        // Setup animated gif section
        setupAnimatedGifSection(rootView);

        return rootView;
    }

    /**
     * Set up press play to see section
     */
    private void setupPressPlaySection(@NotNull View rootView)
    {
        // Relative layout to store press play UI
        m_pressPlayRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.onboarding_press_to_play_layout);

        // set up details
        TextView detailsTextView = (TextView) rootView.findViewById(R.id.onboarding_step_details);
        detailsTextView.setText(m_onboardingStep.getDescription());

        // Set up play button
        ImageButton playButton = (ImageButton) rootView.findViewById(R.id.onboarding_step_play_button);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playAnimatedGif();
            }
        });

    }

    /**
     * Set up animated gif section
     */
    private void setupAnimatedGifSection(@NotNull View rootView)
    {
        // Relative layout to store animated gif UI
        m_animatedGifRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.onboarding_tutorial_layout);

        // Gif image view where instructions are played
        GifImageView gifImageView = (GifImageView) rootView.findViewById(R.id.onboarding_tutorial_gif_view);

        try
        {
            // Get gif file id
            int gifFileId = getActivity().getResources().getIdentifier(m_onboardingStep.getAnimatedGifFilename(), "raw", getActivity().getPackageName());

            // Gif image to play
            if(m_gifDrawable != null)
            {
                m_gifDrawable.recycle();
            }
            m_gifDrawable = new GifDrawable(getActivity().getResources(), gifFileId);
            // Called each time the GIF completes a loop, which is when replay is offered.
            m_gifDrawable.addAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationCompleted(int loopNumber)
                {
                    showReplay();
                }
            });
            gifImageView.setImageDrawable(m_gifDrawable);
        }
        catch(IOException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to open animated GIF " + m_onboardingStep.getAnimatedGifFilename() + ". Reason " + e);
        }

        // set up details
        TextView detailsTextView = (TextView) rootView.findViewById(R.id.onboarding_tutorial_play_details);
        detailsTextView.setText(m_onboardingStep.getDescription());
    }

    /**
     * User wants to see press play layout
     */
    private void switchToPressToPlayLayout()
    {
        // Hide animated gif section
        m_animatedGifRelativeLayout.setVisibility(View.GONE);
        // Stopped while hidden so the GIF does not keep animating behind the press-to-play layout.
        m_gifDrawable.stop();

        // Show press to play layout
        m_pressPlayRelativeLayout.setVisibility(View.VISIBLE);

        // hide replay button
        m_replayButton.setVisibility(View.INVISIBLE);

    }

    /**
     * User wants to see the animated gif
     */
    private void switchToAnimatedGifLayout()
    {
        // Hide press play layout
        m_pressPlayRelativeLayout.setVisibility(View.GONE);

        // show animated GIF section
        m_animatedGifRelativeLayout.setVisibility(View.VISIBLE);
        // Rewinds to the first frame so each play starts from the beginning rather than where it
        // was stopped.
        m_gifDrawable.reset();
        m_gifDrawable.start();
    }

    /**
     * Show replay button
     */
    private void showReplay()
    {
        m_replayButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "onDestroy() called in Onboarding Step Fragment");

        // Stop animated gif
        m_gifDrawable.stop();
        m_gifDrawable.recycle();

        CarsApplication.INSTANCE.monitorObject(this);
        super.onDestroy();
    }

    /**
     * Called when album is scrolled to other screens
     */
    public void onHideInAlbum()
    {
        // Scrolling away returns the page to press-to-play. Coming back then shows the play
        // button, not a GIF paused part way.
        m_gifDrawable.stop();
        switchToPressToPlayLayout();
    }

    /**
     * Called when album is scrolled to this screen
     */
    public void onShowInAlbum()
    {
        // Show press to play layout
        switchToPressToPlayLayout();
    }

/*============================================================================*/
// Action listeners
/*============================================================================*/

    /**
     * User can replay animated gif
     */
    public void startReplay()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to replay step " + m_onboardingStep.getStep());

        // Hide replay button and restart gif
        m_replayButton.setVisibility(View.INVISIBLE);
        m_gifDrawable.reset();
        m_gifDrawable.start();
    }

    /**
     * User can play animated gif
     */
    public void playAnimatedGif()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to play step " + m_onboardingStep.getStep());

        switchToAnimatedGifLayout();
    }

    /**
     * User wants to exit screen
     */
    public void exitScreen()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to exit onboarding");
        // The host must be an OnboardingAlbumActivity, or this cast throws. Its onActivityResult
        // is called directly with the exit request code, RESULT_OK and no data.
        final OnboardingAlbumActivity onboardingAlbumActivity = (OnboardingAlbumActivity) getActivity();
        onboardingAlbumActivity.onActivityResult(OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue(), Activity.RESULT_OK, null);
    }
}
