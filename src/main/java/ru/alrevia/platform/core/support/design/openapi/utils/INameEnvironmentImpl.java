package ru.alrevia.platform.core.support.design.openapi.utils;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFormatException;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ECJ name environment over a class loader: referenced types are read as .class resources of the
 * loader; a lower-case name that no .class resource stands for is taken as a package.
 */
public class INameEnvironmentImpl implements INameEnvironment {

    private static final Logger log = LoggerFactory.getLogger(INameEnvironmentImpl.class);

    private final ClassLoader classLoader;

    public INameEnvironmentImpl(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public NameEnvironmentAnswer findType(char[][] compoundTypeName) {
        return findType(CharOperation.toString(compoundTypeName));
    }

    @Override
    public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName) {
        return findType(CharOperation.toString(CharOperation.arrayConcat(packageName, typeName)));
    }

    private NameEnvironmentAnswer findType(String className) {
        try (InputStream in = classLoader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                return null;
            }
            ClassFileReader reader = new ClassFileReader(in.readAllBytes(), className.toCharArray(), true);
            return new NameEnvironmentAnswer(reader, null);
        } catch (IOException | ClassFormatException e) {
            log.debug("Type " + className + " not readable", e);
            return null;
        }
    }

    @Override
    public boolean isPackage(char[][] parentPackageName, char[] packageName) {
        String name = CharOperation.toString(CharOperation.arrayConcat(parentPackageName == null ? CharOperation.NO_CHAR_CHAR : parentPackageName, packageName));
        // the sources being compiled are unknown here: by convention a type's name starts with an upper-case letter
        return !Character.isUpperCase(packageName[0]) && classLoader.getResource(name.replace('.', '/') + ".class") == null;
    }

    @Override
    public void cleanup() {
    }
}
