package com.velvarex.tv.licence

/**
 * UNKNOWN covers any "st" value verifyWith does not recognise, including a missing one.
 */
enum class LicenceKind { TRIAL, ACTIVE, EXPIRED, UNKNOWN }
