/*
 * Runs a multi-step feedback flow for one event report, with dialogs shown in the child fragment
 * manager. start shows choices for the tree's top-level nodes; each pick descends into that node's
 * children, opens a free-text dialog, or saves the submission. From the text dialog the user can
 * switch to an audio recorder, and either path ends in the same save. One lazily created
 * submission collects the chosen node id, text or audio path, and the outcome or a cancel goes to
 * an optional listener. onCreate must run before start, since it loads the report and tree from
 * the arguments.
 */
package crc.carsapp.modules.feedback;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Saveable;
import crc.carsapp.R;
import crc.carsapp.modules.feedback.dialogs.FeedbackAudioRecorderDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackAudioRecorderDialogFragmentListener;
import crc.carsapp.modules.feedback.dialogs.FeedbackNodesDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackNodesDialogFragmentListener;
import crc.carsapp.modules.feedback.dialogs.FeedbackTextEntryDialogFragment;
import crc.carsapp.modules.feedback.dialogs.FeedbackTextEntryDialogFragmentListener;
import crc.carsapp.modules.feedback.models.FeedbackSubmission;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.modules.feedback.models.FeedbackTreeNode;
import crc.eventreportskit.models.EventReport;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//--------------------------------------------------------------------------------------------------------------------------------------------

public class FeedbackControllerFragment extends Fragment implements FeedbackNodesDialogFragmentListener,
                                                                   FeedbackTextEntryDialogFragmentListener,
                                                                   FeedbackAudioRecorderDialogFragmentListener
{
    private static final String LOG_TAG = "FeedbackController";

    private static final String FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY  = "eventReport";
    private static final String FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY = "feedbackTree";
    /**
     * Every dialog in the flow is shown under this one tag.
     */
    private static final String DIALOG_FRAGMENT_TAG                            = "feedback";

    @NotNull
    private EventReport          m_eventReport;
    @NotNull
    private FeedbackTree         m_feedbackTree;
    /**
     * Kept out of the arguments, so a new instance needs it set again; every call site checks it
     * for null.
     */
    @Nullable
    private FeedbackControllerListener m_listener;


    /**
     * Created on first use by getSubmission and then reused, so each step's answer lands on the
     * same object.
     */
    @Nullable
    private FeedbackSubmission  m_submission;
    //----------------------------------------------------------------------------------------------------------------------------------------


    @Nullable
    private List<FeedbackTreeNode> m_currentNodes;

    //----------------------------------------------------------------------------------------------------------------------------------------

    @NotNull
    public static FeedbackControllerFragment newInstance( @NotNull final EventReport eventReport, @NotNull final FeedbackTree feedbackTree )
    {
        // Retaining the instance keeps the in-progress submission and the current node level
        // across activity recreation.
        final FeedbackControllerFragment feedbackControllerFragment = new FeedbackControllerFragment();
        feedbackControllerFragment.setRetainInstance( true );

        // Inputs travel as Parcelables in the arguments Bundle, and onCreate reads them back under
        // the same keys.
        final Bundle arguments = new Bundle( 2 );
        arguments.putParcelable( FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY, eventReport );
        arguments.putParcelable( FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY, feedbackTree );
        feedbackControllerFragment.setArguments( arguments );

        return feedbackControllerFragment;
    }

    @Override
    public void onCreate( @Nullable final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Arguments exist only when the fragment was built through newInstance.
        Bundle args = getArguments( );
        m_eventReport = args.getParcelable( FEEDBACK_CONTROLLER_FRAGMENT_EVENT_REPORT_KEY );
        m_feedbackTree = args.getParcelable( FEEDBACK_CONTROLLER_FRAGMENT_FEEDBACK_TREE_KEY );
    }

    @NotNull
    public FeedbackSubmission getSubmission( )
    {
        if ( m_submission == null )
        {
            m_submission = new FeedbackSubmission( m_eventReport.getId() );
        }
        return m_submission;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------

    public void setListener( @Nullable final FeedbackControllerListener listener )
    {
        m_listener = listener;
    }

    public void start( )
    {
        // Begins at the tree's root list; every later step is driven by the dialog callbacks
        // below.
        displayDialogForNodes( m_feedbackTree.getNodes( ) );
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // FeedbackNodesDialogFragmentListener
    //----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onFeedbackNodeSelected( @NotNull final FeedbackNodesDialogFragment dialogFragment, final int index )
    {
        // index is a position in the prompts array built from m_currentNodes, so it maps straight
        // back to the list from the latest displayDialogForNodes; choosing the second prompt
        // selects m_currentNodes.get(1).
        FeedbackTreeNode selectedNode = m_currentNodes.get( index );
        List<FeedbackTreeNode> childNodes = selectedNode.getChildNodes( );

        // Keep track of the response
        this.getSubmission().setResponseId( selectedNode.getId() );

        // Continue down the current branch or submit response?
        if ( childNodes != null && childNodes.size( ) > 0 )
        {
            // Each level overwrites the response id, so only the last node chosen is kept; a null
            // or empty child list counts as a leaf.
            displayDialogForNodes( childNodes );
        }
        else
        {
            // A leaf that allows user text waits for the text or audio dialog before saving.
            if (selectedNode.getAllowUserText())
            {
                showTextEntryDialog();
            }
            else
            {
                // Last step in process, submit response
                submitEventFeedback( );
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // FeedbackTextEntryDialogFragmentListener
    //----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onFeedbackTextEntrySubmit( @NotNull final FeedbackTextEntryDialogFragment dialogFragment, @NotNull final String feedbackText )
    {
        // Keep track of the free text response
        this.getSubmission().setUserFreeText(feedbackText);
        // Last step in process, submit response
        submitEventFeedback( );
    }

    /**
     * Cancelling text entry ends the flow without saving; the node id already stored stays on the
     * submission.
     */
    @Override
    public void onFeedbackTextEntryCancel( @NotNull final FeedbackTextEntryDialogFragment dialogFragment )
    {
        if ( m_listener != null )
        {
            m_listener.onFeedbackControllerCancel( this );
        }
    }

    /**
     * The text dialog is dismissed before the recorder opens under the same tag; typed text is not
     * kept, because setUserFreeText runs only on submit.
     */
    @Override
    public void onFeedbackTextEntryAudioButtonClick( @NotNull final FeedbackTextEntryDialogFragment dialogFragment )
    {
        // Close the free text dialog
        dialogFragment.dismiss();

        // Show the audio recorder dialog
        FeedbackAudioRecorderDialogFragment audioRecorderDialogFragment = FeedbackAudioRecorderDialogFragment.newInstance();
        audioRecorderDialogFragment.show( getChildFragmentManager( ), DIALOG_FRAGMENT_TAG );
        audioRecorderDialogFragment.setListener( this );
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // FeedbackAudioRecorderDialogFragmentListener
    //----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onFeedbackAudioRecorderDialogFragmentSubmit( @NotNull final FeedbackAudioRecorderDialogFragment dialogFragment )
    {
        // Close the audio recorder dialog
        dialogFragment.dismiss();

        // Keep track of the audio response
        this.getSubmission().setAudioFilePath( dialogFragment.getRecordingFilePath());

        // Last step in process, submit response
        submitEventFeedback( );
    }

    /**
     * Unlike the text cancel, this dismisses the dialog itself before telling the listener.
     */
    @Override
    public void onFeedbackAudioRecorderDialogFragmentCancel( @NotNull final FeedbackAudioRecorderDialogFragment dialogFragment )
    {
        dialogFragment.dismiss();
        if ( m_listener != null )
        {
            m_listener.onFeedbackControllerCancel( this );
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------

    private void displayDialogForNodes( @NotNull final List<FeedbackTreeNode> nodes )
    {
        // Stored before the dialog shows so that onFeedbackNodeSelected can resolve the chosen
        // index against this list.
        m_currentNodes = nodes;

        final int size = nodes.size( );
        // Prompts line up with nodes by position; an empty list gives a dialog with no choices.
        final String[] prompts = new String[size];
        for ( int i = 0; i < size; i++ )
        {
            prompts[i] = nodes.get( i ).getPrompt( );
        }

        final FeedbackNodesDialogFragment dialogFragment = FeedbackNodesDialogFragment.newInstance( prompts );
        dialogFragment.show( getChildFragmentManager( ), DIALOG_FRAGMENT_TAG );
        dialogFragment.setListener( this );
    }

    private void submitEventFeedback( )
    {
        // The same context is used for the save and later for the toast in the save callback.
        final Context context = getActivity( );
        getSubmission( ).save( context, new Saveable.SaveableListener( )
        {
            @Override
            public void onSave( @NotNull final Saveable saveable, @NotNull final ApiResponseWrapper results )
            {
                final boolean success = results.wasRequestSuccessful( );

                // Success or failure shows as a short centred toast, and the listener then gets
                // the same success flag.
                final int toastMsgId = success ? R.string.feedback_submitted_msg : R.string.feedback_submit_failed_msg;
                final Toast toast = Toast.makeText( context, toastMsgId, Toast.LENGTH_SHORT );
                toast.setGravity( Gravity.CENTER, 0, 0 );
                toast.show( );

                if ( m_listener != null )
                {
                    m_listener.onFeedbackControllerSubmission( FeedbackControllerFragment.this, success );
                }
            }
        } );
    }

    private void showTextEntryDialog()
    {
        // A null description header becomes an empty string, so the dialog always gets a string.
        final String descriptionHeader = m_eventReport.getDescriptionHeader( );
        final FeedbackTextEntryDialogFragment dialogFragment =
                FeedbackTextEntryDialogFragment.newInstance( descriptionHeader == null ? "" : descriptionHeader );
        dialogFragment.show( getChildFragmentManager( ), DIALOG_FRAGMENT_TAG );
        dialogFragment.setListener( this );
    }
}
