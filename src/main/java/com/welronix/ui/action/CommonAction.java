package com.welronix.ui.action;

import com.welronix.ui.Node;
import com.welronix.ui.View;

/**
 * Instant actions: each does its one change on its first update or in finish().
 */
public class CommonAction {
	/** Takes a node out of its parent. */
	public static class RemoveFromParentAction extends Action {
		private Node target;

		public RemoveFromParentAction(Node target) {
			this.target = target;
		}

		protected void step(float t) {
			target.removeFromParent();
		}

		public Action deepCopy() {
			return new RemoveFromParentAction(target);
		}
	}

	/** Turns a view's interaction on or off. */
	public static class ChangeEnabledAction extends Action {
		private View target;
		private boolean enabled;

		public ChangeEnabledAction(View target, boolean enabled) {
			this.target = target;
			this.enabled = enabled;
		}

		protected void step(float t) {
			target.setInteractionEnabled(enabled);
		}

		public Action deepCopy() {
			return new ChangeEnabledAction(target, enabled);
		}
	}
}
