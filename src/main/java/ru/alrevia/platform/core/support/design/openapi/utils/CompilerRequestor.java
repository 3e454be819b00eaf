/*
 * Receives each compilation result from the JDT compiler and keeps error messages in one map
 * shared across all results. While that map stays empty, each result's class files are written
 * under outputDir in directories that follow the package. Once any error is present, later results
 * only log the whole map, so callers read getProblemList after compiling to see what failed.
 */
package ru.alrevia.platform.core.support.design.openapi.utils;

import com.google.common.base.Joiner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects error messages per file, failed class-file writes included, and writes a result's
 * class files only if no error was recorded before it.
 */
public class CompilerRequestor implements ICompilerRequestor {

    private static final Logger log = LoggerFactory.getLogger(CompilerRequestor.class);
    /**
     * Keyed by originating source file name, or by class-file path for write failures; it is never
     * cleared.
     */
    private final Map<String, List<String>> problemList = new HashMap<>();

    private final String outputDir;

    public CompilerRequestor(String outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void acceptResult(CompilationResult result) {
        if (result.hasProblems()) {
            for (IProblem problem : result.getProblems()) {
                if (problem.isError()) {
                    String fileName = new String(problem.getOriginatingFileName());
                    // The first error for a file creates its list, which put then stores.
                    List<String> errors = problemList.getOrDefault(fileName, new ArrayList<>());

                    errors.add(String.format("%s %d: %s", fileName, problem.getSourceLineNumber(), problem.getMessage()));
                    problemList.put(fileName, errors);
                }
            }
        }
        // This tests the accumulated map, not just the current result, so an error in an earlier
        // result also stops writing here.
        if (problemList.isEmpty()) {
            createOutDirIfNotExist(outputDir);
            ClassFile[] classFiles = result.getClassFiles();
            for (ClassFile classFile : classFiles) {
                char[][] compoundName = classFile.getCompoundName();
                StringBuilder classFileName = new StringBuilder(outputDir).append('/');
                for (int j = 0; j < compoundName.length; ++j) {
                    if (j > 0) {
                        classFileName.append('/');
                    }
                    classFileName.append(compoundName[j]);
                    // For compound name {"a","b","C"}, the directory outputDir/a/b is created
                    // after "b" is appended, before "C"; a class in the default package never
                    // reaches this and goes straight into outputDir.
                    if (j == compoundName.length - 2) {
                        createOutDirIfNotExist(classFileName.toString());
                    }
                }

                byte[] bytes = classFile.getBytes();
                classFileName.append(".class");
                try (FileOutputStream classStream = new FileOutputStream(classFileName.toString());
                     BufferedOutputStream bos = new BufferedOutputStream(classStream)) {
                    bos.write(bytes);
                } catch (IOException e) {
                    // A failed write is logged and recorded, and the remaining class files are still written.
                    log.error("Error writing classfile {}", classFileName, e);
                    problemList.computeIfAbsent(classFileName.toString(), k -> new ArrayList<>())
                            .add(String.format("Error writing classfile %s: %s", classFileName, e.getMessage()));
                }
            }
        } else {
            // Logs every entry gathered so far, so errors from earlier results are logged again on
            // each later call.
            problemList.forEach((file, errors) ->
                    log.error("Error compiling {}:\n {}", file, Joiner.on("\n\t").join(errors))
            );
        }
    }

    /**
     * Throws RuntimeException if the directories cannot be created or the path exists but is not a
     * directory, which ends acceptResult for that result.
     */
    private void createOutDirIfNotExist(String directory) {
        File f = new File(directory);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new RuntimeException("Cannot create output directory " + directory);
            }
        } else {
            if (!f.isDirectory()) {
                throw new RuntimeException("File " + directory + " is not directory");
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect later checks in
     * acceptResult.
     */
    public Map<String, List<String>> getProblemList() {
        return problemList;
    }

}
