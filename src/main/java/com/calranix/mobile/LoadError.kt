/*
 * Three fixed values naming load failure kinds.
 */
package com.calranix.mobile

enum class LoadError { OFFLINE, SERVER, SECURITY }
