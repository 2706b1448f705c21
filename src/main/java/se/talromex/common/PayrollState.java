package se.talromex.common;

/**
 * SAVING and DELETING are in progress, and FINISHED or ERROR ends either one.
 */
public enum PayrollState {
	SAVING, // Saving to integration
	DELETING,
	FINISHED, // Final state if all has been saved or deleted.
	ERROR // Send on failure to save all or delete all report items.
}
