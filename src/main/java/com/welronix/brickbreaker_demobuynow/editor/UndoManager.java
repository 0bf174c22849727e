package com.welronix.brickbreaker_demobuynow.editor;

import java.util.Vector;

/**
 * Records the editor's undo steps. Registrations made between beginUndoGrouping and the matching
 * endUndoGrouping form one step (groups nest; only the outermost closes the step); a registration
 * outside any group is a step of its own. Each step keeps its undoables in registration order and
 * the name last given by setActionName.
 */
public class UndoManager
{
	/**
	 * One reversible change. The manager is passed in so an undo can register its own inverse.
	 */
	public interface Undoable
	{
		public void undo(UndoManager inManager);
	}

	private static class Step
	{
		Vector undoables = new Vector();
		String actionName;
	}

	/**
	 * Closed steps, oldest first.
	 */
	private Vector steps = new Vector();
	private Step openStep;
	private int groupDepth;

	public void beginUndoGrouping()
	{
		if (groupDepth++ == 0)
			openStep = new Step();
	}

	/**
	 * A group that registered nothing leaves no step behind.
	 */
	public void endUndoGrouping()
	{
		if (groupDepth > 0 && --groupDepth == 0)
		{
			if (!openStep.undoables.isEmpty())
				steps.addElement(openStep);
			openStep = null;
		}
	}

	public void registerUndo(Undoable undoable)
	{
		if (openStep != null)
			openStep.undoables.addElement(undoable);
		else
		{
			Step step = new Step();
			step.undoables.addElement(undoable);
			steps.addElement(step);
		}
	}

	/**
	 * Names the open group, or else the last closed step.
	 */
	public void setActionName(String name)
	{
		if (openStep != null)
			openStep.actionName = name;
		else if (!steps.isEmpty())
			((Step) steps.lastElement()).actionName = name;
	}
}
