/*
 * Stand-in for the host's part of dalvik.system.DexFile, which has no native class list under
 * Robolectric: a shadow whose class list is the classes the build compiled into the app, as a dex
 * file lists the APK's. Registered for every run in robolectric.properties.
 */
package com.selvara.stubs;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Implements(value = DexFile.class, isInAndroidSdk = false)
public class DexFileClassList extends ShadowDexFile {
    private static final String APP_CLASS = "com/selvara/csoec/CsoecApplication.class";

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        URL url = DexFileClassList.class.getClassLoader().getResource(APP_CLASS);
        if (url == null || !"file".equals(url.getProtocol())) {
            return new String[0];
        }
        String path = new File(url.getPath()).getAbsolutePath();
        File root = new File(path.substring(0, path.length() - APP_CLASS.length()));
        List<String> names = new ArrayList<String>();
        collect(root, "", names);
        return names.toArray(new String[0]);
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + ".", names);
            } else if (file.getName().endsWith(".class")) {
                names.add(prefix + file.getName().substring(0, file.getName().length() - ".class".length()));
            }
        }
    }
}
