package com.belteza.api.history;

/**
 * This interface provides a common mechanism for objects to be used in undo and redo tracking. It is
 * generally implemented in the internal subclass to the object the undo or redo tracking will change.
 */
public interface ObjectHistoryInterface {
	/**
	 * For undo/redo operations, process instructs the undo/redo object to assign the recorded object
	 * state to the object that will be changed. This function must also create an object that contains
	 * the objects current state so that any operation is fully reversible.
	 * 
	 * @return the opposite operations object, so the operation is fully reversible.
	 */
	public ObjectHistoryInterface process();
	
	/**
	 * Returns a reference to an object that can be used to validate that the objects owning the undo/redo
	 * record is in a valid state before applying an undo operation
	 * 
	 * @return the effected object
	 */
	public Object getRawObject();
	
	/**
	 * Removes any reference that the HistoryObject may have to the objects managed by the undo/redo
	 * tracking so that these objects can be garbage collected.
	 */
	public void cleanup();
}
