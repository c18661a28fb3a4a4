package e0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A span that forwards its click to an accessibility action on a target.
 */
public final class AccessibilityClickableSpanCompat extends ClickableSpan {

	private final int spanId;
	private final AccessibilityNodeInfoCompat target;
	private final int actionId;

	/**
	 * Constructs a new instance with the given {@code spanId}.
	 *
	 * @param spanId the identifier of the original span
	 * @param target the target that performs the action
	 * @param actionId the action identifier to perform
	 */
	public AccessibilityClickableSpanCompat(int spanId, AccessibilityNodeInfoCompat target, int actionId) {
		this.spanId = spanId;
		this.target = target;
		this.actionId = actionId;
	}

	@Override
	public void onClick(View widget) {
		Bundle args = new Bundle();
		// The original span's id goes into the action arguments under this key. The clicked view
		// itself is not passed on.
		args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);

		target.performAction(actionId, args);
	}

}
