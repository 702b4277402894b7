/*
 * Gives the SQLite content provider its "csoec" data model from DataModelManager, names the
 * database file after the runtime class's simple name, and fixes the schema version at 1.
 */
package com.selvara.csoec.model;

import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.sqlite.AtomicSQLiteContentProvider;

public class CsoecProvider extends AtomicSQLiteContentProvider {

    @Override
    protected DataModel getDataModel() {
        return DataModelManager.getInstance().getDataModel("csoec", getContext());
    }

    @Override
    protected String getDatabaseFileName() {
        return getClass().getSimpleName();
    }

    @Override
    protected int getDatabaseVersion() {
        return 1;
    }
}
