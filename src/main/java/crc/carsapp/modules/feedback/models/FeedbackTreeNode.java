/*
 * One node of a feedback tree: an id, the prompt shown for it, an optional list of child nodes and
 * a flag for whether free text is allowed. Parceling stores all four fields in one Bundle, and the
 * child list is written with putParcelableArrayList, so a whole subtree is parceled recursively
 * through this CREATOR.
 */
package crc.carsapp.modules.feedback.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedbackTreeNode implements Parcelable {
	public static final Parcelable.Creator<FeedbackTreeNode> CREATOR = new Parcelable.Creator<FeedbackTreeNode>() {
		public FeedbackTreeNode createFromParcel(@NotNull Parcel p) {
			return new FeedbackTreeNode(p);
		}

		public FeedbackTreeNode[] newArray(int size) {
			return new FeedbackTreeNode[size];
		}
	};

	private static final String FEEDBACK_TREE_NODE_ID_KEY = "id";
	private static final String FEEDBACK_TREE_NODE_PROMPT_KEY = "prompt";
	private static final String FEEDBACK_TREE_NODE_CHILD_NODES_KEY = "childNodes";
	private static final String FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY = "allowFreeText";

	@NotNull
	private String m_id = "";

	@NotNull
	private String m_prompt = "";

	/**
	 * Null is kept as is through parceling; the node then has no children.
	 */
	@Nullable
	private ArrayList<FeedbackTreeNode> m_childNodes;

	private boolean m_allowFreeText;

	public FeedbackTreeNode() { }

	private FeedbackTreeNode(@NotNull Parcel in) {
		// The class loader is needed to rebuild the child FeedbackTreeNode list from the Bundle.
		Bundle bundle = in.readBundle(FeedbackTreeNode.class.getClassLoader());

		m_id = bundle.getString(FEEDBACK_TREE_NODE_ID_KEY, "");
		m_prompt = bundle.getString(FEEDBACK_TREE_NODE_PROMPT_KEY, "");
		m_childNodes = bundle.getParcelableArrayList(FEEDBACK_TREE_NODE_CHILD_NODES_KEY);
		// getBoolean gives false when the key is absent, so free text is off by default.
		m_allowFreeText = bundle.getBoolean(FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY);
	}

	public @NotNull String getId() {
		return m_id;
	}

	public void setId(@NotNull String id) {
		m_id = id;
	}

	public @NotNull String getPrompt() {
		return m_prompt;
	}

	public void setPrompt(@NotNull String prompt) {
		m_prompt = prompt;
	}

	public @Nullable ArrayList<FeedbackTreeNode> getChildNodes() {
		return m_childNodes;
	}

	public void setChildNodes(@Nullable ArrayList<FeedbackTreeNode> childNodes) {
		m_childNodes = childNodes;
	}

	/**
	 * Exposes m_allowFreeText under the allowUserText name, while the Bundle key stays
	 * "allowFreeText".
	 */
	public boolean getAllowUserText() {
		return m_allowFreeText;
	}

	public void setAllowUserText(boolean allowUserText) {
		m_allowFreeText = allowUserText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The capacity matches the four keys; each must be read back under the same key in the
		// Parcel constructor.
		Bundle bundle = new Bundle(4);
		bundle.putString(FEEDBACK_TREE_NODE_ID_KEY, m_id);
		bundle.putString(FEEDBACK_TREE_NODE_PROMPT_KEY, m_prompt);
		bundle.putParcelableArrayList(FEEDBACK_TREE_NODE_CHILD_NODES_KEY, m_childNodes);
		bundle.putBoolean(FEEDBACK_TREE_NODE_ALLOW_FREE_TEXT_KEY, m_allowFreeText);

		dest.writeBundle(bundle);
	}
}
