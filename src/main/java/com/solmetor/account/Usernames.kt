package com.solmetor.account

/**
 * A user name remembered on this device for the login screen; createdDate is the epoch seconds
 * of its last login, as text.
 */
data class Usernames(val username: String, var createdDate: String)
