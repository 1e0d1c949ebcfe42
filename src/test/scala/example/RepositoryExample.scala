/*
 * Starts a repository from the loaded config and saves one root child for each argument. It then
 * syncs, lists the root's children through the default workspace's system session, and shuts down
 * even if a step throws.
 */
package example

import javax.jcr.{Session, SimpleCredentials}

import com.torrotro.xlplatform.jackrabbit.config.JackrabbitSettings
import com.typesafe.config.ConfigFactory
import org.apache.jackrabbit.core.ExtendedRepositoryImpl

/** The README's example: a node per argument, then the root's children after sync. */
object RepositoryExample {
  def main(args: Array[String]): Unit = {
    val repository = ExtendedRepositoryImpl.create(JackrabbitSettings.parse(ConfigFactory.load()))
    try {
      val session = repository.login(new SimpleCredentials("admin", "admin".toCharArray))
      // Each argument becomes a node name; nothing is stored until save.
      args.foreach(session.getRootNode.addNode(_))
      session.save()
      repository.sync()
      val nodes = (repository.getSystemSession("default"): Session).getRootNode.getNodes
      while (nodes.hasNext) println(nodes.nextNode.getName)
    } finally repository.shutdown()
  }
}
