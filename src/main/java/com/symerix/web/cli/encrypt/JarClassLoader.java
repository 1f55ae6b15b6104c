package com.symerix.web.cli.encrypt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class loader that starts a program of the runnable jar: the class is loaded through this loader,
 * which delegates to the loader of the jar.
 */
public class JarClassLoader extends ClassLoader {

    public JarClassLoader() {
        super(JarClassLoader.class.getClassLoader());
    }

    /**
     * Loads the class and runs its public static main with the arguments; what main throws reaches
     * the caller.
     */
    public void invokeMain(final String className, final String[] args) throws Throwable {
        final Class<?> mainClass = loadClass(className);
        final Method main = mainClass.getMethod("main", String[].class);
        if (!Modifier.isStatic(main.getModifiers())) {
            throw new NoSuchMethodException("The main method of " + className + " is not static");
        }
        try {
            main.invoke(null, (Object) args);
        } catch (final InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
