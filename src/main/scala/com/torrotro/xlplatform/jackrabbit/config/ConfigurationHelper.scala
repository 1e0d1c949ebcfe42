/*
 * Reads repository settings from the xl.repository section of a Typesafe Config. The top-level
 * values are read when the helper is built, so a missing key fails construction. The cluster and
 * jackrabbit objects read their values only on first access. An implicit class turns any Config
 * into java.util.Properties.
 */
package com.torrotro.xlplatform.jackrabbit.config

import java.util.Properties

import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

class ConfigurationHelper(config: Config) {
  private val repository = config.getConfig("xl.repository")

  val configurationLocation: String = repository.getString("configurationLocation")
  val configuration: String = repository.getString("configuration")
  val repositoryHome: String = repository.getString("repositoryHome")

  object cluster {
    val enabled: Boolean = repository.getBoolean("cluster.enabled")
    val nodeId: String = repository.getString("cluster.nodeId")
  }

  object jackrabbit {
    val bundleCacheSize: Int = repository.getInt("jackrabbit.bundleCacheSize")
    object artifacts {
      val location: String = repository.getString("jackrabbit.artifacts.location")
    }
  }

  implicit class ExtendedConfig(config: Config) {
    /** Every setting under its full path, its value as text. */
    def toProperties: Properties = {
      val properties = new Properties()
      // Keys are full dotted paths, and entrySet skips null values; a list value becomes its Java
      // toString text.
      config.entrySet.asScala.foreach(entry => properties.setProperty(entry.getKey, entry.getValue.unwrapped.toString))
      properties
    }
  }
}
