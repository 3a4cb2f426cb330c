/*
 * Decides whether the SDK package's classes changed since the first check on this device. It
 * hashes sorted lists of class.method and class.field names. The first call stores the Base64
 * SHA-256 digest in shared preferences and reports untampered, and later calls compare against it.
 * Any exception during scanning or hashing is reported as tampered.
 */
package com.privador.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class TamperingDetector {
  private static final String tag = "bl";

  private final Logger logger = new Logger(TamperingDetector.class);

  private String joinStrings(List<String> strings) {
    StringBuilder joinedStrings = new StringBuilder();
    for (String str : strings) {
      joinedStrings.append(str);
    }
    return joinedStrings.toString();
  }

  private List<String> collectMethodSignatures(Set<String> classNames, ClassLoader cl) throws ClassNotFoundException {
    List<String> methodSignatures = new ArrayList<>();

    for (final String className : classNames) {
      final Class<?> clazz = cl.loadClass(className);
      for (Method method : clazz.getDeclaredMethods()) {
        // Only the method name is recorded, so overloads add one identical entry each, and names
        // starting with access$ never change the digest.
        if (!method.getName().startsWith("access$")) {
          methodSignatures.add(String.format("%s.%s", clazz.getName(), method.getName()));
        }
      }
    }

    return methodSignatures;
  }

  private byte[] sha256(String text) throws NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.reset();
    return md.digest(text.getBytes());
  }

  private List<String> collectFieldSignatures(Set<String> classNames, ClassLoader cl) throws ClassNotFoundException {
    List<String> fieldSignatures = new ArrayList<String>();

    for (final String className : classNames) {
      final Class<?> clazz = cl.loadClass(className);

      // Skip R$XXX resource classes.
      if (clazz.getName().contains(".R$")) continue;

      for (Field field : clazz.getDeclaredFields()) {
        // Fields whose names contain this$ are left out of the digest.
        if (!field.getName().contains("this$")) {
          fieldSignatures.add(String.format("%s.%s", clazz.getName(), field.getName()));
        }
      }
    }
    return fieldSignatures;
  }

  boolean isTampered(Context context) {
    // Generate the "signature" of the app classes and methods
    String digest;
    try {
      final ClassScanner classScanner = new ClassScanner();
      final Set<String> classNames = classScanner.getClassNames(context, TamperingDetector.class.getPackage().getName());
      // Remove "tampering" exempted class from classNames
      classNames.remove(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? LollipopExemptClass.class.getCanonicalName() : LegacyExemptClass.class.getCanonicalName());

      // A listed name this loader cannot load throws ClassNotFoundException, which ends in a
      // tampered result.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      List<String> methodSignatures = collectMethodSignatures(classNames, cl);
      // Sorting makes the digest independent of the order in which the scanner returns classes and
      // reflection returns members.
      Collections.sort(methodSignatures);

      List<String> fieldSignatures = collectFieldSignatures(classNames, cl);
      Collections.sort(fieldSignatures);

      // Method names then field names, concatenated without separators, are hashed and then
      // Base64-encoded for storage.
      digest = Base64Util.encode(sha256(joinStrings(methodSignatures) + joinStrings(fieldSignatures)));

      SharedPreferences sharedPreferences = context.getSharedPreferences(
          PrivaDor2ServiceImpl.class.getName(), Context.MODE_PRIVATE);
      final String savedDigest = sharedPreferences.getString("tamperingDetectionResult", null);
      if (savedDigest == null) {
        // apply writes asynchronously, and this first run trusts whatever classes are present now.
        sharedPreferences.edit().putString("tamperingDetectionResult", digest).apply();
        return false;
      }
      return !digest.equals(savedDigest);

    } catch (Exception e) {
      logger.warn("Can not make tampering checks. In this case tampered status considered as 'tampered'", e);
    }
    // Reached only when an exception was caught above.
    return true;
  }
}
