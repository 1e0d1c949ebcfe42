/*
 * Returns the thread's context class loader, or this object's own loader when the thread has none.
 */
package com.torrotro.xlplatform.utils

object ClassLoaderUtils {
  def classLoader: ClassLoader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)
}
