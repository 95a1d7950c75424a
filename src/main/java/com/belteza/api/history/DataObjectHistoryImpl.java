package com.belteza.api.history;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.helpers.LayoutHelper;

/**
 * Holds a snapshot of a DataObject taken at construction; process() writes the snapshot back and
 * returns a fresh snapshot of the state it replaced.
 */
public class DataObjectHistoryImpl implements ObjectHistoryInterface {
	//Instance variables
	/**
	 * The entire object record changed
	 */
	private final DataObject object;
	/**
	 * The changed properties
	 */
	private final DBNode node;

	//Constructor
	/**
	 * Constructor
	 * 
	 * @param object the DataObject instance that will be changed
	 */
	public DataObjectHistoryImpl(DataObject object) {
		this.object = object;
		this.node = object.toDBNode();
	}

	//Runtime functions
	@Override
	public void cleanup() {
	}
	
	@Override
	public ObjectHistoryInterface process() {
		// The current state must be captured before fromDBNode overwrites it, or the reverse
		// operation would hold the restored state.
		DataObjectHistoryImpl result = new DataObjectHistoryImpl(object);
		boolean before = object.getNotifySelectedPeers();
		
		try {
			// Tracking and peer notification are off while restoring so the restore itself is not
			// recorded as a new history step or broadcast to peers.
			object.enableHistoryTracking(false);
			object.setNotifySelectedPeers(false);
			object.fromDBNode(node);
		} finally {
			// Peer notification and tracking come back, and the processing flag that
			// HistoryTracker.process sets before calling this is cleared, even when the restore
			// throws.
			object.setNotifySelectedPeers(before);
			object.enableHistoryTracking(true);
			LayoutHelper.setProcessing(false, "");
		}
		
		return result;
	}

	@Override
	public Object getRawObject() {
		return object;
	}
}
