/*
 * Builds a Jackrabbit RepositoryConfig from a Typesafe Config. It first tries the configured
 * location, as a file on disk and then as a classpath resource. If that yields nothing, it checks
 * the cluster settings and falls back to a bundled XML chosen by the configuration setting. The
 * XML is parsed with every setting, plus rep.home, available as substitution variables. The
 * default workspace's bundleCacheSize is then overwritten. An IllegalStateException is raised if
 * no source is found or parsing fails.
 */
package com.torrotro.xlplatform.jackrabbit.config

import java.io.{File, FileInputStream, InputStream}
import java.util.Properties

import com.typesafe.config.Config
import com.torrotro.deployit.XlpJcrRepositoryConfig
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.xml.sax.InputSource

object JackrabbitSettings {
  def parse(xlConfig: XlpJcrRepositoryConfig): RepositoryConfig = parse(xlConfig.repositoryConfig)
  def parse(config: Config): RepositoryConfig = new JackrabbitSettings(config).getRepositoryConfig
}

class JackrabbitSettings(repositoryConfig: Config) extends Logging {

  lazy val configurationHelper = new ConfigurationHelper(repositoryConfig)

  def getRepositoryConfig: RepositoryConfig = {

    // The explicit location wins; the bundled file and its cluster validation are only reached
    // when that lookup yields None.
    loadConfigurationFile(configurationHelper.configurationLocation)
      .orElse(loadDefaultConfigurationFile)
      .map(createJackrabbitConfig) match {
        case Some(config) =>
          // This runs after parsing, so the bundleCacheSize from settings replaces whatever the
          // XML declared for the default workspace.
          setDefaultProperties(config)
          config
        case None => throw new IllegalStateException("Unable to load jackrabbit configuration from " +
          s"the xl.repository.configurationLocation=${configurationHelper.configurationLocation} " +
          s"or predefined configuration the xl.repository.configuration=${configurationHelper.configuration}.")
      }
  }

  def setDefaultProperties(config: RepositoryConfig) = {
    val bundleCacheSize = configurationHelper.jackrabbit.bundleCacheSize.toString
    logger.debug(s"Setting default workspace bundleCacheSize to: $bundleCacheSize MB")
    // This requires the loaded XML to define a workspace named "default".
    config.getWorkspaceConfig("default").getPersistenceManagerConfig.getParameters.setProperty("bundleCacheSize", bundleCacheSize)
  }

  private def loadDefaultConfigurationFile: Option[InputStream] = {
    // This throws before the lookup when clustering is enabled and nodeId or the shared artifacts
    // location is empty.
    validateAndThrowErrors()
    // For example, a configuration value of x resolves to
    // configurations/jackrabbit-repository-x.xml, looked up like any other location.
    loadConfigurationFile(s"configurations/jackrabbit-repository-${configurationHelper.configuration}.xml")
  }

  private def validateAndThrowErrors() {
    if(configurationHelper.cluster.enabled) {
      if(configurationHelper.cluster.nodeId.isEmpty) throw new IllegalStateException("Configuration property xl.repository.cluster.nodeId must be provided and unique for the node in clustered setup.")
      if(configurationHelper.jackrabbit.artifacts.location.isEmpty) throw new IllegalStateException("Configuration property xl.repository.jackrabbit.artifacts.location should point to the shared filesystem in clustered setup.")
    }
  }

  private def createJackrabbitConfig(cfg: InputStream): RepositoryConfig = {
    try {
      RepositoryConfig.create(new InputSource(cfg), repositoryVariables)
    } catch {
      // Any parse or variable-substitution error is rethrown as IllegalStateException with the
      // original cause attached.
      case e: Exception =>
        throw new IllegalStateException("Unable to create jackrabbit configuration", e)
    } finally cfg.close()
  }

  private def repositoryVariables: Properties = {
    import configurationHelper.ExtendedConfig
    // All settings become variables usable in the XML; rep.home is set afterwards, so it overrides
    // any same-named entry.
    val variables = repositoryConfig.toProperties
    variables.setProperty("rep.home", configurationHelper.repositoryHome)
    variables
  }

  private def loadConfigurationFile(configuration: String): Option[InputStream] = {
    val found = configuration match {
      // An existing filesystem path takes precedence over a classpath resource of the same name; a
      // string matching neither gives None.
      case AFile(file) =>
        Some(new FileInputStream(file))
      case AResource(stream) => Some(stream)
      case _ => None
    }
    if (found.isDefined) {
      logger.info(s"Loading JCR configuration from: $configuration")
    }
    found
  }

  object AFile {
    def unapply(path: String): Option[File] = {
      val file = new File(path)
      if (file.exists()) {
        return Some(file)
      }
      None
    }
  }

  object AResource {
    /**
     * getResourceAsStream returns null when the resource is absent, and Option turns that into
     * None.
     */
    def unapply(resource: String): Option[InputStream] = Option(ClassLoaderUtils.classLoader.getResourceAsStream(resource))
  }

}
