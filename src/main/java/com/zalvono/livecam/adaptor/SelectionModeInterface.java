/*
 * Callbacks for toggling select-all and reporting selection mode on or off.
 */
package com.zalvono.livecam.adaptor;

public interface SelectionModeInterface {
	void toggleSelectAll();
	void onSelectionModeChanged(boolean isOn);
}
