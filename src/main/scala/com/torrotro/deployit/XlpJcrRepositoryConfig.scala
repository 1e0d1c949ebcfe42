package com.torrotro.deployit

import com.typesafe.config.Config

/**
 * The repository settings as the library's caller hands them in.
 */
case class XlpJcrRepositoryConfig(repositoryConfig: Config)
