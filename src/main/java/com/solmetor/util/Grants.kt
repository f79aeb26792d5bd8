/*
 * Holds optional permission sets for tag scans, tags and products.
 */
package com.solmetor.util

data class Grants ( val tag_scans: Permissions?, val tags: Permissions?, val products: Permissions?)
