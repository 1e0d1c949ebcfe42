/*
 * Runs Jackrabbit repositories on temporary folders. One test checks that content saved before
 * shutdown is read by a new start on the same home. Another checks that two cluster nodes, each
 * with its own home but sharing an artifacts location, see each other's saves after sync.
 */
package org.apache.jackrabbit.core

import javax.jcr.{Session, SimpleCredentials}

import com.torrotro.xlplatform.jackrabbit.config.JackrabbitSettings
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class ExtendedRepositoryImplTest {
  val temp = new TemporaryFolder
  @Rule def folder: TemporaryFolder = temp

  /**
   * The inline keys override the loaded defaults.
   */
  def start(repository: String): ExtendedRepositoryImpl = ExtendedRepositoryImpl.create(JackrabbitSettings.parse(
    ConfigFactory.parseString(s"xl.repository { $repository }").withFallback(ConfigFactory.load())))

  def admin(repository: ExtendedRepositoryImpl): Session = repository.login(new SimpleCredentials("admin", "admin".toCharArray))

  @Test def storesContentThatAnotherStartReads(): Unit = {
    val home = s"""repositoryHome = "${temp.getRoot}""""
    val first = start(home)
    val session = admin(first)
    session.getRootNode.addNode("stored").setProperty("text", "kept")
    session.save()
    // The first repository is shut down before the second opens the same home.
    first.shutdown()
    val second = start(home)
    try assertEquals("kept", admin(second).getProperty("/stored/text").getString)
    finally second.shutdown()
  }

  @Test def syncShowsWhatAnotherNodeSaved(): Unit = {
    // Only the home folder and nodeId differ per node; both use the cluster configuration and the
    // same shared folder.
    def node(id: String) = start(s"""configuration = cluster, repositoryHome = "${temp.newFolder(id)}",
      cluster { enabled = true, nodeId = $id }, jackrabbit.artifacts.location = "${temp.getRoot}/shared"""")
    val (a, b) = (node("a"), node("b"))
    try {
      val session = admin(a)
      session.getRootNode.addNode("fromA")
      session.save()
      b.sync()
      assertTrue(b.getSystemSession("default").nodeExists("/fromA"))
    } finally {
      a.shutdown()
      b.shutdown()
    }
    // Sits outside try and finally, so the test also needs sync after shutdown not to throw.
    b.sync()
  }
}
