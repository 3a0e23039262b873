package com.api.applications.boxer.ui.components.userdefined;

import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.components.ComboBoxItem;
import com.api.ui.components.ComboBoxItemModel;

import java.util.List;

/**
 * Items follow the scanner's excitation filter list in its order. The list is read once here, and
 * the model does not track later changes.
 */
public class ExFilterComboBoxModel extends ComboBoxItemModel {


	/**
	 * Constructor
	 * 
	 * Fill the model with Excitation Filters. The list of Excitation Filter is
	 * retrieved from the scanner
	 */
	public ExFilterComboBoxModel() {

		final ICScanner scanner = ICScanner.getSharedInstance();
		final List<String> exFilterList = scanner.getExFilterNameList();

		// Populate comboBox
		for (final String filterName : exFilterList) {
			this.addElement(new ComboBoxItem(filterName, true));
		}

	}
	

}
