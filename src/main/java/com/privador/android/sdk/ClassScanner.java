package com.privador.android.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexFile;

/**
 * Lists the classes of one package (not its sub-packages): from the app's dex file on a device, and from the
 * class loader's folders or jars where the classes are class files (as on a JVM).
 */
final class ClassScanner {

    /**
     * Returns the names of the package's classes, in a set the caller may change.
     */
    @SuppressWarnings("deprecation")
    Set<String> getClassNames(Context context, String pkgName) throws IOException, URISyntaxException {
        Set<String> names = new HashSet<>();
        ClassLoader loader = ClassScanner.class.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            DexFile dexFile = new DexFile(context.getPackageCodePath());
            try {
                Enumeration<String> entries = dexFile.entries();
                while (entries.hasMoreElements()) {
                    addIfInPackage(names, entries.nextElement(), pkgName);
                }
            } finally {
                dexFile.close();
            }
            return names;
        }
        Enumeration<URL> urls = loader.getResources(pkgName.replace('.', '/'));
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    addClassFile(names, entries.nextElement().getName(), pkgName);
                }
            } else {
                for (File file : new File(url.toURI()).listFiles()) {
                    addClassFile(names, pkgName.replace('.', '/') + "/" + file.getName(), pkgName);
                }
            }
        }
        return names;
    }

    private void addClassFile(Set<String> names, String path, String pkgName) {
        if (path.endsWith(".class")) {
            addIfInPackage(names, path.substring(0, path.length() - ".class".length()).replace('/', '.'), pkgName);
        }
    }

    private void addIfInPackage(Set<String> names, String className, String pkgName) {
        if (className.startsWith(pkgName + ".") && className.indexOf('.', pkgName.length() + 1) < 0) {
            names.add(className);
        }
    }
}
