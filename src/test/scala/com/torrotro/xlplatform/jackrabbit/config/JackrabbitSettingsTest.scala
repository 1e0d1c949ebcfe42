/*
 * Tests JackrabbitSettings.parse on inline HOCON layered over the loaded defaults, with
 * repositoryHome set to a temporary folder for each test. The tests cover the bundled default, a
 * configurationLocation given as a file or as a classpath resource, and the messages of the
 * IllegalStateException thrown for a bad location, bad XML or incomplete cluster settings.
 */
package com.torrotro.xlplatform.jackrabbit.config

import java.nio.file.Files

import com.torrotro.deployit.XlpJcrRepositoryConfig
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.io.Source

class JackrabbitSettingsTest {
  val temp = new TemporaryFolder
  /**
   * JUnit needs a public rule member; exposing temp through a def lets JUnit create and delete the
   * folder around each test.
   */
  @Rule def folder: TemporaryFolder = temp

  /**
   * The inline keys come first, so they override the same keys in ConfigFactory.load().
   */
  def settings(repository: String) = ConfigFactory.parseString(
    s"""xl.repository { repositoryHome = "${temp.getRoot}", $repository }""").withFallback(ConfigFactory.load())

  /**
   * Yields an empty string when parse succeeds, so every contains check below then fails.
   */
  def failure(repository: String): String =
    try { JackrabbitSettings.parse(settings(repository)); "" } catch { case e: IllegalStateException => s"${e.getMessage} ${e.getCause}" }

  def file(text: String): String = Files.write(temp.newFile().toPath, text.getBytes).toString

  @Test def bundledDefaultTakesHomeAndBundleCacheSize(): Unit = {
    val config = JackrabbitSettings.parse(settings("jackrabbit.bundleCacheSize = 7"))
    assertEquals(temp.getRoot.getPath, config.getHomeDir)
    assertEquals("7", config.getWorkspaceConfig("default").getPersistenceManagerConfig.getParameters.get("bundleCacheSize"))
  }

  @Test def locationAsFileThenAsResource(): Unit = {
    val bundled = Source.fromResource("configurations/jackrabbit-repository-default.xml").mkString
    val location = file(bundled.replace("${rep.home}/workspaces", "${xl.repository.test}"))
    val fromFile = JackrabbitSettings.parse(XlpJcrRepositoryConfig(settings(
      s"""configurationLocation = "$location", configuration = missing, test = "${temp.getRoot}/w"""")))
    assertEquals(s"${temp.getRoot}/w", fromFile.getWorkspacesConfigRootDir)
    assertNotNull(JackrabbitSettings.parse(settings("configurationLocation = configurations/jackrabbit-repository-cluster.xml")).getClusterConfig)
  }

  @Test def errors(): Unit = {
    assertTrue(failure("configurationLocation = none, configuration = missing")
      .contains("xl.repository.configurationLocation=none or predefined configuration the xl.repository.configuration=missing."))
    // The file holds only an unfinished tag, so the cause is Jackrabbit's ConfigurationException.
    assertTrue(failure(s"""configurationLocation = "${file("<Repository")}"""").contains("configuration org.apache.jackrabbit.core.config.ConfigurationException"))
    assertTrue(failure("cluster.enabled = true").contains("xl.repository.cluster.nodeId must"))
    assertTrue(failure("cluster { enabled = true, nodeId = a }").contains("xl.repository.jackrabbit.artifacts.location should"))
  }
}
