/*
 * Lists a package's classes by asking the context class loader for every resource at the package
 * path. It reads directory and jar URLs, skips any other protocol, and loads each class without
 * running its static initialiser. tryAccessMethods calls an object's public instance methods
 * reflectively, passes a single parameter the zero value from defaultValue, and ignores any
 * exception a call throws.
 */
package kd.fi.v2.fah.formplugin.admin.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path and exercises an object's public methods.
 */
public class ClassHelper {

    /** The top-level and nested classes of the package (not of its sub-packages). */
    public static Set<Class<?>> getClzFromPkg(String packageName) throws IOException, ClassNotFoundException {
        Set<Class<?>> classes = new LinkedHashSet<>();
        String path = packageName.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                // The URL path is percent-decoded so a directory with spaces in its name is found.
                // listFiles gives null when the path is not a directory, and the loop treats that
                // as no files.
                File[] files = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    // Only direct files count, so sub-package directories are not entered. Nested
                    // classes appear as Outer$Inner.class files and are included.
                    if (file.isFile() && file.getName().endsWith(".class")) {
                        String name = file.getName();
                        // Drops the six-character .class suffix, e.g. Foo.class in package a.b
                        // gives a.b.Foo.
                        classes.add(Class.forName(packageName + '.' + name.substring(0, name.length() - 6), false, loader));
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // With path a/b, a/b/Foo.class passes, while a/b/c/Bar.class fails because
                        // another '/' follows the prefix.
                        if (name.startsWith(path + '/') && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                            classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                        }
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Calls each public method the object's class declares: those without parameters as they are,
     * those with one with the type's default value (null, 0, false). A method that fails is passed
     * over.
     */
    public static void tryAccessMethods(Object obj) {
        // Only methods declared on the runtime class itself are called, not inherited ones.
        for (Method method : obj.getClass().getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())
                || method.getParameterCount() > 1) {
                continue;
            }
            try {
                if (method.getParameterCount() == 0) {
                    method.invoke(obj);
                } else {
                    method.invoke(obj, defaultValue(method.getParameterTypes()[0]));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a method that cannot take the default value is passed over
            }
        }
    }

    /**
     * A primitive parameter needs a boxed value, since invoke cannot unbox null and would throw
     * IllegalArgumentException. Reference types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Only int is left here, as a parameter type cannot be void.
        return 0;
    }
}
