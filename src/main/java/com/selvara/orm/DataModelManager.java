/*
 * Builds a DataModel by name for an Android Context and caches it, so later requests for the same
 * Context and name reuse it. On a miss, getDataModel reads the raw resource "<name>_orm" as a
 * Properties file, takes its authority and comma-separated packages, and calls traversePackage per
 * package. traversePackage scans the app's dex for ManagedObject subclasses whose DataModelMarker
 * name matches, and each one is registered on the new model before registerDataModel caches it.
 * Hit and miss counters are updated on every call and reported by stats().
 */
package com.selvara.orm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.models.ManagedObject;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class DataModelManager
{
    private static final String ORM_PROPERTY_FILE_AUTHORITY_KEYNAME = "authority";
    private static final String ORM_PROPERTY_FILE_PACKAGES_KEYNAME = "packages";
    private static final String ORM_PROPERTY_FILE_SUFFIX = "_orm";

    /**
     * Each thread gets its own manager, so the cache and counters are never shared: two threads
     * asking for the same model each build and cache their own copy.
     */
    private static ThreadLocal<DataModelManager> THREAD_LOCAL = new ThreadLocal<DataModelManager>()
    {
        @Override
        protected DataModelManager initialValue()
        {
            return new DataModelManager();
        }
    };

    private int dataModelCacheHit = 0;
    private int dataModelCacheMiss = 0;

    /**
     * The outer WeakHashMap holds Contexts weakly, so a Context's models can be collected with it;
     * another Context instance gets its own build.
     */
    private final Map<Context, Map<String, DataModel>> contextToDataModels = new WeakHashMap<Context, Map<String, DataModel>>();

    public static DataModelManager getInstance()
    {
        return THREAD_LOCAL.get();
    }

    public DataModel getDataModel(final String dataModelName, final Context context) {
        DataModel dataModel = null;

        // Find the datamodel inside cache
        final Map<String, DataModel> nameToDataModel = this.contextToDataModels.get(context);
        if (nameToDataModel != null) {
            dataModel = nameToDataModel.get(dataModelName);
        }

        if (dataModel == null) {
            // DataModel cache MISS, need to build it from the raw orm property file
            this.dataModelCacheMiss++;

            // For name "main" this looks up raw resource "main_orm"; getIdentifier returns 0 when
            // absent, and openRawResource then throws Resources.NotFoundException, which is not
            // wrapped here.
            final int propertyFileId = context.getResources().getIdentifier(dataModelName + ORM_PROPERTY_FILE_SUFFIX, "raw", context.getPackageName());

            final InputStream inputStream = context.getResources().openRawResource(propertyFileId);
            final Properties propertiesFile = new Properties();

            try {
                propertiesFile.load(inputStream);
                inputStream.close();
            } catch (final Exception e) {
                throw new RuntimeException("Can't load orm file, bailing out", e);
            }

            final String authority = propertiesFile.getProperty(ORM_PROPERTY_FILE_AUTHORITY_KEYNAME);

            // Entries are split on commas and trimmed later, so "a.b, c.d" gives "a.b" and "c.d";
            // a missing key yields one empty name, whose prefix test in traversePackage matches
            // every class in the dex.
            final String[] packages = propertiesFile.getProperty(ORM_PROPERTY_FILE_PACKAGES_KEYNAME, "").split("\\,");

            dataModel = new DataModel(authority);

            for (final String packageName : packages) {
                try {
                    // The first package that fails aborts the whole build, and nothing is cached,
                    // so the next call starts over.
                    final List<Class<? extends ManagedObject>> classes = traversePackage(dataModelName, context, packageName.trim());
                    for (final Class<? extends ManagedObject> classInPackage : classes) {
                        dataModel.register(classInPackage);
                    }
                }
                catch (final PackageManager.NameNotFoundException e) {
                    throw new RuntimeException("Model package (" + packageName.trim()
                            + ") not found for " + dataModelName
                            + ", please check your orm.properties file ", e);
                }
                catch (final Exception e) {
                    // Also catches failures thrown by register, such as introspection errors, not
                    // just class-loading ones.
                    throw new RuntimeException("Can't load a model package (" + packageName.trim() + "), bailing out", e);
                }
            }

            // Register the datamodel in order to avoid it's re-construction
            registerDataModel(context, dataModelName, dataModel);
        } else {
            // DataModel cache HIT, return it
            this.dataModelCacheHit++;
        }

        return dataModel;
    }

    /**
     * Creates the per-Context name map on first use; a second model for the same Context is added
     * to that map.
     */
    private void registerDataModel(final Context context, final String dataModelName, final DataModel dataModel) {
        Map<String, DataModel> nameToDataModel = contextToDataModels.get(context);

        if (nameToDataModel == null) {
            nameToDataModel = new HashMap<String, DataModel>();
            contextToDataModels.put(context, nameToDataModel);
        }

        nameToDataModel.put(dataModelName, dataModel);
    }

    private List<Class<? extends ManagedObject>> traversePackage(final String dataModelName, final Context context, final String packageName)
            throws IOException, URISyntaxException, ClassNotFoundException, PackageManager.NameNotFoundException {
        // sourceDir is the installed APK path; the same file is opened as a DexFile to list class
        // names and given to the class loaders.
        final String apkName = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        final DexFile dexFile = new DexFile(apkName);

        final PathClassLoader pathLoader = new PathClassLoader(apkName, context.getApplicationContext().getClassLoader());

        final DexClassLoader classLoader = new DexClassLoader(apkName,
                new ContextWrapper(context).getCacheDir()
                .getAbsolutePath(), null, pathLoader);

        final List<Class<? extends ManagedObject>> classes = new ArrayList<Class<? extends ManagedObject>>();

        final Enumeration<String> entries = dexFile.entries();
        while (entries.hasMoreElements()) {
            final String entry = entries.nextElement();
            // A plain string prefix test, so package "com.app.model" also accepts classes from
            // "com.app.models".
            if (!entry.startsWith(packageName)) {
                continue;
            }

            final Class<?> entryClass = classLoader.loadClass(entry);

            // Classes that are not ManagedObject subtypes are skipped before their annotations are
            // read.
            if (entryClass == null || !ManagedObject.class.isAssignableFrom(entryClass)) {
                continue;
            }

            // This class is a ManagedObject, let's check if it has the @DataModelMarker!
            for (final Annotation annotation : entryClass.getAnnotations()) {
                if (annotation instanceof DataModelMarker) {
                    final DataModelMarker dataModelMarker = (DataModelMarker) annotation;

                    // Compared ignoring case, so a marker named "Main" matches model "main";
                    // classes marked for other models are skipped, letting one package serve
                    // several models.
                    if (dataModelMarker.name() != null && dataModelMarker.name().equalsIgnoreCase(dataModelName)) {
                        @SuppressWarnings("unchecked")
                        final Class<? extends ManagedObject> modelClass = (Class<? extends ManagedObject>) entryClass;
                        classes.add(modelClass);
                    }
                }
            }
        }
        dexFile.close();

        return classes;
    }

    public String stats() {
        int dataModelCacheRequests = dataModelCacheHit + dataModelCacheMiss;
        float ratio = 0.0f;

        if (dataModelCacheRequests > 0) {
            // With 3 hits and 1 miss there are 4 requests and the ratio is 0.75, printed as "75.00
            // %"; with no requests the ratio stays 0 and the division is avoided.
            ratio = ((float)dataModelCacheHit / (float)dataModelCacheRequests);
        }

        // Locale.ENGLISH keeps the decimal separator a dot on every device.
        return String.format(Locale.ENGLISH, "DataModelManager: %d cache requests, %.2f %% cache hit ratio", dataModelCacheRequests, 100 * ratio);
    }
}
