/*
 * Extends Jackrabbit's RepositoryImpl with a factory and a sync method for clustered use. Sync
 * refreshes the default workspace's system session so that state persisted by other nodes becomes
 * visible. Any failure is only logged.
 */
package org.apache.jackrabbit.core

import javax.jcr.RepositoryException
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig

object ExtendedRepositoryImpl {
  @throws(classOf[RepositoryException])
  def create(config: RepositoryConfig) = {
    new ExtendedRepositoryImpl(config)
  }
}

/**
 * Jackrabbit repository impl. extension for clustering purposes.
 */
class ExtendedRepositoryImpl(repConfig: RepositoryConfig) extends RepositoryImpl(repConfig) with Logging {

  /**
   * It is declared without an access modifier, so it is public in Scala and only delegates.
   */
  @throws(classOf[RepositoryException])
  override def getSystemSession(workspaceName: String): SystemSession = super.getSystemSession(workspaceName)

  /**
   * Synchronizes and updates repository session from persistence storage.
   */
  def sync() {
    try {
      // Passing false discards any unsaved changes in the system session before reloading.
      getSystemSession("default").refresh(false)
    } catch {
      case e: RepositoryException => {
        logger.warn("Unable to sync JackRabbit repository cluster.", e)
      }
    }
  }
}
