package com.selvara.csoec.ui;

import java.util.ArrayList;

/**
 * Common interface used by fragments in the items list feature and the favorites list
 */
public interface OnItemSelectedListener {

    /**
     * Receives the chosen item's UUID and class name plus the list of ids it belongs to.
     * HomeActivity forwards all three to the details screen.
     */
    public void onItemSelected(String itemUUId, String itemClassName, ArrayList<String> itemList);

}
