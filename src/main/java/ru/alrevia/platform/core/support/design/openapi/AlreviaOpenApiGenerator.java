/*
 * Turns an OpenAPI spec at a URL into Java sources and compiled classes by running a list of
 * phases, each handled by a PhaseProcessor subclass looked up in processorMap and created afresh
 * by generate(). All phases share one GenerationResult whose global properties map carries data
 * forward: CHECK stores the parsed "api", GENERATE_JAVA records the source path and settles the
 * packages and target folder, and later phases publish parse and class outputs. The plan must
 * therefore keep CHECK before GENERATE_JAVA, and GENERATE_JAVA before PARSE_JAVA or
 * GENERATE_CLASSES. Each phase registers a fresh PhaseResult, moves it through PRE_EXECUTE,
 * IN_PROGRESS and DONE, and fires the optional callback at every step. Files go under a
 * per-instance folder in karaf.home/temp, created lazily by GENERATE_JAVA and removed by clean().
 */
package ru.alrevia.platform.core.support.design.openapi;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.serialization.JavaParserJsonSerializer;
import com.github.javaparser.utils.SourceRoot;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CtClass;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.IErrorHandlingPolicy;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;
import org.openapitools.codegen.ClientOptInput;
import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.Generator;
import org.openapitools.codegen.config.CodegenConfigurator;
import org.openapitools.codegen.config.CodegenConfiguratorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.support.design.classgen.Cu2JaConverter;
import ru.alrevia.platform.core.support.design.openapi.utils.CompilerRequestor;
import ru.alrevia.platform.core.support.design.openapi.utils.INameEnvironmentImpl;

/**
 * Generates java sources and classes from an openapi spec,
 * running the phases of the execution plan one after another.
 */
public class AlreviaOpenApiGenerator {
    
    private static final Logger log = LoggerFactory.getLogger(AlreviaOpenApiGenerator.class);

    
    // ********************************************
    /* RESULT STATUS
     * indicates current generation progress or result */
    public static enum GENERATION_STATUS {
        /**
         * Initial value of every result; generate() resets the global result to it before the
         * first event.
         */
        NONE,
        /**
         * Set on the global result while the plan runs, and on a phase result while that phase
         * works.
         */
        IN_PROGRESS,
        /**
         * OK and FAILED are the two terminal values that isFinished() checks.
         */
        OK,
        FAILED
    }

    /* GENERATION_PHASE
     * index of the current generation phase */
    public static enum GENERATION_PHASE {
        /**
         * Registered by generate() before any real phase, so currentPhaseResult() has an entry
         * even if the first processor cannot be created.
         */
        NONE,
        CHECK,
        /**
         * Must run before PARSE_JAVA and GENERATE_CLASSES, which read the packages and target
         * folder it settles.
         */
        GENERATE_JAVA,
        /**
         * Not in the default plan; it runs only when a caller supplies a plan containing it.
         */
        PARSE_JAVA,
        GENERATE_CLASSES
    }
    
    /* GENERATION_PHASE_STATE
     * might be used for accurate phase results handling */
    public static enum GENERATION_PHASE_STATE {
        /**
         * State of a new PhaseResult whose phase has been registered but has not started work yet.
         */
        PRE_EXECUTE,
        IN_PROGRESS,
        DONE
    }

    // ********************************************
    /* GenerationCallback
     * generation progress callback
     * 
     */
    public static interface GenerationCallback {
        /** called every time generation phase starts, in progress or stops
         * @param generationResult current state of the generation
         */
        public void event(GenerationResult generationResult);
    }

    // ********************************************
    /* AbstractResult
     * generation result abstract object status */
    public static abstract class AbstractResult {
        /**
         * Both the global result and each phase result start in NONE; generate() and
         * isCurrentPhaseOk call equals on a phase status, so it must not be set to null.
         */
        public GENERATION_STATUS status = GENERATION_STATUS.NONE;
        /**
         * Failures are appended here; on the global result they accumulate across phases, on a
         * phase result they belong to that phase only.
         */
        public List<Throwable> exceptions = new ArrayList<>();
        /**
         * On the global result this map is the channel between phases, keyed by strings such as
         * "api", "generator.java.source.path", "parser.cu.api" and "classes.path".
         */
        public Map<String, Object> properties = new HashMap<>();
        /**
         * Returns this so a status change can be chained, as in result.phase(...).status(...).
         */
        public AbstractResult status(GENERATION_STATUS newStatus) {
            status = newStatus;
            return this;
        }
        public boolean isOk() {
            return GENERATION_STATUS.OK.equals(status);
        }
        public boolean isFailed() {
            return GENERATION_STATUS.FAILED.equals(status);
        }
        public boolean isInProgress() {
            return GENERATION_STATUS.IN_PROGRESS.equals(status);
        }
        /**
         * True once the status reaches either terminal value; NONE and IN_PROGRESS count as
         * unfinished.
         */
        public boolean isFinished() {
            return isOk() || isFailed();
        }
    }
    
    // ********************************************
    /* GenerationResult
     * global generation result */
    public static class GenerationResult extends AbstractResult {
        public GENERATION_PHASE currentPhase = GENERATION_PHASE.NONE;
        /**
         * A LinkedHashMap keeps phases in the order they were first registered; registering the
         * same phase again replaces its result but keeps its original position.
         */
        public Map<GENERATION_PHASE, PhaseResult> phases = new LinkedHashMap<>();
        /**
         * Back-reference assigned by generate(); phaseStatus and the phase helpers call its
         * callback, so they must not be used before that assignment.
         */
        public AlreviaOpenApiGenerator generator;
        public GenerationResult phase(GENERATION_PHASE phase) {
            return phase(phase, new PhaseResult());
        }
        /**
         * Registers the result and makes the phase current in one step, so currentPhaseResult()
         * always refers to the newest registered phase.
         */
        public GenerationResult phase(GENERATION_PHASE phase, PhaseResult phaseResult) {
            phases.put(phase, phaseResult);
            currentPhase = phase;
            return this;
        }
        /**
         * Unlike AbstractResult.status, this changes the current phase's status and notifies the
         * listener at once.
         */
        public GenerationResult phaseStatus(GENERATION_STATUS newStatus) {
            currentPhaseResult().status = newStatus;
            generator.callback(this);
            return this;
        }
        public GenerationResult phaseInProgress() {
            // State is set before the status change so the single callback fired by phaseStatus
            // already sees both.
            currentPhaseResult().state(GENERATION_PHASE_STATE.IN_PROGRESS);
            return phaseStatus(GENERATION_STATUS.IN_PROGRESS);
        }
        public GenerationResult phaseOk() {
            currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
            return phaseStatus(GENERATION_STATUS.OK);
        }
        /**
         * A failed phase is still marked DONE: the state tracks whether work has ended, the status
         * tracks how it ended.
         */
        public GenerationResult phaseFailed() {
            currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
            return phaseStatus(GENERATION_STATUS.FAILED);
        }
        /**
         * Returns null if the current phase was never registered through phase(...).
         */
        public PhaseResult currentPhaseResult(){
            return phases.get(currentPhase);
        }
        public boolean isCurrentPhaseOk() {
            return currentPhase != null && currentPhaseResult().status.equals(GENERATION_STATUS.OK);
        }
    }
    public static class PhaseResult extends AbstractResult {
        public List<Object> resultObjects = new ArrayList<>();
        /**
         * Each new phase result starts in PRE_EXECUTE; PhaseProcessor advances it to IN_PROGRESS
         * and then DONE.
         */
        public GENERATION_PHASE_STATE currentState = GENERATION_PHASE_STATE.PRE_EXECUTE;
        public PhaseResult state(GENERATION_PHASE_STATE state) {
            currentState = state;
            return this;
        }
    }

    // ********************************************
    /** abstract phase processor.
     * invokes generator callback in phase's pre-execute, in-progress and completion states.
     */
    protected static abstract class PhaseProcessor {
        protected AlreviaOpenApiGenerator generator;
        protected GenerationResult generationResult;
        /**
         * Entry point used by generate(): binds the processor to this run, registers a fresh
         * PhaseResult for its phase, reports the PRE_EXECUTE state, then runs the phase.
         */
        public void process(AlreviaOpenApiGenerator generator, GenerationResult generationResult) {
            this.generator = generator;
            this.generationResult = generationResult;
            this.generationResult.phase(getPhase());
            this.generator.callback(this.generationResult);
            execute();
        }
        protected abstract GENERATION_PHASE getPhase();
        /**
         * Wraps doExecute so the listener sees IN_PROGRESS before the work and DONE after it
         * whenever doExecute returns, whether it succeeded, failed or left the status untouched.
         */
        protected void execute() {
            generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.IN_PROGRESS);
            generator.callback(generationResult);
            doExecute();
            generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
            generator.callback(generationResult);
        }
        /**
         * Implementations set the phase status themselves; generate() stops the plan only when
         * that status is FAILED, so a phase leaving it at NONE lets the plan continue.
         */
        protected abstract void doExecute();
        /**
         * Records the cause on both the global and the phase result, then marks the phase DONE and
         * FAILED; phaseFailed notifies the listener and so does the call below, so the failure is
         * reported twice.
         */
        protected void failWithException(Throwable e) {
            generationResult.exceptions.add(e);
            generationResult.currentPhaseResult().exceptions.add(e);
            generationResult.currentPhaseResult().state(GENERATION_PHASE_STATE.DONE);
            generationResult.phaseFailed();
            generator.callback(generationResult);
        }
    }
    
    /** CHECK phase
     * checks openapi spec at the {@link #url} availability.
     * populates:
     * global and current phase result property map with "api" filled with {@link io.swagger.v3.oas.models.OpenAPI} object.
     */
    protected static class CheckPhaseProcessor extends PhaseProcessor {
        public CheckPhaseProcessor() {}
        @Override
        protected GENERATION_PHASE getPhase() {
            return GENERATION_PHASE.CHECK;
        }        
        @Override
        protected void doExecute() {
            // Status is set directly on the phase result here, so these changes fire no callback
            // of their own; the listener sees them with the DONE event in execute().
            generationResult.currentPhaseResult().status(GENERATION_STATUS.IN_PROGRESS);
            // The spec is read from the configured URL with null auth values and null parse
            // options; if no OpenAPI model can be built, getOpenAPI yields null and the phase
            // fails.
            SwaggerParseResult readResult = new OpenAPIV3Parser().readLocation(generator.getUrl(), null, null);
            OpenAPI api = readResult.getOpenAPI();
            if (api != null) {
                // Stored on both maps; GENERATE_JAVA reads it from the global map to build the
                // import mappings.
                generationResult.currentPhaseResult().properties.put("api", api);
                generationResult.properties.put("api", api);
                generationResult.currentPhaseResult().status(GENERATION_STATUS.OK);
            } else {
                // No exception is recorded in this branch, so a caller sees FAILED with an empty
                // exception list for this phase.
                generationResult.currentPhaseResult().status(GENERATION_STATUS.FAILED);
            }
        }
    }
    
    /** GENERATE_JAVA phase
     * generates sources with openapi generator jaxrs-cxf spec.
     * sets {@link #apiPackage} and {@link #modelPackage} to default values if they weren't set beforehand.
     * populates:
     * global result property map with "generator.java.source.path".
     */
    protected static class GenerateJavaPhaseProcessor extends PhaseProcessor {
        public GenerateJavaPhaseProcessor() {}
        @Override
        protected GENERATION_PHASE getPhase() {
            return GENERATION_PHASE.GENERATE_JAVA;
        }
        @Override
        protected void doExecute() {
            // Creates the working folder on first use; every later phase and clean() rely on the
            // targetDir set here.
            generationResult.generator.initializeRootFolder();
            generationResult.phaseInProgress();
            CodegenConfigurator configurator = new CodegenConfigurator();
            // With a title of "petstore" and the default version "1_0_0", the default api package
            // is "alrevia.openapi.petstore.v_1_0_0".
            if (!CommonUtils.isValid(generator.getApiPackage()))
                generator.setApiPackage("alrevia.openapi." + generator.apiTitleConverted + ".v_" + generator.apiVersionConverted);
            // The model package is derived from the api package, so the api package must be
            // settled first. For example, "alrevia.openapi.petstore.v_1_0_0.model".
            if (!CommonUtils.isValid(generator.getModelPackage()))
                generator.setModelPackage(generator.apiPackage + ".model");
            // Runs after the model package is settled because each mapping embeds that package.
            applyImportMappingsKvpList(configurator);
            configurator.setApiPackage(generator.apiPackage);
            configurator.setModelPackage(generator.modelPackage);
            configurator.setGeneratorName("jaxrs-cxf");
            // Sources go under targetDir/sources; the path recorded below assumes the java files
            // land in src/gen/java inside it.
            configurator.setOutputDir(
                    Paths.get(generator.targetDir.getAbsolutePath(), "sources").toFile().getAbsolutePath());
            configurator.setInputSpec(generator.getUrl());
            HashMap<String, Object> additionalProperties = new HashMap<>();
            // Switches handed to the jaxrs-cxf templates: tag-based grouping off, XML and Jackson
            // support on.
            additionalProperties.put("useTags", false);
            additionalProperties.put("withXml", true);
            additionalProperties.put("jackson", true);
            configurator.setAdditionalProperties(additionalProperties);
            try {
                ClientOptInput clientOptInput = configurator.toClientOptInput();
                // Created with dry run off, so the generated files are actually written to the
                // output folder.
                Generator codeGenerator = new DefaultGenerator(false);
                codeGenerator.opts(clientOptInput);
                codeGenerator.generate();
                // Recorded relative to targetDir; PARSE_JAVA resolves it against that folder,
                // while GENERATE_CLASSES rebuilds the same path on its own.
                generationResult.properties.put("generator.java.source.path", "sources/src/gen/java");
                generationResult.phaseOk();
            } catch (Exception e) {
                log.error("openapi-generator finished with exception", e);
                failWithException(e);
            }
        }
        @SuppressWarnings("unchecked")
        private void applyImportMappingsKvpList(CodegenConfigurator configurator) {
            OpenAPI api = (OpenAPI) generationResult.properties.get("api");
            List<String> list = new ArrayList<>();
            if (api.getComponents() != null) {
                if (api.getComponents().getSchemas() != null) {
                    for (String schemaName : api.getComponents().getSchemas().keySet()) {
                        list.add(schemaName + "=" + generator.modelPackage + "." + schemaName);
                    }
                }
                CodegenConfiguratorUtils.applyImportMappingsKvpList(list, configurator);
            }
        }
    }

    /** PARSE_JAVA phase
     * parses rest api sources and model, generating json ast tree
     * 
     * populates:
     * global result property map with:
     *     - "parser.cu.api" api sources
     *     - "parser.cu.model" model sources
     *     - "parser.java.path" root path of the generated json ast files
     */
    protected static class ParseJavaPhaseProcessor extends PhaseProcessor {
        public ParseJavaPhaseProcessor() {}
        @Override
        protected GENERATION_PHASE getPhase() {
            return GENERATION_PHASE.PARSE_JAVA;
        }
        @Override
        protected void doExecute() {
            // Resolves targetDir plus the relative source path published by GENERATE_JAVA, so that
            // phase must have run earlier in the same plan.
            String sourceRootFolder = Paths
                    .get(generator.targetDir.getAbsolutePath(),
                            generationResult.properties.get("generator.java.source.path").toString())
                    .toAbsolutePath().toString();
            // Package names become folder paths under the source root, e.g. "a.b.model" becomes
            // "a/b/model".
            String apiPackageFolder = generator.apiPackage.replace('.', '/');
            String modelPackageFolder = generator.modelPackage.replace('.', '/');
            String apiFolder = Paths.get(
                        sourceRootFolder
                        , apiPackageFolder
                    ).toAbsolutePath().toString();
            String modelFolder = Paths.get(
                    sourceRootFolder
                    , modelPackageFolder
                ).toAbsolutePath().toString();
            File apiFolderFile = new File(apiFolder);
            // listFiles is not recursive and returns null when the folder is missing; the filter
            // keeps only names ending in .java.
            File[] apis = apiFolderFile.listFiles((dir, name) -> 
                dir.getAbsolutePath().equals(apiFolderFile.getAbsolutePath()) && name.endsWith(".java"));
            File modelFolderFile = new File(modelFolder);
            File[] models = modelFolderFile.listFiles((dir, name) -> 
            dir.getAbsolutePath().equals(modelFolderFile.getAbsolutePath()) && name.endsWith(".java"));
            // Parsed api ASTs are written to targetDir/parsed and model ASTs to
            // targetDir/parsed/model.
            String parsedRootFolder = Paths.get(generator.targetDir.getAbsolutePath(), "parsed").toAbsolutePath().toString();
            try {
                // A failure here is only logged; the file writes below would then throw and fail
                // the phase.
                Files.createDirectories(Paths.get(parsedRootFolder));
                Files.createDirectories(Paths.get(parsedRootFolder, "model"));
            } catch (IOException e) {
                log.error("Error creating directories", e);
            }
            // SourceRoot.parse takes a package and a file name and resolves them under this root,
            // so the packages must match the folders listed above.
            SourceRoot sourceRoot = new SourceRoot(Paths.get(sourceRootFolder));
            JavaParserJsonSerializer serializer = new JavaParserJsonSerializer();
            List<CompilationUnit> apiCUs = new ArrayList<>();
            List<CompilationUnit> modelCUs = new ArrayList<>();
            // The null check covers a missing api folder; then no api file is parsed and an empty
            // api list is still published.
            for (int i = 0; apis != null && i < apis.length; i++) {
                // The output name keeps the .java suffix, e.g. PetApi.java is written as
                // PetApi.java.json.
                String targetPath = Paths.get(parsedRootFolder, apis[i].getName() + ".json").toAbsolutePath().toString();
                try (
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ) {
                    // Here generator still means the outer generator field; the local
                    // JsonGenerator declared next shadows that name for the rest of the block.
                    CompilationUnit cu = sourceRoot.parse(generator.apiPackage, apis[i].getName());
                    apiCUs.add(cu);
                    JsonGenerator generator = Json.createGeneratorFactory(null).createGenerator(bos);
                    serializer.serialize(cu, generator);
                    // CREATE with TRUNCATE_EXISTING replaces the content of an existing file.
                    Files.write(Paths.get(targetPath), bos.toByteArray(), StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException e) {
                    log.error("javaparser finished with exception", e);
                    // The first failing file fails the phase and returns at once, so the remaining
                    // files are skipped and none of the parser properties are published.
                    failWithException(e);
                    return;
                }
            }
            // With no model folder or no model files, "parser.cu.model" stays unset; the
            // deprecated class processor falls back to an empty list for it.
            if (models != null && models.length > 0) {
                for (int i = 0; i < models.length; i++) {
                    String targetPath = Paths.get(parsedRootFolder, "model", models[i].getName() + ".json")
                        .toAbsolutePath().toString();
                    try (
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            ) {
                        CompilationUnit cu = sourceRoot.parse(generator.modelPackage, models[i].getName());
                        modelCUs.add(cu);
                        JsonGenerator generator = Json.createGeneratorFactory(null).createGenerator(bos);
                        serializer.serialize(cu, generator);
                        Files.write(Paths.get(targetPath), bos.toByteArray(), StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING);
                    } catch (IOException e) {
                        log.error("javaparser finished with exception", e);
                        failWithException(e);
                        return;
                    }
                }
                generationResult.properties.put("parser.cu.model", modelCUs);
            }
            // Published only after every api and model file was parsed and written.
            generationResult.properties.put("parser.java.path", parsedRootFolder);
            generationResult.properties.put("parser.cu.api", apiCUs);
            generationResult.phaseOk();
        }
    }

    /** GENERATE_CLASSES phase
     * compiles the generated java sources into classes.
     * 
     * populates:
     * global result property map with:
     *     - "classes.path" root path of generated java classes
     *     - "classes.api" list of generated fully qualified api-classes names
     *     - "classes.model" list of generated fully qualified model-classes names
     */
    protected static class GenerateClassesPhaseProcessor extends PhaseProcessor {
        public GenerateClassesPhaseProcessor() {}
        @Override
        protected GENERATION_PHASE getPhase() {
            return GENERATION_PHASE.GENERATE_CLASSES;
        }

        @Override
        protected void doExecute() {
            try {
                // Built independently of "generator.java.source.path", so it must stay in step
                // with the layout GENERATE_JAVA records.
                String genRootFolder = Paths.get(generator.targetDir.getAbsolutePath(), "sources", "src", "gen", "java").toString();
                String classesRootFolder = Paths.get(generator.targetDir.getAbsolutePath(), "classes").toString();
                // Files.walk descends through every package folder; the try block closes the
                // stream.
                try (Stream<Path> stream = Files.walk(Paths.get(genRootFolder))){
                    // Each regular .java file becomes a compiler unit relative to the source root;
                    // files for which build returns null are dropped.
                    List<ICompilationUnit> list = stream
                            .filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".java"))
                            .map(f -> ru.alrevia.platform.core.support.design.openapi.utils.CompilationUnit.build(f.toAbsolutePath(), genRootFolder))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    ICompilationUnit[] units = list.toArray(new ICompilationUnit[0]);
                    // The requestor is given the classes root folder; the class lists below are
                    // read back from that folder after compilation.
                    compileApiSource(units, classesRootFolder);
                    // Here the platform file separator is used, e.g. "a.b.model" becomes
                    // "a\b\model" on Windows.
                    String apiPackageFolder = generator.apiPackage.replace(".", System.getProperty("file.separator"));
                    String modelPackageFolder = generator.modelPackage.replace(".", System.getProperty("file.separator"));
                    List<String> apiClassesFinal = getFileNamesInFolder(generator.apiPackage,
                            classesRootFolder + System.getProperty("file.separator") + apiPackageFolder);
                    List<String> modelClassesFinal = getFileNamesInFolder(generator.modelPackage,
                            classesRootFolder + System.getProperty("file.separator") + modelPackageFolder);
                    generationResult.properties.put("classes.path", classesRootFolder);
                    generationResult.properties.put("classes.api", apiClassesFinal);
                    generationResult.properties.put("classes.model", modelClassesFinal);
                    log.debug(">>>API compilation completed");
                } catch (IOException e) {
                    throw e;
                }
                // Reached only if walking, compiling and listing all returned without an
                // exception.
                generationResult.phaseOk();
            } catch (Exception e) {
                log.error("javassist finished with exception", e);
                failWithException(e);
            }
        }
        
        private void compileApiSource(ICompilationUnit[] sources, String classesRootFolder) {
            // With this policy the compiler keeps going past errors instead of stopping at the
            // first problem.
            IErrorHandlingPolicy passAll = DefaultErrorHandlingPolicies.proceedWithAllProblems();
            Map<String, String> options = new HashMap<String, String>();
            // Java 11 source and target levels, UTF-8 source reading, and deprecation reports
            // ignored.
            options.put(CompilerOptions.OPTION_ReportDeprecation, CompilerOptions.IGNORE);
            options.put(CompilerOptions.OPTION_Source, CompilerOptions.VERSION_11);
            options.put(CompilerOptions.OPTION_TargetPlatform, CompilerOptions.VERSION_11);
            options.put(CompilerOptions.OPTION_Encoding, "UTF-8");
            CompilerOptions compilerOptions = new CompilerOptions();
            compilerOptions.set(options);
            compilerOptions.parseLiteralExpressionsAsConstants = true;

            CompilerRequestor requestor = new CompilerRequestor(classesRootFolder);
            DefaultProblemFactory problemFactory = new DefaultProblemFactory();
            // The name environment is built from this class's own class loader.
            ClassLoader cl = AlreviaOpenApiGenerator.class.getClassLoader();
            org.eclipse.jdt.internal.compiler.Compiler compiler =
                    new org.eclipse.jdt.internal.compiler.Compiler(
                            new INameEnvironmentImpl(cl),
                            passAll,
                            compilerOptions,
                            requestor,
                            problemFactory);
            compiler.compile(sources);

        }
        
        /**
         * Turns each regular file name into a qualified name by cutting at the last dot, e.g.
         * Pet.class in package p.model gives "p.model.Pet" and Pet$StatusEnum.class gives
         * "p.model.Pet$StatusEnum". A missing folder gives an empty list and subfolders are
         * skipped.
         */
        private List<String> getFileNamesInFolder(String packageName, String path) {
            List<String> filesList = new ArrayList<>();
            File[] files = new File(path).listFiles();
            if (files == null) return filesList;
            for (File file : files) {
                if (file.isFile()) {
                    filesList.add(packageName + "." + file.getName().substring(0,file.getName().lastIndexOf(".")));
                }
            }
            return filesList;
        }
    }

    /** GENERATE_CLASSES phase
     * @deprecated replaced with {@link GenerateClassesPhaseProcessor}
     * generates java classes from the parsed ast.
     * 
     * populates:
     * global result property map with:
     *     - "classes.path" root path of generated java classes
     *     - "classes.api" list of generated fully qualified api-classes names
     *     - "classes.model" list of generated fully qualified model-classes names
     */
    @Deprecated(since = "1.10", forRemoval = true)
    protected static class GenerateClassesPhaseProcessorDeprecated extends PhaseProcessor {
        public GenerateClassesPhaseProcessorDeprecated() {}
        @Override
        protected GENERATION_PHASE getPhase() {
            return GENERATION_PHASE.GENERATE_CLASSES;
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void doExecute() {
            // Reads the units published by PARSE_JAVA, falling back to empty lists when that phase
            // did not publish them.
            List<CompilationUnit> apiCUs = (List<CompilationUnit>)
                    generationResult.properties.getOrDefault("parser.cu.api", Collections.emptyList());
            List<CompilationUnit> modelCUs = (List<CompilationUnit>)
                    generationResult.properties.getOrDefault("parser.cu.model", Collections.emptyList());
            try {
                String classesRootFolder = Paths.get(generator.targetDir.getAbsolutePath(), "classes").toString();
                Files.createDirectories(Paths.get(classesRootFolder));
                Cu2JaConverter converter = new Cu2JaConverter();
                List<String> modelClassesImports = new ArrayList<>();
                // Collects each model's qualified name as package plus primary type, e.g.
                // "p.model.Pet"; Optional.get throws for a unit without a package declaration or
                // primary type, and the catch below then fails the phase.
                for (CompilationUnit cu: modelCUs) {
                    modelClassesImports.add(cu.getPackageDeclaration().get().getName().asString() + "."
                            + ((TypeDeclaration<?>) cu.getPrimaryType().get()).getNameAsString());
                }
                List<CtClass> modelClasses = new ArrayList<>();
                List<CtClass> apiClasses = new ArrayList<>();
                for (CompilationUnit cu: modelCUs) {
                    // Imports are cleared and re-added for each unit so every conversion sees
                    // exactly the model imports and nothing left from the previous unit.
                    converter.clearImports();
                    for (String s: modelClassesImports) {
                        converter.addImport(s);
                    }
                    modelClasses.add(converter.convert(cu));
                }
                for (CompilationUnit cu: apiCUs) {
                    converter.clearImports();
                    for (String s: modelClassesImports) {
                        converter.addImport(s);
                    }
                    apiClasses.add(converter.convert(cu));
                }
                List<String> apiClassesFinal = new ArrayList<>();
                List<String> modelClassesFinal = new ArrayList<>();
                for (CtClass ctClass: modelClasses) {
                    // Units the converter returned null for are skipped and left out of the
                    // published lists.
                    if (ctClass == null) continue;
                    // writeFile places the class under classesRootFolder in folders matching its
                    // package.
                    ctClass.writeFile(classesRootFolder);
                    modelClassesFinal.add(ctClass.getName());
                }
                for (CtClass ctClass: apiClasses) {
                    if (ctClass == null) continue;
                    ctClass.writeFile(classesRootFolder);
                    apiClassesFinal.add(ctClass.getName());
                }
                generationResult.properties.put("classes.path", classesRootFolder);
                generationResult.properties.put("classes.api", apiClassesFinal);
                generationResult.properties.put("classes.model", modelClassesFinal);
                generationResult.phaseOk();
            } catch (Exception e) {
                log.error("javassist finished with exception", e);
                failWithException(e);
            }        
        }
    }
    // ********************************************
    /* AlreviaOpenApiGenerator
     * main generator */

    protected static Map<GENERATION_PHASE, Class<? extends PhaseProcessor>> processorMap = new HashMap<>();
    static {
        processorMap.put(GENERATION_PHASE.CHECK, CheckPhaseProcessor.class);
        processorMap.put(GENERATION_PHASE.GENERATE_JAVA, GenerateJavaPhaseProcessor.class);
        processorMap.put(GENERATION_PHASE.PARSE_JAVA, ParseJavaPhaseProcessor.class);
        processorMap.put(GENERATION_PHASE.GENERATE_CLASSES, GenerateClassesPhaseProcessor.class);
    }
    /**
     * Default order is CHECK, GENERATE_JAVA, GENERATE_CLASSES; PARSE_JAVA is left out.
     */
    protected static List<GENERATION_PHASE> defaultPlan = new LinkedList<>();
    static {
        defaultPlan.add(GENERATION_PHASE.CHECK);
        defaultPlan.add(GENERATION_PHASE.GENERATE_JAVA);
        defaultPlan.add(GENERATION_PHASE.GENERATE_CLASSES);
    }

    protected String url;
    /**
     * A random name gives each instance its own folder under karaf.home/temp; changing it only has
     * effect before initializeRootFolder runs.
     */
    protected String rootFolder = UUID.randomUUID().toString();
    protected SwaggerParseResult parseResult;
    /**
     * Used only when no valid api package is set, to build the default package in GENERATE_JAVA.
     */
    protected String apiTitleConverted = "unknown_api";
    protected String apiVersionConverted = "1_0_0";
    /**
     * If unset or rejected by CommonUtils.isValid, GENERATE_JAVA fills it in, and the model
     * package is then derived from it.
     */
    protected String apiPackage;
    protected String modelPackage;
    /**
     * By default this references the shared static defaultPlan list itself, not a copy.
     */
    protected List<GENERATION_PHASE> executionPlan = defaultPlan;
    protected GenerationCallback callback;
    /**
     * One result per instance, reused by every call to generate().
     */
    protected GenerationResult result = new GenerationResult();
    /**
     * Stays null until GENERATE_JAVA calls initializeRootFolder; later phases and clean() depend
     * on it.
     */
    protected File targetDir = null;
        
    /**
     * Runs the phases of the execution plan in order and returns the shared result. The callback
     * sees NONE first, then IN_PROGRESS, then one event per phase step. It stops at the first
     * phase whose status is FAILED and sets the overall status to FAILED. The overall
     * status becomes OK only if every phase in the plan has run.
     */
    public GenerationResult generate() {
        // Set first because phaseStatus and the processors call back through this reference.
        result.generator = this;
        // Registering NONE gives currentPhaseResult() an entry before any real phase starts.
        result.phase(GENERATION_PHASE.NONE).status(GENERATION_STATUS.NONE);
        callback(result);
        // A null plan skips all phases and returns the result still in NONE.
        if (executionPlan != null) {
            result.status(GENERATION_STATUS.IN_PROGRESS);
            callback(result);
            for (GENERATION_PHASE phase: executionPlan) {
                PhaseProcessor processor = null;
                try {
                    // If the processor cannot be created the whole run fails at once; the
                    // exception is attached to the result of the phase registered before, because
                    // the new phase is not registered yet.
                    processor = processorMap.get(phase).getConstructor().newInstance();
                } catch (
                        InstantiationException | IllegalAccessException |
                        IllegalArgumentException | InvocationTargetException |
                        NoSuchMethodException | SecurityException e) {
                    result.currentPhaseResult().exceptions.add(e);
                    result.exceptions.add(e);
                    result.status(GENERATION_STATUS.FAILED);
                    callback(result);
                    return result;
                }
                // The processor registers and runs its phase; afterwards only a FAILED phase
                // status stops the loop.
                processor.process(this, result);
                if (result.currentPhaseResult().status.equals(GENERATION_STATUS.FAILED)) {
                    result.status(GENERATION_STATUS.FAILED);
                    callback(result);
                    return result;
                }
            }
            // Reached when every phase in the plan finished without a FAILED status.
            result.status(GENERATION_STATUS.OK);
            callback(result);
        }
        return result;
    }

    /**
     * generates target dir for files.
     * typically, {karaf.home}/temp/{UUID.randomUUID().toString()}
     */
    protected void initializeRootFolder() {
        // The folder is resolved and created only once per instance, from the karaf.home system
        // property.
        if (targetDir != null) return;
        Path target = Paths.get(System.getProperty("karaf.home"), "temp", rootFolder);
        targetDir = target.toFile();
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
    }

    /**
     * Recursively deletes the working folder; does nothing if no phase created it, and a deletion
     * failure is only logged.
     */
    public void clean() {
        try {
            if (targetDir != null) {
                FileUtils.deleteDirectory(targetDir);
            }
        } catch (IOException e) {
            log.error("Failed deleting [" + targetDir.getAbsolutePath() + "]", e);
        }
    }
    
    // ********************************************
    /* Accessors
     */

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getRootFolder() {
        return rootFolder;
    }
    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }
    public SwaggerParseResult getParseResult() {
        return parseResult;
    }
    public GenerationCallback getCallback() {
        return callback;
    }
    public void setCallback(GenerationCallback callback) {
        this.callback = callback;
    }
    /**
     * Every event of a run passes through here; without a registered callback events are dropped.
     */
    public void callback(GenerationResult generationResult) {
        if (callback != null) {
            callback.event(generationResult);
        }
    }
    public List<GENERATION_PHASE> getExecutionPlan() {
        return executionPlan;
    }
    public void setExecutionPlan(List<GENERATION_PHASE> executionPlan) {
        this.executionPlan = executionPlan;
    }
    public String getApiTitleConverted() {
        return apiTitleConverted;
    }
    public void setApiTitleConverted(String apiTitleConverted) {
        this.apiTitleConverted = apiTitleConverted;
    }
    public String getApiVersionConverted() {
        return apiVersionConverted;
    }
    public void setApiVersionConverted(String apiVersionConverted) {
        this.apiVersionConverted = apiVersionConverted;
    }
    public String getApiPackage() {
        return apiPackage;
    }
    public void setApiPackage(String apiPackage) {
        this.apiPackage = apiPackage;
    }
    public String getModelPackage() {
        return modelPackage;
    }
    public void setModelPackage(String modelPackage) {
        this.modelPackage = modelPackage;
    }
    public File getTargetDir() {
        return targetDir;
    }
}
