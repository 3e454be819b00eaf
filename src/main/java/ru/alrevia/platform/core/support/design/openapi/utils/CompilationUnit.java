/*
 * Represents one Java source file as a compilation unit for the Eclipse JDT compiler, deriving the
 * reported file name, package and type name from a path and a dotted class name. The static build
 * method derives that class name from where the file sits under a source root, and passes the same
 * root as the part to cut from the reported file name. The source text is read from disk each time
 * getContents is called.
 */
package ru.alrevia.platform.core.support.design.openapi.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.StringTokenizer;

import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompilationUnit implements ICompilationUnit {

    public static final int BUFFER_SIZE = 8192;
    private final String className;
    private final String sourceFile;
    private final String ignoredPart;
    private static final Logger log = LoggerFactory.getLogger(CompilationUnit.class);

    public CompilationUnit(String sourceFile, String className, String ignoredPart) {
        this.className = className;
        this.sourceFile = sourceFile;
        this.ignoredPart = ignoredPart;
    }

    @Override
    public char[] getFileName() {
        // path relative to the ignored part, if present
        int i = sourceFile.indexOf(ignoredPart);
        String result = sourceFile;
        if (i >= 0) {
            result = result.substring(i + ignoredPart.length());
        }

        return result.toCharArray();
    }

    @Override
    public char[] getContents() {
        // Stays null if opening or reading fails, so a failed read is only logged and the caller
        // receives null.
        char[] result = null;
        try (FileInputStream is = new FileInputStream(sourceFile);
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            Reader reader = new BufferedReader(isr)) {

            char[] chars = new char[BUFFER_SIZE];
            StringBuilder source = new StringBuilder();
            int count;
            // read returns -1 at end of stream, which ends the loop; each chunk holds up to
            // BUFFER_SIZE chars, decoded as UTF-8.
            while ((count = reader.read(chars, 0, chars.length)) > 0) {
                source.append(chars, 0, count);
            }
            result = new char[source.length()];
            source.getChars(0, result.length, result, 0);
        } catch (IOException e) {
            log.error("Failed to get source file {} contents", sourceFile, e);
        }
        return result;
    }

    @Override
    public char[] getMainTypeName() {
        int dot = className.lastIndexOf('.');
        // For "a.b.C" this returns "C"; a name without a dot, or whose only dot is at index 0, is
        // returned whole.
        if (dot > 0) {
            return className.substring(dot + 1).toCharArray();
        }
        return className.toCharArray();
    }

    @Override
    public char[][] getPackageName() {
        // all tokens except the last one, which is the class name
        StringTokenizer st = new StringTokenizer(className, ".");
        // For "a.b.C" there are 3 tokens, so the result is {"a","b"}; a name with no dot gives an
        // empty array.
        char[][] result = new char[st.countTokens() - 1][];
        for (int i = 0; i < result.length; i++) {
            final String token = st.nextToken();
            result[i] = token.toCharArray();
        }
        return result;
    }

    public static ICompilationUnit build(Path fullPath, String containingDir) {
        Path name = fullPath.getFileName();
        String directory = fullPath.toString();
        // Returns null when containingDir is not part of the path.
        int i = directory.indexOf(containingDir);
        if (i != -1) {
            // For "/proj/src/main/java/a/b/C.java" with containingDir "/src/main/java/", this
            // yields "a/b/"; backslashes become slashes so Windows paths map the same way.
            String packageDir = directory
                    .substring(i + containingDir.length())
                    .replace(name.toString(), "")
                    .replace('\\', '/');
            String className = name.toString().replaceAll(".java$", "");

            // Appending then stripping slashes makes a root without a trailing slash work too:
            // "/a/b" becomes "a/b/", which turns into the prefix "a.b.".
            if (!packageDir.endsWith("/")) {
                packageDir = packageDir + "/";
            }
            if (packageDir.startsWith("/")) {
                packageDir = packageDir.substring(1);
            }

            return new CompilationUnit(fullPath.toString(), packageDir.replaceAll("/", ".") + className, containingDir);
        }
        return null;
    }
}
