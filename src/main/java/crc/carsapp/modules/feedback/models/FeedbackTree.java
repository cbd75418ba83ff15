/*
 * Holds the feedback question tree for one situation, fetched from the event feedback API and
 * handed between Android components as a Parcelable. processJSONResponse copies the id and node
 * list from the parsed FeedbackTree into this instance. writeToParcel and the private Parcel
 * constructor carry the same two fields through a single Bundle, and each FeedbackTreeNode parcels
 * its own children.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.carsapp.R;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class FeedbackTree extends Fetchable implements Parcelable {

    /**
     * Android uses this to rebuild trees from a Parcel; it delegates to the private constructor,
     * which reads the Bundle that writeToParcel wrote.
     */
    public static final Parcelable.Creator<FeedbackTree> CREATOR = new Parcelable.Creator<FeedbackTree>() {
        public FeedbackTree createFromParcel(@NotNull Parcel p) {
            return new FeedbackTree(p);
        }

        public FeedbackTree[] newArray(int size) {
            return new FeedbackTree[size];
        }
    };

    private static final String FEEDBACK_TREE_ID_KEY = "id";
    private static final String FEEDBACK_TREE_NODES_KEY = "nodes";

    @NotNull
    private String m_id = "";

    @NotNull
    private ArrayList<FeedbackTreeNode> m_nodes = new ArrayList<>(0);

    public FeedbackTree() { }

    public FeedbackTree(@NotNull String id) {
        m_id = id;
    }

    private FeedbackTree(@NotNull Parcel in) {
        // The class loader lets the Bundle recreate the nested FeedbackTreeNode objects; the keys
        // must match those used in writeToParcel.
        Bundle bundle = in.readBundle(FeedbackTree.class.getClassLoader());

        m_id = bundle.getString(FEEDBACK_TREE_ID_KEY, "");
        m_nodes = bundle.getParcelableArrayList(FEEDBACK_TREE_NODES_KEY);
    }

    public @NotNull String getId() {
        return m_id;
    }

    public void setId(@NotNull String id) {
        m_id = id;
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this tree.
     */
    public @NotNull ArrayList<FeedbackTreeNode> getNodes() {
        return m_nodes;
    }

    public void setNodes(ArrayList<FeedbackTreeNode> nodes) {
        m_nodes = nodes;
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.eventfeedback_api_base) + "/eventReports/" + Uri.encode(m_id) + "/feedbackTree";
    }

    @Override
    public void fetch(@NotNull Context context) {
        fetch(context, FeedbackTree.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String,String> httpHeaders) {
        fetch(context, FeedbackTree.class, httpHeaders, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper result) {
        Object firstResult = result.getFirstInstance();

		// bring the data into this object if it successfully came back from the server
		if (firstResult != null && firstResult instanceof FeedbackTree) {

			FeedbackTree feedbackTree = (FeedbackTree)firstResult;

			m_id = feedbackTree.getId();
			m_nodes = feedbackTree.getNodes();
		}

        return null;
    }

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		Bundle bundle = new Bundle(2);
		bundle.putString(FEEDBACK_TREE_ID_KEY, m_id);
		bundle.putParcelableArrayList(FEEDBACK_TREE_NODES_KEY, m_nodes);

		dest.writeBundle(bundle);
	}
}
