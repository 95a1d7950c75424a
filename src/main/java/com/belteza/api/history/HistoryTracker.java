package com.belteza.api.history;

import com.belteza.api.data.DataObject;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

/**
 * Global undo/redo store shared by the whole application; all stacks and listeners are static.
 */
public class HistoryTracker {
	//Static variables
	/**
	 * Undo operations
	 */
	private static final Stack<ObjectHistoryInterface> undoStack = new Stack<>();
	/**
	 * Redo operations
	 */
	private static final Stack<ObjectHistoryInterface> redoStack = new Stack<>();
	/**
	 * PropertyChangeSupport that fires component change operations
	 */
	private static final PropertyChangeSupport pcs = new PropertyChangeSupport(undoStack);

	//Runtime functions
	/**
	 * Records a new post-event object for undo tracking. The post-even is used by all undo operations that
	 * use this object.
	 * 
	 * @param object the post operation event, all undo events use this as both the mid point and the end point.
	 */
	public static synchronized void addToHistory(ObjectHistoryInterface object) {
		// Any exception is logged and swallowed, so a failing listener never reaches the caller.
		try {
			undoStack.push(object);

			//Can not undo or redo after a change is made
			redoStack.clear();

			// Old and new values differ so the event is always delivered; listeners should re-read
			// stacksHaveData rather than the values.
			pcs.firePropertyChange("State", false, true);
		} catch (Exception e) {
			LogHelper.logError(HistoryTracker.class, e.getStackTrace());
		}
	}

	/**
	 * Current object state is recorded, then undo is applied
	 */
	public static synchronized void undo() {
		// Popping undo pushes the inverse onto redo, so repeated undo and redo alternate the same
		// records.
		process(undoStack, redoStack);
		pcs.firePropertyChange("Undo", false, true);
		LayoutHelper.forceRedraw();
	}

	/**
	 * Current object state is recorded, the redo is applied
	 */
	public static synchronized void redo() {
		process(redoStack, undoStack);
		pcs.firePropertyChange("Redo", false, true);
		LayoutHelper.forceRedraw();
	}

	/**
	 * Shared functionality of undo and redo operations
	 * 
	 * @param from the history to move data from
	 * @param to the history to move data to
	 */
	private static synchronized void process(Stack<ObjectHistoryInterface> from, Stack<ObjectHistoryInterface> to) {
		try {
			// An empty stack is a no-op, but the Undo or Redo event and redraw still fire.
			if (from.isEmpty() == false) {
				LayoutHelper.setProcessing(true, "");
				ObjectHistoryInterface historyObject = from.pop();
				// The inverse goes onto the opposite stack; if process() throws, the popped record
				// is lost from both stacks.
				to.push(historyObject.process());
				((DataObject)historyObject.getRawObject()).updatePropertySheet();
			}
		} catch (Exception e) {
			// Errors are only printed, never rethrown.
			e.printStackTrace();
		}
	}

	/**
	 * Clears both the undo and redo history
	 */
	public static void clearHistoryTracker() {
		// Every record is cleaned up before the stacks are emptied so held references can be
		// released.
		for (int i = 0; i < undoStack.size(); i++) {
			undoStack.get(i).cleanup();
		}
		for (int i = 0; i < redoStack.size(); i++) {
			redoStack.get(i).cleanup();
		}
		undoStack.clear();
		redoStack.clear();
		pcs.firePropertyChange("Clear", false, true);
	}

	/**
	 * Removes a specific instance of an object from both the undo and redo history
	 * 
	 * @param object the instance to remove the undo/redo history for
	 */
	public static void removeAllInstancesFromHistory(Object object) {
		// The comparison is by reference, not equals.
		for (int i = 0; i < undoStack.size(); i++) {
			if (undoStack.get(i).getRawObject() == object) {
				undoStack.remove(i).cleanup();
				// Steps back after a removal so the element shifted into this slot is still
				// checked.
				--i;
			}
		}
		for (int i = 0; i < redoStack.size(); i++) {
			if (redoStack.get(i).getRawObject() == object) {
				redoStack.remove(i).cleanup();
				--i;
			}
		}
		pcs.firePropertyChange("Clear", false, true);
	}

	/**
	 * Removes all undo/redo history for any instance of the passed in type
	 * 
	 * @param type the type to remove
	 */
	public static void removeAllTypesFromHistory(Class type) {
		for (int i = 0; i < undoStack.size(); i++) {
			// Compares the history record's own class, not the class of the object it wraps.
			if (undoStack.get(i).getClass().equals(type)) {
				undoStack.remove(i).cleanup();
				--i;
			}
		}
		for (int i = 0; i < redoStack.size(); i++) {
			if (redoStack.get(i).getClass().equals(type)) {
				redoStack.remove(i).cleanup();
				--i;
			}
		}
		pcs.firePropertyChange("Clear", false, true);
	}

	/**
	 * Adds a PropertyChangeListener to monitor changes to the history
	 * 
	 * @param pcl the listener
	 */
	public static void addUndoStateListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}

	/**
	 * @return two flags, true if the undo (index 0) or redo (index 1) history contains data
	 */
	public static boolean[] stacksHaveData() {
		boolean[] result = new boolean[2];
		
		result[0] = !undoStack.isEmpty();
		result[1] = !redoStack.isEmpty();
		
		return result;
	}
}
