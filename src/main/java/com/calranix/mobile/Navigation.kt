/*
 * Five possible outcomes of a navigation decision, in declared order.
 */
package com.calranix.mobile

enum class Navigation { IN_APP, DOWNLOAD, EXTERNAL, EXTERNAL_CONFIRM, BLOCK }
