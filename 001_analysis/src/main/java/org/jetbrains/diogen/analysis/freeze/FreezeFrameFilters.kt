/*
 * Holds lists of stack-frame text fragments for sorting the frames of a freeze's stack traces, and
 * predicates that test one frame at a time against them. Most lists are public for callers to scan
 * directly, while the private ones reach callers only through the combined COMMON_FRAMES and
 * FILTERED_FRAMES lists. Five lists are compiled into StringTrie instances on first use and
 * queried through hasMatches. The read-lock entry and wait checks instead parse the method name
 * out of the frame and compare it exactly. The only state is the lazily built lists and tries,
 * which are never changed after they are built.
 */
package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.util.StringTrie
import org.jetbrains.diogen.analysis.util.buildTrie
import org.jetbrains.diogen.analysis.util.hasMatches

/**
 * A singleton whose lists are initialized in declaration order when it is first touched, while the
 * combined lists and the tries wait until they are first read, so the first predicate call pays
 * the trie build cost.
 */
object FreezeFrameFilters {
  /**
   * A const val is inlined into callers at compile time, so changing it only reaches other modules
   * once they are recompiled.
   */
  const val SUVOROV_PROGRESS: String = "SuvorovProgress"
  /**
   * Shared by SERVICE_FRAMES and EDT_RW_LOCK_WAIT_INDICATORS, so editing this string changes both
   * lists at once; the class in the last entry of RW_LOCK_WAIT_FRAMES has the same simple name.
   */
  const val RUN_SUSPEND: String = "RunSuspend"
  /**
   * Reused as the first entry of EDT_SWING_LOCK_FRAMES, so callers can test for the read-lock wait
   * alone while that list covers both lock waits.
   */
  const val SWING_TEXT_READ_LOCK_FRAME: String = "javax.swing.text.AbstractDocument.readLock"
  /**
   * Names only class and method with no package, unlike the fully qualified service-container
   * entries in EDT_SERVICE_INSTANTIATION_WAIT_FRAMES.
   */
  const val SERVICE_INSTANTIATION_FRAME: String = "LazyInstanceHolder.initialize"

  // VFS-related frames to filter out for determining root cause of freeze.
  private val VFS_FRAMES = listOf(
    "com.intellij.execution.ijent.nio.",
    "com.intellij.execution.wsl.ijent.nio.",
    "com.intellij.openapi.util.io.",
    "com.intellij.openapi.vfs.impl.",
    "com.intellij.openapi.vfs.newvfs.",
    "com.intellij.openapi.vfs.VfsUtilCore.",
    "com.intellij.openapi.vfs.VfsUtil.",
    "com.intellij.openapi.vfs.VirtualFile.",
    "com.intellij.openapi.vfs.VirtualFileUtil.",
    "com.intellij.openapi.vfs.DiskQueryRelay",
    "com.intellij.openapi.vfs.LocalFileSystem.",
    "com.intellij.openapi.vfs.CharsetToolkit.",
    "com.intellij.platform.core.nio",
    "com.intellij.platform.eel.",
    "com.intellij.platform.ide.impl.wsl.ijent.nio.",
    "com.intellij.platform.ijent.",
    "com.intellij.platform.util.io.storages.",
    "com.intellij.psi.impl.",
    "com.intellij.psi.impl.search.",
    "com.intellij.psi.impl.source.",
    "com.intellij.psi.search.",
    "com.intellij.psi.stubs.",
    "com.intellij.psi.util.PsiUtilCore.",
    "com.intellij.psi.PsiElementVisitor.",
    "com.intellij.psi.PsiElement.",
    "com.intellij.psi.PsiWalkingState",
    "com.intellij.extapi.psi.",
    "com.intellij.lang.ASTFactory",
    "com.intellij.lang.impl.PsiBuilderImpl.",
    "com.intellij.lang.impl.PsiBuilderFactoryImpl.",
    "com.intellij.util.io.",
    "com.intellij.util.FileContentUtilCore",
    "com.intellij.util.FileContentUtil",
    "com.intellij.lang.documentation.psi.",
    "com.intellij.lang.documentation.ide.",
    "com.intellij.lang.documentation.DocumentationProvider.",
    "com.intellij.lang.documentation.CompositeDocumentationProvider.",
    "com.intellij.pom.core.impl.",
  )

  /**
   * Private event-dispatch and write-action plumbing frames, fully qualified down to the method;
   * they reach callers only as the first part of COMMON_FRAMES. The escaped dollar signs yield
   * literal '$' characters, matching JVM names of nested and synthetic classes such as
   * IdeEventQueueKt.performActivity$lambda$1.
   */
  private val BAD_SLOW_PLACES = listOf(
    "java.awt.EventQueue.dispatchEvent",
    "com.intellij.ide.IdeEventQueue.dispatchEvent",
    "com.intellij.openapi.application.impl.ApplicationImpl.runIntendedWriteActionOnCurrentThread",
    "java.awt.EventQueue.dispatchEventImpl",
    "com.intellij.ide.IdeEventQueueKt.performActivity",
    "java.awt.EventDispatchThread.pumpEventsForFilter",
    "com.intellij.openapi.application.TransactionGuardImpl.performActivity",
    "com.intellij.ide.IdeEventQueueKt.performActivity\$lambda\$1",
    "sun.awt.SunToolkit.performOnMainThreadIfNeeded",
    "com.intellij.ide.IdeEventQueue._dispatchEvent",
    "com.intellij.util.concurrency.SchedulingWrapper\$MyScheduledFutureTask.run",
    "java.awt.event.InvocationEvent.dispatch",
    "java.security.AccessController.executePrivileged",
    "java.security.AccessController.doPrivileged",
    "java.awt.EventDispatchThread.pumpOneEventForFilters",
  )

  /**
   * Every entry starts with '.' and holds only a method name or Class.method pair without a
   * package, so one entry serves listeners and renderers in any package; the list is compiled into
   * callbackEntryTrie for isCallbackEntryFrame.
   */
  val CALLBACK_ENTRY_FRAMES = listOf(
    ".mouseReleased",
    ".onMouseClicked",
    ".mouseClicked",
    ".DoubleClickListener.onClick",
    ".customizeCellRenderer",
    ".projectClosing",
    ".getListCellRendererComponent",
    ".getTreeCellRendererComponent",
  )

  /**
   * Private UI-thread frames, mixing whole package prefixes that end in '.', such as "java.awt.",
   * with bare class or Class.method fragments such as "TransactionGuardImpl" that carry no
   * package. It reaches callers only through COMMON_FRAMES and FILTERED_FRAMES.
   */
  private val EDT_FRAMES = listOf(
    "java.awt.",
    "javax.swing.",
    "sun.font.",
    "sun.swing.",
    "sun.awt.",
    "sun.print.",
    "com.apple.eio.",
    "com.sun.java.swing.",
    "javax.accessibility.",
    "net.miginfocom.",
    "org.jdesktop.swingx.",
    "application.impl.LaterInvocator",
    "application.impl.FlushQueue",
    "com.intellij.util.ui.",
    "com.intellij.openapi.graph.util.Futures\$inEdt",
    "ActionsKt.invokeLater",
    "ActionsKt.runInEdt",

    "TransactionGuardImpl",
    "IdeKeyEventDispatcher.",
    "FocusManagerImpl.doWhenFocusSettlesDown",

    "ApplicationImpl.runIntendedWriteActionOnCurrentThread",
    "ApplicationImpl.runWithImplicitRead",

    "com.intellij.openapi.options.SettingsEditor",
    "com.intellij.openapi.options.newEditor.ConfigurableEditor",
    "com.intellij.openapi.ui.DialogWrapper.",

    "editor.impl.view.EditorView.paint",
    "editor.impl.EditorComponentImpl.paintComponent",
    "com.intellij.openapi.editor.EditorCustomElementRenderer.paint",
    "com.intellij.ui.tree.ui.DefaultTreeUI.getRenderer",
    "com.intellij.ui.popup.list.SelectablePanel.",
    "com.intellij.ide.util.PsiElementListCellRenderer.",
    "com.intellij.ide.util.PsiElementListCellRendererComponent.",
    "com.intellij.ide.util.PsiElementBackgroundListCellRenderer.",
    "com.intellij.ide.ui.text.StyledTextPane.",
    "com.intellij.ui.CardLayoutPanel",
    "com.intellij.ui.ColoredTreeCellRenderer.",
    "com.intellij.ui.SimpleColoredComponent.",
    "com.intellij.ui.ColoredListCellRenderer.",
    "com.intellij.ui.ComponentUtil.",
    "com.intellij.ui.ColorUtil.",
    "com.intellij.openapi.options.ex.ConfigurableCardPanel.",

    "PsiDocumentManagerBase.mayRunActionsWhenAllCommitted",
    "com.intellij.openapi.vfs.newvfs.RefreshSessionImpl.fireEvents",
    "SdkListModelBuilder.executeAction",
    "com.intellij.openapi.fileTypes.impl.FileTypeDetectionService",
    "com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl",
    "com.intellij.util.IJSwingUtilities.",
  )

  // These are frames, that do not reflect the reason of the actual EDT freeze,
  // It might either be some threading lock contention, or particular code, which usually is rendered harmless
  // Usually these frames used when skipping to find the real reason of the freeze
  // 1. Locking-related code
  // 2. Functions related to signal handling,
  // 3. Generic code executed multiple times universally
  val SERVICE_FRAMES =
    listOf(
      ".computeIfAbsent",
      ".indexOf",
      "AnyThreadWriteThreadingSupport",
      "ApplicationImpl.executeByImpatientReader",
      "ApplicationUtilsKt.runWithCancellationCheck",
      "ClientIdPropagation.captureClientIdInRunnable",
      "Disposer.dispose",
      "DocumentCommitThread",
      "FactoryMap",
      "List.equals",
      "NestedLocksThreadingSupport",
      "InternalThreading",
      RUN_SUSPEND, // Suvorov progress API
      "ProgressIndicatorUtils",
      "PsiDocumentManagerBase",
      "ReadAction",
      "SlowOperations.allowSlowOperations",
      "Spliterator",
      "TransferredWriteActionServiceImpl",
      "com.intellij.openapi.application.impl.AppImplKt\$runnableUnitFunction",
      "com.intellij.openapi.application.impl.AppImplKt\$rethrowCheckedExceptions",
      "com.intellij.util.lang.ClassLoadingLocks",
      "com.intellij.util.lang.ClassPath",
      "com.intellij.util.lang.ClasspathCache",
      "com.intellij.util.lang.DirectByteBufferBackedInputStream",
      "com.intellij.util.lang.DirectByteBufferPool",
      "com.intellij.util.lang.FileLoader",
      "com.intellij.util.lang.HashMapZipFile",
      "com.intellij.util.lang.Ikv",
      "com.intellij.util.lang.ImmutableZipEntry",
      "com.intellij.util.lang.JarLoader",
      "com.intellij.util.lang.JdkZipResourceFile",
      "com.intellij.util.lang.PathClassLoader",
      "com.intellij.util.lang.StrippedLongToLongMap",
      "com.intellij.util.lang.StrippedLongToObjectMap",
      "com.intellij.util.lang.UrlClassLoader",
      "com.intellij.util.lang.Xxh3",
      "com.intellij.util.lang.ZipFile.load",
      "com.intellij.util.lang.ZipResourceFile",
      "com.intellij.util.lang.MultiParentClassLoaderHelper",
      "com.intellij.util.indexing.FileBasedIndexImpl",
      "com.intellij.util.indexing.FileBasedIndexEx.",
      "com.intellij.util.indexing.DumbModeAccessType.",
      "com.intellij.util.ReflectionUtil.",
      "com.intellij.util.CachedValueBase",
      "com.intellij.vcsUtil.VcsUtil.",
      // Class loading facilities
      "java.lang.ClassLoader.",
      "java.base/java.lang.ClassLoader.",
      "com.intellij.ide.plugins.cl.PluginClassLoader",
      "com.intellij.platform.ide.bootstrap.ZipFilePoolImpl.",
      "com.intellij.lang.LanguageExtension.",
      "com.intellij.lang.LanguageExtensionWithAny.",
      "application.impl.DispatchedRunnable",
      // XML and JSON data manipulation
      "com.fasterxml.aalto",
      "com.fasterxml.jackson.",
      // New Jackson
      "tools.jackson.core.",
      "tools.jackson.module.kotlin.",
      "tools.jackson.databind.",
      "com.google.gson.",
      "com.intellij.analysis.AnalysisScope.getDisplayName",
      "com.intellij.concurrency.JobLauncherImpl",
      "com.intellij.ide.impl.DataManagerImpl.",
      "com.intellij.lang.impl.MarkerOptionalData",
      "com.intellij.lang.impl.MarkerPool",
      "com.intellij.lang.impl.MarkerProduction",
      "com.intellij.lang.impl.PsiBuilderImpl",
      "com.intellij.lang.impl.PsiBuilderImpl\$StartMarker",
      "com.intellij.lang.parser.GeneratedParserUtilBase",
      "com.intellij.openapi.application.impl.LockingProgressSupportImpl.",
      "com.intellij.openapi.application.impl.NonBlockingFlushQueue",
      "com.intellij.openapi.application.rw.PlatformReadWriteActionSupport",
      "com.intellij.openapi.wm.impl.CloseProjectWindowHelper.",
      "com.intellij.openapi.application.RunnableToLambda.",
      "com.intellij.openapi.application.ThrowableComputableToLambda.",
      "com.intellij.openapi.actionSystem.ex.ActionUtil",
      "com.intellij.openapi.actionSystem.DefaultActionGroup.",
      "com.intellij.openapi.actionSystem.impl.",
      "com.intellij.openapi.application.ex.ApplicationUtil",
      "com.intellij.openapi.command.impl.",
      "com.intellij.openapi.diagnostic.Logger.error",
      "com.intellij.openapi.editor.impl.",
      "com.intellij.openapi.extensions.",
      "com.intellij.openapi.fileEditor.impl.LoadTextUtil",
      "com.intellij.openapi.progress.impl.CancellationCheck",
      "com.intellij.openapi.progress.impl.CoreProgressManager",
      "com.intellij.openapi.progress.impl.ProgressManagerImpl",
      "com.intellij.openapi.project.DumbService",
      "com.intellij.openapi.project.SmartModeScheduler",
      "com.intellij.openapi.project.ProjectLocatorImpl.",
      "com.intellij.openapi.util.ClearableLazyValue.",
      "com.intellij.openapi.util.Comparing.",
      "com.intellij.openapi.util.Computable",
      "com.intellij.openapi.util.FieldCache.",
      "com.intellij.openapi.util.Recursion",
      "com.intellij.openapi.util.SafeStAXStreamBuilderKt", // XML
      "com.intellij.openapi.util.UserDataHolderBase",
      "com.intellij.openapi.util.coroutines.",
      "com.intellij.openapi.util.process.InterruptibleActivity.",
      "com.intellij.openapi.util.text",
      "com.intellij.openapi.util.TextRange.",
      "com.intellij.openapi.util.NotNullLazyValue",
      "com.intellij.openapi.util.registry.Registry",
      "com.intellij.openapi.util.ObjectTree.",
      "com.intellij.ide.dnd.FileCopyPasteUtil.",
      "com.intellij.ui.AppUIUtil.",
      "com.intellij.openapi.vcs.impl.ProcessWaiter.",
      "com.intellij.openapi.wm.impl.status.",
      "com.intellij.openapi.keymap.impl.",
      "com.intellij.platform.diagnostic.telemetry.",
      "com.intellij.platform.ide.bootstrap.OutputStreamLogger",
      "com.intellij.platform.instanceContainer.",
      "com.intellij.platform.lvcs.",
      "com.intellij.platform.lang.lsWidget.",
      "com.intellij.platform.backend.documentation.impl.ImplKt",
      "com.intellij.psi.codeStyle.CodeStyleSettingsManager",
      "com.intellij.psi.util.CachedValuesManager",
      "com.intellij.psi.util.PsiTreeUtil.",
      "com.intellij.psi.NonClasspathClassFinder.",
      "com.intellij.openapi.util.KeyedExtensionCollector",
      "com.intellij.serviceContainer.ComponentManagerImpl",
      "com.intellij.serviceContainer.ComponentManagerImplKt",
      "com.intellij.serviceContainer.LazyExtensionInstance",
      "com.intellij.serviceContainer.BaseKeyedLazyInstance",
      "com.intellij.serviceContainer.ServiceDescriptorInstanceInitializer",
      "com.intellij.serviceContainer.ServiceInstanceInitializer",
      "com.intellij.platform.instanceContainer.internal.LazyInstanceHolder",
      "com.intellij.ui.tabs.FileColorsModel",
      "com.intellij.credentialStore.",
      "com.intellij.ide.passwordSafe.",
      "com.intellij.ide.plugins.PluginUtils.",
      "com.intellij.configurationStore.schemeManager.SchemeManagerImpl.",
      "com.intellij.psi.AbstractFileViewProvider.",
      "com.intellij.psi.SingleRootFileViewProvider.",
      "com.intellij.openapi.module.ModuleUtilCore.",
      "com.intellij.openapi.roots.impl.FileIndexBase.",
      "com.intellij.platform.workspace.",
      "com.intellij.workspaceModel.ide.",
      "com.intellij.workspaceModel.core.",
      "com.intellij.platform.backend.workspace.",
      "com.intellij.AbstractBundle",
      "com.intellij.DynamicBundle",
      "com.intellij.util.Alarm", // General tasks
      "com.intellij.util.ConcurrencyUtil",
      "com.intellij.util.DisposeAwareRunnable.",
      "com.intellij.util.DocumentUtil",
      "com.intellij.util.EventDispatcher", // General events
      "com.intellij.util.IntelliJCoroutinesFacade",
      "com.intellij.openapi.application.CoroutinesKt.",
      "com.intellij.util.ObjectUtils",
      "com.intellij.util.RecursionPreventingSafePublicationLazy",
      "com.intellij.util.WalkingState",
      "com.intellij.util.concurrency.",
      "com.intellij.util.containers.",
      "com.intellij.util.lang.ImmutableZipFile",
      "com.intellij.util.messages.",
      "com.intellij.util.net.NetUtils",
      "com.intellij.util.net.IdeProxySelector.",
      "com.intellij.util.net.CustomizedPlatformJdkProxyProvider",
      "com.intellij.util.text.",
      "com.intellij.util.xml.impl.DomManagerImpl.runChange",
      "com.intellij.util.xml.dom.StaxFactory.",
      "com.intellij.openapi.util.JDOMUtil.",
      "com.intellij.util.EnvironmentUtil.",
      "com.intellij.util.AstLoadingFilter.",
      "com.intellij.util.ExceptionUtil.",
      "com.intellij.util.JavaCoroutines.",
      "com.intellij.util.TimeoutUtil.",
      "com.intellij.util.SingleAlarm",
      "com.intellij.util.CompressionUtil.",
      "com.intellij.util.AbstractQuery.",
      "com.intellij.util.MergeQuery.",
      "com.intellij.util.UniqueResultsQuery.",
      "com.intellij.util.Query.",
      "com.intellij.psi.scope.util.PsiScopesUtil.",
      "com.intellij.codeInsight.daemon.",
      "com.intellij.codeInsight.hints.",
      "com.intellij.reference.SoftReference.",
      "com.jetbrains.rd.framework.MessageBroker",
      "com.jetbrains.rd.platform.protocol.",
      "com.jetbrains.rd.util.lifetime.",
      "com.jetbrains.rd.util.reactive.",
      "com.jetbrains.rd.util.reactive.Signal.",
      "com.jetbrains.rdserver.permissions.",
      "com.sun.jna.",
      "com.sun.tools.javac.",
      "com.sun.org.apache.xerces.",
      "com.sun.imageio.",
      "it.unimi.dsi.fastutil.",
      "java.base",
      "java.io.",
      "java.lang.",
      "java.net.",
      "java.nio.",
      "java.security.",
      "java.text.",
      "java.time.",
      "java.util.",
      "javax.crypto.",
      "javax.net.",
      "javax.security.",
      "jdk.internal.",
      "jdk.nio.",
      "sun.misc.",
      "sun.net.",
      "sun.nio.",
      "sun.reflect.",
      "sun.security.",
      "sun.util.",
      "java.beans.",
      "java.management",
      "java.rmi",
      "javax.imageio.",
      "javax.script.",
      "jdk.proxy",
      "jdk.proxy2/",
      "jdk.remoteref",
      "java.lang.invoke.",
      "jdk.jfr.",
      "sun.management.",
      "sun.datatransfer.",
      "com.sun.beans.",
      "com.sun.tools.jdi.",
      "kotlin.SafePublicationLazyImpl",
      "kotlin.SynchronizedLazyImpl",
      "kotlin.UnsafeLazyImpl",
      "kotlin.LazyKt",
      "kotlin.collections.",
      "kotlin.coroutines.",
      "kotlin.internal.",
      "kotlin.io",
      "kotlin.jvm.",
      "kotlin.math.",
      "kotlin.ranges.",
      "kotlin.reflect.",
      "kotlin.sequences.",
      "kotlin.streams.",
      "kotlin.text.",
      "kotlin.time.",
      "kotlin.jvm.internal.",
      "kotlinx.collections.",
      "kotlinx.coroutines.",
      "kotlinx.serialization.",
      "net.jpountz.lz4.",
      "one.util.streamex.",
      "openapi.progress.CoroutinesKt",
      "org.jetbrains.kotlin.idea.base.util.",
      "org.jetbrains.kotlin.util.PerformanceCounter",
      "psi.presentation.java.ClassPresentationProvider",
      "scala.Option.",
      "scala.collection.",
      "scala.concurrent.",
      "scala.util.UIFreezingGuard",
      "com.intellij.execution.process.",
      "com.intellij.execution.configurations.GeneralCommandLine.",
      "com.intellij.execution.configurations.PtyCommandLine.",
      "com.intellij.execution.configurations.PathEnvironmentVariableUtil.",
      "com.intellij.execution.wsl.",
      "com.intellij.execution.util.ExecUtil.",
      "com.intellij.execution.actions.ExecutorAction.",
      "com.intellij.execution.actions.PreferredProducerFind.",
      "com.intellij.execution.actions.ConfigurationContext.",
      "com.intellij.execution.actions.RunConfigurationProducer.",
      "com.intellij.ide.gdpr.ConsentOptions",
      "com.intellij.ide.gdpr.localConsents.",
      "io.ktor.",
      "okio.",
      "okhttp3.",
      "org.apache.http.",
      "org.apache.hc.core5.",
      "com.google.common.cache.",
      "com.google.common.collect.",
      "com.google.common.hash.",
      "com.google.common.io.",
      "com.google.common.util.",
      "org.apache.commons.compress.",
      "org.apache.commons.exec.",
      "org.apache.commons.io.",
      "org.apache.commons.lang3.",
      "org.apache.commons.net.",
      "org.apache.commons.vfs2.",
      "org.apache.commons.pool2.",
      "org.apache.commons.httpclient.",
      "com.ibm.icu.",
      "com.pty4j.",
      "com.openai.",
      "org.eclipse.aether.",
      "org.apache.maven.",
      "org.jsoup.",
      "io.grpc.",
      "io.sentry.",
      "org.antlr.v4.",
      "io.getunleash.",
      "org.jetbrains.org.objectweb.asm.",
      "org.elasticsearch.client.",
      "com.thoughtworks.xstream.",
      "com.github.benmanes.caffeine.",
      "com.github.markusbernhardt.proxy.",
      "com.intellij.util.fastutil.",
      "io.opentelemetry.",
      "org.eclipse.lsp4j.",
      "org.snakeyaml.",
      "com.github.dockerjava.",
      "org.freedesktop.dbus.",
      "org.dizitart.no2.",
      "com.github.weisj.jsvg.",
      "org.yaml.snakeyaml.",
      "org.jdom.",
      "org.HdrHistogram.",
      "org.h2.mvstore.",
      "org.objectweb.asm.",
      "com.amazon.ion.",
      "software.amazon.awssdk.",
      "io.netty.",
      "reactor.core.",
      "oshi.",
      "com.databricks.sdk.",
      "org.newsclub.net.",
      "net.loomchild.",
      "org.sqlite.core.",
      "org.joni.",
      "com.networknt.",
      "org.apache.xerces.",
      "org.apache.velocity.runtime.",
      "org.sqlite.jdbc3.",
      "org.kohsuke.rngom.",
      "fleet.kernel.",
      "dk.brics.automaton.",
      "org.codehaus.groovy.",
      "groovy.lang.",
      "androidx.collection.",
      // XML
      "javax.xml.parsers.",
      "com.sun.org.apache.xml.",
      "com.sun.org.apache.xpath.",
      // Native
      "org.jvnet.winp.",
      // HTTP
      "feign.",
      // UI
      "com.intellij.ui.dsl.builder.",
      "com.intellij.ide.Prefs.",
      "com.intellij.ide.RegionSettings.",
      "com.intellij.ui.tree.AsyncTreeModel",
      "com.intellij.ide.FileIconUtil.",
      "com.intellij.ide.PsiBasedFileIconProvider.",
      "com.intellij.ide.projectView.impl.nodes.",
      "com.intellij.ide.util.treeView.",
      "com.intellij.ide.fileTemplates.impl.",
      "com.intellij.ui.ClientProperty.",
      "com.intellij.ui.DeferredIconImpl",
      "com.intellij.ui.EditorNotificationsImpl",
      "com.intellij.ui.components.JBPanel.",
      "com.intellij.ui.components.JBHtmlPane.",
      "com.intellij.ui.components.JBLabel.",
      "com.intellij.ui.treeStructure.Tree",
      "com.intellij.openapi.ui.Splitter.",
      "com.intellij.ui.JBSplitter.",
      "com.intellij.ui.OnePixelSplitter.",
      "com.intellij.openapi.ui.MasterDetailsComponent.",
      "com.intellij.ui.tree.StructureTreeModel",
      "com.intellij.util.IconUtil.",
      "com.intellij.util.IconUtilKt.",
      "com.intellij.util.PsiIconUtil.",
      "com.intellij.util.ResourceUtil.",
      // Execution
      "com.intellij.execution.JavaExecutionUtil.",
      // Resolve code
      "com.intellij.codeInsight.navigation.",
    )

  /**
   * Fully qualified read-action entry points. Of these, the two runReadAction frames also pass
   * isReadLockEntryFrame by method name, and ReadAction.compute also appears in
   * READ_LOCK_MARKER_FRAMES. runReadActionBlocking, computeBlocking, run and runBlocking pass
   * neither check, because hasMethodName requires an exact, equal-length name.
   */
  val READ_ACTION_ENTRY_FRAMES = listOf(
    "com.intellij.openapi.application.impl.ApplicationImpl.runReadAction",
    "com.intellij.openapi.application.ActionsKt.runReadAction",
    "com.intellij.openapi.application.ActionsKt.runReadActionBlocking",
    "com.intellij.openapi.application.ReadAction.compute",
    "com.intellij.openapi.application.ReadAction.computeBlocking",
    "com.intellij.openapi.application.ReadAction.run",
    "com.intellij.openapi.application.ReadAction.runBlocking",
  )

  /**
   * Its method name, insideReadAction, is also listed in READ_LOCK_HOLDER_METHOD_NAMES, so this
   * frame passes isReadLockHolderFrame by name as well.
   */
  val READ_ACTION_DELEGATE_FRAMES = listOf(
    "com.intellij.openapi.application.rw.InternalReadAction.insideReadAction",
  )

  /**
   * The method name runReadActionInSmartMode is longer than runReadAction, so the exact-length
   * comparison in hasMethodName makes isReadLockEntryFrame false for this frame.
   */
  val SMART_MODE_READ_ACTION_ENTRY_FRAMES = listOf(
    "com.intellij.openapi.project.DumbService.runReadActionInSmartMode",
  )

  /**
   * Entries carry no package, only Class.method, and are compiled into writeLockHolderTrie for
   * isWriteLockHolderFrame. Both the write-action and write-intent-read variants of the two
   * threading-support classes are listed, and those two class names also appear on their own in
   * SERVICE_FRAMES.
   */
  val WRITE_ACTION_ENTRY_FRAMES = listOf(
    "CoroutinesKt.backgroundWriteAction",
    "ApplicationImpl.runWriteAction",
    "AnyThreadWriteThreadingSupport.runWriteAction",
    "AnyThreadWriteThreadingSupport.runWriteIntentReadAction",
    "NestedLocksThreadingSupport.runWriteAction",
    "NestedLocksThreadingSupport.runWriteIntentReadAction",
  )

  /**
   * Bare method names used by isReadLockEntryFrame, compared case-sensitively and by exact length
   * with the name hasMethodName cuts out of a frame. runReadAction therefore does not match
   * runReadActionBlocking or a runReadAction$lambda$0 frame.
   */
  val READ_LOCK_HOLDER_METHOD_NAMES = listOf(
    "runReadAction",
    "tryRunReadAction",
    "insideReadAction",
  )

  /**
   * Bare method names used by isReadLockWaitFrame. Both also end entries of RW_LOCK_WAIT_FRAMES,
   * but here the class is ignored, so a getReadPermit or waitABit method in any class counts;
   * getWritePermit is not included.
   */
  val READ_LOCK_WAIT_METHOD_NAMES = listOf(
    "getReadPermit",
    "waitABit",
  )

  /**
   * Compiled into readLockMarkerTrie, which isReadLockHolderFrame and isReadLockMarkerFrame both
   * query; "ReadActionProcessor" has no package, so it is not tied to one.
   */
  val READ_LOCK_MARKER_FRAMES = listOf(
    "ReadActionProcessor",
    "com.intellij.openapi.application.ReadAction.compute",
  )

  /**
   * Fully qualified lock-wait methods covering read permits, write permits and the permit upgrade,
   * ending with the suspending await of the RunSuspend class.
   */
  val RW_LOCK_WAIT_FRAMES = listOf(
    "com.intellij.openapi.application.impl.ReadMostlyRWLock.waitABit",
    "com.intellij.openapi.application.impl.AnyThreadWriteThreadingSupport.getReadPermit",
    "com.intellij.openapi.application.impl.AnyThreadWriteThreadingSupport.getWritePermit",
    "com.intellij.openapi.application.impl.ComputationState.acquireReadPermit",
    "com.intellij.openapi.application.impl.ComputationState.upgradeWritePermit",
    "com.intellij.platform.locking.impl.RunSuspend.await",
  )

  /**
   * Bare fragments with no package, two of them taken from the shared constants, so they are not
   * tied to a single fully qualified method.
   */
  val EDT_RW_LOCK_WAIT_INDICATORS = listOf(
    RUN_SUSPEND,
    "ReadMostlyRWLock",
    SUVOROV_PROGRESS,
    "EternalEventStealer",
  )

  /**
   * Mixes one fully qualified coroutine join with Class.method fragments that carry no package.
   */
  val EDT_BLOCKING_COROUTINE_INDICATORS = listOf(
    "kotlinx.coroutines.BlockingCoroutine.joinBlocking",
    "Utils.runWithInputEventEdtDispatcher",
    "IntelliJCoroutinesFacade.runBlockingWithParallelismCompensation",
    "IntellijCoroutines.runBlockingWithParallelismCompensation",
  )

  /**
   * The second and third entries differ only in '.' versus '$': the '$' form covers JVM classes
   * nested under doGetOrCreateInstanceBlocking, such as its lambdas, whose frames never contain
   * the dotted form.
   */
  val EDT_SERVICE_INSTANTIATION_WAIT_FRAMES = listOf(
    "com.intellij.serviceContainer.ComponentManagerImplKt.runBlockingInitialization",
    "com.intellij.serviceContainer.ComponentManagerImplKt.doGetOrCreateInstanceBlocking",
    "com.intellij.serviceContainer.ComponentManagerImplKt\$doGetOrCreateInstanceBlocking",
  )

  /**
   * Fully qualified service-lookup methods on the component manager and its Kt file class,
   * distinct from the blocking-initialization waits listed just above.
   */
  val SERVICE_LOOKUP_FRAMES = listOf(
    "com.intellij.serviceContainer.ComponentManagerImpl.getService",
    "com.intellij.serviceContainer.ComponentManagerImpl.doGetService",
    "com.intellij.serviceContainer.ComponentManagerImplKt.getOrCreateInstanceBlocking",
  )

  /**
   * Component state loading, from initComponent down to the storage reads; as above, the '$'
   * entries cover JVM classes nested under doInitComponent and initComponent.
   */
  val COMPONENT_STATE_LOAD_FRAMES = listOf(
    "com.intellij.configurationStore.ComponentStoreImpl.initComponent",
    "com.intellij.configurationStore.ComponentStoreImpl.doInitComponent",
    "com.intellij.configurationStore.ComponentStoreImpl\$doInitComponent",
    "com.intellij.configurationStore.ComponentStoreImpl\$initComponent",
    "com.intellij.configurationStore.ComponentStoreWithExtraComponents.initComponent",
    "com.intellij.openapi.components.impl.stores.IComponentStore.initComponent",
    "com.intellij.configurationStore.StateStorageBase.getStorageData",
    "com.intellij.configurationStore.XmlElementStorage.loadData",
    "com.intellij.configurationStore.XmlElementStorage.loadElement",
    "com.intellij.configurationStore.FileBasedStorage.loadLocalData",
  )

  /**
   * Includes both the read-lock and write-lock waits of AbstractDocument.
   */
  val EDT_SWING_LOCK_FRAMES = listOf(
    SWING_TEXT_READ_LOCK_FRAME,
    "javax.swing.text.AbstractDocument.writeLock",
  )

  /**
   * Swing document methods that mutate text or fire change events, kept apart from
   * EDT_SWING_LOCK_FRAMES, which holds the lock waits.
   */
  val SWING_DOCUMENT_LOCK_HOLDER_FRAMES = listOf(
    "javax.swing.text.AbstractDocument.insertString",
    "javax.swing.text.AbstractDocument.remove",
    "javax.swing.text.AbstractDocument.replace",
    "javax.swing.text.AbstractDocument.fireInsertUpdate",
    "javax.swing.text.AbstractDocument.fireRemoveUpdate",
    "javax.swing.text.AbstractDocument.fireChangedUpdate",
    "javax.swing.text.DefaultStyledDocument.insert",
    "javax.swing.text.html.HTMLDocument.insert",
  )

  /**
   * Fully qualified paint methods of Swing and AWT components, windows and the repaint manager.
   */
  val PAINT_DISPATCH_FRAMES = listOf(
    "javax.swing.JComponent.paint",
    "javax.swing.CellRendererPane.paint",
    "javax.swing.RepaintManager.paint",
    "java.awt.Component.paint",
    "java.awt.Container.paint",
    "java.awt.Window.paint",
  )

  /**
   * The same two package prefixes as the first two EDT_FRAMES entries, kept as a separate public
   * list for callers that need only the toolkit packages.
   */
  val UI_TOOLKIT_FRAMES = listOf(
    "java.awt.",
    "javax.swing.",
  )

  /**
   * "<init>" is how the JVM names a constructor in a stack frame, so the WindowsProcess entry
   * matches construction of that class rather than a named method.
   */
  val EXTERNAL_PROCESS_LAUNCH_FRAMES = listOf(
    "java.lang.ProcessBuilder.start",
    "java.lang.ProcessImpl.start",
    "java.lang.ProcessImpl.create",
    "com.intellij.execution.configurations.GeneralCommandLine.startProcess",
    "com.intellij.execution.configurations.GeneralCommandLine.createProcess",
    "com.pty4j.PtyProcessBuilder.start",
    "com.intellij.execution.process.LocalProcessServiceImpl.startPtyProcess",
    "com.jetbrains.rider.shared.run.WindowsProcess.<init>",
    "com.jetbrains.rider.shared.run.SuspendableRawCommandLine.startProcess",
  )

  /**
   * The three methods where the calling thread blocks until a started process exits.
   */
  val EXTERNAL_PROCESS_WAIT_FRAMES = listOf(
    // IDE blocks while actually waiting for a subprocess to finish
    "com.intellij.execution.process.ProcessHandler.waitFor",
    "java.lang.Process.waitFor",
    "java.lang.ProcessImpl.waitFor",
  )

  /**
   * Launch entries come first, then wait entries; both lists must be declared above this line,
   * because object properties are initialized top to bottom.
   */
  val EXTERNAL_PROCESS_CALL_FRAMES = EXTERNAL_PROCESS_LAUNCH_FRAMES + EXTERNAL_PROCESS_WAIT_FRAMES

  /**
   * Mixes exact methods with package-level prefixes ending in '.', such as the three sun.net.www
   * entries; Socket$SocketInputStream names a nested class.
   */
  val NETWORK_CALL_FRAMES = listOf(
    "sun.net.NetworkClient.doConnect",
    "org.apache.http.impl.client.CloseableHttpClient.execute",
    "org.apache.http.impl.io.SessionInputBufferImpl.read",
    "okhttp3.internal.connection.RealCall.execute",
    "java.net.Socket\$SocketInputStream.read",
    "java.net.HttpURLConnection.getResponseCode",
    "java.net.ServerSocket.<init>",
    "java.net.SocketInputStream.read",
    "sun.net.www.http.HttpClient.",
    "sun.net.www.protocol.http.HttpURLConnection.",
    "sun.net.www.protocol.https.HttpsURLConnectionImpl.",
  )

  /**
   * Most entries are exact Class.method names, while "java.nio.file.Files.",
   * "java.nio.file.FileTreeWalker." and the four dispatcher entries end in '.', so they cover
   * every method of those classes.
   */
  val FILE_IO_CALL_FRAMES = listOf(
    // java.io.File
    "java.io.File.exists",
    "java.io.File.isDirectory",
    "java.io.File.isFile",
    "java.io.File.isHidden",
    "java.io.File.canRead",
    "java.io.File.canWrite",
    "java.io.File.canExecute",
    "java.io.File.length",
    "java.io.File.lastModified",
    "java.io.File.list",
    "java.io.File.mkdir",
    "java.io.File.delete",
    "java.io.File.createNewFile",
    "java.io.File.createTempFile",
    "java.io.File.renameTo",
    "java.io.File.setLastModified",
    "java.io.File.setReadable",
    "java.io.File.setWritable",
    "java.io.File.setExecutable",
    "java.io.File.setReadOnly",
    "java.io.File.getCanonicalPath",
    "java.io.File.getCanonicalFile",
    "java.io.File.getFreeSpace",
    "java.io.File.getTotalSpace",
    "java.io.File.getUsableSpace",
    // FileInputStream / FileOutputStream
    "java.io.FileInputStream.open",
    "java.io.FileInputStream.read",
    "java.io.FileOutputStream.open",
    "java.io.FileOutputStream.write",
    // RandomAccessFile
    "java.io.RandomAccessFile.open",
    "java.io.RandomAccessFile.read",
    "java.io.RandomAccessFile.write",
    "java.io.RandomAccessFile.seek",
    "java.io.RandomAccessFile.length",
    "java.io.RandomAccessFile.setLength",
    // FileDescriptor
    "java.io.FileDescriptor.sync",
    // java.nio.file.Files (covers copy, move, delete, createDirectories, etc.)
    "java.nio.file.Files.",
    "java.nio.file.FileTreeWalker.",
    // NIO FileChannel
    "sun.nio.ch.FileChannelImpl.read",
    "sun.nio.ch.FileChannelImpl.write",
    "sun.nio.ch.FileChannelImpl.force",
    "sun.nio.ch.FileChannelImpl.size",
    "sun.nio.ch.FileChannelImpl.truncate",
    "sun.nio.ch.FileChannelImpl.transferTo",
    "sun.nio.ch.FileChannelImpl.transferFrom",
    // NIO file dispatchers
    "sun.nio.ch.FileDispatcherImpl.",
    "sun.nio.ch.UnixFileDispatcherImpl.",
    "sun.nio.fs.UnixNativeDispatcher.",
    "sun.nio.fs.WindowsNativeDispatcher.",
  )

  /**
   * Built on first read by Kotlin's lazy, which synchronizes by default, so concurrent first reads
   * still compute the list once. The literal tail adds fragments that are not class paths, such as
   * "(in native)", coroutine descriptions ending in '{' and object identities ending in '@', plus
   * short '.'-prefixed class fragments with no package.
   */
  val COMMON_FRAMES: List<String> by lazy {
    // Order is BAD_SLOW_PLACES, EDT_FRAMES, SERVICE_FRAMES, then the literals; List.plus builds a
    // new list and keeps any repeated entry, so the private lists reach callers only through this
    // one.
    BAD_SLOW_PLACES +
      EDT_FRAMES +
      SERVICE_FRAMES +
      listOf(
        ".concurrency.",
        ".ide.IdeEvent",
        ".ApplicationImpl",
        "(in native)",
        "StandaloneCoroutine{",
        "ChildScope{",
        "- JobImpl{",
        ".dispatchEvent",
        ".dispatchMouseEvent",
        ".invokeLater",
        ".processKeyEvent",
        "FileEditorManagerImpl.getSelectedTextEditor",
        "com.intellij.openapi.progress.",
        ".DumbServiceImpl",
        ".IdeKeyboardFocusManager",
        ".ConstrainedTaskExecutor",
        ".MergingUpdateQueue",
        ".FocusManagerImpl",
        ".BalloonImpl",
        ".JBTabsImpl",
        ".EditorTabs",
        ".JBColor",
        ".ActionCallback",
        ".ProcessBalloon",
        ".Thread.run",
        "java.util.concurrent.locks.AbstractQueuedSynchronizer\$ConditionObject@",
        "com.intellij.util.ui.JBHtmlEditorKit\$JBHtmlDocument@",
      )
  }

  /**
   * Adds the private VFS and PSI prefixes after COMMON_FRAMES, so its entries are a superset of
   * COMMON_FRAMES; reading it first forces COMMON_FRAMES to be built.
   */
  val FILTERED_FRAMES by lazy { COMMON_FRAMES + VFS_FRAMES }

  /**
   * Compiled from COMMON_FRAMES on the first isCommonFrame call and then reused for later calls;
   * built separately from filteredFramesTrie even though its entries are all repeated there.
   */
  private val commonFramesTrie: StringTrie by lazy { buildTrie(COMMON_FRAMES) }
  /**
   * Built on the first isFilteredFrame call; reading FILTERED_FRAMES here also forces
   * COMMON_FRAMES, though not commonFramesTrie.
   */
  private val filteredFramesTrie: StringTrie by lazy { buildTrie(FILTERED_FRAMES) }
  /**
   * Built on the first isCallbackEntryFrame call from the '.'-prefixed callback names.
   */
  private val callbackEntryTrie: StringTrie by lazy { buildTrie(CALLBACK_ENTRY_FRAMES) }
  /**
   * Shared by isReadLockHolderFrame and isReadLockMarkerFrame, so whichever runs first triggers
   * the single build.
   */
  private val readLockMarkerTrie: StringTrie by lazy { buildTrie(READ_LOCK_MARKER_FRAMES) }
  /**
   * Compiled from WRITE_ACTION_ENTRY_FRAMES, the write-action entry list, for
   * isWriteLockHolderFrame.
   */
  private val writeLockHolderTrie: StringTrie by lazy { buildTrie(WRITE_ACTION_ENTRY_FRAMES) }

  /**
   * Delegates to hasMatches over the common-frames trie; the kind of match applied to the frame is
   * decided by hasMatches.
   */
  fun isCommonFrame(frame: CharSequence): Boolean = hasMatches(commonFramesTrie, frame)

  /**
   * Same check as isCommonFrame, but against a trie that also holds the VFS and PSI prefixes.
   */
  fun isFilteredFrame(frame: CharSequence): Boolean = hasMatches(filteredFramesTrie, frame)

  /**
   * Queries the trie of '.'-prefixed listener and renderer names.
   */
  fun isCallbackEntryFrame(frame: CharSequence): Boolean = hasMatches(callbackEntryTrie, frame)

  /**
   * True when the method name is runReadAction, tryRunReadAction or insideReadAction, or else when
   * the marker trie matches; the name check runs first, so the trie is built only for frames that
   * fail it. For example, "ReadAction.compute(ReadAction.java:10)" fails the name check because
   * its method is compute, then reaches the marker trie.
   */
  fun isReadLockHolderFrame(frame: CharSequence): Boolean = isReadLockEntryFrame(frame) || hasMatches(readLockMarkerTrie, frame)

  /**
   * Example: for "...ReadMostlyRWLock.waitABit(ReadMostlyRWLock.java:50)", hasMethodName cuts out
   * "waitABit", eight characters, which equals a listed name and returns true.
   */
  fun isReadLockWaitFrame(frame: CharSequence): Boolean = hasMethodName(frame, READ_LOCK_WAIT_METHOD_NAMES)

  /**
   * Tested only against WRITE_ACTION_ENTRY_FRAMES; SERVICE_FRAMES and the other lists play no part
   * here.
   */
  fun isWriteLockHolderFrame(frame: CharSequence): Boolean = hasMatches(writeLockHolderTrie, frame)

  /**
   * The name-only half of isReadLockHolderFrame, reachable within the module for callers that must
   * tell an entry frame from a marker frame.
   */
  internal fun isReadLockEntryFrame(frame: CharSequence): Boolean =
    hasMethodName(frame, READ_LOCK_HOLDER_METHOD_NAMES)

  /**
   * The trie-only half of isReadLockHolderFrame, sharing readLockMarkerTrie with it.
   */
  internal fun isReadLockMarkerFrame(frame: CharSequence): Boolean =
    hasMatches(readLockMarkerTrie, frame)

  // Compares the method name between the last '.' before the last '(' and that '(' against methodNames.
  private fun hasMethodName(frame: CharSequence, methodNames: List<String>): Boolean {
    // The last '(' marks the end of the method name, because the source location follows it; a
    // frame with no '(' has no method to compare and returns false.
    val parenIndex = frame.lastIndexOf('(')
    if (parenIndex < 0) return false

    // Searches backward from the paren only, so dots inside the source location, such as "Foo.kt",
    // are never taken. For "(in native)" the paren is at index 0, no dot precedes it, and the
    // result is false.
    val dotIndex = frame.lastIndexOf('.', parenIndex)
    if (dotIndex < 0) return false

    // For "a.B.waitABit(B.kt:5)", the dot is at index 3 and the paren at 12, giving 12 - 3 - 1 =
    // 8, the length of "waitABit". A dot directly before the paren gives 0, which no listed name
    // matches.
    val methodNameLength = parenIndex - dotIndex - 1

    // The length test rejects names that merely share a prefix; regionMatches then compares the
    // characters case-sensitively in place, without building a substring. An empty methodNames
    // list yields false.
    return methodNames.any { methodName ->
      methodName.length == methodNameLength && methodName.regionMatches(0, frame, dotIndex + 1, methodNameLength)
    }
  }
}
